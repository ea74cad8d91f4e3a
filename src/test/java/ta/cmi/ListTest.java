/*
 * Drives the controller list against the portal server that PortalTest starts: loading and
 * searching, opening a controller's viewer, pinning home-screen shortcuts with or without the IP
 * the portal returns, and creating a local shortcut from the login screen's mode dialog. The
 * helpers hide the waiting, because the list, the dialogs and the search results appear only after
 * background work and main-looper runs.
 */
package ta.cmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ta.cmi.activities.CMIListActivity;
import ta.cmi.activities.LoginActivity;

public class ListTest extends PortalTest {

    /** Logs in as demo and opens the controller list, loaded from the portal. */
    static CMIListActivity openList() throws Exception {
        login("demo", "geheim", true);
        CMIListActivity list = Robolectric.buildActivity(CMIListActivity.class).setup().get();
        final ListView listView = list.findViewById(R.id.lv_xyzlist);
        // waitFor gives up after about four seconds without failing, so a list that never loads
        // surfaces in the caller's assertions.
        waitFor(() -> listView.getAdapter() != null);
        return list;
    }

    static String rowText(ListView listView, int position) {
        // getView with a null convertView inflates a fresh row, so the text read is the BEZ bound
        // for that position alone.
        return ((TextView) listView.getAdapter().getView(position, null, listView).findViewById(R.id.tv_node_bez)).getText().toString();
    }

    static AlertDialog dialog(FragmentActivity activity, String tag) throws Exception {
        // Waits for a fragment with that tag before reading its dialog; if none appears, the cast
        // line fails with a NullPointerException.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The intent of the pinned shortcut to that serial number, or null. */
    static Intent pinned(Activity activity, String snr) {
        for (ShortcutInfo shortcut : activity.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            // Calling equals on snr means shortcuts without an SNR extra simply don't match
            // instead of throwing.
            if (snr.equals(shortcut.getIntent().getStringExtra("SNR"))) {
                return shortcut.getIntent();
            }
        }
        return null;
    }

    @Test
    public void listShowsNameOrSerialFromBothArraysAndSearchFilters() throws Exception {
        CMIListActivity list = openList();
        final ListView listView = list.findViewById(R.id.lv_xyzlist);
        // Three rows come from the two arrays together; row 1 shows a serial number where the
        // other rows show names.
        assertEquals(3, listView.getAdapter().getCount());
        assertEquals("Heizung", rowText(listView, 0));
        assertEquals("CMI-1002", rowText(listView, 1));
        assertEquals("Ferienhaus", rowText(listView, 2));

        MenuBuilder menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("fer", false);
        // The filter does its work off the main thread, so the count is polled until only
        // Ferienhaus is left for the query fer.
        waitFor(() -> listView.getAdapter().getCount() == 1);
        assertEquals("Ferienhaus", rowText(listView, 0));
    }

    @Test
    public void rowClickOpensTheSchemaViewer() throws Exception {
        CMIListActivity list = openList();
        ListView listView = list.findViewById(R.id.lv_xyzlist);
        // Clicking row 2 records the viewer intent for that controller's serial number without
        // launching the activity.
        listView.performItemClick(null, 2, 2);
        Intent viewer = shadowOf(list).getNextStartedActivity();
        assertEquals("ta.cmi.activities.CMIViewerActivity", viewer.getComponent().getClassName());
        assertEquals("CMI-2001", viewer.getStringExtra("SNR"));
    }

    @Test
    public void homeScreenActionPinsAShortcutWithTheControllersIpOrWebOnly() throws Exception {
        CMIListActivity list = openList();
        ListView listView = list.findViewById(R.id.lv_xyzlist);
        // A long click on row 0 starts the action mode; its menu is reached through the activity's
        // private actionMode field.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
        Field actionMode = CMIListActivity.class.getDeclaredField("actionMode");
        actionMode.setAccessible(true);
        ((ActionMode) actionMode.get(list)).getMenu().performIdentifierAction(R.id.menu_homescreen, 0);

        AlertDialog dialog = dialog(list, "CreateShortcutDialogFragment");
        // For a controller with an IP the dialog is prefilled with it, and confirming pins a
        // viewer shortcut carrying that IP and KNOTEN_LANDSCAPE -1.
        assertEquals("127.0.0.21", ((EditText) dialog.findViewById(R.id.et_createshortcut_ip)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Intent intent = pinned(list, "CMI-1001");
        assertEquals("ta.cmi.activities.CMIViewerActivity", intent.getComponent().getClassName());
        assertEquals("127.0.0.21", intent.getStringExtra("IP"));
        assertEquals(-1, intent.getIntExtra("KNOTEN_LANDSCAPE", 0));

        // Row 1 gets no IP, so the web-only dialog is shown instead, and its neutral button pins a
        // shortcut without an IP extra.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 1, 1);
        ((ActionMode) actionMode.get(list)).getMenu().performIdentifierAction(R.id.menu_homescreen, 0);
        dialog(list, "CreateWebOnlyShortcutDialogFragment").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        intent = pinned(list, "CMI-1002");
        assertNull(intent.getStringExtra("IP"));
    }

    @Test
    public void localShortcutNeedsAnIpAndFillsAdmin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The first confirm leaves the IP field empty, which only shows the IP-fehlt! toast and
        // pins nothing.
        login.onChangeUserMode(null);
        dialog(login, "ChangeModeDialogFragment").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("IP-fehlt!", ShadowToast.getTextOfLatestToast());
        assertNull(pinned(login, ""));

        // The second attempt fills the IP before confirming; the pinned local shortcut then
        // carries that IP, with admin as both user and password.
        login.onChangeUserMode(null);
        idle();
        AlertDialog dialog = dialog(login, "ChangeModeDialogFragment");
        ((EditText) dialog.findViewById(R.id.et_createshortcut_ip)).setText("127.0.0.30");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Intent intent = pinned(login, "");
        assertEquals("127.0.0.30", intent.getStringExtra("IP"));
        assertEquals("admin", intent.getStringExtra("USER"));
        assertEquals("admin", intent.getStringExtra("PW"));
    }
}
