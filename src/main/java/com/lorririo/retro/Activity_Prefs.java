/*
 * One activity serves four pages, chosen by a string extra. Each branch shows or wires only the
 * views its page needs and leaves the rest as the layout has them. Sign-out, rescan and the
 * all-ages switch act directly on the shared singletons.
 */
package com.lorririo.retro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.lorririo.common.BaseActivity;
import com.lorririo.common.SignInState;

/**
 * The prefs screen; the intent's kPage extra names the page: Settings (all-ages switch), Profile (who is signed in,
 * sign out), Library (the library folder, rescan) or Subscription (hosts Fragment_Subscription).
 */
public class Activity_Prefs extends BaseActivity {
	public static final String kPage = "PAGE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prefs);

		String thePage = getIntent().getStringExtra(kPage);
		// The raw page name becomes the title. A missing or unknown page sets no views at all.
		setTitle(thePage);

		TextView theText = findViewById(R.id.prefs_text);
		Button theButton = findViewById(R.id.prefs_button);

		if ("Settings".equals(thePage)) {
			SwitchCompat theSwitch = findViewById(R.id.prefs_all_ages);
			theSwitch.setVisibility(View.VISIBLE);
			theSwitch.setChecked(Utils.sIsAllAgesMode());
			// The value is written with apply on every toggle. The switch's starting state comes
			// from Utils.sIsAllAgesMode.
			theSwitch.setOnCheckedChangeListener((view, checked) ->
				App.sGetPrefs().edit().putBoolean("PrefsKey_AllAgesMode", checked).apply());
		}
		else if ("Profile".equals(thePage)) {
			theText.setText(SignInState.sGet().isSignedIn()
				? getString(R.string.prefs_signed_in_as, SignInState.sGet().getUserName())
				: getString(R.string.prefs_signed_out));
			theButton.setText(R.string.prefs_sign_out);
			theButton.setVisibility(View.VISIBLE);
			theButton.setOnClickListener(view -> {
				// SignInState notifies its listeners first, and then this page closes.
				SignInState.sGet().signOut();
				finish();
			});
		}
		else if ("Library".equals(thePage)) {
			theText.setText(GameList.sGet().getLibraryFolder().getAbsolutePath());
			theButton.setText(R.string.prefs_rescan);
			theButton.setVisibility(View.VISIBLE);
			// The scan runs on the main thread, and GameList listeners hear of it only if the set
			// of found files changed.
			theButton.setOnClickListener(view -> GameList.sGet().triggerScan());
		}
		else if ("Subscription".equals(thePage) && savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.prefs_fragment, new Fragment_Subscription())
				.commitNow();
		}
	}
}
