/*
 * Base class for the Robolectric tests. Before each test it clears static state that would carry
 * over between tests in one process, and after each test it stops the local HTTP server if one was
 * started. Helpers build activities, either from the launcher intent or as HomeActivity directly.
 * Others set the day's energy, sign in through the phone code flow, run the main looper, read
 * database paths, and serve pages whose meta tags the app fetches. App work on other threads is
 * waited for with waitFor, which alternates sleeping and idling the main looper.
 */
package in.fenlaro.wachatroom;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import in.fenlaro.wachatroom.Adapter.HomeAdapter;
import in.fenlaro.wachatroom.App.HomeActivity;
import in.fenlaro.wachatroom.AppUtils.SharedP;

/** Runs the app under Robolectric with fresh stand-ins, and serves web pages from this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    /**
     * Created by the first serve() call and shared by every path served in that test; null when
     * nothing was served.
     */
    private HttpServer server;

    @Before
    public void freshStandIns() throws Exception {
        // Clears the cached database instance by reflection, so getInstance builds a new one for
        // this test. The lines after it also sign out by clearing currentUser and empty the
        // PhoneAuthProvider sent map.
        setField(FirebaseDatabase.class, null, "instance", null);
        setField(FirebaseAuth.class, FirebaseAuth.getInstance(), "currentUser", null);
        ((Map<?, ?>) getField(PhoneAuthProvider.class, "sent")).clear();
        // HomeAdapter keeps these two as statics, which outlive activities and would otherwise
        // carry over from the previous test.
        HomeAdapter.mEdit_link = null;
        HomeAdapter.urlLink = null;
    }

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 closes the server at once; the next test's first serve() makes its own.
            server.stop(0);
        }
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app as the launcher starts it. */
    protected ActivityController<? extends Activity> launch() throws Exception {
        // Resolves the launcher activity from the package's launch intent, so tests start wherever
        // the app starts instead of naming a class.
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume to visible.
        return Robolectric.buildActivity(type, intent).setup();
    }

    protected HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idling lets callbacks queued during setup, such as database reads, fill the cards before
        // the test looks.
        idle();
        return home;
    }

    /** Energy points as already refilled today. */
    protected void today(int points) {
        // Writes today's date in the app's dd MM format, so the first-start refill does not
        // overwrite the points set here.
        SharedP.setDate(context(), new SimpleDateFormat("dd MM").format(new Date()));
        SharedP.setUserPoints(context(), points);
    }

    /** Types the number on the sign-in screen and asks for a code; returns the code the log shows. */
    protected String sendCode(Activity signin, String number) {
        ((EditText) signin.findViewById(R.id.field_phone_number)).setText(number);
        signin.findViewById(R.id.button_start_verification).performClick();
        idle();
        // The code comes from the last entry logged under the PhoneAuthProvider tag.
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("PhoneAuthProvider");
        String message = sent.get(sent.size() - 1).msg;
        // Takes the last space-separated word: a message ending in "code 123456" gives 123456.
        return message.substring(message.lastIndexOf(' ') + 1);
    }

    protected Activity signIn(String number) throws Exception {
        // Starts from the launcher activity, as a user would.
        Activity signin = launch().get();
        String code = sendCode(signin, number);
        ((EditText) signin.findViewById(R.id.field_verification_code)).setText(code);
        signin.findViewById(R.id.button_verify_phone).performClick();
        idle();
        return signin;
    }

    protected void idle() {
        // Runs every task already posted to the main looper; work on other threads is not waited
        // for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main thread until the condition holds, for the app's background fetches. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of 10 ms, about five seconds. Each round idles the looper so results
        // posted back from background threads are handled.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.call());
    }

    /** What the database holds at the path now. */
    protected DataSnapshot read(String path) {
        // A one-element array lets the anonymous listener hand the snapshot out.
        final DataSnapshot[] snapshot = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                snapshot[0] = data;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The callback is delivered on the main looper. If it has not arrived after idle(), or
        // onCancelled ran instead, null is returned.
        idle();
        return snapshot[0];
    }

    /** Serves the body at the path from this machine; returns its address. */
    protected String serve(String path, final byte[] body) throws IOException {
        if (server == null) {
            // Binds to loopback with port 0, so the system picks a free port.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // HttpServer rejects a path that already has a context, so each path can be served only
        // once per test.
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getRequestBody().close();
                // Sends the exact body length; for an empty body, a length of 0 makes HttpExchange
                // use chunked encoding instead.
                exchange.sendResponseHeaders(200, body.length);
                // Closing the response stream in try-with-resources ends the exchange.
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        // The address is built from the port actually bound plus the path.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    protected String servePage(String path, String meta) throws IOException {
        // Wraps the meta tags in a minimal head and encodes them as UTF-8.
        return serve(path, ("<html><head>" + meta + "</head><body></body></html>").getBytes("UTF-8"));
    }

    protected static Object getField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // get(null) reads static fields only; it throws NullPointerException for an instance
        // field.
        return field.get(null);
    }

    protected static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target sets a static field; otherwise the field of that object is set.
        field.set(target, value);
    }
}
