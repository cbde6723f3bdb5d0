/*
 * Starts the app against NewsServer and checks the main screen against the data the server serves:
 * slider, blitz row, top rows, gallery strip and district sections. It also checks a row built for
 * an article without a title. The key/value pairs passed to App.titles are the ones
 * NewsServer.startPage filters articles on for its sections.
 */
package de.tortador.newsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cz.galrirex.denik.TableRow;
import cz.galrirex.denik.ViewFlipper;

import de.elvedex.app.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void mainScreenIsFilledFromTheServer() throws Exception {
		MainActivity a = App.start();
		assertEquals(2, ((ViewFlipper) a.findViewById(R.id.root_viewflipper)).getDisplayedChild());
		assertEquals(0, App.screen(a));

		// the slider: one page and one dot a story, with its title and picture
		List<String> slider = App.titles("slider", "true");
		int[] texts = { R.id.mainnews_textview_0, R.id.mainnews_textview_1, R.id.mainnews_textview_2, R.id.mainnews_textview_3, R.id.mainnews_textview_4 };
		for (int i = 0; i < slider.size(); i++) {
			assertEquals(slider.get(i), ((TextView) a.findViewById(texts[i])).getText().toString());
		}
		// The page and dot with index 5, one past the five slider text views, are expected hidden.
		assertEquals(View.GONE, a.findViewById(R.id.pagecontrol_page_5).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.mainviewpagecontrolpanel).findViewById(R.id.pagecontrol_dot_5).getVisibility());
		App.waitFor(() -> ((ImageView) a.findViewById(R.id.mainnews_imageview_0)).getDrawable() != null);

		// the blitz row
		assertEquals(App.titles("blitz", "true").get(0),
				App.texts(a.findViewById(R.id.mainpanel_blitzpanel_row), R.id.tablecell_title).get(0));

		// top news rows, the gallery strip, then a section a district
		View panel = a.findViewById(R.id.mainarticlepanel);
		List<String> rows = App.texts(panel, R.id.tablecell_title);
		List<String> top = App.titles("top", "true");
		// startPage puts TopMeldungen before the galleries and district sections, so the top
		// titles lead the rows in server order.
		assertEquals(top, rows.subList(0, top.size()));
		JSONArray galleries = App.data().getJSONArray("galleries");
		List<String> strip = App.texts(panel, R.id.hgalerycell_textview);
		assertEquals(galleries.length(), strip.size());
		assertEquals(galleries.getJSONObject(0).getString("title"), strip.get(0));
		List<String> headers = App.texts(panel, R.id.header_textview);
		JSONArray districts = App.data().getJSONArray("districts");
		for (int i = 0; i < districts.length(); i++) {
			// Each district's shortName is the title of its section on the start page.
			assertTrue(headers.contains(districts.getJSONObject(i).getString("shortName")));
		}
		// Articles with ort zw land in their district's section, because startPage groups articles
		// by the district of their ort.
		assertTrue(rows.containsAll(App.titles("ort", "zw")));

		// the rows' pictures load as they come into view
		App.waitFor(() -> ((ImageView) panel.findViewById(R.id.tablecell_image)).getDrawable().getIntrinsicWidth() != 90);
		assertNotNull(((ImageView) panel.findViewById(R.id.tablecell_image)).getDrawable());
	}

	@Test
	public void rowOfAnArticleWithoutTitleShowsItsPlaceAndPicture() throws Exception {
		MainActivity a = App.start();
		TableRow row = (TableRow) a.getLayoutInflater().inflate(R.layout.tablerow, null);
		// No titel is given, so the title cell stays empty while ressortBeschr fills the place
		// cell.
		row.setArticle(new JSONObject().put("ressortBeschr", "Passau").put("picture", DataManager.getImageURL("7001", 1)), 0, null);
		assertEquals(Arrays.asList(""), App.texts(row, R.id.tablecell_title));
		assertEquals(Arrays.asList("Passau"), App.texts(row, R.id.tablecell_ort_title));
		row.loadImage(null);
		App.waitFor(() -> ((ImageView) row.findViewById(R.id.tablecell_image)).getDrawable().getIntrinsicWidth() != 90);
	}
}
