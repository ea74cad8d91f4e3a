/*
 * Fetches the controller list and always hands the handler a ListResult, even when the body is not
 * JSON.
 */
package tasks;

import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.BaseHttpTask;
import app.util.FileLogger;
import config.AppConfig;

/**
 * Loads the logged-in user's controllers from the portal. The result is a ListResult in msg.obj.
 */
public class ListLoadTask extends BaseHttpTask {

    public static class ListResult {
        public JSONArray nodes;
        public JSONArray extraNodes;
    }

    public ListLoadTask(Handler handler) {
        super(AppConfig.portalUrl() + "/webi/list", handler);
    }

    @Override
    protected void onResult(Message msg) {
        ListResult result = new ListResult();
        try {
            JSONObject json = new JSONObject(body);
            // optJSONArray yields null for a missing or non-array key, so either field may be
            // null; an unreadable body is only logged, leaves both fields null and leaves msg.what
            // untouched here.
            result.nodes = json.optJSONArray("nodes");
            result.extraNodes = json.optJSONArray("extraNodes");
        } catch (JSONException e) {
            FileLogger.info(FileLogger.stackTraceToString(e), 40);
        }
        msg.obj = result;
    }
}
