package com.selverel.mfcamera;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: plays the host's part. It creates the real Application and EnhanceActivity
 * under Robolectric, with an ACTION_VIEW intent holding the photo of -Dphoto (none: a plain
 * launcher intent), runs the main looper until the loading is over, taps what -Dshow names as a
 * user would (filters: the Filter bar item; adjust: the first face), writes a PNG screenshot of the
 * activity's window (with the dialog that shows over it) to -Dshot (default target/start.png), and
 * prints the toasts and dialog texts that the app showed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		String photo = System.getProperty("photo");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		if(photo != null && photo.length() > 0)
			intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(photo).getAbsoluteFile()), "image/*");
		EnhanceActivity activity = TestSupport.launch(intent);
		String show = System.getProperty("show", "");
		if(show.equals("filters"))
			activity.barMenu.getChildAt(EnhanceActivity.BottomBarEnum.Filters.ordinal()).performClick();
		else if(show.equals("adjust"))
			((android.view.ViewGroup) activity.findViewById(R.id.facesLayout)).getChildAt(0).performClick();
		TestSupport.settle(activity);

		View decor = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		decor.draw(canvas);
		for(Dialog dialog : ShadowDialog.getShownDialogs()) {
			if(!dialog.isShowing())
				continue;
			View d = dialog.getWindow().getDecorView();
			canvas.save();
			canvas.translate((shot.getWidth() - d.getWidth()) / 2f, (shot.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
			canvas.restore();
		}
		File out = new File(System.getProperty("shot", "target/start.png")).getAbsoluteFile();
		FileOutputStream stream = new FileOutputStream(out);
		shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();

		for(Toast toast : org.robolectric.Shadows.shadowOf(activity.getApplication()).getShownToasts())
			System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
		for(Dialog dialog : ShadowDialog.getShownDialogs())
			printTexts("dialog: ", dialog.getWindow().getDecorView());
		System.out.println("finishing: " + activity.isFinishing());
		System.out.println("screenshot: " + out);
	}

	static void printTexts(String prefix, View v) {
		if(v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
			System.out.println(prefix + ((TextView) v).getText());
		if(v instanceof android.view.ViewGroup)
			for(int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				printTexts(prefix, ((android.view.ViewGroup) v).getChildAt(i));
	}
}
