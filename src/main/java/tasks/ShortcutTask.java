/*
 * Requests the IP for one URL-encoded serial number and passes it, with the serial number and
 * name, in the message's data bundle.
 */
package tasks;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.BaseHttpTask;
import config.AppConfig;

/**
 * Asks the portal for a controller's local IP. The message data holds SNR, NAME and IP; without
 * an IP the message goes out as code 4, for a web-only shortcut.
 */
public class ShortcutTask extends BaseHttpTask {

    public ShortcutTask(Handler handler, String snr, String name) {
        super(AppConfig.portalUrl() + "/webi/ip?snr=" + Uri.encode(snr), handler);
        data = new Bundle();
        data.putString("SNR", snr);
        data.putString("NAME", name);
    }

    @Override
    protected void onResult(Message msg) {
        String ip = "";
        try {
            // optString gives an empty string when ip is absent, and an unparseable body keeps the
            // empty default, so both cases end as code 4 with IP stored empty.
            ip = new JSONObject(body).optString("ip");
        } catch (JSONException e) {
            // no IP
        }
        data.putString("IP", ip);
        if (ip.isEmpty()) {
            msg.what = 4;
        }
    }
}
