/*
 * Lifecycle of a session; isClosed treats a plain close and a failed-login close alike.
 */
package com.zendavex.iworldphone.adapi;

public enum SessionState {
	CREATED,
	OPENED,
	CLOSED,
	CLOSED_LOGIN_FAILED;

	public boolean isClosed() {
		return this == CLOSED || this == CLOSED_LOGIN_FAILED;
	}
}
