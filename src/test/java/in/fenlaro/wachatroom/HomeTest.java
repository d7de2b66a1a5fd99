/*
 * Checks the home screen. The card stack holds an add card, then one card per category listing its
 * groups. Other tests cover the card animations and their stored settings, the daily energy refill
 * with its clamp to 0 to 25, the energy popup with and without a rewarded video, and the ad reload
 * on a connectivity change. Card positions are read after settle(), which advances the main
 * looper's clock by two seconds so animations finish. Expected positions use SharedP's defaults: a
 * card gap of 80 and a bottom gap of 24.
 */
package in.fenlaro.wachatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.mutualmobile.cardstack.CardStackLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import in.fenlaro.wachatroom.App.HomeActivity;
import in.fenlaro.wachatroom.AppUtils.SharedP;
import in.fenlaro.wachatroom.AppUtils.UploadNewGroup;

public class HomeTest extends AppCase {
    @Test
    public void addCardThenOneCardPerCategoryWithItsGroups() {
        // The starting database holds three categories: Friends at card 1 and Cricket at card 3,
        // with three groups on card 2.
        HomeActivity home = home();
        CardStackLayout stack = home.findViewById(R.id.Stack);
        // The add card plus one card per category.
        assertEquals(4, stack.getChildCount());
        assertTrue(stack.getChildAt(0).findViewById(R.id.card_addgroup) != null);
        assertEquals("Friends", ((TextView) stack.getChildAt(1).findViewById(R.id.card_title)).getText().toString());
        assertEquals("Cricket", ((TextView) stack.getChildAt(3).findViewById(R.id.card_title)).getText().toString());
        ListView groups = stack.getChildAt(2).findViewById(R.id.group_lists);
        assertEquals(3, groups.getAdapter().getCount());
    }

    @Test
    public void closedHomeNoLongerHearsTheCategories() {
        // The controller is kept so this same activity can be destroyed.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        CardStackLayout stack = controller.get().findViewById(R.id.Stack);
        View card = stack.getChildAt(1);
        // After destroy, a group pushed to c3 must not rebuild the stack; the identical view
        // object at index 1 shows that nothing redrew it.
        controller.pause().stop().destroy();
        FirebaseDatabase.getInstance().getReference("Category/c3/groups").push()
                .setValue(new UploadNewGroup("Net Practice", "Hindi", "https://chat.whatsapp.com/NetPrac08", ""));
        idle();
        assertSame(card, stack.getChildAt(1));
    }

