package de.tortador.newsapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Shows one gallery picture large. MainActivity hands over the gallery in the static fields and
 * the picture's URL as the intent action.
 */
public class ImageViewActivity extends Activity {

	public static JSONObject[] data;
	public static int galleryIndex;

	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setBackgroundColor(0xff000000);
		setContentView(imageView);
		final String src = getIntent().getAction();
		if (src == null) {
			return;
		}
		Thread t = new Thread() {
			public void run() {
				try {
					InputStream in = new URL(src).openStream();
					final Bitmap b = BitmapFactory.decodeStream(in);
					in.close();
					runOnUiThread(new Runnable() {
						public void run() {
							imageView.setImageBitmap(b);
						}
					});
				} catch (Exception e) {
					cc.error("ImageViewActivity " + src, e);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
}
