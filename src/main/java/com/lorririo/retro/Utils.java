/*
 * Static helpers for app-wide state: the chosen game list source, whether the user's subscriptions
 * give paid access, build and preference flags, the UI mode, keyboard hiding, and intents that
 * open a page of the preferences screen.
 */
package com.lorririo.retro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lorririo.common.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public final class Utils {
	private Utils() {
	}

	/** The stored game list source, or the first source offered when it is not offered now. */
	public static String sGetActualGameListMode() {
		// sGameListSelections must return at least one source, because the fallback takes the
		// first.
		List<GameListSelection> gls = GameListSelectionKt.sGameListSelections();
		String s = CommonUtils.sSafeGetString(App.sGetPrefs(), "GameList_Sideload", "");
		for (GameListSelection g : gls) {
			// The stored value is a source's symbolic name, compared exactly with each offered
			// one.
			if (g.getSymbolic().equals(s)) {
				return s;
			}
		}
		// A stored source that is no longer offered falls back to the first offered one, while the
		// stored preference itself stays unchanged.
		return gls.get(0).getSymbolic();
	}

	/** "All" (catalogue and library together) needs a paid account. */
	public static boolean sAllGameListModesAvailable() {
		return sIsPaidAccount();
	}

	/** The user has a subscription that gives access now (a paused or on-hold one doesn't). */
	public static boolean sIsPaidAccount() {
		// The same now is used for both cooking and summarising, so the two agree on which
		// subscriptions have lapsed.
		long now = System.currentTimeMillis();
		List<SubscriptionStateWithTime> theGiving = new ArrayList<>();
		for (SubscriptionStateWithTime s : SubscriptionStateKt.cookedSubscriptionStates(now, GameList.sGet().userSubs_LD.getValue())) {
			// Filtering before the summary means a paused or on-hold record can never count
			// towards paid access.
			if (s.getSubscriptionState() != SubscriptionState.OnHold && s.getSubscriptionState() != SubscriptionState.Paused) {
				theGiving.add(s);
			}
		}
		return new SubscriptionsSummary(now, theGiving).hasAnyLiveSubscription();
	}

	public static boolean sIsWrap() {
		return BuildConfig.WRAP;
	}

	public static boolean sIsInternalBuild() {
		return BuildConfig.INTERNAL;
	}

	public static boolean sIsAllAgesMode() {
		return App.sGetPrefs().getBoolean("PrefsKey_AllAgesMode", false);
	}

	/** An app store that sells the subscription is on this device. */
	public static boolean sSubscriptionAvailable() {
		return StoreAvailability.sIsGooglePlayServicesAvailable() || StoreAvailability.sIsAmazonAvailable();
	}

	public static boolean sUseLeanbackUI() {
		// The type bits are masked out because uiMode also carries night-mode flags; only a
		// television type selects the leanback UI.
		int type = App.sGetContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
		return type == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	public static void sHideKeyboard(Activity activity) {
		View v = activity.getCurrentFocus();
		// With nothing focused, the decor view still provides a window token, so the keyboard can
		// still be hidden.
		if (v == null) {
			v = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/** The store's in-app review dialog; no store review service is part of this build, so nothing shows. */
	public static void sTriggerReviewUI(Activity activity) {
	}

	public static Intent sMakePrefsIntent_Settings(Context context) {
		return pMakePrefsIntent(context, "Settings");
	}

	public static Intent sMakePrefsIntent_Profile(Context context) {
		return pMakePrefsIntent(context, "Profile");
	}

	public static Intent sMakePrefsIntent_Library(Context context) {
		return pMakePrefsIntent(context, "Library");
	}

	public static Intent sMakePrefsIntent_Subscription(Context context) {
		return pMakePrefsIntent(context, "Subscription");
	}

	/**
	 * Every page intent opens Activity_Prefs, carrying the page name under Activity_Prefs.kPage.
	 */
	private static Intent pMakePrefsIntent(Context context, String page) {
		return new Intent(context, Activity_Prefs.class).putExtra(Activity_Prefs.kPage, page);
	}
}
