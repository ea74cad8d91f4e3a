/*
 * Gives the portal tests their shared setup and helpers: pumping Robolectric's main looper while
 * background tasks wait on the server, logging in through the UI, and flattening a view tree into
 * text for assertions.
 */
package ta.cmi;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import portal.PortalStub;
import ta.cmi.activities.LoginActivity;

/** Starts the portal stand-in of stubs/ once and points AppConfig at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {
    private static PortalStub portal;

    @BeforeClass
    public static void startPortal() throws Exception {
        // portal is static, so later @BeforeClass runs in the same class loader reuse the running
        // server and the properties already set.
        if (portal == null) {
            portal = PortalStub.start(new File("stubs/portal-data.txt"));
            // Set before any activity is built, so every AppConfig call in the tests reaches this
            // server and uses its certificate file.
            System.setProperty("portal.url", portal.url());
            System.setProperty("portal.certificate", portal.certificate().getPath());
        }
    }

    /** Runs the main looper until the condition holds, while the tasks' threads talk to the portal. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of idling the main looper and sleeping 10 ms, about four seconds plus
        // idle time; on timeout it just returns and leaves the failure to the caller's assertions.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // The last idle runs callbacks posted by the work that made the condition true.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the tasks started so far have finished (AsyncTask runs them one after another). */
    public static void waitForTasks() throws InterruptedException {
        final boolean[] done = {false};
        // AsyncTask.execute runs tasks one at a time on the serial executor, so this empty task's
        // onPostExecute comes only after the tasks queued before it; the one-element array lets
        // the lambda see the flag change.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done[0] = true;
            }
        }.execute();
        waitFor(() -> done[0]);
    }

    /** Logs in through the login screen as the user does. */
    public static LoginActivity login(String user, String password, boolean stay) throws InterruptedException {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.et_login_user)).setText(user);
        ((TextView) login.findViewById(R.id.et_login_pw)).setText(password);
        ((CheckBox) login.findViewById(R.id.cb_stay_loggedin)).setChecked(stay);
        login.onButtonLogin(null);
        // A successful login closes the screen; a failed one lets waitFor time out and returns an
        // activity that is not finishing.
        waitFor(login::isFinishing);
        return login;
    }

    /** The visible texts of a view tree, one a line. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty TextView falls back to its hint, and buttons and edit texts count as
            // TextViews; a row Kessel, 1, UVR1611 gives Kessel\n1\nUVR1611\n.
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            return text != null && text.length() > 0 ? text + "\n" : "";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
