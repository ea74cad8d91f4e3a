/*
 * A dialog that collects connection details and pins a home-screen shortcut that launches
 * CMIViewerActivity. Its state lives in the static pendingShortcut, so setPendingShortcut must run
 * before the dialog is created, because onCreateDialog reads its fields at once. The OK button
 * copies the inputs into that record and, in connection modes other than 1, checks and defaults
 * them before calling createShortcut. The neutral button appears only in mode 1 and builds a
 * shortcut with no IP or credentials. createShortcut and Cancel both clear the record.
 */
package app.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.DialogFragment;

import config.ConnectionUtil;
import ta.cmi.R;
import ta.cmi.activities.CMIViewerActivity;

public class CreateShortcutDialog extends DialogFragment {
    private static class ShortcutData {
        String ip;
        String snr;
        String password;
        String user;
        String label;
        int orientation;
    }
    /**
     * Static, so it is shared by every instance of the dialog; it is null when no request is
     * pending.
     */
    private static ShortcutData pendingShortcut;

    private void createShortcut() {
        Intent dlinkIntent = new Intent(this.getContext(), CMIViewerActivity.class);
        //CMI-Bezeichnung vergeben
        if ((pendingShortcut.label == null) || (pendingShortcut.label.compareTo("") == 0)) {
            // An empty label falls back to the serial number, and to the app name if that is also
            // empty; for example, label "" with snr "42" gives the label "42".
            pendingShortcut.label = ((pendingShortcut.snr == null) || (pendingShortcut.snr.compareTo("") == 0)) ?
                    getContext().getString(R.string.app_name) : pendingShortcut.snr;
        }

        dlinkIntent.setAction(Intent.ACTION_MAIN);
        dlinkIntent.putExtra("SNR", pendingShortcut.snr);

        dlinkIntent.putExtra("IP", pendingShortcut.ip);
        dlinkIntent.putExtra("USER", pendingShortcut.user);
        dlinkIntent.putExtra("PW", pendingShortcut.password);

        dlinkIntent.putExtra("SHORTCUT", true);
        dlinkIntent.putExtra("KNOTEN_LANDSCAPE", pendingShortcut.orientation);
        // These flags let each shortcut open its viewer in its own task, even when another
        // shortcut's viewer is already running.
        dlinkIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        dlinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        // The shortcut id is the label followed by the serial number, so label "Home" with snr
        // "42" gives "Home42"; two requests that produce the same id share one shortcut id.
        ShortcutInfoCompat.Builder sb = new ShortcutInfoCompat.Builder(getContext(), pendingShortcut.label + pendingShortcut.snr);
            sb.setShortLabel(pendingShortcut.label);
            sb.setLongLabel(pendingShortcut.label);
            // Connection mode 1 gets the link icon and every other mode gets the local-link icon.
            sb.setIcon(ConnectionUtil.getConnectionMode() == 1 ?
                IconCompat.createWithResource(getContext(),R.mipmap.ic_launcher_link):
                IconCompat.createWithResource(getContext(),R.mipmap.ic_launcher_link_local));
            sb.setIntent(dlinkIntent);

        // The callback is null, so nothing reports whether the launcher accepted the pin; the
        // toast below is shown either way.
        ShortcutManagerCompat.requestPinShortcut(getContext(), sb.build(), null);

        pendingShortcut = null;
        Toast.makeText(getContext(), R.string.info_direkt_link_created, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps spinner positions 0 to 3 onto the platform orientation constants, with -1 for position
     * 0; any other position also yields -1.
     */
    private int spinnerToOrientation(Spinner spinner)
    {
        int result = -1;
        switch (spinner.getSelectedItemPosition())
        {
            case 0: result = -1; break;
            case 1: result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; break;
            case 2: result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
            case 3: result = ActivityInfo.SCREEN_ORIENTATION_SENSOR; break;
        }
        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View viewInflated = LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_createshortcut, null);

        final EditText userText = viewInflated.findViewById(R.id.et_createshortcut_user);
        final EditText passwordText = viewInflated.findViewById(R.id.et_createshortcut_pw);
        final EditText ipText = viewInflated.findViewById(R.id.et_createshortcut_ip);
        final EditText bezText = viewInflated.findViewById(R.id.et_createshortcut_bez);
        final Spinner orientationSpinner = viewInflated.findViewById(R.id.sp_orientation);

        // Reads pendingShortcut directly, so this fails if setPendingShortcut was not called
        // first.
        ipText.setText(pendingShortcut.ip);
        bezText.setText(pendingShortcut.label);

        builder.setView(viewInflated);
        builder.setTitle(R.string.einstellungen_local);
        builder.setIcon(R.drawable.ic_user);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonId) {
                pendingShortcut.ip = ipText.getText().toString();
                pendingShortcut.label = bezText.getText().toString();
                pendingShortcut.user = userText.getText().toString();
                pendingShortcut.password = passwordText.getText().toString();
                pendingShortcut.orientation = spinnerToOrientation(orientationSpinner);
                // Outside mode 1 an IP is required; an empty IP shows a toast and returns before
                // any shortcut is created, leaving pendingShortcut set.
                if (ConnectionUtil.getConnectionMode() != 1) {
                    if (pendingShortcut.ip.compareTo("") == 0) {
                        Toast.makeText(getContext(), "IP-fehlt!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // An empty password or user name is replaced by "admin" before the shortcut is
                    // built.
                    if ((pendingShortcut.password.compareTo("") == 0) || (pendingShortcut.password == null)) {
                        pendingShortcut.password = "admin";
                    }
                    if ((pendingShortcut.user.compareTo("") == 0) || (pendingShortcut.user == null)) {
                        pendingShortcut.user = "admin";
                    }
                }
                createShortcut();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                pendingShortcut = null;
            }
        });
        // In mode 1 the neutral button keeps only the label and orientation and clears IP, user
        // and password before creating the shortcut.
        if (ConnectionUtil.getConnectionMode() == 1) {
            builder.setNeutralButton(R.string.einstellungen_webportal_only,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        pendingShortcut.ip = null;
                        pendingShortcut.label = bezText.getText().toString();
                        pendingShortcut.user = null;
                        pendingShortcut.password = null;
                        pendingShortcut.orientation = spinnerToOrientation(orientationSpinner);
                        createShortcut();
                    }
            });
        }
        return builder.create();
    }

    /**
     * Replaces any earlier pending request; user and password start as null and orientation as 0
     * until a button handler fills them in.
     */
    public void setPendingShortcut(String ip,String snr, String label)
    {
        pendingShortcut = new ShortcutData();
        pendingShortcut.ip = ip;
        pendingShortcut.snr = snr;
        pendingShortcut.label = label;
    }
}
