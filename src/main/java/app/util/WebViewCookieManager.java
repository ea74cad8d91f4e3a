/*
 * A java.net CookieManager backed by the WebView cookie store, so HTTP connections that use it
 * share cookies with WebViews. get reads the cookies for a URL from that store, and put writes
 * every Set-Cookie and Set-Cookie2 value into it and then starts a background flush. The store and
 * policy passed to the superclass are not used by these two overrides.
 */
package app.util;

import android.os.AsyncTask;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebViewCookieManager extends CookieManager {
    private final android.webkit.CookieManager webCookieManager;

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
        if (uri == null) {
            throw new IllegalArgumentException("Argument is null");
        }
        String url = uri.toString();
        Map<String, List<String>> cookieMap = new HashMap<>();
        String cookies = webCookieManager.getCookie(url);
        // All cookies are returned as one "Cookie" header value; when WebView holds none, the map
        // is empty.
        if (cookies != null) {
            cookieMap.put("Cookie", Collections.singletonList(cookies));
        }
        return cookieMap;
    }

    /**
     * Flushes the WebView cookie store
     */
    private void flushCookies() {
        // The flush runs on an AsyncTask, so the disk write stays off the calling thread.
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... values) {
                webCookieManager.flush();
                return null;
            }
        }.execute();
    }

    public  WebViewCookieManager(CookieStore cookieStore, CookiePolicy cookiePolicy){
        super(cookieStore,cookiePolicy);
        webCookieManager = android.webkit.CookieManager.getInstance();
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseCookieHeaders) {
        if (uri != null && responseCookieHeaders != null) {
            // Store the cookies in the WebView cookie store
            String url = uri.toString();
            for (String headerKey : responseCookieHeaders.keySet()) {
                // Header names are matched without regard to case, and all other response headers
                // are ignored.
                if (headerKey != null && (
                        headerKey.equalsIgnoreCase("Set-Cookie2") ||
                                headerKey.equalsIgnoreCase("Set-Cookie")
                )) {
                    for (String headerValue : responseCookieHeaders.get(headerKey)) {
                        webCookieManager.setCookie(url, headerValue);
                    }
                }
            }
            // The flush runs whenever the URI and headers are non-null, even if no cookie header
            // was present.
            flushCookies();
        }
    }
}