    @Test
    public void energyIsRefilledOnTheFirstStartOfADayOnly() {
        Context context = context();
        SharedP.setUserPoints(context, 5);
        // Any stored date other than today's triggers the refill to 25 and the level-five icon.
        SharedP.setDate(context, "not today");
        HomeActivity home = home();
        assertEquals(25, SharedP.getUserPoints(home));
        assertEquals(R.drawable.ic_level_five, shadowOf(((android.support.design.widget.FloatingActionButton) home.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId());
        // It is now the same day, so the second start leaves 5 as it is and the stored date stays
        // today's.
        SharedP.setUserPoints(context, 5);
        home = home();
        assertEquals(5, SharedP.getUserPoints(home));
        assertEquals(new SimpleDateFormat("dd MM").format(new Date()), SharedP.getDate(home));
    }

    private void settle() {
        // Advancing the clock two seconds runs queued and delayed animation steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void pointsAreClampedBetween0And25() {
        // today() avoids the refill, so only the clamp acts: -5 becomes 0, and 30 becomes 25.
        today(-5);
        home();
        assertEquals(0, SharedP.getUserPoints(context()));
        today(30);
        home();
        assertEquals(25, SharedP.getUserPoints(context()));
    }

    @Test
    public void tappedCardOpensBackRestoresTheStackThenLeaves() {
        HomeActivity home = home();
        CardStackLayout stack = home.findViewById(R.id.Stack);
        settle();
        float rest = stack.getChildAt(2).getY();
        // At rest, card 2 sits two gaps of 80 below the top padding. The check compares pixels
        // with the dp default, so it expects a screen where one dp is one pixel.
        assertEquals(stack.getPaddingTop() + 2 * 80, rest, 0.5);
        // Tapping selects the card: it moves up to the top padding, and the card before it drops
        // into the lower half.
        stack.getChildAt(2).performClick();
        settle();
        assertTrue(stack.isCardSelected());
        assertEquals(stack.getPaddingTop(), stack.getChildAt(2).getY(), 0.5);
        assertTrue(stack.getChildAt(1).getY() > stack.getHeight() / 2);
        // The first back press restores the resting positions; the second leaves the screen.
        home.onBackPressed();
        settle();
        assertFalse(stack.isCardSelected());
        assertEquals(rest, stack.getChildAt(2).getY(), 0.5);
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void reverseClickKeepsTheEarlierCardsOnTop() {
        // Stored through Pref before home(), so the start reads it.
        SharedP.setReverseClickAnimationEnabled(true);
        CardStackLayout stack = home().findViewById(R.id.Stack);
        settle();
        stack.getChildAt(2).performClick();
        settle();
        // With reverse click the earlier cards stay above the selected one, each one bottom gap
        // (24) lower: card 1 at top+24 and card 2 at top+48, while card 3 is held 24 above the
        // bottom padding.
        int top = stack.getPaddingTop();
        assertEquals(top + 24, stack.getChildAt(1).getY(), 0.5);
        assertEquals(top + 2 * 24, stack.getChildAt(2).getY(), 0.5);
        assertEquals(stack.getHeight() - stack.getPaddingBottom() - 24, stack.getChildAt(3).getY(), 0.5);
    }

    @Test
    public void languageSpinnerFiltersTheGroupsAndEachOpensItsOwn() {
        HomeActivity home = home();
        CardStackLayout stack = home.findViewById(R.id.Stack);
        // The spinner on card 2 (c2) starts on All Languages.
        Spinner languages = stack.getChildAt(2).findViewById(R.id.spinner_langauge_card);
        ListView groups = stack.getChildAt(2).findViewById(R.id.group_lists);
        assertEquals("All Languages", languages.getSelectedItem());
        // Selecting English leaves c2's two English groups in their order.
        languages.setSelection(((ArrayAdapter<String>) languages.getAdapter()).getPosition("English"));
        idle();
        assertEquals(2, groups.getAdapter().getCount());
        assertEquals("Exam Notes", groups.getAdapter().getItem(0));
        assertEquals("Maths Help", groups.getAdapter().getItem(1));
        languages.setSelection(((ArrayAdapter<String>) languages.getAdapter()).getPosition("All Languages"));
        idle();
        assertEquals(3, groups.getAdapter().getCount());
        // In card 1, each row must start an intent whose group_id points to a record with the
        // row's name and the intent's link.
        groups = stack.getChildAt(1).findViewById(R.id.group_lists);
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            groups.performItemClick(null, i, i);
            Intent view = shadowOf(home).getNextStartedActivity();
            DataSnapshot group = read("Category/c1/groups/" + view.getStringExtra("group_id"));
            assertEquals(groups.getAdapter().getItem(i), group.child("group_name").getValue());
            assertEquals(group.child("group_link").getValue(), view.getStringExtra("group_link"));
        }
    }

    private View energyPopup(HomeActivity home) {
        // The floating button opens the energy popup; the helper returns its content view.
        home.findViewById(R.id.fab).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private String text(View popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    @Test
    public void energyPopupOffersAVideoThatAdds10() {
        today(25);
        // At 25 points the popup reads Full Energy.
        assertEquals("Full Energy", text(energyPopup(home()), R.id.txt_out));
        today(20);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        View popup = energyPopup(controller.get());
        // At 20 points the text names level 4, and a yes button offers a video.
        assertEquals("You Have Energy Level 4", text(popup, R.id.txt_out));
        // yes adds 10 without clamping, so 20 becomes 30; the next resume clamps it back to 25.
        popup.findViewById(R.id.yes).performClick();
        assertEquals(30, SharedP.getUserPoints(context()));
        controller.pause().resume();
        assertEquals(25, SharedP.getUserPoints(context()));
    }

    @Test
    public void energyPopupWithoutAVideo() {
        today(15);
        HomeActivity home = home();
        // Replaces the static rewarded ad with a new instance, which the popup treats as offering
        // no video. The text is then split between txt_out and the no button.
        HomeActivity.mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(home);
        View popup = energyPopup(home);
        assertEquals("You Have Energy", text(popup, R.id.txt_out));
        assertEquals("Level 3", text(popup, R.id.no));
        today(0);
        home = home();
        HomeActivity.mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(home);
        popup = energyPopup(home);
        assertEquals("Out of Energy", text(popup, R.id.txt_out));
        assertEquals("Try after some time", text(popup, R.id.no));
        // At 0 points the yes button is hidden as well.
        assertEquals(View.GONE, popup.findViewById(R.id.yes).getVisibility());
    }

    @Test
    public void cardSettingsAreStoredAndUsedAtTheNextStart() {
        View card = ((CardStackLayout) home().findViewById(R.id.Stack)).getChildAt(0);
        // Card 0 holds the switches, and reverse click starts off.
        assertFalse(((Switch) card.findViewById(R.id.reverse_click_animation)).isChecked());
        ((Switch) card.findViewById(R.id.parallax_enabled)).setChecked(false);
        ((Switch) card.findViewById(R.id.reverse_click_animation)).setChecked(true);
        ((Switch) card.findViewById(R.id.show_init_animation)).setChecked(false);
        // Turning parallax off disables its scale field at once.
        assertFalse(card.findViewById(R.id.parallax_scale).isEnabled());
        // A new start reads the stored switches back, while the number fields show SharedP's
        // defaults of 10, 80 and 24.
        CardStackLayout stack = home().findViewById(R.id.Stack);
        card = stack.getChildAt(0);
        assertFalse(((Switch) card.findViewById(R.id.parallax_enabled)).isChecked());
        assertTrue(((Switch) card.findViewById(R.id.reverse_click_animation)).isChecked());
        assertFalse(((Switch) card.findViewById(R.id.show_init_animation)).isChecked());
        assertEquals("10", ((TextView) card.findViewById(R.id.parallax_scale)).getText().toString());
        assertEquals("80", ((TextView) card.findViewById(R.id.card_gap)).getText().toString());
        assertEquals("24", ((TextView) card.findViewById(R.id.card_gap_bottom)).getText().toString());
        // Card 1 already rests one gap below the top without settle(), because the start animation
        // is off.
        assertEquals(stack.getPaddingTop() + 80, stack.getChildAt(1).getY(), 0.5);
    }

    @Test
    public void connectivityChangeAsksForANewRewardedVideo() {
        HomeActivity home = home();
        // A new ad instance; after the connectivity broadcast, HomeActivity must have loaded it.
        HomeActivity.mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(home);
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(HomeActivity.mRewardedVideoAd.isLoaded());
    }
}
