/*
 * Gives every screen finishTheApp, which finishes this activity and those below it in the task
 * that share its affinity.
 */
package com.lorririo.common;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the app's AppCompat screens. */
public class BaseActivity extends AppCompatActivity {
	/** Ends every screen of the app's task. */
	public void finishTheApp() {
		finishAffinity();
	}
}
