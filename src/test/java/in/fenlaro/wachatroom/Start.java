/*
 * Resolves the launcher activity through the package manager, builds it with Robolectric and
 * flushes the main looper so that work posted at startup has run. It then prints the title, a
 * depth-first walk of the visible views and the message of any dialog still showing.
 */
package in.fenlaro.wachatroom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as the launcher does, from the MAIN/LAUNCHER intent of its manifest, and prints
 * what the first screen shows. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest gives the class only as a name; asSubclass throws ClassCastException if it
        // is not an Activity.
        Class<? extends Activity> first = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(first, launch).setup().get();
        // Work posted during startup runs here, so the printout shows the screen after that work,
        // not before it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + first.getSimpleName() + ", titled \"" + activity.getTitle() + "\":");
        print(activity.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("On top, a dialog: \"" + shadowOf(dialog).getMessage() + "\"");
        }
    }

    private static void print(View view) {
        // A hidden or gone view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view with no id prints without a name; otherwise its entry name, such as spinner_code,
        // follows the class.
        String name = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        // Spinner is tested before ViewGroup because a Spinner is itself a ViewGroup, and it
        // prints its selection and count rather than its children. Buttons and EditTexts are
        // TextViews, so they take the next branch, hint included.
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            System.out.println("  Spinner" + name + ": " + spinner.getSelectedItem() + " (" + spinner.getCount() + " choices)");
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + name + ": \"" + text.getText() + "\""
                    + (text.getHint() == null ? "" : " hint \"" + text.getHint() + "\""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
