package com.lorririo.common;

import com.lorririo.signin.SignInService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's sign-in state, kept by the sign-in service; listeners hear of every sign-in and
 * sign-out.
 */
public final class x_2 {
	public interface a_2 {
		void signedInMayHaveChanged();
	}

	private static x_2 sInstance;

	private final List<a_2> fListeners = new CopyOnWriteArrayList<>();

	public static synchronized x_2 sGet() {
		if (sInstance == null) {
			sInstance = new x_2();
		}
		return sInstance;
	}

	public boolean isSignedIn() {
		return SignInService.sGet().getAccountName() != null;
	}

	/** The signed-in account's name, or null. */
	public String getUserName() {
		return SignInService.sGet().getAccountName();
	}

	/** Signs in through the service; onDone runs on the main thread once it answered. */
	public void signIn(Runnable onDone) {
		SignInService.sGet().signIn(() -> {
			pNotify();
			if (onDone != null) {
				onDone.run();
			}
		});
	}

	public void signOut() {
		SignInService.sGet().signOut();
		pNotify();
	}

	public void addSignedInListener(a_2 listener) {
		if (!fListeners.contains(listener)) {
			fListeners.add(listener);
		}
	}

	public void removeSignedInListener(a_2 listener) {
		fListeners.remove(listener);
	}

	private void pNotify() {
		for (a_2 l : fListeners) {
			l.signedInMayHaveChanged();
		}
	}
}
