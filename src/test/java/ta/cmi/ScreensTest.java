/*
 * Checks the settings screen, the debug log switch, the version screen and the list's options
 * menu. Orientation summaries follow the chosen entry, expert settings stay hidden until enabled,
 * the debug switch creates and deletes the log files, and menu items start the expected screens or
 * reload the list.
 */
package ta.cmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.util.FileLogger;
import ta.cmi.activities.CMIListActivity;
import ta.cmi.activities.SettingActivity;
import ta.cmi.activities.VersionActivity;

public class ScreensTest extends PortalTest {

    static PreferenceFragmentCompat settings() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    static String started(CMIListActivity list, MenuBuilder menu, int item) {
        // getNextStartedActivity also removes the intent from the recorded queue, so each call
        // sees only the activity that this item started.
        menu.performIdentifierAction(item, 0);
        return shadowOf(list).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void orientationListsShowTheirEntryAndTheExpertGroupIsHidden() {
        PreferenceFragmentCompat settings = settings();
        ListPreference orientation = settings.findPreference("cmi_orientation");
        assertEquals("Querformat", orientation.getSummary());
        // callChangeListener only runs the listener, which updates the summary; cmi_orientation
        // changes to Automatisch while node_orientation keeps Querformat.
        orientation.callChangeListener("4");
        assertEquals("Automatisch", orientation.getSummary());
        assertEquals("Querformat", settings.findPreference("node_orientation").getSummary());
        // With expert_settings unset, both the expert group and the debug switch are missing from
        // the screen.
        assertNull(settings.findPreference("expert_settingsgr"));
        assertNull(settings.findPreference("DEBUG_ACTIVE"));
    }

    @Test
    public void debugSwitchWritesTheLogFileOffDeletesTheLogsAndAnInterruptedPermissionRequestTurnsItOff() throws Exception {
        Robolectric.buildActivity(CMIListActivity.class).setup();
        // commit() makes the flag visible before the settings screen is built, and that brings
        // DEBUG_ACTIVE into it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("expert_settings", true).commit();
        PreferenceFragmentCompat settings = settings();
        SwitchPreference debug = settings.findPreference("DEBUG_ACTIVE");
        assertNotNull(debug);
        // The log directory is a private static field of FileLogger, read by reflection to find
        // the files.
        Field directory = FileLogger.class.getDeclaredField("logDirectory");
        directory.setAccessible(true);
        File logs = new File((String) directory.get(null));

        debug.performClick();
        assertTrue(new String(Files.readAllBytes(new File(logs, "Logfile.log").toPath())).contains("Logger ON"));
        // Turning the switch off removes the whole log directory, not just the file.
        debug.performClick();
        assertFalse(logs.exists());

        debug.performClick();
        // A permission result for request code 101 with empty arrays, as when the request is
        // interrupted, turns the switch back off.
        settings.onRequestPermissionsResult(101, new String[0], new int[0]);
        assertFalse(debug.isChecked());
    }

    @Test
    public void versionScreenShowsAppUserDeviceAndWebView() throws Exception {
        CMIListActivity list = ListTest.openList();
        MenuBuilder menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.menu_version, 0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        VersionActivity version = Robolectric.buildActivity(VersionActivity.class, intent).setup().get();
        String text = ((TextView) version.findViewById(R.id.tv_appversion)).getText().toString();
        // The text is passed as the assertion message, so a failure shows the whole version text.
        assertTrue(text, text.startsWith("Portal-Viewer\n") && text.contains("APP: 1.7.1.TA\nUSER: demo\n")
                && text.contains("DEVICE: ") && text.contains("ANDROID: 35") && text.contains("WEBVIEW: "));
    }

    @Test
    public void menuOpensTheScreensAndReloadsTheList() throws Exception {
        CMIListActivity list = ListTest.openList();
        MenuBuilder menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        assertEquals("ta.cmi.activities.SettingActivity", started(list, menu, R.id.menu_settings));
        assertEquals("ta.cmi.activities.LoginActivity", started(list, menu, R.id.menu_change_user));
        menu.performIdentifierAction(R.id.menu_clear_cache, 0);

        final ListView listView = list.findViewById(R.id.lv_xyzlist);
        final ListAdapter before = listView.getAdapter();
        menu.performIdentifierAction(R.id.menu_reload, 0);
        // Reload swaps in a new adapter, so the wait compares by identity, and the new adapter
        // must still hold three rows.
        waitFor(() -> listView.getAdapter() != before);
        assertNotSame(before, listView.getAdapter());
        assertEquals(3, listView.getAdapter().getCount());
    }
}
