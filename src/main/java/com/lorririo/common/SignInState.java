/*
 * Wraps the sign-in service in a process-wide singleton and fans out change notices. Sign-in and
 * sign-out go through the service, and then every registered listener is called. The signed-in
 * status is never stored here; it is read from the service's account name each time.
 */
package com.lorririo.common;

import com.lorririo.signin.SignInService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's sign-in state, kept by the sign-in service; listeners hear of every sign-in and
 * sign-out.
 */
public final class SignInState {
	public interface SignedInListener {
		void signedInMayHaveChanged();
	}

	private static SignInState sInstance;

	/**
	 * Iteration runs over a snapshot, so a listener may remove itself during pNotify.
	 */
	private final List<SignedInListener> fListeners = new CopyOnWriteArrayList<>();

	public static synchronized SignInState sGet() {
		if (sInstance == null) {
			sInstance = new SignInState();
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
		// pNotify runs before onDone, so listeners have seen the new state by the time the caller
		// goes on. Neither of them checks whether the sign-in succeeded.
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

	public void addSignedInListener(SignedInListener listener) {
		// A listener that is already present is not added twice.
		if (!fListeners.contains(listener)) {
			fListeners.add(listener);
		}
	}

	public void removeSignedInListener(SignedInListener listener) {
		fListeners.remove(listener);
	}

	private void pNotify() {
		for (SignedInListener l : fListeners) {
			l.signedInMayHaveChanged();
		}
	}
}
