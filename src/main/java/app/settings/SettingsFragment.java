/*
 * Builds the general settings screen from XML and hides the expert group unless expert settings
 * are enabled. Both orientation lists get the same stored values and show the label of the chosen
 * entry as their summary. The debug switch turns FileLogger on or off. Turning it on may start a
 * storage-permission request, and onRequestPermissionsResult, keyed on request code 101, then
 * confirms logging or unchecks the switch.
 */
package app.settings;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import app.util.FileLogger;
import ta.cmi.R;
import ta.cmi.activities.SettingActivity;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * A preference value change listener that shows the list entry
     * matching the new value on the preference.
     */
    private static final Preference.OnPreferenceChangeListener listChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            ListPreference listPreference = (ListPreference) preference;
            int prefIndex = listPreference.findIndexOfValue(value.toString());
            if (prefIndex < 0) //when entering a value manualy we are returning the first entry
                prefIndex = 0;
            // The summary shows the human-readable entry label, not the stored value, and the
            // change is always accepted.
            preference.setSummary(listPreference.getEntries()[prefIndex].toString());
            return true;
        }
    };

    /**
     * When enabling, the permission request comes before logging is switched on. When disabling,
     * the OFF entry is written while logging is still on, and deleteLogs then removes the whole
     * log directory.
     */
    private final Preference.OnPreferenceChangeListener debugSwitchListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if ((Boolean) value) {
                FileLogger.requestStoragePermission(getActivity());
                FileLogger.setLoggingEnabled(true);
                FileLogger.info("Logger ON", 30);
            } else {
                FileLogger.info("Logger OFF", 30);
                FileLogger.setLoggingEnabled(false);
                FileLogger.deleteLogs();
            }
            return true;
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 101 is the request code that FileLogger.requestStoragePermission uses. A denial, or an
        // empty result, unchecks DEBUG_ACTIVE so the switch matches the logger state.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FileLogger.setLoggingEnabled(true);
                FileLogger.info("Logger ON - Permission OK", 30);
            } else {
                ((SwitchPreference) findPreference("DEBUG_ACTIVE")).setChecked(false);
                FileLogger.info("Logger OFF - Permission Denied", 30);
                FileLogger.setLoggingEnabled(false);
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_general, rootKey);

        //hide expert settings
        Preference expGroup = findPreference("expert_settingsgr");
        // The expert group is removed from the screen instead of being hidden, so it stays absent
        // until the preferences are rebuilt.
        if (!SettingActivity.isExpertSettings(getActivity()))
            getPreferenceScreen().removePreference(expGroup);

        // Both orientation lists store "0", "1" or "4", matched by position to the entries defined
        // in the XML.
        final String[] cmiOrientations = {"0", "1", "4"};

        ListPreference option = findPreference("cmi_orientation");
        // The values are set before the summary is bound, so the lookup in listChangeListener uses
        // these values rather than the XML ones.
        option.setEntryValues(cmiOrientations);
        bindListSummary(findPreference("cmi_orientation"));

        option = findPreference("node_orientation");
        option.setEntryValues(cmiOrientations);
        bindListSummary(findPreference("node_orientation"));

        SwitchPreference debugSwitch = findPreference("DEBUG_ACTIVE");
        if (debugSwitch != null) {
            debugSwitch.setOnPreferenceChangeListener(debugSwitchListener);
        }

    }

    /**
     * Registers the listener and then calls it once with the current value, so the summary is
     * correct as soon as the screen appears.
     */
    private static void bindListSummary(ListPreference listPreference) {
        listPreference.setOnPreferenceChangeListener(listChangeListener);
        listChangeListener.onPreferenceChange(listPreference,
                listPreference.getValue());
    }


 }
