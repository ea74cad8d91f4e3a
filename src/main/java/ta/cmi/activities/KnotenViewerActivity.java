/*
 * Shows one node's web page in the WebView supplied by WebViewActivity. onCreate reads serial,
 * node number and type from the intent and turns the node number into at least two hex digits.
 * onResume then loads the page only for a logged-in user (user type 1), and only while the view is
 * still invisible. The URL template depends on the type, and the page-finished client reveals the
 * view once per page, injecting extra layout styles for type 2. For type 2 a reload calls the
 * page's own reloadit script instead of reloading the WebView.
 */
package ta.cmi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.base.WebViewActivity;
import config.ConnectionUtil;

public class KnotenViewerActivity extends WebViewActivity {

    private String serialNr = null;
    private String nodeNr = null;
    private int type;

    public class PageFinishedClient extends ViewerWebClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Each started page injects styles and makes the view visible when it first finishes.
            // Once pageFinished is true, later finish calls for that page return here.
            if (pageFinished)
                return;

            if (type == 2)
                injectNodeStyle();

            webView.setVisibility(View.VISIBLE);

            pageFinished = true;
        }
    }

    /**
     * Builds a jQuery call that appends a style block to the page head, pinning the header and
     * navigation elements and pushing the center content down. It runs inside the page through a
     * javascript: URL.
     */
    private void injectNodeStyle() {
        String css = "";
        css += "$('head').append('<style>\n";
        css += "#tomenue, #toback, #nodenr {\n";
        css += "margin-left: 655px;\n";
        css += "position: fixed;\n";
        css += "}\n";
        css += "#nodenr {\n";
        css += "top: 35px;\n";
        css += "}\n";

        css += "#header{\n";
        css += "    position: fixed;\n";
        css += "    visibility: visible;\n";
        css += "    width: 700px;\n";
        css += "    z-index: 100;\n";
        css += "}\n";

        css += "#header div {\n";
        css += "    opacity: 0.9;\n";
        css += "}\n";


        css += "#center{\n";
        css += "    margin-top:40px;\n";
        css += "}\n";

        css += "</style>')";

        webView.loadUrl("javascript:" + css);
    }

    @Override
    protected void reload() {
        if (type == 2) {
            webView.loadUrl("javascript:reloadit();");
        } else {
            webView.reload();
        }
    }

    protected void loadNodePage() {
        if (ConnectionUtil.getUserType() != 1)
            openLogin();
        else {
            // currentUrl acts as a toggle: when null, a fresh URL is built from the type;
            // otherwise the stored URL is loaded once and then cleared.
            if (currentUrl == null) {

                switch (type) {
                    case 1:
                        currentUrl = "https://__cmisnr__.portal.example/webi/menupage.cgi?page=__Knoten__005800";
                        break;

                    case 2:
                        currentUrl = "https://__cmisnr__.portal.example/webi/menupagex.cgi?nodex2=__Knoten__#__Knoten__005800";
                        break;

                    default:
                        // Any type other than 1 or 2, including -1 for a missing TYPE extra, gives
                        // an empty URL.
                        currentUrl = "";
                        break;
                }

                replaceInUrl("__cmisnr__", serialNr);
                replaceInUrl("__Knoten__", nodeNr);
                
                webView.loadUrl(currentUrl);
            }
            else {
            	webView.loadUrl(currentUrl);
                currentUrl = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        serialNr = intent.getStringExtra("SNR");
        type = intent.getIntExtra("TYPE", -1);
        nodeNr = intent.getStringExtra("KNOTEN");
        
		if (nodeNr == null)
			nodeNr = "0";
		
		// parseInt throws on a non-numeric extra. For example, "10" becomes "a" and is padded
		// below to "0a", while "255" becomes "ff" and stays unpadded.
		nodeNr = Integer.toHexString(Integer.parseInt(nodeNr)); // dezimal to hex
		if (nodeNr.length() < 2) nodeNr = "0"+ nodeNr;

        /////////////////////
        // Disable the cache
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new PageFinishedClient());

        applyOrientation("node_orientation");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (ConnectionUtil.getUserType() != 1)
            openLogin();
        else {
            if (webView.getVisibility() == View.INVISIBLE) {
                loadNodePage();
            }
        }
    }

}
