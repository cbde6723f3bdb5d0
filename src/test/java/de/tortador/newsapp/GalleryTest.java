/*
 * Robolectric tests of the gallery screen, reached from the gallery strip on the main screen and
 * from an article's gallery button. They compare the screen with the galleries in the server's
 * data file and check the description toggle, the grid's cell count, loading of a picture after a
 * scroll and the hand-over of a thumbnail to ImageViewActivity.
 */
package de.tortador.newsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.galrirex.denik.GaleryScrollView;

import de.elvedex.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	static JSONObject gallery(int i) throws Exception {
		return App.data().getJSONArray("galleries").getJSONObject(i);
	}

	static void waitForGallery(MainActivity a, JSONObject g) throws Exception {
		App.waitFor(() -> App.screen(a) == 7 && g.optString("title").equals(((TextView) a.findViewById(R.id.gallery_title)).getText().toString()));
	}

	@Test
	public void stripCellOpensTheGalleryGrid() throws Exception {
		MainActivity a = App.start();
		// The strip cell is the parent of the first strip image view in the main article panel;
		// its click opens the first gallery.
		View cell = (View) a.findViewById(R.id.mainarticlepanel).findViewById(R.id.hgalerycell_imageview).getParent();
		cell.performClick();
		JSONObject g = gallery(0);
		waitForGallery(a, g);
		TextView description = (TextView) a.findViewById(R.id.gallery_description);
		assertEquals(g.getString("text"), description.getText().toString());
		// Each press flips the description between hidden and shown.
		a.buttonGalleryDescriptionPressed(null);
		assertEquals(View.GONE, description.getVisibility());
		a.buttonGalleryDescriptionPressed(null);
		assertEquals(View.VISIBLE, description.getVisibility());

		ViewGroup grid = (ViewGroup) a.findViewById(R.id.galeryscrollview_panel);
		int pictures = g.getJSONArray("pictures").length();
		// The image view count is the picture count rounded up to a multiple of four, e.g. 6
		// pictures give (6 + 3) / 4 * 4 = 8 views.
		assertEquals((pictures + 3) / 4 * 4, App.views(grid, ImageView.class).size());

		GaleryScrollView scroll = (GaleryScrollView) a.findViewById(R.id.galeryscrollview);
		// A one-pixel scroll fires onScrollChanged; the wait then holds until the first cell shows
		// a loaded bitmap.
		scroll.scrollTo(0, 1);
		ImageView first = (ImageView) ((ViewGroup) grid.getChildAt(0)).getChildAt(0);
		App.waitFor(() -> first.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void articleGalleryButtonOpensItsGalleryAndThumbnailOpensViewer() throws Exception {
		// The article chosen is the first whose gallery field is 5002, which maps to the second
		// gallery in the data file.
		MainActivity a = ArticleTest.openFromMain(App.titles("gallery", "5002").get(0));
		assertEquals(View.VISIBLE, a.findViewById(R.id.viewgalery_button).getVisibility());
		a.findViewById(R.id.viewgalery_button).performClick();
		JSONObject g = gallery(1);
		waitForGallery(a, g);

		ViewGroup grid = (ViewGroup) a.findViewById(R.id.galeryscrollview_panel);
		((ViewGroup) grid.getChildAt(0)).getChildAt(1).performClick();
		// The thumbnail's picture URL travels in the intent action after an m= marker, and the
		// test compares the text after it.
		Intent viewer = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(g.getJSONArray("pictures").getString(1), viewer.getAction().substring(viewer.getAction().indexOf("m=") + 2));

		// Building the viewer from that intent starts its picture load; the picture served for it
		// is 450 pixels wide.
		ImageViewActivity v = Robolectric.buildActivity(ImageViewActivity.class, viewer).setup().get();
		App.waitFor(() -> image(v) != null);
		assertEquals(450, image(v).getIntrinsicWidth());
	}

	static android.graphics.drawable.Drawable image(ImageViewActivity v) {
		return ((ImageView) ((ViewGroup) v.findViewById(android.R.id.content)).getChildAt(0)).getDrawable();
	}
}
