/*
 * Runs the Facebook login and the flow for picking a friend's photo through one shared instance,
 * which is also the session status callback. getPicture checks the active session for user_photos
 * and friends_photos. With both it opens FriendPickerActivity; otherwise it queues a retry of
 * itself on onTokenUpdated and asks for the permissions, opening a session if there is none.
 * call() turns session state changes into posted success or failure work that drains the queues
 * and informs goal listeners. The host activity must pass its results to onActivityResult so a
 * friend choice moves on to PhotoPickerActivity.
 */
package com.selverel.libs.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.selverel.libs.RequestCodes;
import com.selverel.libs.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class FacebookHelper implements Session.StatusCallback {
	private static final String TAG = "FacebookHelper";
	
	public enum StatusEnum {
		failed,
		success
	}
	
	public enum GoalsEnum {
		login,
		getPicture,
		getPermissions,
	}
	/**
	 * mainGoal is what the caller asked for and curGoal is the step now under way. While
	 * getPicture waits on permissions, mainGoal is getPicture and curGoal is getPermissions.
	 */
	static GoalsEnum mainGoal;
	static GoalsEnum curGoal;
	/**
	 * Last state seen by call(), with OPENED_TOKEN_UPDATED stored as OPENED, so an OPENED that
	 * follows either of them counts as a failed request.
	 */
	SessionState prevState = SessionState.CLOSED;
	
	static {
		init();
	}
	/**
	 * Runs from the static block before the helper field's own declaration; that declaration has
	 * no initializer, so it keeps the instance made here. The thread check matters because the
	 * instance creates a Handler, which binds to the calling thread's Looper.
	 */
	static void init() {
		if (helper == null) {
			if (!ThreadUtils.isUIThread()) {
				throw new RuntimeException("Must happen on uithread");
			}
			helper = new FacebookHelper();
		}
	}
	
	public static FacebookHelper getShared() {
		return helper;
	}
	
	public interface OnGoalStatusListener {
		void onGoalStatusChanged (GoalsEnum goal, StatusEnum status);
	}
	
	Handler handler;
	ArrayList<Runnable> onStatusOpened;
	ArrayList<Runnable> onTokenUpdated;
	ArrayList<OnGoalStatusListener> goalListeners;
	ReentrantLock lock;
	{
		handler = new Handler();
		onStatusOpened = new ArrayList<Runnable>();
		onTokenUpdated = new ArrayList<Runnable>();
		goalListeners = new ArrayList<OnGoalStatusListener>();
		lock = new ReentrantLock();
	}
	

	static FacebookHelper helper;
	public static int REQUEST_FRIEND_PICKER = RequestCodes.nextCode();
	public static int REQUEST_PHOTO_PICKER = RequestCodes.nextCode();

	public boolean addOnGoalStatusListener(OnGoalStatusListener listen) {
		if (!goalListeners.contains(listen)) {
			goalListeners.add(listen);
			return true;
		}
		return false;
	}
	
	public boolean removeOnGoalStatusListener(OnGoalStatusListener listen) {
		return goalListeners.remove(listen);
	}
	
	public void goalStatusChanged(GoalsEnum goal,  StatusEnum status) {
		for (int i=0; i<goalListeners.size();i++) {
			goalListeners.get(i).onGoalStatusChanged(goal, status);
		}
	}
	
	public static Session.StatusCallback getStatusCallback() {
		return helper;
	}
	
	/**
	 * Dedupes by equals, so the same Runnable object queued twice runs once. Each getPicture retry
	 * is a new anonymous object and is never merged.
	 */
	public static void addToList( List<Runnable> list, Runnable obj) {
		if (!list.contains(obj)) {
			list.add(obj);
		}
	}
	
	public void addStatusOpened(Runnable run) {
		if (!onStatusOpened.contains(run)) {
			onStatusOpened.add(run);
		}
	}
	public void addTokenUpdated(Runnable run) {
		addToList(onTokenUpdated, run);
	}
	
	/**
	 * Does nothing when the active session exists and is not closed, and leaves curGoal untouched
	 * then. The true argument lets the SDK show its login UI, and a supplied request gets the
	 * callback set on it so its permissions go with the open.
	 */
	public static void login(Activity act, Session.StatusCallback callback, Session.OpenRequest request) {
		if (Session.getActiveSession() == null || Session.getActiveSession().isClosed()) {
			curGoal = GoalsEnum.login;
			if (request != null) {
				request.setCallback(callback);
				Session.openActiveSession(act, true, request);
			} else {
				Session.openActiveSession(act, true, callback);
			}
		}
	}
	
	public static boolean isSessionOpen() {
		return (Session.getActiveSession() != null && Session.getActiveSession().isOpened());
	}
	
	public static void getPicture(final Activity activity) {
		mainGoal = GoalsEnum.getPicture;
		
		boolean user_photos = false;
		boolean friend_photos = false;
		if (isSessionOpen()) {
			List<String> permisions = Session.getActiveSession().getPermissions();
			for (int i=0; i<permisions.size();i++) {
				String perm = permisions.get(i);
				Log.d(TAG,"permision "+perm);
				if (perm.equalsIgnoreCase("user_photos")) {
					user_photos = true;
				}
				
				if (perm.equalsIgnoreCase("friends_photos")) {
					friend_photos = true;
				}
				
			}
		}
		
		if (friend_photos && user_photos) {
			Log.d(TAG,"starting friends activity");
			curGoal = GoalsEnum.getPicture;
			final Intent intent = new Intent(activity, FriendPickerActivity.class);
			intent.putExtra("com.facebook.widget.FriendPickerFragment.UserId", (String)null);
			intent.putExtra("com.facebook.widget.FriendPickerFragment.MultiSelect", false);
			intent.putExtra("com.facebook.widget.PickerFragment.ShowTitleBar", false);
			activity.startActivityForResult(intent, REQUEST_FRIEND_PICKER);

		} else {
			
			Log.d(TAG,"asking permissions");
			curGoal = GoalsEnum.getPermissions;
			// Queued before asking, so that once the token update reaches postSuccess, getPicture
			// runs again and finds both permissions.
			helper.addTokenUpdated(new Runnable() {
				public void run() {
					getPicture(activity);
				}
			});
			
			List<String> permisions = new ArrayList<String>();
			permisions.add("user_photos");
			permisions.add("friends_photos");
			
			Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(activity, permisions);
			request.setCallback(helper);
			if (Session.getActiveSession() != null) {
				Session.getActiveSession().requestNewReadPermissions(request);
			} else {
				Session.OpenRequest sReq = new Session.OpenRequest(activity);
				sReq.setPermissions(permisions);
				sReq.setCallback(helper);
				login(activity, helper, sReq);
			}
		}
			
		
		
		
	}

	
	/**
	 * Returns true when the result was consumed here or by the session. Any other result,
	 * including an OK from the photo picker, returns false so the caller handles it.
	 */
	public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session == null) {
			return false;
		}
		boolean handled = session.onActivityResult(activity, requestCode, resultCode, data);
		// if we were in the login process and cancelled the facebook login dialog
		if ((FacebookHelper.curGoal == GoalsEnum.login 
				|| FacebookHelper.curGoal == GoalsEnum.getPermissions) 
				&& Session.getActiveSession().isClosed()) {
			return false;
		}
		if (handled) {
			return true;
		}	

		
		// The friend picker leaves its choice in the static FriendPickerActivity.userSelected, and
		// its id goes to PhotoPickerActivity as the intent data URI. Backing out of the photo grid
		// later restarts getPicture, which re-checks permissions and reopens the friend list.
		if (requestCode == REQUEST_FRIEND_PICKER) {
			if (resultCode == Activity.RESULT_CANCELED) {
				return false;
			}
			GraphUser user = FriendPickerActivity.userSelected;
			final String userSelectedId = user.getId();
			final Intent intent = new Intent(activity, PhotoPickerActivity.class);

			intent.setData(Uri.parse(userSelectedId));
			activity.startActivityForResult(intent, REQUEST_PHOTO_PICKER);
			return true;
		} else if (requestCode == REQUEST_PHOTO_PICKER && resultCode == Activity.RESULT_CANCELED) {
			getPicture(activity);
			return true;
		} 

		return false;

	}

	
	
	/**
	 * Runs what the list holds now. Runnables added while it runs, such as a getPicture retry that
	 * queues itself again, stay for the next call.
	 */
	static void runList(ArrayList<Runnable> list) {
		ArrayList<Runnable> run = new ArrayList<Runnable>(list);
		list.clear();
		for (int i=0;i<run.size();i++) {
			run.get(i).run();
		}
	}
	
	public void postSoon(Runnable run) {
		handler.postDelayed(run, 1);
	}
	
	public void postSuccess() {
		postSoon(new Runnable() {
			public void run() {
				lock.lock();
				// The queue runs before the check on purpose. A getPicture retry sets curGoal to
				// getPicture, so mainGoal getPicture equals curGoal and success is reported in the
				// same pass. A retry still lacking permissions sets curGoal back to
				// getPermissions, and nothing is reported.
				runList(onTokenUpdated);
				if (mainGoal != null && mainGoal.equals(curGoal)) {
					FacebookHelper.this.goalStatusChanged(mainGoal, StatusEnum.success);
				}
				lock.unlock();
			}
		});

	}
	public void postFail() {
		// Cleared at once, not in the posted work, so a queued retry can't run after a failure.
		onTokenUpdated.clear();
		postSoon(new Runnable() {
			public void run() {
				lock.lock();
				// A failure during plain login is not reported. Any other failure is reported
				// under mainGoal, for example getPicture when curGoal was getPermissions.
				if (curGoal != null && !curGoal.equals(GoalsEnum.login) && mainGoal != null) {
					FacebookHelper.this.goalStatusChanged(mainGoal, StatusEnum.failed);
				}
				lock.unlock();
			}
		});
	}
	
	public void call(Session session, SessionState state, Exception exception) {
		lock.lock();
		Log.d(TAG,"SessionState = "+state.toString());
		// OPENED_TOKEN_UPDATED, or an OPENED that follows another state such as OPENING, means
		// success. An OPENED right after OPENED means failure, and other states post neither. The
		// 1 ms posts make this work run in a later handler message rather than inside call().
		if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
			postSuccess();
		} else if (state.equals(SessionState.OPENED)) {
			if (prevState.equals(SessionState.OPENED)) {
				postFail();
			} else {
				postSuccess();
			}
		}
		
		if (state.isOpened()) {
			postSoon(new Runnable() {
				public void run() {
					lock.lock();
					runList(onStatusOpened);
					lock.unlock();
				}
			});
		}
		
		if (state.isClosed()) {
			// On close both queues are dropped and the active session is cleared, so the next
			// login() sees null and opens a fresh one.
			onStatusOpened.clear();
			onTokenUpdated.clear();
			Session.setActiveSession(null);
		}
		lock.unlock();
		prevState = state;
		if (prevState.equals(SessionState.OPENED_TOKEN_UPDATED)) {
			prevState = SessionState.OPENED;
		}
	}
	
	
	
}
