/*
 * Requests the node list for one serial number, URL-encoded into the query, and turns the JSON
 * answer's nodes array into three parallel arrays where index i holds the id, name and device of
 * the same node.
 */
package requests;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.BaseHttpTask;
import config.AppConfig;

/**
 * Loads the CAN-bus nodes of a controller from the portal. The result is a NodeList in msg.obj;
 * an answer that can't be read counts as a failed load (code 4).
 */
public class NodeListRequest extends BaseHttpTask {

    public static class NodeList {
        public String[] ids;
        public String[] names;
        public String[] devices;
    }

    public NodeListRequest(Handler handler, String snr) {
        super(AppConfig.portalUrl() + "/webi/nodes?snr=" + Uri.encode(snr), handler);
    }

    @Override
    protected void onResult(Message msg) {
        try {
            // A missing field or a non-object entry throws JSONException, so one bad node fails
            // the whole load; msg.obj is set only after every node was read, so a partly filled
            // list never reaches the handler.
            JSONArray nodes = new JSONObject(body).getJSONArray("nodes");
            NodeList list = new NodeList();
            list.ids = new String[nodes.length()];
            list.names = new String[nodes.length()];
            list.devices = new String[nodes.length()];
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject node = nodes.getJSONObject(i);
                list.ids[i] = node.getString("id");
                list.names[i] = node.getString("name");
                list.devices[i] = node.getString("device");
            }
            msg.obj = list;
        } catch (JSONException e) {
            msg.what = 4;
        }
    }
}
