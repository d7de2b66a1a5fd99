/*
 * Shows one chat group, passed in through intent extras or restored state, on a screen colored
 * with a random theme color, and lets the user open the group link in WhatsApp, load the group
 * picture or report the group. Tapping the picture or its placeholder text starts FindUrlContent,
 * which downloads the link page on a background thread and stores its og:image URL in the shared
 * imageUrl field. When that task completes it starts SetDisplayPic, which downloads the image into
 * mFoundImage and shows it or a fallback text. Joining shows a loaded interstitial first and opens
 * WhatsApp when the ad closes; otherwise it opens WhatsApp directly. Each creation of the activity
 * deducts five stored user points.
 */
package in.fenlaro.wachatroom.App;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import de.hdodenhof.circleimageview.CircleImageView;

import in.fenlaro.wachatroom.AppUtils.ReportSpamGroup;
import in.fenlaro.wachatroom.AppUtils.SharedP;
import in.fenlaro.wachatroom.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ViewGroupActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Written by FindUrlContent on its background thread and read by SetDisplayPic; null until a
     * page with a matching og:image meta tag has been parsed.
     */
    String imageUrl;
    /**
     * Set by the fetch task to describe the last failure, for example Check Network Connection
     * when the host cannot be resolved.
     */
    String errorMessage;
    LinearLayout mainLayout;
    Button joinButton;
    TextView groupNameText;
    TextView groupInfoText;
    CircleImageView groupImage;
    TextView imageLoadText;
    ProgressBar progressBar;
    /**
     * Decoded picture handed from SetDisplayPic's background work to its onPostExecute; reset to
     * null before each fetch and after a failed download.
     */
    public Bitmap mFoundImage=null;
    /**
     * Replaced by a new instance on every tap, because an AsyncTask can be executed only once.
     */
    private FindUrlContent urlTask = null;
    /**
     * Picked at random in onCreate and applied to the layout, action bar, status bar, progress
     * spinner and join button.
     */
    int themeColor;
    int userPoints;
    GradientDrawable backgroundDrawable;
    private View infoDivider;
    InterstitialAd interstitialAd;
    /**
     * These four group fields are null when the activity starts without extras.
     */
    String groupId;
    String groupLink;
    String groupName;
    String groupInfo;
    private PopupWindow popupWindow;
    /**
     * Points at the ReportSpam node; each report is written under its own push key.
     */
    private DatabaseReference reportSpamRef;
    String userNumber;

    /**
     * Requests the next interstitial; called once in onCreate and again after each ad closes, so
     * an ad can be ready for the next join tap.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest=new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The picture tap and the load text tap both start the same fetch, then swap the text for
        // the spinner until SetDisplayPic reports back.
        if (id==R.id.image_group){
            urlTask = new FindUrlContent(groupLink);
            urlTask.execute((Void) null);
            progressBar.setVisibility(View.VISIBLE);
            imageLoadText.setVisibility(View.GONE);
        }
        if(id==R.id.btn_join_group){
            try{
                // A ready ad is shown and WhatsApp is opened later from onAdClosed. setPackage
                // restricts the intent to WhatsApp, so if WhatsApp is missing, startActivity
                // throws ActivityNotFoundException, which is caught and logged here.
                if (interstitialAd.isLoaded()){
                    interstitialAd.show();
                }else {
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(groupLink));
                    sendIntent.setPackage("com.whatsapp");
                    startActivity(sendIntent);
                }
            }catch (ActivityNotFoundException e){e.printStackTrace();}
        }
        // The load text becomes visible again after a failed load, so tapping it here serves as
        // the retry.
        if (id==R.id.txt_imgload){
            urlTask = new FindUrlContent(groupLink);
            urlTask.execute((Void) null);
            progressBar.setVisibility(View.VISIBLE);
            imageLoadText.setVisibility(View.GONE);
        }
    }

    /**
     * Second stage of the picture load: downloads the image at imageUrl and shows it. It depends
     * on FindUrlContent having set imageUrl before it runs.
     */
    public  class SetDisplayPic extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            return  loadImage(voids);
        }
        /**
         * Returns true only after a stream was opened and decoded. A null view, a null URL, or a
         * URL equal to or containing the WhatsApp promo image yields false, so that generic promo
         * picture is not shown as the group picture.
         */
        protected Boolean loadImage(Void... voids) {
            if (groupImage != null) {
                try {
                    if (imageUrl != null) {
                        if (!imageUrl.equals("https://www.cdn.whatsapp.net/img/whatsapp-promo-simple.png")) {
                            if (!imageUrl.contains("https://www.cdn.whatsapp.net/img/whatsapp-promo-simple.png")) {
                                InputStream in = new URL(imageUrl).openStream();
                                mFoundImage = BitmapFactory.decodeStream(in);
                                in.close();
                               return true;
                            } else return false;
                        } else return false;
                    } else return false;
                } catch (IOException e) {
                    // Clears any partial result; execution then falls through to return false.
                    mFoundImage = null;
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            showImageResult(aBoolean);
        }

        /**
         * Runs on the UI thread. On true it shows the bitmap inside a black border of width 2; on
         * false it hides the spinner and shows the load text again so the user can tap to retry.
         */
        protected void showImageResult(Boolean imageResult){
            if (imageResult) {
                progressBar.setVisibility(View.GONE);
                imageLoadText.setVisibility(View.GONE);
                groupImage.setImageBitmap(mFoundImage);
                groupImage.setBorderColor(getResources().getColor(R.color.black));
                groupImage.setBorderWidth(2);
                groupImage.setBorderOverlay(true);
            }
            else {
                progressBar.setVisibility(View.GONE);
                imageLoadText.setVisibility(View.VISIBLE);
                imageLoadText.setText("Image not setted");
            }
            super.onPostExecute(imageResult);
            }
    }

    /**
     * First stage of the picture load: fetches the HTML at the group link and extracts the
     * og:image URL into imageUrl.
     */
    public class FindUrlContent extends AsyncTask<Void, Void, Boolean> {

        private final String url;

        FindUrlContent(String  urls) {
            url = urls;
        }

        @Override
        protected void onPreExecute() {
            // Cleared on the UI thread before the background work starts, so a picture from an
            // earlier tap is not reused.
            mFoundImage=null;
            super.onPreExecute();
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            onFetchResult(success);

        }
        /**
         * Reads the whole response body as UTF-8 and passes it to parseImageUrl. The builder
         * serves only as a success flag: non-null when parseImageUrl returns true, otherwise null.
         */
        private StringBuilder getHttpConnection(String urlString)
                throws IOException {
            StringBuilder response = new StringBuilder();
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Sent as a POST with doOutput set and no body written; the page returned for it is
            // what gets parsed.
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            BufferedInputStream in = new BufferedInputStream(
                    conn.getInputStream());
            String content = IOUtils.toString(in, "UTF-8");
            in.close();
            conn.disconnect();
            if (parseImageUrl(content)) return response;
            return null;
        }

        // Stores the first og:image meta content of the page as the group image URL
        private boolean parseImageUrl(String response) {
            // Reset on every parse, before any failure has occurred.
            errorMessage = "Unknown Error";
            Document doc = Jsoup.parse(response);
            Elements metaElems = doc.select("meta");
            for (Element metaElem : metaElems) {
                // The first meta tag whose text contains og:image, in any letter case, wins, and
                // its content attribute becomes imageUrl. With no match, imageUrl keeps whatever
                // value it already had.
                if ((metaElem.toString().toLowerCase())
                        .indexOf("og:image".toLowerCase()) != -1) {
                    imageUrl = metaElem.attr("content");
                    Log.d("responseurl", imageUrl);
                    break;
                }
            }
            // The extracted URL is handed on through the imageUrl field, not through this return
            // value.
            return false;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return fetchPage(voids);
        }
        /**
         * Maps each failure type to an errorMessage text; for example, an unknown host gives Check
         * Network Connection. The IOException subclasses are caught before IOException itself, as
         * Java requires for them to be reachable. Any other exception shows a toast through
         * runOnUiThread, because this method runs on a background thread.
         */
        protected Boolean fetchPage(Void... voids) {
            try {
                if (getHttpConnection(url) != null)
                    return true;
            } catch (UnknownHostException e) {
                e.printStackTrace();
                errorMessage = "Check Network Connection";
            } catch (ProtocolException e) {
                e.printStackTrace();
                errorMessage = "Network Protocol Error";
            } catch (MalformedURLException e) {
                e.printStackTrace();
                errorMessage = "Server Error";
            } catch (IOException e) {
                e.printStackTrace();
                errorMessage = "Input Output Error";
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ViewGroupActivity.this,"Internal Error!!!",Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return false;
        }
        /**
         * Starts SetDisplayPic whatever fetchResult is, so the picture stage uses whatever
         * imageUrl holds by then, which may be null or a value from an earlier fetch.
         */
        protected void onFetchResult(Boolean fetchResult){
            SetDisplayPic displayPicTask = new SetDisplayPic();
            displayPicTask.execute();
            super.onPostExecute(fetchResult);

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_group);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        reportSpamRef=FirebaseDatabase.getInstance().getReference("ReportSpam");
        userNumber= SharedP.getUserNumber(this);
        // A fresh launch reads the group from the intent extras; after recreation, the same four
        // keys come back from onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                groupId= null;
                groupLink=null;
                groupName=null;
                groupInfo=null;
            } else {
                groupId= extras.getString("group_id");
                groupLink=extras.getString("group_link");
                groupName=extras.getString("group_name");
                groupInfo=extras.getString("group_info");
            }
        }
        else {
            groupId= (String) savedInstanceState.getSerializable("group_id");
            groupLink=(String) savedInstanceState.getSerializable("group_link");
            groupName=(String) savedInstanceState.getSerializable("group_name");
            groupInfo=(String) savedInstanceState.getSerializable("group_info");
        }
        MobileAds.initialize(getApplicationContext(),"ca-app-pub-0000000000000000/0000000000");
        AdView adView=(AdView)findViewById(R.id.adView1);
        AdRequest adRequest=new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        interstitialAd =new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // onAdClosed carries out the join, so showing the ad in onClick defers opening WhatsApp
        // until the user closes the ad.
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(groupLink));
                sendIntent.setPackage("com.whatsapp");
                startActivity(sendIntent);
                // Reloads so the next join tap can show another ad.
                loadInterstitialAd();
            }
        });
        loadInterstitialAd();


        setTitle("Group");
        userPoints= SharedP.getUserPoints(this);
        // Runs on every onCreate, including recreation after a rotation; for example, 20 stored
        // points become 15.
        userPoints=userPoints-5;
        SharedP.setUserPoints(this,userPoints);
        mainLayout = (LinearLayout) findViewById(R.id.mMain);
        joinButton = (Button) findViewById(R.id.btn_join_group);
        groupNameText = (TextView) findViewById(R.id.txt_groupname);
        groupInfoText = (TextView) findViewById(R.id.txt_groupinfo);
        groupImage = (CircleImageView) findViewById(R.id.image_group);
        imageLoadText=(TextView)findViewById(R.id.txt_imgload);
        progressBar=(ProgressBar) findViewById(R.id.progress_image);
        infoDivider=findViewById(R.id.view);
        // Raises the picture, spinner and load text above their overlapping siblings so they stay
        // visible.
        groupImage.bringToFront();
        progressBar.bringToFront();
        imageLoadText.bringToFront();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mainLayout.setForegroundGravity(Gravity.BOTTOM);
        groupNameText.setText(groupName);
        // A missing or empty description hides both the text and its divider.
        if (groupInfo != null && !groupInfo.equals("")) {
            groupInfoText.setText(groupInfo);
        } else {
            groupInfoText.setVisibility(View.GONE);
            infoDivider.setVisibility(View.GONE);

        }
        Resources res = getResources();
        int[] colors = res.getIntArray(R.array.androidcolors);
        Random rand = new Random();
        // nextInt(colors.length) gives an index from 0 to length minus 1; with 8 colors, 0 to 7. A
        // new color is drawn on every creation.
        themeColor = colors[rand.nextInt(colors.length)];
        mainLayout.setBackgroundColor(themeColor);
        ab.setBackgroundDrawable(new ColorDrawable(themeColor));
        Window window = getWindow();
        // Clearing the translucent flag and enabling system bar backgrounds lets setStatusBarColor
        // take effect; that call exists only from Lollipop on.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(themeColor);
        }
        // SRC_IN tints the spinner with the theme color while keeping its shape.
        progressBar.getIndeterminateDrawable().setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        // Filled and stroked in the theme color with rounded corners. setBackground needs Jelly
        // Bean, so older versions use the deprecated setter.
        backgroundDrawable=new GradientDrawable();
        backgroundDrawable.setColor(themeColor);
        backgroundDrawable.setCornerRadius(5);
        backgroundDrawable.setStroke(1,themeColor);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            joinButton.setBackground(backgroundDrawable);
        else
            //noinspection deprecation
            joinButton.setBackgroundDrawable(backgroundDrawable);
        // Listeners are attached last, after every view onClick touches has been found and styled.
        joinButton.setOnClickListener(this);
        groupImage.setOnClickListener(this);
        imageLoadText.setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The strings are stored with putSerializable and cast back to String in onCreate.
        outState.putSerializable("group_id", groupId);
        outState.putSerializable("group_link", groupLink);
        outState.putSerializable("group_name", groupName);
        outState.putSerializable("group_info", groupInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and info fall into the final else, so the superclass decides their return value;
        // share and rate return true directly.
        boolean isConsumed;
        int id = item.getItemId();
        String applicationPackageName = getPackageName();
        String googlePlayUrl;
        ApplicationInfo applicationInformation = getApplicationInfo();
        int applicationStringLabel = applicationInformation.labelRes;
        if(id==android.R.id.home){
            onBackPressed();
        }
        if (id==R.id.info){
            LayoutInflater inflater = (LayoutInflater)
                    getSystemService(LAYOUT_INFLATER_SERVICE);

            //Inflate the view from a predefined XML layout
            View layout = inflater.inflate(R.layout.revoke_dialogue,null,false);
            // Fills the screen over the layer_2 background and takes focus; each of its two
            // buttons files a report and then dismisses it.
            popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.layer_2)));
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
            layout.findViewById(R.id.invalid_group).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // push() creates a new unique key, so repeated reports for the same group are
                    // stored as separate entries instead of overwriting each other.
                    String key=reportSpamRef.push().getKey();
                    ReportSpamGroup spamGroup=new ReportSpamGroup(groupName,userNumber,"Group is invalid");
                    reportSpamRef.child(key).setValue(spamGroup);
                    Toast.makeText(ViewGroupActivity.this,"Group reported successfully",Toast.LENGTH_SHORT).show();
                    popupWindow.dismiss();
                }
            });
            layout.findViewById(R.id.no_exist).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String key=reportSpamRef.push().getKey();
                    ReportSpamGroup spamGroup=new ReportSpamGroup(groupName,userNumber,"Group doesn't exist");
                    reportSpamRef.child(key).setValue(spamGroup);
                    Toast.makeText(ViewGroupActivity.this,"Group reported successfully",Toast.LENGTH_SHORT).show();
                    popupWindow.dismiss();
                }
            });
        }
        if (id == R.id.share_app) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(applicationStringLabel));
            // Share and rate both build the Play Store page URL from this app's package name.
            googlePlayUrl = "https://play.google.com/store/apps/details?id=" + applicationPackageName;
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Install this application to join and add the Whatsapp Groups:  " + googlePlayUrl);
            startActivity(Intent.createChooser(shareIntent, "Share link:"));
            isConsumed = true;
        } else if (id == R.id.rate_us) {
            googlePlayUrl = "https://play.google.com/store/apps/details?id=" + applicationPackageName;
            Intent intentRate = new Intent(Intent.ACTION_VIEW);
            intentRate.setData(Uri.parse(googlePlayUrl));
            startActivity(intentRate);
            isConsumed = true;
        }else {
            isConsumed = super.onOptionsItemSelected(item);
        }
        return isConsumed;
    }

}
