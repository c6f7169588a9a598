package com.selverel.libs.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.selverel.mfcamera.EnhanceActivity;
import com.selverel.mfcamera.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Picture from Facebook, from the picker dialog, against the sample graph in stubs/graph. The
 * session stays open from one test to the next, so either test may be the one that signs in.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	/** Chooses "Facebook" in the picker dialog and returns the friend picker's intent. */
	static Intent chooseFacebook(EnhanceActivity main) {
		AlertDialog dialog = ReflectionHelpers.getField(main, "askBitmapDialog");
		dialog.getListView().performItemClick(null, 2, 2);
		// Signing in hands the next step on with 1 ms delays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(FriendPickerActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static boolean logged(String tag, String msg) {
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if(item.msg.equals(msg))
				return true;
		return false;
	}

	@Test
	public void friendsPhotoLoadsWithItsFaces() {
		final EnhanceActivity main = TestSupport.launch(new Intent(Intent.ACTION_MAIN));
		Intent friendIntent = chooseFacebook(main);

		FriendPickerActivity friends = Robolectric.buildActivity(FriendPickerActivity.class, friendIntent).setup().get();
		// me.json's gender, female
		TestSupport.idleUntil(() -> logged("FlurryAgent", "setGender 0"));
		ListView list = (ListView) friends.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		shadowOf(main).receiveResult(friendIntent, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());

		Intent photoIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(PhotoPickerActivity.class.getName(), photoIntent.getComponent().getClassName());
		assertEquals("100003", photoIntent.getDataString());
		final PhotoPickerActivity photos = Robolectric.buildActivity(PhotoPickerActivity.class, photoIntent).setup().get();
		TestSupport.idleUntil(() -> photos.grid.getAdapter() != null);
		assertEquals(2, photos.grid.getAdapter().getCount());
		photos.grid.performItemClick(null, 1, 1);
		TestSupport.idleUntil(photos::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());
		shadowOf(main).receiveResult(photoIntent, Activity.RESULT_OK, shadowOf(photos).getResultIntent());

		// stubs/graph/images/300312.jpg has two faces
		TestSupport.idleUntil(() -> ReflectionHelpers.getField(main, "faces") != null);
		assertEquals(2, ((Object[]) ReflectionHelpers.getField(main, "faces")).length);
	}

	@Test
	public void retryQueuedWhileTheListRunsWaitsForTheNextRun() {
		// As getPicture's retry does while a photo permission is still missing.
		final ArrayList<Runnable> list = new ArrayList<Runnable>();
		final int[] runs = {0};
		final Runnable retry = () -> runs[0]++;
		list.add(() -> { runs[0]++; FacebookHelper.addToList(list, retry); });
		FacebookHelper.runList(list);
		assertEquals(1, runs[0]);
		FacebookHelper.runList(list);
		assertEquals(2, runs[0]);
	}

	@Test
	public void ownRowBeforeMeArrivesCancels() {
		EnhanceActivity main = TestSupport.launch(new Intent(Intent.ACTION_MAIN));
		Intent friendIntent = chooseFacebook(main);

		// create() leaves the main looper alone, so the "me" answer cannot have arrived.
		FriendPickerActivity friends = Robolectric.buildActivity(FriendPickerActivity.class, friendIntent).create().get();
		friends.findViewById(R.id.meLayout).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(friends).getResultCode());
		shadowOf(main).receiveResult(friendIntent, Activity.RESULT_CANCELED, shadowOf(friends).getResultIntent());

		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertNotNull(ReflectionHelpers.getField(main, "askBitmapDialog"));
	}
}
