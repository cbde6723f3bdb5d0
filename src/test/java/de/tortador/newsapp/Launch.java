package de.tortador.newsapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command of the README: launches MainActivity on Robolectric as a device does, with the
 * news server stand-in, writes the window to target/start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		MainActivity a = App.start();
		App.idle(1000);
		// Waiting first lets the picture and the printed texts include the images and deferred
		// work.
		App.waitFor(() -> MainActivity.getBgImageTasksCount() == 0 && MainActivity.todoLater.isEmpty());
		View root = a.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and createBitmap throws if either side
		// is 0.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// The directory is created first because FileOutputStream fails when its folder is
		// missing.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window written to target/start.png. Texts on screen:");
		print(root);
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			System.out.println("Dialog:");
			print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		}
	}

	private static void print(View v) {
		// Views that are hidden or fully clipped are skipped together with their whole subtree.
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			// Button texts are printed in brackets to tell them apart from plain text views.
			System.out.println((v instanceof Button ? "  [" : "  ") + ((TextView) v).getText() + (v instanceof Button ? "]" : ""));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
