package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK (Facebook is a sign-in service and a server): there is no sign-in
 * here. Opening a session opens it at once with the permissions asked for and calls back OPENED;
 * asking for more permissions grants them and calls back OPENED_TOKEN_UPDATED.
 */
public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		List<String> permissions = new ArrayList<String>();
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		List<String> permissions;
		StatusCallback callback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	static Session activeSession;

	SessionState state = SessionState.CLOSED;
	List<String> permissions = new ArrayList<String>();

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		return openActiveSession(activity, allowLoginUI, new OpenRequest(activity).setCallback(callback));
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, OpenRequest request) {
		Session session = new Session();
		activeSession = session;
		session.permissions.addAll(request.permissions);
		session.changeState(SessionState.OPENED, request.callback);
		return session;
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		for(String p : request.permissions)
			if(!permissions.contains(p))
				permissions.add(p);
		changeState(SessionState.OPENED_TOKEN_UPDATED, request.callback);
	}

	void changeState(SessionState newState, StatusCallback callback) {
		state = newState;
		callback.call(this, newState, null);
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public List<String> getPermissions() {
		return permissions;
	}

	/** No sign-in screen is ever started, so no result is the session's. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
