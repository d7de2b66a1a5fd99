/*
 * Drives the add-group card through Robolectric: a valid add with a link taken from the clipboard,
 * each refusal in turn, and the card's more menu. The add card is the first child of the home card
 * stack. add() fills the fields and taps the button. The app checks the link by fetching a page
 * served by AppCase, so tests wait for the upload progress frame to hide before reading the
 * database or errors. Energy is set beforehand with today(), and an add costs 10 points.
 */
package in.fenlaro.wachatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.mutualmobile.cardstack.CardStackLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Map;
import java.util.concurrent.Callable;

import in.fenlaro.wachatroom.App.HomeActivity;
import in.fenlaro.wachatroom.App.ReportActivity;
import in.fenlaro.wachatroom.AppUtils.SharedP;

public class AddGroupTest extends AppCase {
    /**
     * The app's store page; the share text ends with it and rate-us opens exactly it.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=in.fenlaro.wachatroom";

    private View addCard(HomeActivity home) {
        // The add card is always child 0; the category cards follow from index 1, in the order c1,
        // c2, c3.
        return ((CardStackLayout) home.findViewById(R.id.Stack)).getChildAt(0);
    }

    /** Fills the add-group card and taps "Add group"; returns the link field. */
    private EditText add(View card, String name, String link, int category, int language) {
        ((EditText) card.findViewById(R.id.edit_groupname)).setText(name);
        EditText linkField = card.findViewById(R.id.edit_link);
        // A null link leaves the field as it is, so text pasted from the clipboard when the card
        // was built stays in it.
        if (link != null) {
            linkField.setText(link);
        }
        ((EditText) card.findViewById(R.id.edit_info)).setText("About " + name);
        ((Spinner) card.findViewById(R.id.spinner_category)).setSelection(category);
        ((Spinner) card.findViewById(R.id.spinner_langauge)).setSelection(language);
        // Spinner selections are delivered through the main looper, so idling first lets the click
        // see them.
        idle();
        card.findViewById(R.id.card_addgroup).performClick();
        return linkField;
    }

    private String error(TextView field) {
        // Null when the field has no error; otherwise the error as a String, for assertEquals.
        return field.getError() == null ? null : field.getError().toString();
    }

    @Test
    public void copiedLinkIsPastedAndTheGroupIsStoredFor10Energy() throws Exception {
        // Points are 25 with today's date stored, so no daily refill interferes; the 10-point cost
        // leaves the 15 checked below.
        today(25);
        // The og:title meta lets the fetched page pass the check that the NoTitle page in the next
        // test fails.
        String link = servePage("/chat.whatsapp.com/NewGroup1", "<meta property=\"og:title\" content=\"New Group\">");
        ((ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("link", link));
        // The clipboard is filled before home() builds the card, because the link field takes its
        // text at that point.
        final HomeActivity home = home();
        final View card = addCard(home);
        assertEquals(link, ((EditText) card.findViewById(R.id.edit_link)).getText().toString());
        add(card, "New Group", null, 1, 1);
        // The fetch and upload run off the main thread; the progress frame hides when the whole
        // add has ended.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return card.findViewById(R.id.fram_progress_upload).getVisibility() == View.GONE;
            }
        });
        // Category spinner index 1 maps to c2. The first child in key order is expected to be the
        // new one, and the next line checks it has a push key, which begins with '-'.
        DataSnapshot added = read("Category/c2/groups").getChildren().iterator().next();
        assertTrue(added.getKey().startsWith("-"));
        assertEquals("New Group", added.child("group_name").getValue());
        // Language spinner index 1 is stored as English.
        assertEquals("English", added.child("group_language").getValue());
        assertEquals(link, added.child("group_link").getValue());
        assertEquals("About New Group", added.child("group_info").getValue());
        assertEquals(15, SharedP.getUserPoints(home));
        // The first add also shows a dialog and records firstRun.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(SharedP.getFirstRun(home));
        // Card 2 lists c2's groups: three before this add, four after.
        ListView groups = ((CardStackLayout) home.findViewById(R.id.Stack)).getChildAt(2).findViewById(R.id.group_lists);
        assertEquals(4, groups.getAdapter().getCount());
    }

    @Test
    public void addGroupIsRefusedInTheChecksOrder() throws Exception {
        // 5 points is below the 10 an add costs, so even all-empty fields get the energy popup and
        // no field error.
        today(5);
        HomeActivity home = home();
        add(addCard(home), "", "", 0, 0);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        today(25);
        // With enough points, each following add corrects one more field, so the next check in
        // order is the one that fires.
        View card = addCard(home());
        add(card, "", "", 0, 0);
        assertEquals("Please enter group name", error((TextView) card.findViewById(R.id.edit_groupname)));
        EditText link = add(card, "Mine", "", 0, 0);
        assertEquals("Please enter group link", error(link));
        // This link already belongs to Evening Walkers in c1, so it is refused at once, without
        // waiting for any fetch.
        add(card, "Mine", "https://chat.whatsapp.com/Ev3nWalk01", 0, 1);
        assertEquals("Group link already used", error(link));
        String page = servePage("/chat.whatsapp.com/NoTitle", "<meta property=\"og:image\" content=\"x.png\">");
        // Language index 0 is the prompt entry, so this add stops at the language check before the
        // page is fetched.
        add(card, "Mine", page, 0, 0);
        assertEquals("Please select any language",
                error((TextView) ((Spinner) card.findViewById(R.id.spinner_langauge)).getSelectedView()));
        // Clears the earlier link error, so the later assertion can only see an error set after
        // the fetch.
        link.setError(null);
        final View progress = card.findViewById(R.id.fram_progress_upload);
        add(card, "Mine", page, 0, 1);
        // Every local check has passed, so the fetch has started and the progress frame shows.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return progress.getVisibility() == View.GONE;
            }
        });
        assertEquals("Please enter valid group link", error(link));
        // A refused add leaves the points and c1's two groups unchanged.
        assertEquals(25, SharedP.getUserPoints(context()));
        assertEquals(2, ((Map<?, ?>) read("Category/c1/groups").getValue()).size());
    }

    @Test
    public void moreMenuReportsSharesRatesAndHelpLinkOpens() {
        HomeActivity home = home();
        View card = addCard(home);
        // The more button opens a PopupMenu; its listener is then called directly for each item.
        card.findViewById(R.id.card_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener listener = shadowOf(menu).getOnMenuItemClickListener();
        // The report item starts ReportActivity; its return value is not asserted, unlike share
        // and rate below.
        listener.onMenuItemClick(menu.getMenu().findItem(R.id.popup_image));
        assertEquals(ReportActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(listener.onMenuItemClick(menu.getMenu().findItem(R.id.share_app)));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Chat Room", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE));
        assertTrue(listener.onMenuItemClick(menu.getMenu().findItem(R.id.rate_us)));
        assertEquals(STORE, shadowOf(home).getNextStartedActivity().getDataString());
        // The help link opens an image address with ACTION_VIEW.
        card.findViewById(R.id.link).performClick();
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString().contains("help.jpeg"));
    }
}
