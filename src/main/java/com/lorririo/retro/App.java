/*
 * Keeps the running Application in a static field so code without a Context can reach it and open
 * the default preferences. sApp is only set in onCreate; before that, sGetContext returns null.
 */
package com.lorririo.retro;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.lorririo.emucore.EmuCore;

public class App extends Application {
	private static App sApp;

	@Override
	public void onCreate() {
		super.onCreate();
		sApp = this;
	}

	public static Context sGetContext() {
		return sApp;
	}

	/** The app's default preferences (the file a preferences screen also uses). */
	public static SharedPreferences sGetPrefs() {
		// The package name plus "_preferences" is the file that PreferenceManager's default
		// preferences use, so both see the same values.
		return sApp.getSharedPreferences(sApp.getPackageName() + "_preferences", MODE_PRIVATE);
	}

	/** Starts loading the emulator core once, so it is ready when a game starts. */
	public static void sEnsureNativeLibIsLoading() {
		EmuCore.sLoadAsync();
	}
}
