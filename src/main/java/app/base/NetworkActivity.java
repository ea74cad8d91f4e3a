/*
 * Runs one HTTP task at a time and turns its progress messages into screen feedback and subclass
 * hooks. startLoad stores the task and executes it only when ConnectionUtil reports connection
 * mode 1; in any other mode it opens the login screen. The shared handler shows a spinner when the
 * task starts and dismisses it on every outcome except cancel. It then calls onLoadResult on
 * success, onLoadFailed plus a toast on failure, onLoadFinished then login on 401, and a toast
 * then finish on forbidden. Cancelling the spinner cancels the stored task.
 */
package app.base;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ta.cmi.R;
import ta.cmi.activities.LoginActivity;
import ta.cmi.activities.SettingActivity;
import ta.cmi.activities.VersionActivity;

import config.ConnectionUtil;
import app.http.BaseHttpTask;
import app.http.ResultHandler;

public abstract class NetworkActivity extends AppCompatActivity {

    /**
     * Static, so every instance shares it; each onCreate overwrites it with the same default
     * preferences.
     */
    protected static SharedPreferences prefs;

    /**
     * Subclasses pass this handler to their tasks (CMIListActivity passes it to ListLoadTask), so
     * one handler drives the spinner and the hooks for every load.
     */
    protected final ResultHandler handler = new ResultHandler() {
        @Override
        protected void onUnauthorized(Message msg) {
            dismissDialog();
            NetworkActivity.this.onLoadFinished(msg);
            goToLogin();
        }

        @Override
        protected void onFailure(Message msg) {
            dismissDialog();
            onLoadFailed(msg);
            showConnectionError(msg);
        }

        @Override
        protected void onForbidden(Message msg) {
            dismissDialog();
            showForbiddenError(msg);
        }

        @Override
        protected void onSuccess(Message msg) {
            dismissDialog();
            onLoadResult(msg);
        }

        @Override
        protected void onStart(Message msg) {
            showLoadingDialog();
            onLoading(msg);
        }

        @Override
        protected void onCancel(Message msg) {
            onCancelled(msg);
        }
    };

    private ProgressDialog progressDialog;
    private BaseHttpTask loadTask;

    /**
     * Exceptions from dismiss are swallowed. The field is never reset, so later outcomes call
     * dismiss again on the same dialog.
     */
    private void dismissDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    private void showForbiddenError(Message msg) {
        Toast.makeText(
                this.getBaseContext(), getString(R.string.error_knoten_forbidden), Toast.LENGTH_SHORT)
                .show();
        finish();
    }

    private void showLoadingDialog() {
        // Each start creates a new indeterminate dialog with an empty message and overwrites the
        // field.
        progressDialog = ProgressDialog.show(NetworkActivity.this, getString(R.string.dialog_loading), "", true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // A touch outside cancels the dialog, which fires the listener below.
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (loadTask != null) {
                    loadTask.cancel(true);
                }
            }
        });
    }

    /**
     * The task is stored even when it is not executed. With mode 1 and a null task nothing runs,
     * and no spinner appears because onStart never arrives.
     */
    protected void startLoad(BaseHttpTask task) {
        loadTask = task;
        if (ConnectionUtil.getConnectionMode() == 1) {
            if (loadTask != null) {
                loadTask.execute();
            }
        } else {
            goToLogin();
        }
    }

    protected void goToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ConnectionUtil receives the preferences here, before any later lifecycle step such as
        // onResume calls startLoad.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ConnectionUtil.init(prefs);
    }

    /**
     * The hooks below are empty by default; only onLoadResult must be implemented.
     */
    protected void onCancelled(Message msg) {

    }

    protected void onLoading(Message msg) {

    }

    protected abstract void onLoadResult(Message msg);

    protected void onLoadFinished(Message msg) {

    }

    protected void onLoadFailed(Message msg) {

    }

    /**
     * Overridable; the failure path calls it after onLoadFailed.
     */
    protected void showConnectionError(Message msg) {
        Toast.makeText(this.getBaseContext(), getString(R.string.error_connection_error), Toast.LENGTH_SHORT).show();
    }

    public void onChangeUser(MenuItem item) {
        goToLogin();
    }

    public void onClearCache(MenuItem item) {
        // WebView.clearCache applies to the whole app's WebView cache, so a throwaway instance is
        // enough; true also removes disk files.
        WebView wv = new WebView(this);
        wv.clearCache(true);
    }

    /**
     * Empty here; CMIListActivity overrides it to start a new load.
     */
    public void onReload(MenuItem item) {

    }

    public void onSettings(MenuItem item) {
        startActivity(new Intent(this, SettingActivity.class));
    }

    public void onVersion(MenuItem item) {
        startActivity(new Intent(this, VersionActivity.class));
    }

}
