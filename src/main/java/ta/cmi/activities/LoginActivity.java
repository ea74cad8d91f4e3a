/*
 * Collects user name, password and a stay-logged-in choice, stores them in ConnectionUtil and runs
 * LoginTask, whose outcome comes back through the NetworkActivity handler. Success runs
 * PostLoginTask and closes the screen. A rejected login or a connection error clears the password
 * and shows a toast chosen from the HTTP status in arg1. Every resume resets the stored user type
 * to 0, so pressing Back while not logged in sends the whole task to the background instead of
 * returning to a screen that needs a login.
 */
package ta.cmi.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.net.HttpURLConnection;

import app.base.NetworkActivity;
import config.ConnectionUtil;
import app.settings.CreateShortcutDialog;
import tasks.LoginStateTask;
import tasks.LoginTask;
import tasks.PostLoginTask;
import app.util.FileLogger;

import ta.cmi.R;

public class LoginActivity extends NetworkActivity {

    private EditText userField;
    private EditText passwordField;
    private CheckBox stayLoggedInBox;

    private void showError(int result) {

        passwordField.setText("");

        String msg = "ERROR";

        // 401 and the server-specific codes 432 to 435 get their own messages; any other code
        // keeps the generic text.
        switch (result) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                msg = getString(R.string.error_Login_401);
                break;

            case 432:
                msg = getString(R.string.error_Login_432);
                break;

            case 433:
                msg = getString(R.string.error_Login_433);
                break;

            case 434:
                msg = getString(R.string.error_Login_434);
                break;

            case 435:
                msg = getString(R.string.error_Login_435);
                break;
        }

        // A resource string may be empty, in which case no toast appears but the code is still
        // logged.
        if (!msg.equals("")) {
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.show();
        }

        FileLogger.info(result + " - " + msg, 30);
    }

    @Override
    protected void showConnectionError(Message msg) {
        FileLogger.info("LOGIN Canceled", 20);
        showError(msg.arg1);
    }

    @Override
    protected void onLoadResult(Message msg) {

        new PostLoginTask().execute();

        finish();
    }

    @Override
    protected void onLoadFinished(Message msg) {

        FileLogger.info("LOGIN notloggedin", 20);
        showError(msg.arg1);
    }

    @Override
    protected void goToLogin() {
    }

    @Override
    public void onBackPressed() {

        if (ConnectionUtil.getUserType() != 1)
            moveTaskToBack(true);
        else
            finish();
    }

    public void onButtonLogin(@SuppressWarnings("UnusedParameters") View view) {

        ConnectionUtil.setUser(userField.getText().toString());
        ConnectionUtil.setPassword(passwordField.getText().toString());
        ConnectionUtil.setStayLoggedIn(stayLoggedInBox.isChecked());

        // User type 0 counts as not logged in for every != 1 check, and it is saved together with
        // the credentials before the task starts.
        ConnectionUtil.setUserType(0);

        ConnectionUtil.save();
        new LoginTask(handler).execute();
        FileLogger.info("Button Login", 40);
    }

    public void onChangeUserMode(@SuppressWarnings("UnusedParameters") View view) {

        CreateShortcutDialog d = new CreateShortcutDialog();

        d.setPendingShortcut("", "", "");
        d.setCancelable(false);
        d.show(this.getSupportFragmentManager(), "ChangeModeDialogFragment");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        userField = findViewById(R.id.et_login_user);
        passwordField = findViewById(R.id.et_login_pw);
        stayLoggedInBox = findViewById(R.id.cb_stay_loggedin);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.login_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ConnectionUtil.setUserType(0);
        ConnectionUtil.save();

        userField.setText(ConnectionUtil.getUser());

        // This Handler has no callback, so the task's messages do not reach this activity's
        // onLoadResult or onLoadFinished.
        new LoginStateTask(new Handler()).execute();
    }

}
