/*
 * Checks the group screen and the number report screen. Opening a group from a home card costs
 * energy and shows its details, joining opens its link, and the picture comes from the og:image of
 * the group page. The screen's menu stores a spam report. open() builds ViewGroupActivity straight
 * from intent extras, while tapGroup() goes through a home card's list and returns the intent that
 * was started. Picture fetches run in the background, so tapPicture waits until the progress view
 * hides.
 */
package in.fenlaro.wachatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.mutualmobile.cardstack.CardStackLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;
import java.util.concurrent.Callable;

import in.fenlaro.wachatroom.App.HomeActivity;
import in.fenlaro.wachatroom.App.ReportActivity;
import in.fenlaro.wachatroom.App.ViewGroupActivity;
import in.fenlaro.wachatroom.AppUtils.SharedP;

public class GroupTest extends AppCase {
    /**
     * An og:image equal to this address leaves the picture unset, as
     * promoPictureOrNoPictureIsNotSet checks.
     */
    private static final String PROMO = "https://www.cdn.whatsapp.net/img/whatsapp-promo-simple.png";

    private ViewGroupActivity open(String name, String link, String info) {
        // Uses the extra keys the home list puts on its intent; group_info may be empty.
        Intent intent = new Intent(context(), ViewGroupActivity.class)
                .putExtra("group_id", "g1").putExtra("group_name", name)
                .putExtra("group_link", link).putExtra("group_info", info);
        ViewGroupActivity group = Robolectric.buildActivity(ViewGroupActivity.class, intent).setup().get();
        idle();
        return group;
    }

