/*
 * Robolectric tests that drive EnhanceActivity end to end: loading a picture and finding its
 * faces, the picker dialog, choosing and editing faces, filters, compare, save, share, back
 * navigation, dragging and app start-up. Most tests start from loaded(), which writes a 420 by 260
 * photo with two faces through TestSupport.photo and launches the activity on it. Edits run on the
 * activity's faceProcessQueue and finish later, so tests call settle or idleUntil before reading
 * modedBitmap. Pixel checks compare modedBitmap with originalBitmap inside LEFT_FACE and
 * RIGHT_SIDE to show that an edit touched only the chosen face.
 */
package com.selverel.mfcamera;

import static android.os.Looper.getMainLooper;
import static com.selverel.mfcamera.TestSupport.idleUntil;
import static com.selverel.mfcamera.TestSupport.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selverel.libs.thread.OperationQueue;
import com.selverel.libs.utils.CPUInfo;

import org.acra.ACRA;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's jobs, each through EnhanceActivity as the app joins its parts. */
@RunWith(RobolectricTestRunner.class)
public class EnhanceActivityTest {
	/**
	 * Gives each test fresh files for its photos; the folder is deleted after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Two faces far enough apart that an edit of the left one stays left of x = 200. */
	static final int[] LEFT = {30, 60, 100}, RIGHT = {290, 60, 100};
	/**
	 * LEFT_FACE is the left face's 100-pixel square from (30, 60), matching LEFT; RIGHT_SIDE runs
	 * from x = 200 to the photo's right edge at full height, holding the right face, and must stay
	 * as in the original when only the left face is edited.
	 */
	static final Rect LEFT_FACE = new Rect(30, 60, 130, 160), RIGHT_SIDE = new Rect(200, 0, 420, 260);

	/**
	 * Each call writes a new temporary file, so tests never share a photo.
	 */
	EnhanceActivity loaded() throws IOException {
		return TestSupport.launch(TestSupport.photo(tmp.newFile(), 420, 260, LEFT, RIGHT));
	}

	/**
	 * Clicks the bar child whose index is the item's ordinal, so the bar's children must follow
	 * the enum's order; idling then runs what the click posted to the main looper.
	 */
	static void tapBar(EnhanceActivity a, EnhanceActivity.BottomBarEnum item) {
		a.barMenu.getChildAt(item.ordinal()).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Thumbnails follow the order of a.faces: selecting child 1 makes faces[1] current, as
	 * selectFaceByThumbnailOrBox checks.
	 */
	static void selectFace(EnhanceActivity a, int i) {
		((ViewGroup) a.findViewById(R.id.facesLayout)).getChildAt(i).performClick();
	}

	/**
	 * Casts the i-th child of sliderGroup, so every child used here must be a SeekBar.
	 */
	static SeekBar slider(EnhanceActivity a, int i) {
		return (SeekBar) a.sliderGroup.getChildAt(i);
	}

	/**
	 * Builds a single-pointer event at (x, y) in view coordinates, dispatches it as the system
	 * would, recycles it and idles so that work posted by the handler runs before the caller
	 * checks.
	 */
	static void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(getMainLooper()).idle();
	}

	/** The view's content transform. */
	static Matrix matrixOf(View v) {
		// Reads the private field named matrix of ScrollZoomView and its subclasses; the returned
		// object is the live matrix, so callers copy it before it can change, as
		// draggingThePhotoMovesTheFaceBoxes does.
		return ReflectionHelpers.getField(v, "matrix");
	}

	/**
	 * Scans r row by row and returns at the first differing pixel; r is in pixel coordinates and
	 * must lie inside both bitmaps, since getPixel throws outside them.
	 */
	static boolean differs(Bitmap a, Bitmap b, Rect r) {
		for(int y = r.top; y < r.bottom; y++)
			for(int x = r.left; x < r.right; x++)
				if(a.getPixel(x, y) != b.getPixel(x, y))
					return true;
		return false;
	}

