package com.facebook;

/**
 * Stand-in for the Facebook SDK (Facebook is a sign-in service and a server): the states of a
 * Session.
 */
public enum SessionState {
	CLOSED,
	OPENED,
	OPENED_TOKEN_UPDATED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
