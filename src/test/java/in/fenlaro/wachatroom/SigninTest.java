/*
 * Drives the sign-in activity under Robolectric from launch to Home, one flow per test, using
 * launch, sendCode, signIn, idle and context inherited from AppCase. The phone provider posts its
 * work to the main looper and logs each code it issues under the tag PhoneAuthProvider. So a test
 * runs idle before asserting on anything the provider answers, and it reads the codes back from
 * that log. Success is judged by the Home intent, the finishing activity, and the stored login
 * flag and number.
 */
package in.fenlaro.wachatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import in.fenlaro.wachatroom.App.HomeActivity;
import in.fenlaro.wachatroom.AppUtils.SharedP;

public class SigninTest extends AppCase {
    @Test
    public void codeFromTheLogSignsInAndOpensHome() throws Exception {
        // With the default country India +91, the local number 9876543210 is expected to be stored
        // as +919876543210, and the sign-in screen is expected to start Home and finish itself.
        Activity signin = signIn("9876543210");
        assertEquals(HomeActivity.class.getName(),
                shadowOf(signin).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signin.isFinishing());
        assertTrue(SharedP.getIsLoggedIn(signin));
        assertEquals("+919876543210", SharedP.getUserNumber(signin));
    }

    @Test
    public void codeSentShowsCodeLayoutAndChangeBringsBackPhoneLayout() throws Exception {
        Activity signin = launch().get();
        sendCode(signin, "9876543210");
        // After a code is sent, the phone entry block is hidden and the code entry block is shown;
        // txt_change is expected to swap them back.
        assertEquals(View.GONE, signin.findViewById(R.id.all_layout).getVisibility());
        assertEquals(View.VISIBLE, signin.findViewById(R.id.bottom_layout).getVisibility());
        assertEquals("Code sent", ((TextView) signin.findViewById(R.id.txt_status)).getText().toString());
        signin.findViewById(R.id.txt_change).performClick();
        assertEquals(View.VISIBLE, signin.findViewById(R.id.all_layout).getVisibility());
        assertEquals(View.GONE, signin.findViewById(R.id.bottom_layout).getVisibility());
    }

    @Test
    public void pendingVerificationSurvivesLeavingAndComingBack() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        Activity signin = controller.get();
        ((Spinner) signin.findViewById(R.id.spinner_code)).setSelection(2);
        // Position 2 of the country spinner gives the +44 prefix, as the log check below shows;
        // idle flushes pending main-looper work, so the new selection has settled before the
        // number is sent.
        idle();
        sendCode(signin, "7700900123");
        // A full leave-and-return cycle on the same activity instance, which is expected to keep
        // the code entry block showing.
        controller.pause().stop().restart().resume();
        idle();
        assertEquals(View.VISIBLE, signin.findViewById(R.id.bottom_layout).getVisibility());
        // Index 1 is the second code logged, so coming back is expected to start a fresh
        // verification for +447700900123, and the newer code is the one typed.
        String last = sendCodeMessage(1);
        // The message ends with the code, which %06d always makes six digits, so its last six
        // characters, for example 042517, are what gets typed.
        assertTrue(last.startsWith("Verification code for +447700900123: "));
        ((EditText) signin.findViewById(R.id.field_verification_code)).setText(last.substring(last.length() - 6));
        signin.findViewById(R.id.button_verify_phone).performClick();
        idle();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(signin).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongCodeIsRefusedWithState5() throws Exception {
        Activity signin = launch().get();
        String code = sendCode(signin, "9876543210");
        EditText codeField = signin.findViewById(R.id.field_verification_code);
        // Any six digits other than the issued code: 000000, or 000001 when the code itself is
        // 000000, so the wrong-code path is always taken.
        codeField.setText(code.equals("000000") ? "000001" : "000000");
        signin.findViewById(R.id.button_verify_phone).performClick();
        idle();
        // A rejected code is expected to show the field error, report the failure and return to
        // the phone entry block, without logging in or finishing.
        assertEquals("Invalid code.", codeField.getError().toString());
        assertEquals("Sign-in failed", ((TextView) signin.findViewById(R.id.txt_status)).getText().toString());
        assertEquals(View.VISIBLE, signin.findViewById(R.id.all_layout).getVisibility());
        assertFalse(SharedP.getIsLoggedIn(signin));
        assertFalse(signin.isFinishing());
    }

    @Test
    public void emptyNumberAndEmptyCodeGiveFieldErrors() throws Exception {
        Activity signin = launch().get();
        // No idle runs before the assertion, so the empty-number error must be set during the
        // click itself.
        signin.findViewById(R.id.button_start_verification).performClick();
        assertEquals("Invalid phone number.",
                ((EditText) signin.findViewById(R.id.field_phone_number)).getError().toString());
        sendCode(signin, "9876543210");
        // The code field is still empty here, so verify is refused with its own field error and
        // fram stays hidden.
        signin.findViewById(R.id.button_verify_phone).performClick();
        assertEquals("Please Enter Verification Code",
                ((EditText) signin.findViewById(R.id.field_verification_code)).getError().toString());
        assertEquals(View.GONE, signin.findViewById(R.id.fram).getVisibility());
    }

    @Test
    public void numberTheProviderRefusesBringsBackThePhoneField() throws Exception {
        Activity signin = launch().get();
        ((EditText) signin.findViewById(R.id.field_phone_number)).setText("12");
        // Two digits pass the empty check, but even with a country prefix they stay under the
        // provider's minimum of eight digits after +, so the refusal arrives only through
        // onVerificationFailed once idle runs the posted check.
        signin.findViewById(R.id.button_start_verification).performClick();
        idle();
        assertEquals("Invalid phone number.",
                ((EditText) signin.findViewById(R.id.field_phone_number)).getError().toString());
        assertEquals(View.GONE, signin.findViewById(R.id.fram).getVisibility());
        assertEquals("Verification failed", ((TextView) signin.findViewById(R.id.txt_status)).getText().toString());
    }

    @Test
    public void withoutNetworkNothingIsSent() throws Exception {
        Activity signin = launch().get();
        // Clearing the active network makes the screen see no connection; it is expected to show a
        // toast and never show the code entry block.
        shadowOf((ConnectivityManager) signin.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) signin.findViewById(R.id.field_phone_number)).setText("9876543210");
        signin.findViewById(R.id.button_start_verification).performClick();
        idle();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, signin.findViewById(R.id.bottom_layout).getVisibility());
    }

    @Test
    public void resendSendsANewCodeForTheSameNumber() throws Exception {
        Activity signin = launch().get();
        sendCode(signin, "9876543210");
        View resend = signin.findViewById(R.id.button_resend);
        resend.performClick();
        // Resend is disabled during the click itself, before the provider answers.
        assertFalse(resend.isEnabled());
        // Index 1 is the code issued by the resend; since sign-in looks codes up by verification
        // id, the screen must now hold the resend's id for this to succeed.
        String second = sendCodeMessage(1);
        assertTrue(second.startsWith("Verification code for +919876543210: "));
        ((EditText) signin.findViewById(R.id.field_verification_code)).setText(second.substring(second.length() - 6));
        signin.findViewById(R.id.button_verify_phone).performClick();
        idle();
        assertTrue(SharedP.getIsLoggedIn(signin));
    }

    /**
     * Runs the main looper first because the provider writes its log line from posted work; index
     * counts entries under the tag PhoneAuthProvider, with 0 being the first code issued.
     */
    private String sendCodeMessage(int index) {
        idle();
        return ShadowLog.getLogsForTag("PhoneAuthProvider").get(index).msg;
    }
}