	/**
	 * Item 1 is Gallery, as pickerDialogCameraGalleryAndCancel shows; the started activity is
	 * answered with RESULT_OK and result, then settle waits until the picture is handled.
	 */
	static void pick(EnhanceActivity a, int item, Intent result) {
		shadowOf((AlertDialog) a.askBitmapDialog).clickOnItem(item);
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, result);
		settle(a);
	}

	@Test
	public void openPictureFindsFacesAndGlowsTheirBoxes() throws Exception {
		// Opening finds both faces, adds a thumbnail for each, makes faceClicker the face view's
		// drawable and puts a box around each face centre, (80, 110) and (340, 110).
		EnhanceActivity a = loaded();
		assertEquals("Found 2 faces", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ((ViewGroup) a.findViewById(R.id.facesLayout)).getChildCount());
		assertSame(a.faceClicker, a.faceSelectView.getDrawable());
		assertEquals(2, a.faceClicker.boxes.size());
		assertTrue(a.faceClicker.boxes.get(0).rect.contains(80, 110));
		assertTrue(a.faceClicker.boxes.get(1).rect.contains(340, 110));
		// Three seconds of idling check that faceClicker is still updating after that time.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(a.faceClicker.isUpdating());
		assertFalse(a.autoClose);
	}

	@Test
	public void openPictureErrors() throws Exception {
		// Three bad inputs: a photo with no faces, one whose two faces are only 14 pixels across,
		// and a text file that is no image.
		File none = TestSupport.photo(tmp.newFile(), 200, 150);
		File tiny = TestSupport.photo(tmp.newFile(), 200, 150, new int[] {20, 20, 14}, new int[] {120, 40, 14});
		File junk = tmp.newFile();
		FileWriter w = new FileWriter(junk);
		w.write("not a picture");
		w.close();

		// Started without an image, each failure leaves the picker up for another try instead of
		// finishing.
		EnhanceActivity a = TestSupport.launch(new Intent(Intent.ACTION_MAIN));
		pick(a, 1, new Intent().setData(Uri.fromFile(none)));
		assertEquals("No faces have been found", ShadowToast.getTextOfLatestToast());
		assertNotNull(a.askBitmapDialog);

		// Faces that are found but too small give an alert rather than a toast; after it is
		// dismissed the picker is still there.
		pick(a, 1, new Intent().setData(Uri.fromFile(tiny)));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("There are no faces with enough pixels", shadowOf(alert).getMessage());
		alert.dismiss();
		shadowOf(getMainLooper()).idle();
		assertNotNull(a.askBitmapDialog);

		// An unreadable file gives a toast and leaves the activity running.
		pick(a, 1, new Intent().setData(Uri.fromFile(junk)));
		assertEquals("Could not load picture", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// Launched with an image, a failure closes the activity.
		assertTrue(TestSupport.launch(none).isFinishing());
	}

	/** No memory for a new ARGB_8888 bitmap on the thread that loads a picture. */
	@Implements(value = Bitmap.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
	public static class LowMemoryBitmap extends ShadowNativeBitmap {
		/**
		 * Fails only for ARGB_8888 on the thread named onImageSelected, so bitmaps of other
		 * configs, or made on other threads, are created as usual.
		 */
		@Implementation
		protected static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
			if(config == Bitmap.Config.ARGB_8888 && Thread.currentThread().getName().equals("onImageSelected"))
				throw new OutOfMemoryError();
			// Uses a different createBitmap overload, taking null metrics, mutability and a colour
			// space, so the call is not routed back into this shadow method.
			return Bitmap.createBitmap(null, width, height, config, true, ColorSpace.get(ColorSpace.Named.SRGB));
		}
	}

	@Test
	@Config(shadows = LowMemoryBitmap.class)
	public void openPictureWithoutMemoryForTheWorkingCopyAsksForAnother() throws Exception {
		// The two-face photo loads, but its ARGB_8888 copy on onImageSelected cannot be made; the
		// error appears in a toast and the picker stays up.
		EnhanceActivity a = TestSupport.launch(new Intent(Intent.ACTION_MAIN));
		pick(a, 1, new Intent().setData(Uri.fromFile(TestSupport.photo(tmp.newFile(), 420, 260, LEFT, RIGHT))));
		assertEquals("Not enough memory for picture", ShadowToast.getTextOfLatestToast());
		assertNotNull(a.askBitmapDialog);
	}

	@Test
	public void pickerDialogCameraGalleryAndCancel() throws Exception {
		EnhanceActivity a = TestSupport.launch(new Intent(Intent.ACTION_MAIN));
		ShadowAlertDialog picker = shadowOf((AlertDialog) a.askBitmapDialog);
		assertEquals("Choose a picture containing faces", picker.getTitle());
		assertArrayEquals(new CharSequence[] {"Camera", "Gallery", "Facebook"}, picker.getItems());

		// The camera asks for ACTION_IMAGE_CAPTURE with an output URI; the test writes the photo
		// to that path itself and answers with null data, so the activity must read the picture
		// from the output file.
		picker.clickOnItem(0);
		Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		TestSupport.photo(new File(output.getPath()), 420, 260, LEFT, RIGHT);
		shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
		settle(a);
		assertEquals(2, a.faces.length);

		// The Camera bar item brings the picker back; Gallery with a one-face photo then replaces
		// the two faces.
		tapBar(a, EnhanceActivity.BottomBarEnum.Camera);
		File one = TestSupport.photo(tmp.newFile(), 300, 200, LEFT);
		pick(a, 1, new Intent().setData(Uri.fromFile(one)));
		assertEquals(1, a.faces.length);

		// Cancelling the picker of an activity that has no picture finishes it.
		EnhanceActivity b = TestSupport.launch(new Intent(Intent.ACTION_MAIN));
		b.askBitmapDialog.cancel();
		shadowOf(getMainLooper()).idle();
		assertTrue(b.isFinishing());
	}

	@Test
	public void selectFaceByThumbnailOrBox() throws Exception {
		EnhanceActivity a = loaded();
		// contrast is set before selecting, so slider 1 must open at 0.8 of its max, rounded,
		// while slider 0 opens at half its max.
		a.faces[1].contrast = 0.8;
		selectFace(a, 1);
		assertEquals(EnhanceActivity.StateEnum.Adjust, a.state);
		assertSame(a.faces[1], a.curFace);
		assertEquals(View.VISIBLE, a.adjustLayout.getVisibility());
		// After settling, the face view has zoomed so the face's box fills its height and is
		// centred across, each within a pixel.
		settle(a);
		RectF shown = new RectF(a.faces[1].getFaceRectF());
		matrixOf(a.faceBitmapView).mapRect(shown);
		assertEquals(a.faceBitmapView.getHeight(), shown.height(), 1);
		assertEquals(a.faceBitmapView.getWidth() / 2f, shown.centerX(), 1);
		assertEquals(Math.round(slider(a, 1).getMax() * 0.8), slider(a, 1).getProgress());
		assertEquals(slider(a, 0).getMax() / 2, slider(a, 0).getProgress());

		// Back returns to the main view; the left face's centre (80, 110), in photo pixels, is
		// mapped through the face view's matrix to view coordinates, and a tap there selects
		// faces[0].
		a.onBackPressed();
		float[] centre = {80, 110};
		matrixOf(a.faceSelectView).mapPoints(centre);
		touch(a.faceSelectView, MotionEvent.ACTION_DOWN, centre[0], centre[1]);
		touch(a.faceSelectView, MotionEvent.ACTION_UP, centre[0], centre[1]);
		assertSame(a.faces[0], a.curFace);
		assertEquals(EnhanceActivity.StateEnum.Adjust, a.state);
	}

	@Test
	public void eachSliderEditsOnlyItsFace() throws Exception {
		EnhanceActivity a = loaded();
		selectFace(a, 0);
		// Sliders 0 and 1 go to 0 and sliders 2 to 6 to their max; each change must start a
		// repaint, alter the left face and leave the right side as in the original.
		for(int i = 0; i < 7; i++) {
			Bitmap before = a.modedBitmap.copy(Bitmap.Config.ARGB_8888, false);
			slider(a, i).setProgress(i < 2 ? 0 : slider(a, i).getMax());
			assertTrue(a.faceProcessQueue.isRunning());
			settle(a);
			// Besides settling, the loop waits for the progress bar to read 1000 before comparing
			// pixels.
			idleUntil(() -> a.progressBar.getProgress() == 1000);
			assertTrue("slider " + i, differs(before, a.modedBitmap, LEFT_FACE));
			assertFalse("slider " + i, differs(a.originalBitmap, a.modedBitmap, RIGHT_SIDE));
		}
		assertSame(a.modedBitmap, a.faceBitmapView.getBitmap());
	}

	@Test
	public void changeDuringRepaintCancelsItAndDrawsTheLatest() throws Exception {
		EnhanceActivity a = loaded();
		selectFace(a, 0);
		// Records the canceled flag of each finished run of the queue.
		final List<Boolean> ends = new ArrayList<Boolean>();
		a.faceProcessQueue.addStatusListener(new OperationQueue.OperationStatus() {
			public void onStartedRunning(OperationQueue queue) {}
			public void onProgressChanged(OperationQueue queue, double complete) {}
			public void onFinishedRunning(OperationQueue queue, boolean canceled) {
				ends.add(canceled);
			}
		});
		// Two changes back to back: the first run must end canceled and only the second finish,
		// leaving (50, 110), inside the left face, less red than in the original.
		slider(a, 0).setProgress(slider(a, 0).getMax());
		slider(a, 0).setProgress(0);
		settle(a);
		assertEquals(Arrays.asList(true, false), ends);
		assertTrue(Color.red(a.modedBitmap.getPixel(50, 110)) < Color.red(a.originalBitmap.getPixel(50, 110)));
	}

	@Test
	public void applyAllThenClearAll() throws Exception {
		// Filter 2 is chosen first so that clearing can be seen to reset the filter to 0 as well.
		EnhanceActivity a = loaded();
		tapBar(a, EnhanceActivity.BottomBarEnum.Filters);
		((ViewGroup) a.findViewById(R.id.filtersLayout)).getChildAt(2).performClick();
		settle(a);
		selectFace(a, 0);
		ViewGroup options = (ViewGroup) a.findViewById(R.id.optionButtons);
		// Option button 0 sets the four shape amounts to 0.5, with slider 3 at half its max;
		// button 1 sets them back to 0 and clears the filter, so the whole 420 by 260 picture
		// matches the original.
		options.getChildAt(0).performClick();
		assertEquals(0.5, a.curFace.faceLift, 0);
		assertEquals(0.5, a.curFace.weightloss, 0);
		assertEquals(0.5, a.curFace.noseJob, 0);
		assertEquals(0.5, a.curFace.smileCorrection, 0);
		assertEquals(slider(a, 3).getMax() / 2, slider(a, 3).getProgress());
		settle(a);
		assertTrue(differs(a.originalBitmap, a.modedBitmap, LEFT_FACE));

		options.getChildAt(1).performClick();
		settle(a);
		assertEquals(0.0, a.curFace.faceLift, 0);
		assertEquals(0, a.photoFilters.filterSelected);
		assertEquals(0, slider(a, 3).getProgress());
		assertFalse(differs(a.originalBitmap, a.modedBitmap, new Rect(0, 0, 420, 260)));
	}

	@Test
	public void compareShowsTheOriginalWhileHeld() throws Exception {
		EnhanceActivity a = loaded();
		selectFace(a, 0);
		slider(a, 0).setProgress(0);
		settle(a);
		// While a compare button is held the view shows originalBitmap, and on release modedBitmap
		// again, first in the face view, then, after back, in the main view.
		touch(a.findViewById(R.id.adjustCompareBtn), MotionEvent.ACTION_DOWN, 1, 1);
		assertSame(a.originalBitmap, a.faceBitmapView.getBitmap());
		touch(a.findViewById(R.id.adjustCompareBtn), MotionEvent.ACTION_UP, 1, 1);
		assertSame(a.modedBitmap, a.faceBitmapView.getBitmap());

		a.onBackPressed();
		touch(a.compareBtn, MotionEvent.ACTION_DOWN, 1, 1);
		assertSame(a.originalBitmap, a.mainBitmapView.getBitmap());
		touch(a.compareBtn, MotionEvent.ACTION_UP, 1, 1);
		assertSame(a.modedBitmap, a.mainBitmapView.getBitmap());
	}

	@Test
	public void filterGoesOverTheFaceEditsAndFilterZeroRemovesIt() throws Exception {
		EnhanceActivity a = loaded();
		selectFace(a, 0);
		// The left face is edited at full strength before the filter, so the filter's output can
		// be checked for that edit.
		slider(a, 0).setProgress(slider(a, 0).getMax());
		settle(a);
		a.onBackPressed();
		tapBar(a, EnhanceActivity.BottomBarEnum.Filters);
		assertEquals(View.VISIBLE, a.findViewById(R.id.filtersScroll).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.facesScroll).getVisibility());
		ViewGroup strip = (ViewGroup) a.findViewById(R.id.filtersLayout);
		assertEquals(Native.getFiltersCount(), strip.getChildCount());

		strip.getChildAt(1).performClick(); // black and white
		settle(a);
		// (200, 10) is background and (50, 110) lies in the left face; under filter 1 both have
		// equal red and blue, and the face's green stays above the original pixel's grey mean.
		int ground = a.modedBitmap.getPixel(200, 10), face = a.modedBitmap.getPixel(50, 110);
		assertEquals(Color.red(ground), Color.blue(ground));
		assertEquals(Color.red(face), Color.blue(face));
		int plain = a.originalBitmap.getPixel(50, 110);
		assertTrue(Color.green(face) > (Color.red(plain) + Color.green(plain) + Color.blue(plain)) / 3);

		// Filter 0 brings the background back to the original while the left face keeps its edit.
		strip.getChildAt(0).performClick();
		settle(a);
		assertEquals(a.originalBitmap.getPixel(200, 10), a.modedBitmap.getPixel(200, 10));
		assertTrue(differs(a.originalBitmap, a.modedBitmap, LEFT_FACE));
	}

	@Test
	public void saveWritesOncePerEditStateAfterAFullRepaint() throws Exception {
		EnhanceActivity a = loaded();
		// After edits to both faces fullUpdateOnMain is set; the save must still carry the right
		// face's edit in the square (290, 60) to (390, 160).
		selectFace(a, 1);
		slider(a, 0).setProgress(0);
		settle(a);
		selectFace(a, 0);
		slider(a, 0).setProgress(0);
		settle(a);
		assertTrue(a.fullUpdateOnMain);

		// The first save writes an MFCamera_ .jpg file into the public Pictures folder.
		tapBar(a, EnhanceActivity.BottomBarEnum.Save);
		idleUntil(() -> a.outputSaved != null);
		File saved = a.outputSaved;
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		assertEquals(pictures, saved.getParentFile());
		assertTrue(saved.getName().startsWith("MFCamera_") && saved.getName().endsWith(".jpg"));
		assertTrue(differs(a.originalBitmap, a.modedBitmap, new Rect(290, 60, 390, 160)));
		// The file count lets the second save, with no edit between, be shown to reuse outputSaved
		// and add no file.
		int count = pictures.list().length;

		tapBar(a, EnhanceActivity.BottomBarEnum.Save);
		settle(a);
		assertSame(saved, a.outputSaved);
		assertEquals(count, pictures.list().length);
	}

	@Test
	public void shareOffersTheSavedPicture() throws Exception {
		EnhanceActivity a = loaded();
		// Share saves the picture and starts a chooser whose ACTION_SEND carries the saved file's
		// URI as EXTRA_STREAM; the wait covers both steps.
		tapBar(a, EnhanceActivity.BottomBarEnum.Share);
		idleUntil(() -> a.outputSaved != null && shadowOf(a).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(a.outputSaved), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void backLeavesAdjustAndFiltersThenAsksToExit() throws Exception {
		EnhanceActivity a = loaded();
		// Back from Adjust and back from Filters each return to Main.
		selectFace(a, 0);
		a.onBackPressed();
		assertEquals(EnhanceActivity.StateEnum.Main, a.state);
		tapBar(a, EnhanceActivity.BottomBarEnum.Filters);
		a.onBackPressed();
		assertEquals(EnhanceActivity.StateEnum.Main, a.state);

		// Closing Adjust right after an edit returns to Main while the repaint still runs; once it
		// settles, fullUpdateOnMain is false.
		selectFace(a, 0);
		slider(a, 0).setProgress(0);
		settle(a);
		a.findViewById(R.id.adjustCloseBtn).performClick();
		assertEquals(EnhanceActivity.StateEnum.Main, a.state);
		assertTrue(a.faceProcessQueue.isRunning());
		settle(a);
		assertFalse(a.fullUpdateOnMain);

		// Back from Main only asks to exit; the activity finishes once Yes is pressed.
		a.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(a.isFinishing());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void draggingThePhotoMovesTheFaceBoxes() throws Exception {
		EnhanceActivity a = loaded();
		Matrix before = new Matrix(matrixOf(a.mainBitmapView));
		// One finger moves from (10, 10) to (70, 50) in two steps, 60 right and 40 down; the first
		// move counts from the down point because onTouchEvent records the fingers' centre on
		// every event.
		touch(a.faceSelectView, MotionEvent.ACTION_DOWN, 10, 10);
		touch(a.faceSelectView, MotionEvent.ACTION_MOVE, 40, 30);
		touch(a.faceSelectView, MotionEvent.ACTION_MOVE, 70, 50);
		touch(a.faceSelectView, MotionEvent.ACTION_UP, 70, 50);
		float[] b = new float[9], m = new float[9], f = new float[9];
		before.getValues(b);
		matrixOf(a.mainBitmapView).getValues(m);
		matrixOf(a.faceSelectView).getValues(f);
		// Both views must end with equal matrices, and the main view's translation must grow by
		// (60, 40); with one finger ScrollZoomView only translates.
		assertArrayEquals(f, m, 0.001f);
		assertEquals(b[Matrix.MTRANS_X] + 60, m[Matrix.MTRANS_X], 0.5f);
		assertEquals(b[Matrix.MTRANS_Y] + 40, m[Matrix.MTRANS_Y], 0.5f);
	}

	@Test
	public void applicationStartSetsUpCrashReportsAnalyticsAndAd() throws Exception {
		// The application has put the CPU architecture into ACRA's custom data before any activity
		// starts.
		assertEquals(CPUInfo.getArchitecture(), ACRA.getErrorReporter().getCustomData("cpu_arch"));
		// Clearing SENT_ARCH and the log, then launching twice, shows that the phoneinfo event
		// goes to Flurry only once for both launches.
		EnhanceActivity.SENT_ARCH = false;
		ShadowLog.clear();
		EnhanceActivity a = TestSupport.launch(new Intent(Intent.ACTION_MAIN));
		TestSupport.launch(new Intent(Intent.ACTION_MAIN));
		int events = 0;
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
			if(item.msg.startsWith("onEvent phoneinfo"))
				events++;
		assertEquals(1, events);
		// The ad slot's first child is a text view reading Ad and shown on screen.
		TextView ad = (TextView) ((ViewGroup) a.findViewById(R.id.adview)).getChildAt(0);
		assertEquals("Ad", ad.getText().toString());
		assertTrue(ad.isShown());
	}

	@Test
	public void generateThumbsSavesOnePerFilter() throws Exception {
		// generateThumbs writes jen_0 plus the filter index, .jpg, for each filter into
		// Pictures/filter; the wait ends when a Done alert appears, and it names jen_06.jpg.
		EnhanceActivity a = TestSupport.launch(new Intent(Intent.ACTION_MAIN));
		a.photoFilters.generateThumbs();
		idleUntil(() -> a.photoFilters.lastFileSaved != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Done"));
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "filter");
		for(int i = 0; i < Native.getFiltersCount(); i++)
			assertTrue(new File(dir, "jen_0" + i + ".jpg").isFile());
		assertEquals("Done generating jens " + new File(dir, "jen_06.jpg"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
