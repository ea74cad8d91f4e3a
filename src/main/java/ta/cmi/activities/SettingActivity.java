/*
 * Hosts SettingsFragment as the whole content view and offers two static lookups into the default
 * shared preferences.
 */
package ta.cmi.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.SettingsFragment;

public class SettingActivity extends AppCompatActivity {

	public static boolean isDebugActive(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// A missing key reads as false, and the same holds for expert_settings below.
		return prefs.getBoolean("DEBUG_ACTIVE", false);	
	}
	
	public static boolean isExpertSettings(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		return prefs.getBoolean("expert_settings", false);	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Replacing android.R.id.content puts the fragment in place of any layout; none is set
		// here.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}


}
