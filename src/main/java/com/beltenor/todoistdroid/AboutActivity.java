/*
 * Shows the about screen and fills its version text from the installed package's version name.
 */
package com.beltenor.todoistdroid;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.setActivityTheme(this);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.about);
		
		TextView version = (TextView) findViewById(R.id.AboutVersionTextView);
		
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			version.setText("version:" + pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// Looking up the app's own package should not fail, but if it does, a fixed version
			// text is shown.
			version.setText("version:1.0");
		}
	}
	
}
