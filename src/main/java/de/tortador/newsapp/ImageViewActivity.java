package de.tortador.newsapp;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import org.json.JSONObject;

/**
 * Shows one gallery picture large. MainActivity hands over the gallery in the static fields and
 * the picture's URL as the intent action.
 */
public class ImageViewActivity extends Activity {

	public static JSONObject[] data;
	public static int galleryIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setBackgroundColor(Color.BLACK);
		setContentView(imageView);
		String src = getIntent().getAction();
		if (src == null) {
			return;
		}
		new ImageLoadingTask(imageView, Constants.SCREEN_GALERY).executeNowOrLater(src);
	}
}
