/*
 * An entry screen that never shows a UI of its own. It either forwards at once or waits for
 * sign-in, then starts one main screen and finishes itself. sPopToFrontDoor restarts this flow
 * from an empty task.
 */
package com.lorririo.retro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorririo.common.BaseActivity;
import com.lorririo.common.SignInState;
import com.lorririo.retro.catalogui.Fragment_Catalog_Wrap;

/** The launcher: signs the user in if needed, then opens the main screen for this build and device. */
public class Activity_FrontDoor extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (SignInState.sGet().isSignedIn()) {
			pGoOn();
		} else {
			// pGoOn runs from the sign-in callback without checking the outcome.
			SignInState.sGet().signIn(this::pGoOn);
		}
	}

	private void pGoOn() {
		Intent intent;
		// Wrap builds take priority over the leanback choice; otherwise the phone game list opens.
		if (Utils.sIsWrap()) {
			intent = Activity_FragmentContainer_Leanback_Regular.sMakeIntent(this, Fragment_Catalog_Wrap.class);
		} else if (Utils.sUseLeanbackUI()) {
			intent = Activity_FragmentContainer_Leanback_Regular.sMakeIntent(this, Fragment_TV_Main.class);
		} else {
			intent = new Intent(this, Activity_GameList.class);
		}
		startActivity(intent);
		// Finishing here keeps a back press on the main screen from landing on this one.
		finish();
	}

	/** Closes every screen of the app and shows the front door again. */
	public static void sPopToFrontDoor(Activity activity) {
		Intent intent = new Intent(activity, Activity_FrontDoor.class);
		// CLEAR_TASK only takes effect together with NEW_TASK. Together they drop every activity
		// of the task before this one starts, so it runs its sign-in check again.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}
}
