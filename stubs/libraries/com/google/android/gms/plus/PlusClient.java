// Stand-in for the Google+ PlusClient (sign-in services are not rebuilt). connect() looks in the
// device's AccountManager for an account of type "com.google" and takes the first one: with one,
// onConnected(null) is posted to the main looper and getAccountName() gives that account's name;
// without one, onConnectionFailed is posted with a ConnectionResult (SIGN_IN_REQUIRED) that has no
// resolution. disconnect() drops a pending answer; clearDefaultAccount() forgets the account.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;

public class PlusClient {

	static final String ACCOUNT_TYPE = "com.google";

	public static class Builder {
		private final Context mContext;
		private final ConnectionCallbacks mConnectionCallbacks;
		private final OnConnectionFailedListener mFailedListener;

		public Builder(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
			mContext = context;
			mConnectionCallbacks = connectionCallbacks;
			mFailedListener = failedListener;
		}

		/** Scopes are accepted and ignored. */
		public Builder setScopes(String... scopes) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(mContext, mConnectionCallbacks, mFailedListener);
		}
	}

	private final Context mContext;
	private final ConnectionCallbacks mConnectionCallbacks;
	private final OnConnectionFailedListener mFailedListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mAccountName = null;

	PlusClient(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
		mContext = context;
		mConnectionCallbacks = connectionCallbacks;
		mFailedListener = failedListener;
	}

	public void connect() {
		// The real client connects through Google Play services; here the first local account of
		// that type is taken at once, with no sign-in prompt.
		Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length > 0) {
			mAccountName = accounts[0].name;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mConnectionCallbacks.onConnected(null);
				}
			});
		} else {
			mAccountName = null;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
				}
			});
		}
	}

	public void disconnect() {
		mHandler.removeCallbacksAndMessages(null);
		mAccountName = null;
	}

	public void clearDefaultAccount() {
		mAccountName = null;
	}

	/** The connected account's name, or null when not connected. */
	public String getAccountName() {
		// The name is set before onConnected runs; the real client throws IllegalStateException
		// when called while not connected, rather than giving null.
		return mAccountName;
	}
}
