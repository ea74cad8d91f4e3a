/*
 * Logs in and out through LoginActivity against the portal server and checks what ends up in the
 * default shared preferences, the cookie store and the login screen's own state.
 */
package ta.cmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import config.ConnectionUtil;
import ta.cmi.activities.LoginActivity;

public class LoginTest extends PortalTest {

    /**
     * The same preferences ConnectionUtil is given, read directly to see what save() wrote.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void goodLoginSavesUserTypeAndClosesWithoutKeepingThePassword() throws Exception {
        LoginActivity login = login("demo", "geheim", false);
        assertTrue(login.isFinishing());
        assertEquals(1, prefs.getInt("USER_TYPE", 0));
        assertTrue(CookieManager.getInstance().getCookie(System.getProperty("portal.url")).contains("portal_session="));
        // USER_TYPE can be checked at once, but PostLoginTask blanks the password on a background
        // thread, so the test first waits for the task queue to drain.
        waitForTasks();
        assertEquals("demo", prefs.getString("USER", null));
        assertEquals("", prefs.getString("PASSWORD", null));
    }

    @Test
    public void onlyTheAppsPortalConnectionsTrustThePortalCertificate() throws Exception {
        login("demo", "geheim", false);
        URL portal = new URL(System.getProperty("portal.url") + "/webi/loginstate");
        // A connection opened directly, with the platform's default trust, still fails the TLS
        // handshake with the portal even after the app has logged in.
        assertThrows(SSLHandshakeException.class, ((HttpsURLConnection) portal.openConnection())::getResponseCode);
    }

    @Test
    public void wrongPasswordShows401AndClearsThePassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.et_login_user)).setText("demo");
        ((TextView) login.findViewById(R.id.et_login_pw)).setText("falsch");
        login.onButtonLogin(null);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.error_Login_401), ShadowToast.getTextOfLatestToast());
        // A 401 clears only the password field and keeps the user type at 0, and pressing back
        // does not close the screen.
        assertEquals("", ((TextView) login.findViewById(R.id.et_login_pw)).getText().toString());
        assertEquals(0, ConnectionUtil.getUserType());
        login.onBackPressed();
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginStateRestoresALiveSessionWithStayLoggedIn() throws Exception {
        login("demo", "geheim", true);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The new login screen starts logged out; the loginstate check, run as a task, then brings
        // the saved user type back to 1 and lets back close the screen.
        assertEquals(0, ConnectionUtil.getUserType());
        waitForTasks();
        assertEquals(1, prefs.getInt("USER_TYPE", 0));
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void loginStateWithoutSessionStaysLoggedOut() throws Exception {
        // commit() writes synchronously, so the activity built next reads stay logged in and user
        // type 1; with no session from a login in this test, the check leaves USER_TYPE at 0.
        prefs.edit().putBoolean("STAY_LOGGED_IN", true).putInt("USER_TYPE", 1).commit();
        Robolectric.buildActivity(LoginActivity.class).setup();
        waitForTasks();
        assertEquals(0, prefs.getInt("USER_TYPE", 1));
    }
}
