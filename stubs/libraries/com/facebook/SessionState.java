// Stand-in for the Facebook SDK SessionState (Facebook sign-in is not rebuilt).
package com.facebook;

/**
 * Lacks the SDK's OPENING, CREATED_TOKEN_LOADED and OPENED_TOKEN_UPDATED states.
 */
public enum SessionState {
	CREATED(false, false),
	OPENED(true, false),
	CLOSED_LOGIN_FAILED(false, true),
	CLOSED(false, true);

	private final boolean mOpened;
	private final boolean mClosed;

	SessionState(boolean opened, boolean closed) {
		mOpened = opened;
		mClosed = closed;
	}

	public boolean isOpened() {
		return mOpened;
	}

	public boolean isClosed() {
		return mClosed;
	}
}
