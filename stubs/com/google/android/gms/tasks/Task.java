// Stand-in for Google Play services' com.google.android.gms.tasks.Task: an already finished
// result or failure whose listeners run later on the main thread, as the real ones do.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Play services' Task is abstract and far larger; this one offers only two listener calls.
 */
public class Task<TResult> {
	private final TResult fResult;
	private final Exception fException;

	public Task(TResult theResult,Exception theException) {
		fResult = theResult;
		fException = theException;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> theListener) {
		if (fException == null) {
			new Handler(Looper.getMainLooper()).post(() -> theListener.onSuccess(fResult));
		}
		return this;
	}

	public Task<TResult> addOnFailureListener(OnFailureListener theListener) {
		if (fException != null) {
			new Handler(Looper.getMainLooper()).post(() -> theListener.onFailure(fException));
		}
		return this;
	}
}
