/*
 * Builds the card stack for a group directory: the card at position 0 is a form for submitting a
 * group link, and every later card shows one category, loaded from a DataSnapshot, with its list
 * of groups and a language filter. A point balance controls what the user may do. It is stored
 * through SharedP and copied into the static mUser_point. Adding a group needs at least 10 points,
 * opening a group needs a non-zero balance, and watching a rewarded video adds 10. A valid form
 * starts FindUrlContent, which fetches the link's page in the background and looks for an og:title
 * meta tag; only when one is found are 10 points taken and an UploadNewGroup pushed under the
 * chosen category's groups node. The duplicate-link check and the points check read state
 * (groupLinks, mUser_point) that is filled in as category cards are built, so their results depend
 * on which cards createView has already produced.
 */
package in.fenlaro.wachatroom.Adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mutualmobile.cardstack.CardStackAdapter;
import com.tramsun.libs.prefcompat.Pref;

import in.fenlaro.wachatroom.App.HomeActivity;
import in.fenlaro.wachatroom.App.ReportActivity;
import in.fenlaro.wachatroom.App.ViewGroupActivity;
import in.fenlaro.wachatroom.AppUtils.ConnectivityReceiver;
import in.fenlaro.wachatroom.AppUtils.SharedP;
import in.fenlaro.wachatroom.AppUtils.UploadNewGroup;
import in.fenlaro.wachatroom.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Acts as the stack adapter and also as the listener for the settings switches, the rewarded video
 * ad and connectivity changes, so every one of those callbacks lands in this single instance.
 */
