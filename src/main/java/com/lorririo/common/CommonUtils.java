/*
 * Static helpers that never throw for mistyped data. Preference reads and casts fall back to a
 * default or null instead of failing, and the device checks answer with plain booleans.
 */
package com.lorririo.common;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorririo.retro.App;

import java.util.Objects;

/**
 * Small static helpers shared by the screens: safe reads of preferences and of loosely typed
 * values (maps decoded from JSON), device checks, and posting to the main thread.
 */
public final class CommonUtils {
	private static final String TAG = "CommonUtils";

	private CommonUtils() {
	}

	/** Logs a failed condition with its stack; the caller goes on. */
	public static void sAssert(boolean condition) {
		if (!condition) {
			// A fresh Throwable records the caller's stack for the log; nothing is thrown.
			Log.e(TAG, "assertion failed", new Throwable());
		}
	}

	/** The stored int, or dflt when it is missing or stored with another type. */
	public static int sSafeGetInt(SharedPreferences prefs, String key, int dflt) {
		try {
			// SharedPreferences throws ClassCastException when the key holds another type, for
			// example a string under an int key, and that maps to dflt here.
			return prefs.getInt(key, dflt);
		} catch (ClassCastException e) {
			return dflt;
		}
	}

	/** The stored string, or dflt when it is missing or stored with another type. */
	public static String sSafeGetString(SharedPreferences prefs, String key, String dflt) {
		try {
			return prefs.getString(key, dflt);
		} catch (ClassCastException e) {
			return dflt;
		}
	}

	/** o as a cls, or null when it is not one. */
	public static <T> T sSafeCoerce(Class<T> cls, Object o) {
		// isInstance lets a subclass instance pass; a null o gives null.
		return cls.isInstance(o) ? cls.cast(o) : null;
	}

	/** o when it is of dflt's own class, else dflt. */
	@SuppressWarnings("unchecked")
	public static <T> T sSafeCoerce(T dflt, Object o) {
		// This needs an exact class match, not a subclass. With dflt "All", a null or an Integer
		// gives "All". dflt itself must not be null, because its class is read.
		return (o != null && o.getClass() == dflt.getClass()) ? (T) o : dflt;
	}

	public static boolean sSafeEquals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static boolean sIsNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** Running as an Android app on a Chromebook (ARC): the device name carries "cheets". */
	public static boolean sIsARC() {
		String d = Build.DEVICE;
		return d != null && (d.endsWith("_cheets") || d.startsWith("cheets_"));
	}

	/** Google Play services or the Play Store is installed. */
	public static boolean sIsGooglePlayServicesAvailable() {
		// Either of the two packages counts as present.
		return sIsPackageInstalled("com.google.android.gms") || sIsPackageInstalled("com.android.vending");
	}

	public static boolean sIsPackageInstalled(String packageName) {
		try {
			App.sGetContext().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void sPostToMainLooper(Runnable r) {
		// A new Handler is made on each call. The runnable is always queued, even when the caller
		// is already on the main thread, so it runs after the caller's current work.
		new Handler(Looper.getMainLooper()).post(r);
	}
}
