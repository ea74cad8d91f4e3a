/*
 * Builds a plain-text report of app name, fixed app version, stored user, device, Android level
 * and WebView user agent, then shows it on screen and writes it to the file log.
 */
package ta.cmi.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import config.ConnectionUtil;
import app.util.FileLogger;

import ta.cmi.R;

public class VersionActivity extends AppCompatActivity {

	private String versionInfo = "";
	private int limit = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version);

		TextView tv = findViewById(R.id.tv_appversion);
		
		versionInfo = "";
		versionInfo += getString(R.string.app_name)+ "\n\n"; 
		versionInfo += "\n";
		versionInfo += "APP: 1.7.1.TA\n";
		versionInfo += "USER: "+ ConnectionUtil.getUser() + "\n";
		versionInfo += "\n";
		versionInfo += "DEVICE: "  + Build.BRAND + " - " + Build.DEVICE +"\n";
		versionInfo += "ANDROID: " + Build.VERSION.SDK_INT + " - " + Build.VERSION.RELEASE + "\n";
		
		// A throwaway WebView is created only to read the default user agent string from its
		// settings.
		WebView wv = new WebView(getBaseContext());
		WebSettings s = wv.getSettings();
		versionInfo += "WEBVIEW: " + s.getUserAgentString() + "\n";

		tv.setText(versionInfo);
		
		// The whole report, user name included, is also written through FileLogger.
		FileLogger.info(versionInfo, 30);

		limit = 10;
	}

	public void send(@SuppressWarnings("UnusedParameters") View view) {
	}
	
}
