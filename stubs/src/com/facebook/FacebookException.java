package com.facebook;

/**
 * Stand-in for the Facebook SDK (Facebook is a sign-in service and a server): the error a request
 * or a picker reports.
 */
public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}

	public FacebookException(Throwable cause) {
		super(cause);
	}
}
