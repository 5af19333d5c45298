// Stand-in for the Google Play services ConnectionResult (sign-in services are not rebuilt): an
// error code only. It never carries a resolution, so hasResolution() is false and
// startResolutionForResult has nothing to start.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

	public static final int SIGN_IN_REQUIRED = 4;

	private final int mErrorCode;

	/**
	 * The library's constructor also takes a PendingIntent resolution; this one takes only the
	 * code.
	 */
	public ConnectionResult(int errorCode) {
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException("No resolution for error " + mErrorCode);
	}
}
