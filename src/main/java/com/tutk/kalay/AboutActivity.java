/*
 * Builds the About screen: puts the custom title bar with the about title into the action bar,
 * loads the layout, then reads the installed package's versionName and formats it into the version
 * label. A failed package lookup is only logged, so the version is left empty.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/** Shows the app's name and version. */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		((TextView) findViewById(R.id.bar_text)).setText(getText(R.string.txt_about_title));
		setContentView(R.layout.activity_about);
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Debug_Log.i("AboutActivity", "getPackageInfo " + e);
		}
		((TextView) findViewById(R.id.txtVersion)).setText(getString(R.string.txt_about_version, version));
	}
}
