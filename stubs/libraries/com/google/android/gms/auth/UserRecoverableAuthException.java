// Stand-in for the Google auth UserRecoverableAuthException (sign-in services are not rebuilt):
// carries the intent of the screen the user would go through. The stand-in GoogleAuthUtil never
// throws it.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private static final long serialVersionUID = 1L;

	private final transient Intent mIntent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent;
	}
}
