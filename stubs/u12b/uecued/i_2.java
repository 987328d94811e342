package u12b.uecued;

import android.app.Activity;

/** STAND-IN for an outside start-up call whose code is not part of this build: does nothing. */
public final class i_2 {
	public static void b(Activity activity) {
	}
}
