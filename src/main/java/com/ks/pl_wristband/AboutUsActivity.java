/*
 * Shows the app name and its installed version name, read from the package manager when the screen
 * is created; the back button just finishes the activity.
 */
package com.ks.pl_wristband;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * The app's name and version, opened from the settings screen.
 */
public class AboutUsActivity extends Activity {
	private static final String TAG = "AboutUsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about_us);
		((TextView) findViewById(R.id.about_us_name)).setText(R.string.app_name);
		// The version is the manifest's versionName; "--" if the package can't be read.
		String version = "--";
		try {
			// Flags 0 asks for no extra package details; only versionName is read.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "读取版本失败", e);
		}
		((TextView) findViewById(R.id.about_us_version)).setText(getString(R.string.about_us_version, version));

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
