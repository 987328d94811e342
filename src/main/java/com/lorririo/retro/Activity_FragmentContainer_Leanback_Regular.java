/*
 * A bare FragmentActivity that builds a fragment by class name through the fragment factory and
 * puts it in the window's content view. sMakeIntent stores that class name under kFragmentClass.
 */
package com.lorririo.retro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/** Hosts the fragment class named in its intent (the intent's extras become its arguments). */
public class Activity_FragmentContainer_Leanback_Regular extends FragmentActivity {
	static final String kFragmentClass = "FRAGMENT_CLASS";

	public static Intent sMakeIntent(Context context, Class<? extends Fragment> fragmentClass) {
		return new Intent(context, Activity_FragmentContainer_Leanback_Regular.class)
			.putExtra(kFragmentClass, fragmentClass.getName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation the fragment manager restores the fragment by itself; adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			Fragment f = getSupportFragmentManager().getFragmentFactory()
				.instantiate(getClassLoader(), getIntent().getStringExtra(kFragmentClass));
			// All extras are handed on, kFragmentClass included, so callers pass fragment
			// arguments as intent extras.
			f.setArguments(getIntent().getExtras());
			// commitNow attaches the fragment before onCreate returns.
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).commitNow();
		}
	}
}
