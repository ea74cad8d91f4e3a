/*
 * Calls the portal's loginstate endpoint; onResult marks the user as logged in and saves that only
 * when the stay-logged-in flag is on, and otherwise changes nothing.
 */
package tasks;

import android.os.Handler;
import android.os.Message;

import app.http.BaseHttpTask;
import config.AppConfig;
import config.ConnectionUtil;

/**
 * Asks the portal whether the session is still logged in. If so and "stay logged in" is on, the
 * user type 1 is saved again.
 */
public class LoginStateTask extends BaseHttpTask {

    public LoginStateTask(Handler handler) {
        super(AppConfig.portalUrl() + "/webi/loginstate", handler);
    }

    @Override
    protected void onResult(Message msg) {
        if (ConnectionUtil.isStayLoggedIn()) {
            ConnectionUtil.setUserType(1);
            ConnectionUtil.save();
        }
    }
}
