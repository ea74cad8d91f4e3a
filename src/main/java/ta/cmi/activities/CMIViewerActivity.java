/*
 * Shows one node's schema page, either from the node's local IP with HTTP authentication or from a
 * remote URL built from its SNR. onCreate reads the SNR, IP, USER, PW and KNOTEN_LANDSCAPE extras.
 * onResume loads the page whenever the WebView is invisible. A local load also starts a 3-second
 * timer that switches to the SNR URL if pageReady is still false. ViewerClient sets pageReady on
 * finish, error or auth give-up, and falls back to the SNR URL after failed authentication or a
 * 404 from the local page. Pull-to-refresh calls the page's loadData JavaScript function instead
 * of reloading.
 */
package ta.cmi.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

import ta.cmi.R;

import app.base.WebViewActivity;
import config.ConnectionUtil;

public class CMIViewerActivity extends WebViewActivity {
    /**
     * Appended after "#" to every schema URL.
     */
    private final String cmiVersion = "1";
    private String snr = null;
    private String ip = null;
    private String user = null;
    private String password = null;
    private boolean snrMissing = false;
    /**
     * False from the start of a load until it finishes, fails or is given up; ReloadTask checks it
     * to decide on the fallback.
     */
    private boolean pageReady = true;

    private void loadSchemaByIp() {
        currentUrl = "http://__CMIIP__/schema.html";
        replaceInUrl("__CMIIP__",ip);
        currentUrl += "?_" + Math.random() + "#" + cmiVersion;
        webView.loadUrl(currentUrl);
        applyOrientation("cmi_orientation");
        pageReady = false;
        // Fall back to the SNR page if the local page does not finish in time
        if (ip != null && currentUrl.contains(ip) &&  !snrMissing) {
            ReloadTask reloadTask = new ReloadTask();
            Timer timer = new Timer();
            timer.schedule(reloadTask, 3000);
        }
    }

    private void loadSchemaBySnr() {
        // The SNR route needs connection mode 1; otherwise login opens instead.
        if (ConnectionUtil.getConnectionMode() == 1) {
            currentUrl = "https://__cmisnr__.cmi.ta.co.at/webi/schema.html";
            replaceInUrl("__cmisnr__", snr);
            currentUrl += "?_" + Math.random() + "#" + cmiVersion;
            webView.loadUrl(currentUrl);
            applyOrientation("cmi_orientation");
            pageReady = false;
        } else {
            openLogin();
        }
    }

    @Override
    protected void reload() {
        webView.loadUrl("javascript:loadData();");
    }

    /**
     * A URL restored from saved state is loaded once and then cleared, so later calls build a
     * fresh URL. An empty IP counts as absent.
     */
    protected void loadInitialPage() {
        if (currentUrl != null) {
            pageReady = false;
            webView.loadUrl(currentUrl);
            currentUrl = null;
            applyOrientation("cmi_orientation");
        } else {
            if (ip != null && !ip.isEmpty()) {
                loadSchemaByIp();
            } else {
                loadSchemaBySnr();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        snr = intent.getStringExtra("SNR");
        ip = intent.getStringExtra("IP");
        user = intent.getStringExtra("USER");
        password = intent.getStringExtra("PW");
        // Null and empty both count as missing, which disables every SNR fallback.
        snrMissing = snr == null || snr.equals("");

        // -1 when absent, so applyOrientation falls back to the "cmi_orientation" preference.
        orientation = intent.getIntExtra("KNOTEN_LANDSCAPE", -1);
        webView.setWebViewClient(new ViewerClient());
   }

    @Override
    protected void onResume() {
        super.onResume();
        // Without an IP only the SNR route remains, and it needs mode 1, so login opens at once.
        if ((ip == null || ip.isEmpty()) && ConnectionUtil.getConnectionMode() != 1) {
            openLogin();
        } else if (webView.getVisibility() == View.INVISIBLE) {
            loadInitialPage();
        }
    }

    private class ReloadTask  extends TimerTask {
        /**
         * Runs on the Timer thread and switches to the UI thread for WebView calls;
         * loadSchemaBySnr sets pageReady to false again for the new load.
         */
        public void run() {
            if (!pageReady) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        pageReady = true;
                        loadSchemaBySnr();
                    }
                });
            }
        }
    }

    private class ViewerClient extends ViewerWebClient {
        /**
         * Reset at each page start. Attempts 0 and 1 answer with USER and PW; on the third
         * challenge (count 2) the request is cancelled.
         */
        int authAttempts = 0;

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only the first finish after a load counts, and the WebView is shown only for the
            // schema page.
            if (!pageReady) {
                pageReady = true;
                if (url.contains("schema.html")) {
                    webView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            super.onPageStarted(view, url, icon);
            authAttempts = 0;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Also marks the load done, so a pending ReloadTask does not fall back; the base
            // method has already hidden the WebView.
            pageReady = true;
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            if (authAttempts > 1) {
                handler.cancel();
                pageReady = true;
                if (!snrMissing) {
                    // With an SNR, the remote page replaces the local one; without one, an error
                    // text is shown.
                    loadSchemaBySnr();
                } else {
                    ((TextView)findViewById(R.id.tv_cmiviewer_fehler)).setText("User Error!");
                    findViewById(R.id.tv_cmiviewer_fehler).setVisibility(View.VISIBLE);
                }
            } else {
                handler.proceed(user, password);
            }
            authAttempts++;
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse error) {
            try {
                String host = req.getUrl().getHost();
                if (host == null) {
                    host = "";
                }
                String cmiIp = ip;
                if (cmiIp == null || cmiIp.isEmpty()) {
                    cmiIp = "no IP";
                }
                // Only errors for the local schema page are special-cased.
                if (host.contains(cmiIp) && req.getUrl().getPath().contains("schema.html")) {
                    int statusCode = error.getStatusCode();
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // 401 skips the base handler, so login does not open; credentials are
                        // handled by onReceivedHttpAuthRequest.
                        return;
                    } else if ( statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        if (!snrMissing) {
                            loadSchemaBySnr();
                        } else {
                            pageReady = true;
                            ((TextView) findViewById(R.id.tv_cmiviewer_fehler)).setText(R.string.error_connection_error);
                            findViewById(R.id.tv_cmiviewer_fehler).setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                }
                // Other statuses and hosts, and any exception such as a null path, go to the base
                // handler, which logs them and opens login for 401 and 432 to 435.
                super.onReceivedHttpError(view, req, error);
            } catch (Exception e) {
                // Exceptions shall be handled by parent
                super.onReceivedHttpError(view, req, error);
            }
        }
    }

}