public class HomeAdapter extends CardStackAdapter implements CompoundButton.OnCheckedChangeListener, RewardedVideoAdListener, ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * Both colour tables are static but are rebuilt in each constructor; createView picks from
     * them with position % 2, so the backgrounds alternate card by card, while the add-group form
     * always uses entry 0.
     */
    private static int[] cardBackgroundColors;
    private static int[] layerColors;
    private final Context context;
    private final LayoutInflater inflater;
    FirebaseDatabase database;
    FrameLayout progressFrame;
    ProgressBar progressBar;
    TextView userPointsView;
    Activity activity;
    CardView categoryCard;
    /**
     * Rereads the animation and layout settings into the form's switches and fields; it is set in
     * createAddGroupCard and run again by onCheckedChanged, so that method needs the form card to
     * have been built first.
     */
    private Runnable settingsUpdater;
    private PopupWindow adDialogWindow;
    /**
     * Holds the most recent link check; each click on the add button replaces it with a new task,
     * and nothing cancels the old one.
     */
    private FindUrlContent urlTask = null;
    private String selectedCategory;
    private String selectedLanguage;
    /**
     * Shared between FindUrlContent's background step and its UI step: fetchPage writes the
     * failure cause and handleResult reads it.
     */
    private String errorMessage;
    /**
     * Runs parallel to categoryNames: spinner index i gives the key of snapshots.get(i + 1),
     * because position 0 of snapshots is the form card and is skipped.
     */
    private List<String> categoryKeys = new ArrayList<>();
    /**
     * Element 0 is never read as a category; each element from index 1 on is cast to a
     * DataSnapshot that has name, url and groups children.
     */
    private ArrayList<Object> snapshots;
    /**
     * Overwritten by each category card as it is built, so afterwards it only refers to the card
     * built most recently.
     */
    private DataSnapshot groupsSnapshot;
    /**
     * Set only when the form's category spinner reports a selection; handleResult pushes the new
     * group here, so uploads rely on a selection having happened.
     */
    private DatabaseReference groupsRef;
    private DatabaseReference filteredGroupsRef;
    /**
     * Static and reassigned each time a form card is inflated; the click handler and
     * FindUrlContent both read and mark errors on whichever field was assigned most recently.
     */
    public static EditText mEdit_link;
    public static String urlLink;
    List<String> categoryNames = new ArrayList<>();
    /**
     * Trimmed links of every group shown on the category cards built so far. It is never cleared,
     * so rebuilding a card adds its links a second time, which has no effect on the duplicate
     * check because that check only asks whether the count is at least one.
     */
    List<String> groupLinks = new ArrayList<>();
    /**
     * In-memory copy of the stored balance. It is refreshed in createView for category cards, in
     * handleResult and in refillEnergy, and both the add button and the group list read it.
     */
    public static int mUser_point;
    EditText groupNameEdit;
    EditText groupInfoEdit;
    /**
     * Only refillEnergy uses it, as scratch space for the new balance.
     */
    private int pendingPoints;

    /**
     * The same HomeActivity serves as context, as the activity used to open ViewGroupActivity and
     * as the base context of the card stack.
     */
    public HomeAdapter(ArrayList<Object> snapshots
            , HomeActivity context) {
        super(context);
        this.context = context;
        activity = context;
        this.snapshots = snapshots;
        database = FirebaseDatabase.getInstance();
        inflater = LayoutInflater.from(context);
        cardBackgroundColors = new int[]{
                R.color.card1_bg,
                R.color.card2_bg
        };

        layerColors = new int[]{R.color.layer_2,
                R.color.layer_1};
    }

    /**
     * Inflates the submission form and binds every listener it uses. The form widgets are stored
     * in fields rather than locals because FindUrlContent, which runs later, reads them by way of
     * the outer instance.
     */
    private View createAddGroupCard(final ViewGroup group) {
        final CardView card = (CardView) this.inflater.inflate(R.layout.addgroup_card, group, false);
        card.setCardBackgroundColor(ContextCompat.getColor(this.context, cardBackgroundColors[0]));

        final Switch showInitSwitch = (Switch) card.findViewById(R.id.show_init_animation);
        final Switch parallaxSwitch = (Switch) card.findViewById(R.id.parallax_enabled);
        final Switch reverseClickSwitch = (Switch) card.findViewById(R.id.reverse_click_animation);


        final EditText parallaxScaleEdit = (EditText) card.findViewById(R.id.parallax_scale);
        final EditText cardGapEdit = (EditText) card.findViewById(R.id.card_gap);
        final EditText cardGapBottomEdit = (EditText) card.findViewById(R.id.card_gap_bottom);


        groupNameEdit = (EditText) card.findViewById(R.id.edit_groupname);
        mEdit_link = (EditText) card.findViewById(R.id.edit_link);
        groupInfoEdit = (EditText) card.findViewById(R.id.edit_info);
        progressFrame = (FrameLayout) card.findViewById(R.id.fram_progress_upload);
        progressBar = (ProgressBar) card.findViewById(R.id.progress_upload);
        final Spinner spinner = (Spinner) card.findViewById(R.id.spinner_category);
        final Spinner spinnerLanguage = (Spinner) card.findViewById(R.id.spinner_langauge);
        final TextView info = (TextView) card.findViewById(R.id.link);

        userPointsView = (TextView) card.findViewById(R.id.user_points);
        final Button btn_addgroup = (Button) card.findViewById(R.id.card_addgroup);
        final ImageView btn_more = (ImageView) card.findViewById(R.id.card_more);

        groupNameEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_network, 0);
        mEdit_link.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_link, 0);
        HomeActivity.clipabordText();
        groupInfoEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_info, 0);

        info.setText(Html.fromHtml("<u>How to get group link?</u>"));


        // Only the label is set from storage here; mUser_point, which the add button checks, is
        // refreshed only in the other paths named on that field.
        int userPoint = SharedP.getUserPoints(this.context);
        userPointsView.setText(String.valueOf(userPoint));

        info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri
                                .parse("https://firebasestorage.googleapis.com/v0/b/example-app.appspot.com/o/help.jpeg?alt=media&token=YOUR_DOWNLOAD_TOKEN"));
                context.startActivity(browserIntent);
            }
        });


        // The overflow menu has three actions: report opens ReportActivity, share sends a text
        // chooser with a store listing link built from the package name, and rate opens that same
        // link; the report branch leaves eventConsumed false.
        btn_more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(context, btn_more);
                popupMenu.getMenuInflater().inflate(R.menu.private_more, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean eventConsumed = false;
                        final String appPackageName = context.getPackageName();
                        int stringId = context.getApplicationInfo().labelRes;
                        if (item.getItemId() == R.id.popup_image) {
                            Intent i = new Intent(context, ReportActivity.class);
                            context.startActivity(i);
                        }
                        if (item.getItemId() == R.id.share_app) {
                            eventConsumed = true;

                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            String shareSubject = context.getString(stringId);
                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                            String shareLink = ("https://play.google.com/store/apps/details?id=" + appPackageName);
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, "Install this application to join and add the Whatsapp Groups:  " + shareLink);

                            context.startActivity(Intent.createChooser(sharingIntent, "Share link:"));

                        } else if (item.getItemId() == R.id.rate_us) {
                            eventConsumed = true;

                            final String SHARE_LINK = "https://play.google.com/store/apps/details?id=" + appPackageName;
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(SHARE_LINK));
                            context.startActivity(intent);
                        }

                        return eventConsumed;
                    }
                });
                popupMenu.show();
            }
        });

        final ArrayAdapter<CharSequence> adapterGrouplang = ArrayAdapter.createFromResource(context, R.array.arr_language, R.layout.spinner_item_m);
        adapterGrouplang.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerLanguage.setAdapter(adapterGrouplang);

        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // selectedLanguage holds the label shown by the spinner, which is why the add
                // button compares it against the placeholder text.
                selectedLanguage = spinnerLanguage.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // Starts at 1 so that position 0, the form card, is skipped. Any entry whose name is
        // missing or empty throws before either list is added to, so the entry is dropped and
        // names and keys keep the same length and order.
        for (int i = 1; i < this.snapshots.size(); i++) {
            try {
                DataSnapshot categorySnapshot = (DataSnapshot) this.snapshots.get(i);
                StringBuilder stringBuilder = new StringBuilder(categorySnapshot.child("name").getValue().toString());
                // Upper-cases only the first character, for example "music" becomes "Music"; the
                // stored key is kept unchanged for database paths.
                stringBuilder.setCharAt(0, Character.toUpperCase(stringBuilder.charAt(0)));
                this.categoryNames.add(stringBuilder.toString());
                this.categoryKeys.add(categorySnapshot.getKey().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this.context, R.layout.spinner_item_m, categoryNames);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into categoryKeys because the spinner adapter is
                // backed by categoryNames, which is built in the same order.
                selectedCategory = categoryKeys.get(position);
                groupsRef = FirebaseDatabase.getInstance().getReference("Category/" + selectedCategory + "/groups");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        btn_addgroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts exact matches of the trimmed link among links already shown; a link such
                // as " abc " matches a stored "abc", but a different case or extra query text does
                // not.
                int repeatedLink = Collections.frequency(groupLinks, mEdit_link.getText().toString().trim());

                // Adding a group costs 10 points, so the validation chain opens with the balance.
                // The first failing check wins and only the last branch starts a network fetch.
                // The check reads the static mUser_point, not SharedP, and that value is refreshed
                // only when a category card is built, after an upload or after a reward. With 25
                // points, two uploads leave 5, and the next click opens the ad dialog.
                if (mUser_point < 10) {
                    showAdDialog();
                } else if (groupNameEdit.getText().length() == 0) {
                    groupNameEdit.setError("Please enter group name");
                } else if (mEdit_link.getText().length() == 0) {
                    mEdit_link.setError("Please enter group link");
                } else if (repeatedLink >= 1) {
                    // This hides the progress overlay in case an earlier upload left it showing.
                    progressFrame.setVisibility(View.GONE);
                    mEdit_link.setError("Group link already used");
                } else if (selectedLanguage.equals("Select Language")) {
                    TextView errorText = (TextView) spinnerLanguage.getSelectedView();
                    errorText.setError("Please select any language");
                    errorText.setTextColor(Color.RED);
                } else if (selectedLanguage.length() == 0) {
                    TextView errorText = (TextView) spinnerLanguage.getSelectedView();
                    errorText.setError("Please select any language");
                    errorText.setTextColor(Color.RED);
                } else {
                    // The overlay stays visible until handleResult hides it, whether the check
                    // succeeds or fails.
                    progressFrame.setVisibility(View.VISIBLE);
                    String codeUrl = mEdit_link.getText().toString();
                    urlTask = new FindUrlContent(codeUrl);
                    urlTask.execute((Void) null);
                }
            }

        });

        // On the first run each setChecked comes before its listener is attached, so loading the
        // stored values does not write them back through onCheckedChanged.
        this.settingsUpdater = new Runnable() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                showInitSwitch.setChecked(SharedP.isShowInitAnimationEnabled());
                showInitSwitch.setOnCheckedChangeListener(HomeAdapter.this);
                reverseClickSwitch.setChecked(SharedP.isReverseClickAnimationEnabled());
                reverseClickSwitch.setOnCheckedChangeListener(HomeAdapter.this);

                boolean isParallaxEnabled = SharedP.isParallaxEnabled();
                parallaxSwitch.setChecked(isParallaxEnabled);
                parallaxSwitch.setOnCheckedChangeListener(HomeAdapter.this);

                parallaxScaleEdit.setText(SharedP.getParallaxScale(context) + "");
                // The scale field can be edited only while parallax is switched on;
                // onCheckedChanged reruns this runnable so the field follows the switch.
                parallaxScaleEdit.setEnabled(isParallaxEnabled);

                cardGapEdit.setText(SharedP.getCardGap(context) + "");

                cardGapBottomEdit.setText(SharedP.getCardGapBottom(context) + "");

            }
        };

        settingsUpdater.run();
        return card;
    }

    /**
     * Opens a full-screen, focusable popup offering a rewarded video. Whether the ad is loaded is
     * checked once, when the popup opens, and that decides which buttons are wired up. Any points
     * come later through onRewarded, not through this method.
     */
    private void showAdDialog() {

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.ad_dialogue, null, false);

        final int WIDTH = LinearLayoutCompat.LayoutParams.MATCH_PARENT;
        final int HEIGHT = LinearLayoutCompat.LayoutParams.MATCH_PARENT;

        adDialogWindow = new PopupWindow(popupView, WIDTH, HEIGHT, true);
        Drawable transparent = new ColorDrawable(context.getResources().getColor(R.color.layer_2));

        adDialogWindow.setBackgroundDrawable(transparent);
        adDialogWindow.setOutsideTouchable(true);
        adDialogWindow.setFocusable(true);

        adDialogWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        // When an ad is ready, "yes" plays it and closes the popup; "no" and "cancel" simply close
        // it.
        if (HomeActivity.mRewardedVideoAd.isLoaded()) {
            popupView.findViewById(R.id.yes).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomeActivity.mRewardedVideoAd.show();
                    adDialogWindow.dismiss();
                }
            });

            popupView.findViewById(R.id.no).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    adDialogWindow.dismiss();
                }
            });

            popupView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    adDialogWindow.dismiss();
                }
            });
        } else {
            // When no ad is ready, the watch options are hidden and an energy button is shown in
            // their place; that button only closes the popup.
            popupView.findViewById(R.id.or).setVisibility(View.GONE);
            popupView.findViewById(R.id.yes).setVisibility(View.GONE);
            popupView.findViewById(R.id.watch).setVisibility(View.GONE);
            popupView.findViewById(R.id.energy).setVisibility(View.VISIBLE);

            popupView.findViewById(R.id.energy).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    adDialogWindow.dismiss();
                }
            });

            popupView.findViewById(R.id.no).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    adDialogWindow.dismiss();
                }
            });

            popupView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    adDialogWindow.dismiss();
                }
            });
        }

    }

    /**
     * Sends a request only when no ad is already loaded, so the repeated calls from createView,
     * from connectivity changes and from onRewardedVideoAdClosed do not replace an ad that is
     * waiting to play.
     */
    private void loadRewardedAd() {
        if (!HomeActivity.mRewardedVideoAd.isLoaded()) {

            HomeActivity.mRewardedVideoAd.loadAd("YOUR_AD_UNIT_ID",
                    new AdRequest.Builder().build());
        }
    }

    /**
     * One reward adds 10 points, exactly the cost of one upload. The stored total, mUser_point and
     * userPointsView all take the new balance.
     */
    private void refillEnergy() {
        // Starts from the stored value rather than mUser_point, so a balance changed elsewhere is
        // respected; for example, 5 stored becomes 15.
        pendingPoints = SharedP.getUserPoints(context);
        pendingPoints += 10;
        SharedP.setUserPoints(context, pendingPoints);
        mUser_point = pendingPoints;
        userPointsView.setText(String.valueOf(pendingPoints));
        Toast toast = Toast.makeText(context, "\u2777 \u26a1 Energy Refilled!!!", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Chooses the click animation for one card. With reverse animation on, cards below the
     * selected one slide to their final Y, and the rest stack from card 0's original Y in steps of
     * getCardGapBottom(), shifted by the current scroll offset. For example, card 2 with a bottom
     * gap of 40 and a scroll offset of 0 goes to originalY(0) + 80. Otherwise the library's
     * default animator is used.
     */
    @Override
    protected Animator getAnimatorForView(View view, int currentCardPosition, int selectedCardPosition) {

        Animator objectAnimator;
        if (SharedP.isReverseClickAnimationEnabled()) {
            float restYOffset = getScrollOffset();
            if (currentCardPosition > selectedCardPosition) {
                objectAnimator = ObjectAnimator.ofFloat(view, View.Y, view.getY(), restYOffset + getCardFinalY(currentCardPosition));
            } else {
                objectAnimator = ObjectAnimator.ofFloat(view, View.Y, view.getY(), restYOffset + getCardOriginalY(0) + currentCardPosition * getCardGapBottom());
            }
        } else {
            objectAnimator = super.getAnimatorForView(view, currentCardPosition, selectedCardPosition);
        }

        return objectAnimator;
    }

    @Override
    public View createView(final int position, final ViewGroup group) {
        View groupCard;

        if (position == 0) {
            groupCard = createAddGroupCard(group);
        } else {
            // Each category card starts an ad load if none is ready and copies the stored balance
            // into mUser_point, so later checks see the latest balance.
            loadRewardedAd();
            mUser_point = SharedP.getUserPoints(this.context);
            this.categoryCard = (CardView) this.inflater.inflate(R.layout.category_card, group, false);
            final ImageView categoryImage = (ImageView) this.categoryCard.findViewById(R.id.card_image);
            final ImageView cardLayer = (ImageView) categoryCard.findViewById(R.id.card_layer);
            final Spinner categorySpinner = (Spinner) categoryCard.findViewById(R.id.spinner_langauge_card);
            final TextView categoryTitle = (TextView) this.categoryCard.findViewById(R.id.card_title);
            final ListView groupListView = (ListView) this.categoryCard.findViewById(R.id.group_lists);

            // Odd and even positions swap between the two background and overlay colours, for
            // example position 3 uses index 1.
            this.categoryCard.setCardBackgroundColor(ContextCompat.getColor(this.context, cardBackgroundColors[position % 2]));
            cardLayer.setImageDrawable(ContextCompat.getDrawable(this.context, layerColors[position % 2]));

            DataSnapshot snapshot = (DataSnapshot) this.snapshots.get(position);
            final String categoryKey = snapshot.getKey().toString();
            // Unlike group_info below, name and url are read without a hasChild check.
            final String categoryName = snapshot.child("name").getValue().toString();
            String categoryUrl = snapshot.child("url").getValue().toString();
            groupsSnapshot = snapshot.child("groups");


            StringBuilder stringBuilder = new StringBuilder(categoryName);
            stringBuilder.setCharAt(0, Character.toUpperCase(stringBuilder.charAt(0)));
            categoryTitle.setText(stringBuilder.toString());
            categoryTitle.setTag(categoryKey);

            try {
                // Glide loads the category image asynchronously into the card; an
                // IllegalArgumentException from Glide is logged and the card is still returned
                // without the image.
                Glide.with(this.context).load(categoryUrl).into(categoryImage);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            // These lists run in parallel: index i of groupkeys, gnames, linklist and infolist
            // describes one group, and gnames also backs the list adapter, so every change must be
            // applied to all four together.
            final List<String> glanguages = new ArrayList<>();
            final List<String> groupkeys = new ArrayList<>();
            final List<String> gnames = new ArrayList<>();
            final List<String> linklist = new ArrayList<>();

            final List<String> infolist = new ArrayList<>();

            // The catch-all entry is added first, so it is in the language list even for a
            // category with no groups.
            glanguages.add("All Languages");

            for (DataSnapshot groupSnapshot : groupsSnapshot.getChildren()) {
                String groupkey = groupSnapshot.getKey().toString();
                String gname = groupSnapshot.child("group_name").getValue().toString();
                String glang = groupSnapshot.child("group_language").getValue().toString();
                String glink = groupSnapshot.child("group_link").getValue().toString();

                Log.d("After", glink);
                // Links are recorded trimmed, matching the trimmed input compared against them in
                // the add button's duplicate check.
                groupLinks.add(glink.trim());

                String ginfo;

                // group_info is optional and becomes an empty string when absent, so the detail
                // screen always receives a non-null extra.
                if (groupSnapshot.hasChild("group_info")) {
                    ginfo = groupSnapshot.child("group_info").getValue().toString();
                } else {
                    ginfo = "";
                }

                // One language is added per group, so repeats appear here and are removed further
                // down.
                glanguages.add(glang);
                groupkeys.add(groupkey);
                gnames.add(gname);
                linklist.add(glink);
                infolist.add(ginfo);

            }
            // Without a query, snapshot children come in key order; reversing lists the last key
            // first, which for push() keys is the group added most recently. The same reversal is
            // applied to all four lists so their indices stay aligned.
            Collections.reverse(gnames);
            Collections.reverse(groupkeys);
            Collections.reverse(linklist);
            Collections.reverse(infolist);


            Log.d("gg", String.valueOf(gnames.listIterator().hasPrevious()));

            final ArrayAdapter<String> groupArrayAdapter = new ArrayAdapter<>(this.context, R.layout.listview_item, gnames);
            groupListView.setAdapter(groupArrayAdapter);

            groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // The position indexes the four parallel lists, which stay aligned even after the
                // language filter refills them. Opening a group is blocked only at exactly 0
                // points, unlike the 10-point minimum for adding one.
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mUser_point == 0) {
                        showAdDialog();
                    } else {
                        Intent i = new Intent(context, ViewGroupActivity.class);
                        i.putExtra("group_id", groupkeys.get(position));
                        i.putExtra("group_name", gnames.get(position));
                        i.putExtra("group_link", linklist.get(position));
                        i.putExtra("group_info", infolist.get(position));
                        activity.startActivity(i);
                    }
                }
            });


            // Duplicates are removed by passing the list through a HashSet, which does not keep
            // order, so "All Languages" can end up anywhere; its index is therefore looked up
            // rather than assumed to be 0.
            Set<String> set = new HashSet<>();
            set.addAll(glanguages);
            glanguages.clear();
            glanguages.addAll(set);

            final ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this.context, R.layout.spinner_item, glanguages);
            categoryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            categorySpinner.setAdapter(categoryAdapter);
            // The tag carries the category key to the selection listener, which builds its
            // database path from parent.getTag().
            categorySpinner.setTag(categoryKey);
            int spinnerPosition = categoryAdapter.getPosition("All Languages");

            categorySpinner.setSelection(spinnerPosition);

            // Every selection, including the one made by setSelection above, reloads this card's
            // groups from the database and refills the lists in place. A specific language runs an
            // equality query on group_language; "All Languages" reloads the whole groups node.
            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selectedLanguage = categorySpinner.getSelectedItem().toString();
                    // Taken together, the three tests hold exactly when the label does not contain
                    // "All Languages".
                    if (selectedLanguage != "All Languages" && !selectedLanguage.equals("All Languages")
                            && !selectedLanguage.contains("All Languages")) {

                        filteredGroupsRef = FirebaseDatabase.getInstance().getReference("Category/" + parent.getTag() + "/groups");

                        // The listener fires once and is then removed. An empty onCancelled means
                        // a failed or denied query leaves the list showing what it had before.
                        filteredGroupsRef.orderByChild("group_language").equalTo(selectedLanguage).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // The lists are cleared and refilled rather than replaced, because
                                // the adapter and the click listener hold these exact list
                                // objects; new lists would not be shown or clicked.
                                gnames.clear();
                                groupkeys.clear();
                                infolist.clear();
                                linklist.clear();
                                for (DataSnapshot filteredGroupsSnapshot : dataSnapshot.getChildren()) {
                                    String filteredGroupName = filteredGroupsSnapshot.child("group_name").getValue().toString();
                                    String filteredGroupkey = filteredGroupsSnapshot.getKey().toString();
                                    String filteredGroupLink = filteredGroupsSnapshot.child("group_link").getValue().toString();
                                    String filteredGroupInfo;

                                    if (filteredGroupsSnapshot.hasChild("group_info")) {
                                        filteredGroupInfo = filteredGroupsSnapshot.child("group_info").getValue().toString();
                                    } else {
                                        filteredGroupInfo = "";
                                    }
                                    Log.d("FRFR", filteredGroupName + filteredGroupLink);
                                    gnames.add(filteredGroupName);
                                    groupkeys.add(filteredGroupkey);
                                    linklist.add(filteredGroupLink);
                                    infolist.add(filteredGroupInfo);
                                }
                                // Reversed for the same newest-first order as the first load, and
                                // kept aligned by applying the same step to every list.
                                Collections.reverse(gnames);
                                Collections.reverse(groupkeys);
                                Collections.reverse(infolist);
                                Collections.reverse(linklist);

                                // Tells the ListView that gnames, its backing list, has changed so
                                // it redraws.
                                groupArrayAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {

                        // A full reload, which also runs on the first selection, so the list is
                        // read from the database again even though it was just built from the
                        // snapshot.
                        filteredGroupsRef = FirebaseDatabase.getInstance().getReference("Category/" + parent.getTag() + "/groups");

                        filteredGroupsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                gnames.clear();
                                groupkeys.clear();
                                infolist.clear();
                                linklist.clear();
                                for (DataSnapshot filteredGroupsSnapshot : dataSnapshot.getChildren()) {
                                    String filteredGroupName = filteredGroupsSnapshot.child("group_name").getValue().toString();
                                    String filteredGroupkey = filteredGroupsSnapshot.getKey().toString();
                                    String filteredGroupLink = filteredGroupsSnapshot.child("group_link").getValue().toString();
                                    String filteredGroupInfo;

                                    if (filteredGroupsSnapshot.hasChild("group_info")) {
                                        filteredGroupInfo = filteredGroupsSnapshot.child("group_info").getValue().toString();
                                    } else {
                                        filteredGroupInfo = "";
                                    }
                                    Log.d("FRFR", filteredGroupName + filteredGroupLink);
                                    gnames.add(filteredGroupName);
                                    groupkeys.add(filteredGroupkey);
                                    linklist.add(filteredGroupLink);
                                    infolist.add(filteredGroupInfo);
                                }
                                Collections.reverse(gnames);
                                Collections.reverse(groupkeys);
                                Collections.reverse(infolist);
                                Collections.reverse(linklist);
                                groupArrayAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
            groupCard = this.categoryCard;
        }
        return groupCard;
    }

    /**
     * Checks the entered link by downloading its page off the UI thread and, if a title is found,
     * finishes the upload on the UI thread. It reads and writes the outer adapter's fields, so the
     * form must still be the one this task was started from.
     */
    public class FindUrlContent extends AsyncTask<Void, Void, Boolean> {
        private String pageTitle;
        private final String url;

        FindUrlContent(String url) {
            this.url = url;
        }

        /**
         * Resets errorMessage to "Unknown Error", since reaching this point means the page was
         * read. It then stores the content attribute of the first meta tag whose HTML contains
         * "og:title", in any letter case. handleResult decides success by pageTitle, not by the
         * Boolean returned here.
         */
        private boolean parseTitle(String title) {
            errorMessage = "Unknown Error";
            org.jsoup.nodes.Document pageDocument = Jsoup.parse(title);
            for (Element e : pageDocument.select("meta")) {
                if (e.toString().toLowerCase().indexOf("og:title".toLowerCase()) != -1) {
                    this.pageTitle = e.attr("content");
                    break;
                }
            }
            return false;
        }

        /**
         * Downloads the whole response body as UTF-8 text and passes it to parseTitle. The catch
         * clauses run from the specific to the general: UnknownHostException, ProtocolException
         * and MalformedURLException all extend IOException, so placing them after it would make
         * them unreachable and cause a compile error. Each one records its own message for
         * handleResult.
         */
        protected Boolean fetchPage(Void... voids) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(this.url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                String page = IOUtils.toString(in, "UTF-8");
                in.close();
                connection.disconnect();
                if (parseTitle(page)) {
                    return true;
                }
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
            }
            return false;
        }

        /**
         * Runs on the UI thread. With no title, it shows the error and changes nothing else. With
         * a title, it takes 10 from the stored balance (for example 25 becomes 15), writes it back
         * and mirrors it in mUser_point, then pushes the trimmed form values as a new child of
         * groupsRef.
         */
        protected void handleResult(Boolean result) {
            if (this.pageTitle == null || this.pageTitle.isEmpty()) {
                progressFrame.setVisibility(View.GONE);
                // A page that was read leaves "Unknown Error"; a failed fetch leaves its own cause.
                mEdit_link.setError("Unknown Error".equals(errorMessage) ? "Please enter valid group link" : errorMessage);
            } else {
                progressFrame.setVisibility(View.GONE);
                mUser_point = SharedP.getUserPoints(context);
                mUser_point -= 10;
                SharedP.setUserPoints(context, mUser_point);

                UploadNewGroup newGroup = new UploadNewGroup(groupNameEdit.getText().toString().trim(), selectedLanguage, mEdit_link.getText().toString().trim(), groupInfoEdit.getText().toString().trim());

                // push() generates a new unique key, and the group is written under it. The write
                // is not awaited, so the success toast appears before the database confirms
                // anything.
                groupsRef.child(groupsRef.push().getKey()).setValue(newGroup);
                Toast.makeText(context, "Whatsapp group added successfully!!", Toast.LENGTH_SHORT).show();

                // A stored flag limits the explanatory dialog to the first successful upload; it
                // is set before the dialog opens, so the dialog is not shown again even if it is
                // dismissed at once.
                if (!SharedP.getFirstRun(context)) {
                    SharedP.setFirstRun(context, true);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle("Energy!!");
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setMessage("Every time when you add new group into app your two energy will be decreased.");
                    builder.setCancelable(true);

// Set up the buttons
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return fetchPage(voids);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    @Override
    public int getCount() {
        return this.snapshots.size();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.reverse_click_animation:
                SharedP.setReverseClickAnimationEnabled(isChecked);
                break;
            case R.id.parallax_enabled:
                Pref.putBoolean("parallaxEnabled", isChecked);
                break;
            case R.id.show_init_animation:
                Pref.putBoolean("showInitAnimation", isChecked);
                break;
            default:
                break;
        }
        this.settingsUpdater.run();
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // This toast and log appear on every connectivity change, including a disconnect; the pair
        // inside the branch is added only when connected.
        Toast.makeText(this.context, "connected", Toast.LENGTH_SHORT).show();
        Log.d("connect", "connect");


        if (isConnected) {

            // A returning connection is used to fetch an ad, in case an earlier load happened
            // while offline.
            loadRewardedAd();

            Toast.makeText(this.context, "connected", Toast.LENGTH_SHORT).show();
            Log.d("connect", "connect");

        }
    }

    //Rewarded Video ad
    @Override
    public void onRewarded(RewardItem reward) {
        // The reward amount in RewardItem is ignored; refillEnergy always adds a fixed 10.
        refillEnergy();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Starts loading the next ad as soon as one closes, so the popup can offer a video again
        // next time.
        loadRewardedAd();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }
}
