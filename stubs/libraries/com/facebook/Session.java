// Stand-in for the Facebook SDK Session (Facebook sign-in is not rebuilt); there is no login UI.
// openActiveSession looks in the device's AccountManager for an account of type
// "com.facebook.auth.login" and takes the first one: with one the session opens (OPENED),
// without one it fails (CLOSED_LOGIN_FAILED). Each state change, including close(), is posted to
// the main looper as a StatusCallback.call. Token format: getAccessToken() is
// "facebook:<account name>", and the Graph "me" user's id is the account name, so the app sends
// uid=<account name> and token=facebook:<account name> to /service/login/fblogin, where the
// stand-in sync server signs in the user they name.
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Session {

	public static final String ACCOUNT_TYPE = "com.facebook.auth.login";
	static final String TOKEN_PREFIX = "facebook:";

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session sActiveSession = null;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final StatusCallback mCallback;
	private SessionState mState = SessionState.CREATED;
	private String mAccountName = null;
	private String mAccessToken = null;

	private Session(StatusCallback callback) {
		mCallback = callback;
	}

	/** allowLoginUI and the permissions are accepted and ignored; there is no login UI. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
			StatusCallback callback) {
		Session session = new Session(callback);
		sActiveSession = session;
		Account[] accounts = AccountManager.get(activity).getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length > 0) {
			session.mAccountName = accounts[0].name;
			session.mAccessToken = TOKEN_PREFIX + accounts[0].name;
			session.changeState(SessionState.OPENED, null);
		} else {
			session.changeState(SessionState.CLOSED_LOGIN_FAILED, new Exception("No Facebook account on the device"));
		}
		return session;
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	/** No login activity is ever started, so no result belongs to the session. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public SessionState getState() {
		return mState;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void close() {
		if (!mState.isClosed()) {
			changeState(SessionState.CLOSED, null);
		}
	}

	/**
	 * Only drops the token held in memory; the SDK also clears the token cache it keeps on the
	 * device.
	 */
	public void closeAndClearTokenInformation() {
		mAccessToken = null;
		close();
	}

	/** The signed-in account's name, or null; Request uses it as the user's id. */
	String getAccountName() {
		return mAccountName;
	}

	private void changeState(final SessionState state, final Exception exception) {
		mState = state;
		if (mCallback != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.call(Session.this, state, exception);
				}
			});
		}
	}
}
