/*
 * Exercises the picture helpers on real JPEG files written to the activity's cache directory. The
 * tests cover scaled decoding and mutable copies, saving to the public Pictures directory, turning
 * gallery intents into file paths, and loading a camera result with EXIF rotation. They also cover
 * sharing and face detection on drawn test faces. Each test writes its own files through
 * TestSupport.photo and checks results through Robolectric's shadows of the activity and content
 * resolver.
 */
package com.selverel.mfcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.selverel.libs.PhoneCameraHelper;
import com.selverel.libs.ShareUtils;
import com.selverel.math.MFRect;
import com.selverel.utils.BitmapUtils;
import com.selverel.utils.FaceDetectorUtils;
import com.selverel.utils.GalleryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
	/**
	 * A started Activity supplies a cache directory and lets shadowOf record the intents each
	 * helper starts.
	 */
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	File photo(String name, int w, int h, int[]... faces) throws IOException {
		return TestSupport.photo(new File(activity.getCacheDir(), name), w, h, faces);
	}

	BitmapUtils.ReopenableStream stream(final File f) {
		// Each open() returns a new stream from the file's start, so a caller may read the file
		// more than once.
		return new BitmapUtils.ReopenableStream() { public InputStream open() throws IOException {
			return new FileInputStream(f);
		}};
	}

	@Test
	public void decodeScalesDownAndMakeMutableCopiesOnlyWhenNeeded() throws IOException {
		File f = photo("wide.jpg", 400, 200);
		Bitmap small = BitmapUtils.decode(stream(f), Bitmap.Config.ARGB_8888, 150);
		// Scaling 400×200 to width 150 keeps the 2:1 ratio, giving 150×75.
		assertEquals(150, small.getWidth());
		assertEquals(75, small.getHeight());
		// A limit above the image's own width leaves it at 400, so decode does not enlarge.
		assertEquals(400, BitmapUtils.decode(stream(f), Bitmap.Config.ARGB_8888, 500).getWidth());

		Bitmap immutable = small.copy(Bitmap.Config.RGB_565, false);
		Bitmap copy = BitmapUtils.makeMutableRGBA(immutable);
		assertNotSame(immutable, copy);
		// An immutable RGB_565 input is replaced by a new mutable ARGB_8888 bitmap and is itself
		// recycled, so callers must stop using the bitmap they passed in.
		assertTrue(copy.isMutable() && immutable.isRecycled());
		assertEquals(Bitmap.Config.ARGB_8888, copy.getConfig());
		// A bitmap that is already mutable ARGB_8888 comes back as the same object and is not
		// recycled.
		assertSame(copy, BitmapUtils.makeMutableRGBA(copy));
		assertFalse(copy.isRecycled());
	}

	@Test
	public void saveToPicturesNamesTheFileAndTellsTheListenerLater() {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		Bitmap bmp = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		final File[] saved = new File[2];
		BitmapUtils.saveToPictures(activity, bmp, "filter/jen_03.jpg", f -> saved[0] = f);
		BitmapUtils.saveToPictures(activity, bmp, EnhanceActivity.IMAGE_PREFIX, f -> saved[1] = f);
		// The listener has not been called when saveToPictures returns; it is told later, once the
		// main looper runs.
		assertNull(saved[0]);
		TestSupport.idleUntil(() -> saved[1] != null);
		// A name with a folder part is kept as a relative path under Pictures.
		assertEquals(new File(pictures, "filter/jen_03.jpg"), saved[0]);
		assertEquals(pictures, saved[1].getParentFile());
		// With EnhanceActivity.IMAGE_PREFIX the file gets a generated name of MFCamera_, digits
		// and .jpg.
		assertTrue(saved[1].getName().matches("MFCamera_\\d+\\.jpg"));
		assertEquals(30, BitmapFactory.decodeFile(saved[1].getPath()).getWidth());
	}

	@Test
	public void galleryTurnsTheIntentsImageIntoAFile() throws IOException {
		File f = photo("g.jpg", 40, 20);
		Uri content = Uri.parse("content://media/external/images/1");
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, content);
		// getMainUri reads a SEND intent's EXTRA_STREAM and a VIEW intent's data.
		assertEquals(content, GalleryUtils.getMainUri(send));
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
		assertEquals(Uri.fromFile(f), GalleryUtils.getMainUri(view));

		final String[] got = new String[1];
		new GalleryUtils(activity, view, p -> got[0] = p).start();
		// A file Uri gives its path back at once, before any looper runs.
		assertEquals(f.getPath(), got[0]);

		byte[] bytes = Files.readAllBytes(f.toPath());
		// The content Uri has no backing file, so the shadow resolver serves its bytes.
		shadowOf(activity.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(bytes));
		new GalleryUtils(activity, send, p -> got[0] = p).start();
		// For a content Uri the bytes are copied into a new file under the cache directory, and
		// that file's path is returned.
		assertTrue(got[0].startsWith(activity.getCacheDir().getPath()));
		assertArrayEquals(bytes, Files.readAllBytes(new File(got[0]).toPath()));

		new GalleryUtils(activity, new Intent(Intent.ACTION_MAIN), p -> got[0] = p).start();
		// got[0] still held the earlier path, so null here shows the callback was called with null
		// for an intent without an image.
		assertNull(got[0]);
	}

	@Test
	public void cameraResultIsLoadedOnlyForItsOwnCode() throws IOException {
		PhoneCameraHelper camera = new PhoneCameraHelper();
		// takePhoto starts the capture intent for a result with an EXTRA_OUTPUT Uri. The test then
		// writes the photo there, as the camera app would.
		camera.takePhoto(activity);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		TestSupport.photo(new File(out.getPath()), 60, 40);
		int code = started.requestCode;
		assertEquals(60, camera.getBitmap(activity, code, Activity.RESULT_OK).getWidth());
		ExifInterface exif = new ExifInterface(out.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		// With EXIF orientation set to 90 degrees, the 60×40 photo comes back rotated and 40 wide.
		assertEquals(40, camera.getBitmap(activity, code, Activity.RESULT_OK).getWidth());
		// A different request code or a cancelled result gives null instead of a bitmap.
		assertNull(camera.getBitmap(activity, code + 1, Activity.RESULT_OK));
		assertNull(camera.getBitmap(activity, code, Activity.RESULT_CANCELED));

		try {
			// A missing file surfaces as FileNotFoundException rather than as a null result.
			PhoneCameraHelper.decodeFileForIP(new File(activity.getCacheDir(), "missing.jpg").getPath());
			fail();
		} catch (FileNotFoundException e) {
		}
	}

	@Test
	public void shareStartsAChooserForTheFile() {
		File f = new File(activity.getCacheDir(), "s.jpg");
		// s.jpg is never written; the intent is built from the path alone.
		ShareUtils.shareImage(activity, f);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(f), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void findAllFacesBoxesEachFaceOrGivesNull() throws IOException {
		File two = photo("two.jpg", 240, 160, new int[] { 150, 40, 60 }, new int[] { 20, 60, 50 });
		MFRect[] boxes = FaceDetectorUtils.findAllFaces(BitmapFactory.decodeFile(two.getPath()));
		assertEquals(2, boxes.length);
		// The detector's order is not fixed, so the two boxes are told apart by x.
		MFRect right = boxes[0].x > boxes[1].x ? boxes[0] : boxes[1];
		MFRect left = right == boxes[0] ? boxes[1] : boxes[0];
		assertBox(150, 40, 60, right);
		assertBox(20, 60, 50, left);

		File none = photo("none.jpg", 240, 160);
		// A photo without faces gives null, not an empty array.
		assertNull(FaceDetectorUtils.findAllFaces(BitmapFactory.decodeFile(none.getPath())));
	}

	static void assertBox(float x, float y, float size, MFRect r) {
		// Each value may differ by up to 3 px from the drawn oval's left, top and size.
		assertEquals(x, r.x, 3);
		assertEquals(y, r.y, 3);
		assertEquals(size, r.width, 3);
		assertEquals(size, r.height, 3);
	}
}
