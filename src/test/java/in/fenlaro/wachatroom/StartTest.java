/*
 * Checks where launching the app leads. A fresh start shows the sign-in screen with its country
 * list, and the app goes straight to Home once a sign-in has happened. A single dialog that cannot
 * be cancelled stays put across a pause and resume.
 */
package in.fenlaro.wachatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import in.fenlaro.wachatroom.App.HomeActivity;
import in.fenlaro.wachatroom.App.SigninActivity;
import in.fenlaro.wachatroom.AppUtils.SharedP;

public class StartTest extends AppCase {
    @Test
    public void launcherShowsCountriesAndPhoneField() throws Exception {
        Activity activity = launch().get();
        assertTrue(activity instanceof SigninActivity);
        Spinner countries = activity.findViewById(R.id.spinner_code);
        assertEquals("India +91", countries.getSelectedItem());
        assertEquals(6, countries.getCount());
        assertTrue(activity.findViewById(R.id.field_phone_number).isShown());
    }

    @Test
    public void signedInUserGoesStraightHome() throws Exception {
        signIn("9876543210");
        // Forgets the Home start from signIn, so the check below sees only what the second launch
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity again = launch().get();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void storedLoginWithoutASessionShowsTheSignInScreen() throws Exception {
        // Only the stored flag is set and nothing signs in, so the test expects the sign-in screen
        // rather than Home.
        SharedP.setIsLoggedIn(context(), true);
        assertTrue(launch().get().findViewById(R.id.field_phone_number).isShown());
    }

    @Test
    public void missingPlayServicesDialogShowsOnceAndCannotBeCancelled() throws Exception {
        ActivityController<? extends Activity> signin = launch();
        // A second resume must not show the dialog again; only one dialog is expected to have been
        // shown.
        signin.pause().resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
