/*
 * Builds CMIViewerActivity under Robolectric from intents with the extras SNR, IP, USER, PW and
 * KNOTEN_LANDSCAPE, then checks which URL its WebView loads, how its WebViewClient answers HTTP
 * errors, auth challenges, connection errors and links, and which orientation it requests. The
 * static helpers reach the WebView and its client through Robolectric shadows. httpError and
 * authAnswers call the client's callbacks directly, because the shadowed WebView makes no network
 * requests of its own.
 */
package ta.cmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import ta.cmi.activities.CMIViewerActivity;

public class ViewerTest extends PortalTest {

    /**
     * The tests match loaded URLs only up to this "?_", so whatever follows it is not checked
     * beyond a final "#1".
     */
    private static final String SCHEMA = "https://cmi-1001.cmi.ta.co.at/webi/schema.html?_";

    static CMIViewerActivity viewer(Intent intent) {
        // setup() runs the lifecycle through resume, so the client is installed and the first URL
        // has already been loaded when this returns.
        return Robolectric.buildActivity(CMIViewerActivity.class, intent).setup().get();
    }

    static WebView webView(Activity viewer) {
        return viewer.findViewById(R.id.wv_cmiviewer);
    }

    static String lastUrl(Activity viewer) {
        // Null when nothing has been loaded yet, which the not-logged-in test relies on.
        return shadowOf(webView(viewer)).getLastLoadedUrl();
    }

    static WebViewClient client(Activity viewer) {
        return shadowOf(webView(viewer)).getWebViewClient();
    }

    static String errorText(Activity viewer) {
        TextView error = viewer.findViewById(R.id.tv_cmiviewer_fehler);
        // Null when the error view is hidden, so a test can tell that no error is shown from an
        // error with empty text.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    /** The WebView's answer to a request for url with that status. */
    static void httpError(Activity viewer, final String url, int status) {
        // Only the URL varies; the request always claims to be a main-frame GET without a gesture,
        // a redirect or any headers.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // The response has no body stream; only the status code is meant to steer the client.
        client(viewer).onReceivedHttpError(webView(viewer), request,
                new WebResourceResponse("text/html", "utf-8", status, "Status", new HashMap<String, String>(), null));
    }

    /** The answers the viewer gives to three HTTP auth requests in a row. */
    static List<String> authAnswers(Activity viewer) {
        final List<String> answers = new ArrayList<>();
        // Records each answer in place of authenticating: proceed adds "user:password", cancel
        // adds "cancel".
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answers.add(user + ":" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // Three identical challenges for the same host and realm show how the viewer reacts to
        // repeats; the tests expect the stored credentials twice and then a cancel.
        for (int i = 0; i < 3; i++) {
            client(viewer).onReceivedHttpAuthRequest(webView(viewer), handler, "127.0.0.21", "CMI");
        }
        return answers;
    }

    @Test
    public void serialNumberViewerLoadsThePortalSchemaOnlyWhenLoggedIn() throws Exception {
        Intent intent = new Intent().putExtra("SNR", "CMI-1001");
        CMIViewerActivity viewer = viewer(intent);
        // Without a login the viewer hands over to LoginActivity and loads no URL at all.
        assertEquals("ta.cmi.activities.LoginActivity", shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        assertNull(lastUrl(viewer));

        login("demo", "geheim", true);
        viewer = viewer(intent);
        String url = lastUrl(viewer);
        assertTrue(url, url.startsWith(SCHEMA) && url.endsWith("#1"));
        // Called by hand, as the shadowed WebView never finishes a page; only after it should the
        // WebView be visible.
        client(viewer).onPageFinished(webView(viewer), url);
        assertEquals(View.VISIBLE, webView(viewer).getVisibility());
        NodeListTest.pullToRefresh(viewer);
        // Refreshing must call loadData in the loaded page through a javascript: URL and not
        // reload the schema.
        assertEquals("javascript:loadData();", lastUrl(viewer));
    }

    @Test
    public void ipViewerAnswersAuthAndFallsBackToTheSerialNumber() throws Exception {
        login("demo", "geheim", true);
        Intent shortcut = new Intent().putExtra("SNR", "CMI-1001").putExtra("IP", "127.0.0.21")
                .putExtra("USER", "admin").putExtra("PW", "pw");
        CMIViewerActivity viewer = viewer(shortcut);
        // With an IP extra the controller is first loaded directly over plain HTTP.
        assertTrue(lastUrl(viewer).startsWith("http://127.0.0.21/schema.html?_"));
        assertEquals(Arrays.asList("admin:pw", "admin:pw", "cancel"), authAnswers(viewer));
        // Once it cancels, a viewer that also has an SNR falls back to the portal schema.
        assertTrue(lastUrl(viewer).startsWith(SCHEMA));

        viewer = viewer(shortcut);
        // A 404 from the direct address leads to the same fallback.
        httpError(viewer, "http://127.0.0.21/schema.html", 404);
        assertTrue(lastUrl(viewer).startsWith(SCHEMA));

        // Without an SNR there is nothing to fall back to, so the rejected credentials show "User
        // Error!" instead.
        viewer = viewer(new Intent().putExtra("IP", "127.0.0.21").putExtra("USER", "admin").putExtra("PW", "falsch"));
        authAnswers(viewer);
        assertEquals("User Error!", errorText(viewer));
    }

    @Test
    public void viewerClientOpensLoginShowsErrorsAndSendsOtherLinksOutside() throws Exception {
        login("demo", "geheim", true);
        // KNOTEN_LANDSCAPE set to 1 still yields a portrait request.
        CMIViewerActivity viewer = viewer(new Intent().putExtra("SNR", "CMI-1001").putExtra("KNOTEN_LANDSCAPE", 1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, viewer.getRequestedOrientation());

        // A 433 from the portal schema sends the user to LoginActivity.
        httpError(viewer, "https://cmi-1001.cmi.ta.co.at/webi/schema.html", 433);
        assertEquals("ta.cmi.activities.LoginActivity", shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        client(viewer).onReceivedError(webView(viewer), WebViewClient.ERROR_HOST_LOOKUP, "host lookup", lastUrl(viewer));
        assertEquals(viewer.getString(R.string.error_connection_error), errorText(viewer));

        // Portal pages stay inside the WebView (false); any other URL is handed to an ACTION_VIEW
        // intent and the WebView does not load it (true).
        assertFalse(client(viewer).shouldOverrideUrlLoading(webView(viewer), "https://cmi-1001.cmi.ta.co.at/webi/menupage.cgi?page=01"));
        assertTrue(client(viewer).shouldOverrideUrlLoading(webView(viewer), "https://example.org/anleitung.pdf"));
        Intent outside = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/anleitung.pdf", outside.getDataString());

        // commit() writes synchronously, so the viewer built next reads "4" and requests sensor
        // orientation.
        PreferenceManager.getDefaultSharedPreferences(viewer).edit().putString("cmi_orientation", "4").commit();
        viewer = viewer(new Intent().putExtra("SNR", "CMI-1001"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, viewer.getRequestedOrientation());
    }
}
