package com.lorririo.signin;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.lorririo.retro.App;

import java.util.UUID;

/**
 * STAND-IN for the online sign-in service (not part of this build). It keeps one local account
 * on the device: signing in makes (or reuses) a guest account name, signing out forgets that the
 * user is signed in. Answers come back on the main thread, as the service's callbacks do.
 */
public final class SignInService {
	private static final String kPrefsName = "signin_standin";
	private static SignInService sInstance;

	public static synchronized SignInService sGet() {
		if (sInstance == null) {
			sInstance = new SignInService();
		}
		return sInstance;
	}

	private SharedPreferences pPrefs() {
		return App.sGetContext().getSharedPreferences(kPrefsName, 0);
	}

	/** The signed-in account's name, or null when signed out. */
	public String getAccountName() {
		SharedPreferences p = pPrefs();
		return p.getBoolean("SignedIn", false) ? p.getString("Account", null) : null;
	}

	public void signIn(Runnable onDone) {
		SharedPreferences p = pPrefs();
		String account = p.getString("Account", null);
		if (account == null) {
			account = "Player " + UUID.randomUUID().toString().substring(0, 6);
		}
		p.edit().putString("Account", account).putBoolean("SignedIn", true).apply();
		new Handler(Looper.getMainLooper()).post(onDone);
	}

	public void signOut() {
		pPrefs().edit().putBoolean("SignedIn", false).apply();
	}
}
