// Stand-in for the Google auth GoogleAuthException (sign-in services are not rebuilt).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	private static final long serialVersionUID = 1L;

	public GoogleAuthException(String message) {
		super(message);
	}
}
