/*
 * Hosts one WebView page and adapts it for touch use. onCreate stores the preferences, inflates
 * the layout and restores the saved WebView state. It then sets JavaScript, cache mode, a
 * device-specific user agent and hidden zoom buttons, swallows double taps and wires
 * pull-to-refresh to the subclass's reload. Subclasses fill currentUrl and orientation, then call
 * replaceInUrl and applyOrientation. ViewerWebClient logs page starts and HTTP errors, hides the
 * WebView behind an error text on load errors, opens login for certain status codes and keeps only
 * viewer pages inside the WebView.
 */
package app.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.net.HttpURLConnection;

import ta.cmi.R;
import ta.cmi.activities.LoginActivity;

import config.ConnectionUtil;
import app.util.FileLogger;

@SuppressLint("Registered")
public abstract class WebViewActivity extends Activity implements GestureDetector.OnDoubleTapListener {
    /**
     * Private and separate from NetworkActivity's field. It is set in onCreate, and
     * applyOrientation's default branch reads it, so that method must not run before onCreate.
     */
    private static SharedPreferences prefs;
    /**
     * Null until a subclass builds a URL or restoreState in onCreate supplies one.
     */
    protected String currentUrl = null;
    /**
     * -1 matches no case in applyOrientation, so the preference decides.
     */
    protected int orientation = -1;
    protected WebView webView;

    protected void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    protected abstract void reload();

    /**
     * The replacement follows the tag's case. For example, tag "__cmisnr__" with "ABC1" gives
     * "abc1", and an all-upper tag uppercases the replacement. A tag without letters equals its
     * lower case, so the first branch takes it. currentUrl and replacement must be non-null, or a
     * NullPointerException is thrown.
     */
    protected void replaceInUrl(String tag, String replacement) {
        if (tag.toLowerCase().equals(tag)) {
            replacement = replacement.toLowerCase();
            currentUrl = currentUrl.replace(tag, replacement);
        } else if (tag.toUpperCase().equals(tag)) {
            replacement = replacement.toUpperCase();
            currentUrl = currentUrl.replace(tag, replacement);
        } else {
            currentUrl = currentUrl.replace(tag, replacement);
        }
    }

    protected void applyOrientation(String landscapeID) {
        // Landscape and portrait are forced as given; sensor requests nothing, so whatever
        // orientation was requested earlier stays.
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
                // Keep the current orientation
                break;
            default:
                // The stored string is parsed and passed straight to setRequestedOrientation, and
                // "0" equals SCREEN_ORIENTATION_LANDSCAPE. A non-numeric value throws
                // NumberFormatException.
                int landscape_mode = Integer.parseInt(prefs.getString(landscapeID, "0"));
                setRequestedOrientation(landscape_mode);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The assignment inside the call sets the static field and initialises ConnectionUtil in
        // one step.
        ConnectionUtil.init(prefs = PreferenceManager.getDefaultSharedPreferences(this));

        // Create The Webview
        setContentView(R.layout.activity_xyzviewer);
        webView = findViewById(R.id.wv_cmiviewer);
        // This is a static WebView setting, so it affects every WebView in the process.
        webView.setWebContentsDebuggingEnabled(true);

        // Restore active sub-page
        if (savedInstanceState != null) {
            // getUrl may return null if the saved state had no page, which leaves currentUrl null.
            webView.restoreState(savedInstanceState);
            currentUrl = webView.getUrl();
        }

        // Get Cache location
        try {
            File cache = getExternalCacheDir();
            cache.getAbsolutePath();
        } catch (NullPointerException npe) {
        }

        // Get AppName & Version
        String appVersion = "0.0";

        try {
            // If the package lookup fails, the version stays "0.0".
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),0);
            appVersion = packageInfo.versionName;
        } catch (Exception nnf) {
            // Ignore
        }

        String appName = getString(R.string.Browser_UserAgentString) + "/" + appVersion;

        // The result reads like "<name>/1.0 (Linux; Android 12; <model> Build/<id>)", with the
        // name taken from a string resource.
        String userAgent = appName + " (Linux; Android " +
                Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ")";

        // Set Special Webview parameters
        webView.getSettings().setJavaScriptEnabled(true);
        // Cached copies are used even when stale; CMIViewerActivity appends a random query so each
        // schema load has a new URL.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setUserAgentString(userAgent);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Invisible Zoom buttons
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);

        // Intercept Double Tap
        final GestureDetector gestureDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener());
        // Double taps reach onDoubleTap below, which consumes them.
        gestureDetector.setOnDoubleTapListener(this);

        // Set Double Tap button
        webView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // An event the detector consumes never reaches the WebView, which stops double-tap
                // zoom. Any other event goes to the activity's onTouchEvent, and its result
                // decides whether the WebView also handles it.
                if (gestureDetector.onTouchEvent(event))
                    return true;
                return WebViewActivity.this.onTouchEvent(event);
            }
        });

        // Setup Swipe Refresh
        final SwipeRefreshLayout pullToRefresh = findViewById(R.id.swipe_refresh_layout);
        // The indicator is stopped right after reload is called; it does not wait for the page to
        // finish.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reload
                reload();
                // Stop refresh.
                pullToRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        // Disable Double Tap
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        // pauseTimers is global to all WebViews in the process; onResume resumes them.
        webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the navigation history that onCreate restores via restoreState.
        webView.saveState(outState);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return false;
    }

    /**
     * An inner class, so it can reach webView, findViewById and startActivity of the enclosing
     * activity.
     */
    public class ViewerWebClient extends WebViewClient {
        protected boolean pageFinished = true;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            super.onPageStarted(view, url, icon);
            pageFinished = false;
            FileLogger.info(url, 40);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The WebView is hidden and the error text shown; CMIViewerActivity's onResume reloads
            // whenever the WebView is invisible.
            webView.setVisibility(View.INVISIBLE);
            ((TextView)findViewById(R.id.tv_cmiviewer_fehler)).setText(R.string.error_connection_error);
            findViewById(R.id.tv_cmiviewer_fehler).setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse error) {
            super.onReceivedHttpError(view, req, error);
            // Logs request URL, method and headers, then status, encoding, headers and reason of
            // the response.
            FileLogger.info(req.getUrl() + "\n" +
                    req.getMethod() + "\n" +
                    req.getRequestHeaders().toString(), 40);
            FileLogger.info(error.getStatusCode() +"\n" +
                    error.getEncoding() + "\n" +
                    error.getResponseHeaders().toString() + "\n" +
                    error.getReasonPhrase(), 40);

            // Open the login for these status codes
            switch (error.getStatusCode()) {
                // 401 and 432 to 435 fall through to openLogin; any other status is only logged.
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case 432:
                case 433:
                case 434:
                case 435:
                    openLogin();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default WebViewClient implementation cancels the request, so pages with
            // certificate errors do not load.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the path is checked, by substring, so any host serving schema.html,
            // menupage.cgi or menupagex.cgi stays in the WebView.
            Uri uri = Uri.parse(url);
            String file = uri.getPath();
            // Viewer pages stay in the WebView, everything else is opened externally
            if (file != null) {
                if (file.contains("/schema.html")) {
                    return false;
                }
                if (file.contains("/menupage.cgi")) {
                    return false;
                }
                if (file.contains("/menupagex.cgi")) {
                    return false;
                }
            }
            // URLs with a null path, such as mailto links, and every other page go to an external
            // app. If none can handle it, the exception is ignored, but true is still returned, so
            // nothing loads.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
            return true;
        }
    }
}