    private Intent tapGroup(HomeActivity home, int card, int position) {
        ListView groups = ((CardStackLayout) home.findViewById(R.id.Stack)).getChildAt(card).findViewById(R.id.group_lists);
        // The position is passed as both position and id.
        groups.performItemClick(null, position, position);
        // Null when the tap started nothing, as when energy is out.
        return shadowOf(home).getNextStartedActivity();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void reportOfANumberCarriesTheSignedInNumber() throws Exception {
        // Sign-in stores the number with +91 in front, and the report then carries that form.
        signIn("9876543210");
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        EditText number = report.findViewById(R.id.edit_spamnumber);
        // An empty field is refused with an error, and nothing is stored.
        report.findViewById(R.id.btn_report).performClick();
        assertEquals("Please enter mobile number", number.getError().toString());
        // The surrounding spaces are trimmed before the number is stored.
        number.setText(" 9123456789 ");
        report.findViewById(R.id.btn_report).performClick();
        DataSnapshot stored = read("ReportNumber").getChildren().iterator().next();
        assertEquals("9123456789", stored.child("number").getValue());
        assertEquals("+919876543210", stored.child("reporterNumber").getValue());
        assertEquals("Number reported successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappedGroupShowsItsNameAndInfoInAThemeColourFor5Energy() {
        today(25);
        HomeActivity home = home();
        // Card 1 is c1, and position 1 there is Evening Walkers; opening it costs 5 points, from
        // 25 to 20.
        Intent intent = tapGroup(home, 1, 1);
        assertEquals(ViewGroupActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records the started intent without starting it, so the screen is built from
        // that intent here.
        ViewGroupActivity group = Robolectric.buildActivity(ViewGroupActivity.class, intent).setup().get();
        assertEquals("Evening Walkers", text(group, R.id.txt_groupname));
        assertEquals("Walks and talks after work", text(group, R.id.txt_groupinfo));
        assertEquals(20, SharedP.getUserPoints(group));
        // Any entry of the androidcolors array is accepted, so the test checks membership rather
        // than one colour.
        int colour = ((ColorDrawable) group.findViewById(R.id.mMain).getBackground()).getColor();
        boolean themed = false;
        for (int each : group.getResources().getIntArray(R.array.androidcolors)) {
            themed |= each == colour;
        }
        assertTrue(themed);
        // Dost Mandali has no info, so both the info text and the view with id view are hidden.
        group = Robolectric.buildActivity(ViewGroupActivity.class, tapGroup(home, 1, 0)).setup().get();
        assertEquals("Dost Mandali", text(group, R.id.txt_groupname));
        assertEquals(View.GONE, group.findViewById(R.id.txt_groupinfo).getVisibility());
        assertEquals(View.GONE, group.findViewById(R.id.view).getVisibility());
    }

    @Test
    public void recreatedScreenKeepsTheGroup() {
        String link = "https://chat.whatsapp.com/Ev3nWalk01";
        Intent intent = new Intent(context(), ViewGroupActivity.class).putExtra("group_id", "g1")
                .putExtra("group_name", "Evening Walkers").putExtra("group_link", link);
        // recreate() destroys and rebuilds the screen with the same intent, so the extras alone
        // must bring the group back.
        ViewGroupActivity group = Robolectric.buildActivity(ViewGroupActivity.class, intent).setup().recreate().get();
        idle();
        assertEquals("Evening Walkers", text(group, R.id.txt_groupname));
        group.findViewById(R.id.btn_join_group).performClick();
        assertEquals(link, shadowOf(group).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutEnergyTheAdPopupShowsInsteadOfTheGroup() {
        today(0);
        HomeActivity home = home();
        // With 0 points the tap starts nothing and shows a popup instead.
        assertNull(tapGroup(home, 1, 0));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void joinShowsTheInterstitialThenOpensTheLinkInWhatsApp() {
        String link = "https://chat.whatsapp.com/Ev3nWalk01";
        ViewGroupActivity group = open("Evening Walkers", link, "");
        // Each of two clicks must give the same view intent, bound to the fixed package checked
        // below, with the link as data.
        for (int i = 0; i < 2; i++) {
            group.findViewById(R.id.btn_join_group).performClick();
            Intent join = shadowOf(group).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, join.getAction());
            assertEquals("com.whatsapp", join.getPackage());
            assertEquals(link, join.getDataString());
        }
    }

    private void tapPicture(final ViewGroupActivity group, int id) throws Exception {
        // Either the picture or its loading label can start the fetch; both wait the same way.
        group.findViewById(id).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return group.findViewById(R.id.progress_image).getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void pictureIsFetchedFromTheGroupPage() throws Exception {
        // The served picture bytes; the last check expects the decoded bitmap to be 1 pixel wide.
        String picture = serve("/picture.png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        // The page names the picture by og:image, so the screen fetches the page first and then
        // the picture.
        String page = servePage("/group", "<meta property=\"og:image\" content=\"" + picture + "\">");
        ViewGroupActivity group = open("Evening Walkers", page, "");
        tapPicture(group, R.id.image_group);
        // After a successful load the label is hidden.
        assertEquals(View.GONE, group.findViewById(R.id.txt_imgload).getVisibility());
        assertEquals(1, ((BitmapDrawable) ((ImageView) group.findViewById(R.id.image_group)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void promoPictureOrNoPictureIsNotSet() throws Exception {
        String promo = servePage("/promo", "<meta property=\"og:image\" content=\"" + PROMO + "\">");
        // First case: og:image is the promo address.
        ViewGroupActivity group = open("Evening Walkers", promo, "");
        tapPicture(group, R.id.txt_imgload);
        assertEquals("Image not setted", text(group, R.id.txt_imgload));
        // Second case: the page has no og:image at all.
        group = open("Evening Walkers", servePage("/none", "<meta property=\"og:title\" content=\"G\">"), "");
        tapPicture(group, R.id.image_group);
        assertEquals("Image not setted", text(group, R.id.txt_imgload));
        // Third case: a file address whose fetch fails; the screen shows a toast and still marks
        // the picture as not set.
        group = open("Evening Walkers", "file:///group", "");
        tapPicture(group, R.id.image_group);
        assertEquals("Internal Error!!!", ShadowToast.getTextOfLatestToast());
        assertEquals("Image not setted", text(group, R.id.txt_imgload));
    }

    @Test
    public void groupMenuReportsSharesRatesAndGoesBack() {
        // The report takes its reporter from the stored user number, so no sign-in is needed here.
        SharedP.setUserNumber(context(), "+919876543210");
        ViewGroupActivity group = open("Evening Walkers", "https://chat.whatsapp.com/Ev3nWalk01", "");
        // The info item opens a popup of reasons; tapping no_exist stores a report at once.
        shadowOf(group).clickMenuItem(R.id.info);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.no_exist).performClick();
        DataSnapshot report = read("ReportSpam").getChildren().iterator().next();
        assertEquals("Evening Walkers", report.child("groupName").getValue());
        assertEquals("+919876543210", report.child("reporterNumber").getValue());
        assertEquals("Group doesn't exist", report.child("reason").getValue());
        shadowOf(group).clickMenuItem(R.id.share_app);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(group).getNextStartedActivity().getAction());
        shadowOf(group).clickMenuItem(R.id.rate_us);
        assertEquals("https://play.google.com/store/apps/details?id=in.fenlaro.wachatroom",
                shadowOf(group).getNextStartedActivity().getDataString());
        // The up (home) item finishes the screen.
        shadowOf(group).clickMenuItem(android.R.id.home);
        assertTrue(group.isFinishing());
    }
}
