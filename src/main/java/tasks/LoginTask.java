/*
 * POSTs a form body built from ConnectionUtil's current values; onResult then sets the user type
 * to 1 and saves it.
 */
package tasks;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import app.http.PostHttpTask;
import config.AppConfig;
import config.ConnectionUtil;

/**
 * Sends the user, the password and "stay logged in" to the portal's login. On success the user
 * type 1 is saved; the portal keeps the session in a cookie.
 */
public class LoginTask extends PostHttpTask {

    public LoginTask(Handler handler) {
        super(AppConfig.portalUrl() + "/webi/login", handler);
    }

    @Override
    protected String buildBody() {
        // Uri.Builder percent-encodes each value; user demo, password geheim and stay on give
        // user=demo&password=geheim&stay=1.
        return new Uri.Builder()
                .appendQueryParameter("user", ConnectionUtil.getUser())
                .appendQueryParameter("password", ConnectionUtil.getPassword())
                .appendQueryParameter("stay", ConnectionUtil.isStayLoggedIn() ? "1" : "0")
                .build().getEncodedQuery();
    }

    @Override
    protected void onResult(Message msg) {
        // save also writes the password held at that moment; PostLoginTask blanks it afterwards
        // when stay logged in is off.
        ConnectionUtil.setUserType(1);
        ConnectionUtil.save();
    }
}
