/*
 * Runs the home screen: children of the Firebase "Category" node become cards in a card stack
 * through HomeAdapter, and a daily energy count kept in SharedP appears on a floating button.
 * onCreate restores 25 points when the stored day and month differ from today. onPointsChanged
 * reads, publishes and clamps the points, and onResume runs it again and then pastes a copied
 * WhatsApp link into HomeAdapter's link field. Tapping the button opens a popup that offers a
 * rewarded video when one is loaded, and a finished video adds 10 points.
 */
package in.fenlaro.wachatroom.App;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mutualmobile.cardstack.CardStackLayout;
import com.mutualmobile.cardstack.utils.Units;

import in.fenlaro.wachatroom.Adapter.HomeAdapter;
import in.fenlaro.wachatroom.AppUtils.ConnectivityReceiver;
import in.fenlaro.wachatroom.AppUtils.SharedP;
import in.fenlaro.wachatroom.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener,
        ConnectivityReceiver.ConnectivityReceiverListener{

    private CardStackLayout cardStack;
    /**
     * Rebuilt on each category update: index 0 always holds an empty map, followed by one
     * DataSnapshot per child of "Category", so three categories give a list of four items.
     */
    final ArrayList<Object> cardItems = new ArrayList<>();
    FirebaseDatabase database;
    DatabaseReference categoryRef;
    private ValueEventListener categoryListener;
    private ChildEventListener categoryChildListener;
    FloatingActionButton fab;
    private PopupWindow popupWindow;
    public static final String APP_ID = "ca-app-pub-0000000000000000~0000000000";
    public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Assigned in onCreate before its first load, and every show call in this class sits inside a
     * branch where isLoaded returned true.
     */
    public static RewardedVideoAd mRewardedVideoAd;
    ImageView energyImage;
    String savedDate;
    /**
     * Serves both as the value energy resets to on a new day and as the ceiling onPointsChanged
     * clamps to; levels go in steps of 5, so 25 is level 5.
     */
    int defaultPoints = 25;
    private int updatedPoints;
    /**
     * Last value read by onPointsChanged and clamped to 0..25; onClick picks the popup variant
     * from it.
     */
    int points;
    /**
     * Static because clipabordText is static; it is set at the end of onCreate, so clipabordText
     * depends on onCreate having run.
     */
    private static ClipboardManager clipboardManager;
    FrameLayout homeFrame;
    /**
     * Registered in onResume and unregistered in onPause, so connectivity callbacks arrive only
     * while the activity is in the foreground.
     */
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_home);
        MobileAds.initialize(this, APP_ID);
        // The ad instance must exist before loadRewardedAd, which calls isLoaded on it.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        loadRewardedAd();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        database = FirebaseDatabase.getInstance();
        try {
            // Firebase accepts this setting only before the database is first used, so a later
            // onCreate in the same process throws here; the catch lets startup go on with the
            // setting already in force.
            database.setPersistenceEnabled(true); // To save data locally
        } catch (DatabaseException e) {
            e.getMessage();
        }
        categoryRef = database.getReference("Category");
        cardStack = (CardStackLayout) findViewById(R.id.Stack);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        energyImage = (ImageView) findViewById(R.id.img_energy);
        homeFrame = (FrameLayout) findViewById(R.id.fram_home);
        fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.float_bg)));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            fab.setElevation(80f);
        }
        fab.setOnClickListener(this);
        savedDate = SharedP.getDate(this);
        Date currentDate = new Date();
        // Keeps only day and month, so the same date in another year counts as the same day.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MM");
        // Reset the energy once per day
        if (savedDate.equals(dateFormat.format(currentDate)) || savedDate.contains(dateFormat.format(currentDate))) {

        } else {
            // A stored date that doesn't match today, for example "04 03" checked on "05 03",
            // gives back the full 25 points.
            SharedP.setUserPoints(this,defaultPoints);
        }
        // Written on every start, so later launches on the same day skip the reset.
        SharedP.setDate(this, dateFormat.format(currentDate));
        // Must come after fab is looked up above, because onPointsChanged sets its icon.
        onPointsChanged();
        listenToCategories();
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {

            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {
                // Queues the next video as soon as one closes, so the popup can offer it again.
                loadRewardedAd();
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                // Runs when the viewer has earned the reward.
                refillEnergy();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {

            }
        });
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    }


    @Override
    public void onResume() {
        // Reads the points again on each return, so a refill stored by refillEnergy is clamped and
        // shown here.
        onPointsChanged();
        // Pastes a copied link into the link field when HomeAdapter currently has that field.
        clipabordText();
        super.onResume();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(connectivityReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Both listeners are kept in fields so they can be removed here; otherwise Firebase would
        // keep calling into a destroyed activity.
        categoryRef.removeEventListener(categoryListener);
        categoryRef.removeEventListener(categoryChildListener);
        super.onDestroy();
    }

    /**
     * Picks an icon only for the exact values 25, 20, 15, 10, 5 and 0, each with a fade-in; any
     * other value leaves the current icon as it was.
     */
    public void onPointsChanged(){
        points = SharedP.getUserPoints(this);
        // onClick takes the displayed level from this static copy.
        HomeAdapter.mUser_point = points;
        if(points == 25){
            fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_level_five));
            animateFabIn();
        }else if(points == 20){
            fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_level_four));
            animateFabIn();
        }else if(points == 15){
            fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_level_three));
            animateFabIn();
        }else if(points == 10){
            fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_level_two));
            animateFabIn();
        }else if(points == 5){
            fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_level_one));
            animateFabIn();
        }else if(points == 0){
            fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_level_zero));
            animateFabIn();
        }
        // The clamp works on the value just read and writes it back: a stored 30 becomes 25 and a
        // stored -5 becomes 0.
        if(points <= 0){
            points =0;
            SharedP.setUserPoints(this,0);
        }else if(points > defaultPoints){
            points = defaultPoints;
            SharedP.setUserPoints(this,defaultPoints);
        }
    }

    /**
     * Loads the pulse each time and makes the button visible as it starts, so each change of level
     * pulses the button again.
     */
    private void animateFabIn() {
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.pulse_fade_in);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                fab.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fab.startAnimation(fadeIn);
    }

    private void listenToCategories() {

        // Card stack settings come from SharedP and are applied before any adapter is attached.
        cardStack.setShowInitAnimation(SharedP.isShowInitAnimationEnabled());
        cardStack.setParallaxEnabled(SharedP.isParallaxEnabled());
        cardStack.setParallaxScale(SharedP.getParallaxScale(this));
        cardStack.setCardGap(Units.dpToPx(this, SharedP.getCardGap(this)));
        cardStack.setCardGapBottom(Units.dpToPx(this, SharedP.getCardGapBottom(this)));

        // Read from the database
        categoryListener = categoryRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.
                homeFrame.setVisibility(View.VISIBLE);
                cardItems.clear();
                Map<String,String> emptymap = new HashMap<>();
                // Placeholder at index 0, so category snapshots start at index 1.
                cardItems.add(emptymap);
                for (DataSnapshot categorySnapshot: dataSnapshot.getChildren()) {
                    cardItems.add(categorySnapshot);
                }
                HomeAdapter adapter = new HomeAdapter(cardItems, HomeActivity.this);
                cardStack.setAdapter(adapter);
                homeFrame.setVisibility(View.GONE);
            }
            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                homeFrame.setVisibility(View.GONE);
            }
        });

        // Every callback is empty; the returned listener is kept so onDestroy can remove it.
        categoryChildListener = categoryRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void loadRewardedAd() {
        // Skips the request while a video is already loaded; this runs from onCreate, after an ad
        // closes and on each connectivity change.
        if (!mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.loadAd(AD_UNIT_ID, new AdRequest.Builder().build());
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press folds an open card back into the stack; only a press with no card
        // selected finishes the activity.
        if (cardStack.isCardSelected()) {
            cardStack.restoreCards();
        } else
            finish();
    }

    /**
     * Static so it can be called without an instance; it needs clipboardManager from onCreate and
     * HomeAdapter.mEdit_link.
     */
    public static void clipabordText() {
        EditText mEdit_link = HomeAdapter.mEdit_link;
        // Paste a copied WhatsApp group link into the link field, if that field exists
        try {
            if (mEdit_link!=null) {
                ClipData primaryClip = clipboardManager.getPrimaryClip();
                if (primaryClip.getItemCount() > 0) {
                    // Uses the last item of the clip.
                    ClipData.Item item = primaryClip.getItemAt(primaryClip.getItemCount() - 1);
                    String text = item.getText().toString();

                    // A clip equal to the current link, ignoring case, is left alone, so the field
                    // isn't rewritten on each resume.
                    if (!(HomeAdapter.urlLink != null && HomeAdapter.urlLink.equalsIgnoreCase(text))) {
                        if (text.toLowerCase().indexOf("whatsapp.com".toLowerCase()) != -1) {
                            HomeAdapter.urlLink = text;
                        } else if (text.toLowerCase().indexOf(("https://chat.whatsapp.com/invite").toLowerCase()) != -1) {
                            HomeAdapter.urlLink = text;
                        }
                        // Writes urlLink even when the clip didn't match, so the field shows the
                        // last accepted link.
                        if (HomeAdapter.urlLink != null) {
                            HomeAdapter.mEdit_link.setText(HomeAdapter.urlLink);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as an empty clipboard giving a null clip or an item with no text,
            // is printed and otherwise ignored.
            e.printStackTrace();
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Tries to load again on each connectivity change; loadRewardedAd does nothing if a video
        // is already loaded.
        loadRewardedAd();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fab) {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.ad_view_dialogue, null, false);
            // A full-screen, focusable popup with a layer_2 background; a touch outside it
            // dismisses it.
            popupWindow = new PopupWindow(popupView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.layer_2)));
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
            final TextView title = (TextView) popupView.findViewById(R.id.txt_out);
            final TextView no = (TextView) popupView.findViewById(R.id.no);
            final TextView watch = (TextView) popupView.findViewById(R.id.watch);

            // Three cases by points: 25 shows full energy, 0 shows out of energy, and any other
            // value shows the level. The last two offer the video through "yes" only when an ad is
            // loaded; otherwise they show an energy icon and buttons that close the popup.
            if (points == 25) {
                popupView.findViewById(R.id.energy).setVisibility(View.VISIBLE);
                popupView.findViewById(R.id.energy).setBackgroundResource(R.drawable.ic_energy_on);
                popupView.findViewById(R.id.yes).setVisibility(View.GONE);
                popupView.findViewById(R.id.or).setVisibility(View.GONE);
                popupView.findViewById(R.id.watch).setVisibility(View.GONE);
                title.setText("Full Energy");
                no.setText("Energy is full!!");
                popupView.findViewById(R.id.energy).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                });
                popupView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();
                    }
                });
            } else if (points == 0) {
                title.setText("Out of Energy");
                if (mRewardedVideoAd.isLoaded()) {
                    popupView.findViewById(R.id.energy).setVisibility(View.GONE);
                    popupView.findViewById(R.id.yes).setVisibility(View.VISIBLE);
                    no.setVisibility(View.GONE);
                    popupView.findViewById(R.id.or).setVisibility(View.GONE);
                    popupView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupWindow.dismiss();
                        }
                    });

                    popupView.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mRewardedVideoAd.show();
                            popupWindow.dismiss();
                        }
                    });

                } else {
                    no.setText("Try after some time");
                    popupView.findViewById(R.id.energy).setVisibility(View.VISIBLE);
                    popupView.findViewById(R.id.energy).setBackgroundResource(R.drawable.ic_energy_off_red);
                    popupView.findViewById(R.id.or).setVisibility(View.GONE);
                    popupView.findViewById(R.id.watch).setVisibility(View.GONE);
                    popupView.findViewById(R.id.yes).setVisibility(View.GONE);
                    popupView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupWindow.dismiss();
                        }
                    });
                    popupView.findViewById(R.id.energy).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                        }
                    });
                }
            } else {
                if (mRewardedVideoAd.isLoaded()){
                    // The level is integer division by 5, so 15 gives 3 and 12 gives 2.
                    title.setText("You Have Energy Level "+ HomeAdapter.mUser_point/5);
                    popupView.findViewById(R.id.energy).setVisibility(View.GONE);
                    popupView.findViewById(R.id.yes).setVisibility(View.VISIBLE);
                    no.setVisibility(View.GONE);
                    popupView.findViewById(R.id.or).setVisibility(View.GONE);
                    watch.setText("Watch for get more energy!!");

                    popupView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupWindow.dismiss();
                        }
                    });

                    popupView.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupWindow.dismiss();
                            mRewardedVideoAd.show();
                        }
                    });
                }else{
                    title.setText("You Have Energy");
                    popupView.findViewById(R.id.energy).setVisibility(View.VISIBLE);
                    popupView.findViewById(R.id.energy).setBackgroundResource(R.drawable.ic_energy_on);
                    popupView.findViewById(R.id.or).setVisibility(View.GONE);
                    popupView.findViewById(R.id.yes).setVisibility(View.GONE);
                    popupView.findViewById(R.id.watch).setVisibility(View.GONE);
                    no.setText("Level "+ HomeAdapter.mUser_point/5);
                    popupView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupWindow.dismiss();
                        }
                    });
                    popupView.findViewById(R.id.energy).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                        }
                    });
                    popupView.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                        }
                    });
                }
            }
        }
    }
    /**
     * Adds 10 with no ceiling here, leaving the cap to onPointsChanged: 20 is stored as 30 and
     * becomes 25 on its next run.
     */
    private void refillEnergy(){
        updatedPoints = SharedP.getUserPoints(this);
        updatedPoints = updatedPoints + 10;
        SharedP.setUserPoints(this, updatedPoints);
        Toast energyToast = Toast.makeText(this,"\u26a1 Energy Refilled!!!",Toast.LENGTH_LONG);
        energyToast.setGravity(Gravity.CENTER,0,0);
        energyToast.show();
    }
}
