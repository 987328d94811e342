/*
 * Shows the about layout and fills its version line by formatting the about_version string with
 * the build's version name.
 */
package com.lorririo.retro;

import android.os.Bundle;
import android.widget.TextView;

import com.lorririo.common.BaseActivity;

/** The app's name and version. */
public class Activity_About extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, BuildConfig.VERSION_NAME));
	}
}
