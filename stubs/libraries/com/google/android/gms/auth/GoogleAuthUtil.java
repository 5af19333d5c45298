// Stand-in for the Google auth GoogleAuthUtil (sign-in services are not rebuilt).
// getToken returns the token "google:<email>", where <email> is the account name, when the
// device's AccountManager has a "com.google" account of that name; the stand-in sync server signs
// in the user this token names. The scope is ignored. Without such an account it throws
// GoogleAuthException("BadUsername").
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	static final String TOKEN_PREFIX = "google:";

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (accountName != null) {
			for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
				if (accountName.equals(account.name)) {
					// The declared IOException is never thrown here, while the library fetches the
					// token over the network and can throw it.
					return TOKEN_PREFIX + accountName;
				}
			}
		}
		throw new GoogleAuthException("BadUsername");
	}
}
