/*
 * On a background thread, with stay logged in off, blanks the password in memory and in storage,
 * so no later save() writes it back.
 */
package tasks;

import android.os.AsyncTask;

import config.ConnectionUtil;

/**
 * Runs after a successful login: without "stay logged in" the password is not kept in the saved
 * settings, the portal session alone keeps the user logged in.
 */
public class PostLoginTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... voids) {
        if (!ConnectionUtil.isStayLoggedIn()) {
            ConnectionUtil.setPassword("");
            ConnectionUtil.save();
        }
        return null;
    }
}
