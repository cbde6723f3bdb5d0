/*
 * Robolectric tests of the regional pages. They cover district pages opened from headers, ort
 * pages with their articles and a week of weather, the list of other orte, and the paper choice
 * that survives a restart and fills the "Mein Ort" section. Each test opens a page through a
 * header or a button, then polls App.screen together with the texts of header and cell views.
 * Article lists are compared with App.titles for an ort code.
 */
package de.tortador.newsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import cz.galrirex.denik.HorizontalGalery;
import cz.galrirex.denik.PageWeatherControl;

import de.elvedex.app.R;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegionTest {

	/** Clicks the header with the given title below the view. */
	static void header(View panel, String title) {
		// Clicks the header_textview under panel whose text equals title.
		App.click(panel, R.id.header_textview, title);
	}

	static void waitForOrt(MainActivity a, String ort) throws Exception {
		// Both the screen and the ort's header are awaited, because the screen can switch before
		// the page's contents arrive.
		App.waitFor(() -> App.screen(a) == 5 && App.texts(a.findViewById(R.id.ort_articlepanel), R.id.header_textview).contains(ort));
	}

	@Test
	public void regionHeaderOpensItsDistrictPage() throws Exception {
		MainActivity a = App.start();
		header(a.findViewById(R.id.mainarticlepanel), "Passau");
		// Passau's header leads to a district page. That page must list headers for Passau Stadt
		// and Hauzenberg and contain the articles of both codes, pas and hzb.
		App.waitFor(() -> App.screen(a) == 4 && App.views(a.findViewById(R.id.regionarticlepanel), HorizontalGalery.class).size() == 1);
		assertEquals(Arrays.asList("Passau", "Passau Stadt", "Hauzenberg"), App.texts(a.findViewById(R.id.regionrozcestnikpanel), R.id.header_textview));
		List<String> rows = App.texts(a.findViewById(R.id.regionarticlepanel), R.id.tablecell_title);
		assertTrue(rows.containsAll(App.titles("ort", "pas")));
		assertTrue(rows.containsAll(App.titles("ort", "hzb")));
	}

	@Test
	public void oneOrtDistrictOpensTheOrtPageWithWeekOfWeather() throws Exception {
		MainActivity a = App.start();
		// Deggendorf's header goes straight to an ort page. Its rows must equal the deg articles
		// in order, and it has one gallery.
		header(a.findViewById(R.id.mainarticlepanel), "Deggendorf");
		waitForOrt(a, "Deggendorf");
		assertEquals(App.titles("ort", "deg"), App.texts(a.findViewById(R.id.ort_articlepanel), R.id.tablecell_title));
		assertEquals(1, App.views(a.findViewById(R.id.ort_articlepanel), HorizontalGalery.class).size());

		JSONArray week = App.data().getJSONObject("weather").getJSONArray("94469");
		View weather = a.findViewById(R.id.weatherpagecontrolpanel);
		assertEquals(a.getString(R.string.weatherFor) + " " + a.getString(R.string.dnes), App.texts(weather, R.id.wea_banner).get(0));
		assertEquals(a.getString(R.string.weatherFor) + " " + a.getString(R.string.zitra), App.texts(weather, R.id.wea_banner).get(1));
		// For each of the seven days, the entries at index 4 and 5 of the data's weather row must
		// appear with "°C" in weainfo01 and weainfo11. The first two banners read the "dnes" and
		// "zitra" strings.
		for (int d = 0; d < 7; d++) {
			assertEquals(week.getJSONArray(d).get(4) + "\u00b0C", App.texts(weather, R.id.weainfo01).get(d));
			assertEquals(week.getJSONArray(d).get(5) + "\u00b0C", App.texts(weather, R.id.weainfo11).get(d));
		}
		assertNotNull(((ImageView) weather.findViewById(R.id.weaico3)).getDrawable());

		PageWeatherControl control = (PageWeatherControl) a.findViewById(R.id.weatherpagecontrol_main);
		Drawable dot0 = weather.findViewById(R.id.pagecontrol_dot_0).getBackground();
		Drawable dot1 = weather.findViewById(R.id.pagecontrol_dot_1).getBackground();
		// One click turns the weather control to page 1. Dot 0 drops to alpha 100 and dot 1 rises
		// to 255.
		a.weatherCellClicked(null);
		App.waitFor(() -> control.getPage() == 1);
		assertEquals(100, dot0.getAlpha());
		assertEquals(255, dot1.getAlpha());
		// The loop waits for i % 7, that is pages 2 to 6 and then 0. Seven clicks in all bring the
		// control back to page 0 with dot 0 fully opaque again.
		for (int i = 2; i <= 7; i++) {
			int next = i % 7;
			a.weatherCellClicked(null);
			App.waitFor(() -> control.getPage() == next);
		}
		assertEquals(255, dot0.getAlpha());
	}

	@Test
	public void ortHeaderOnDistrictPageOpensOrtPage() throws Exception {
		MainActivity a = App.start();
		header(a.findViewById(R.id.mainarticlepanel), "Regen");
		App.waitFor(() -> App.screen(a) == 4 && App.texts(a.findViewById(R.id.regionrozcestnikpanel), R.id.header_textview).contains("Zwiesel"));
		List<String> regen = App.titles("ort", "reg");
		// Regen's own articles are awaited before clicking Zwiesel, so the district page has
		// loaded when its header is used.
		App.waitFor(() -> App.texts(a.findViewById(R.id.regionarticlepanel), R.id.tablecell_title).containsAll(regen));
		header(a.findViewById(R.id.regionrozcestnikpanel), "Zwiesel");
		waitForOrt(a, "Zwiesel");
		assertEquals(App.titles("ort", "zw"), App.texts(a.findViewById(R.id.ort_articlepanel), R.id.tablecell_title));
	}

	@Test
	public void otherOrteListsDistrictsAndOrte() throws Exception {
		MainActivity a = App.start();
		a.andereOrteButtonPressed(null);
		assertEquals(13, App.screen(a));
		View list = a.findViewById(R.id.selectdenik_panel);
		// The list of other orte must show these five in this order. An ort cell opens its ort
		// page, while a district header opens the district page.
		assertEquals(Arrays.asList("Passau Stadt", "Hauzenberg", "Deggendorf", "Regen", "Zwiesel"), App.texts(list, R.id.denikcell_title));
		App.click(list, R.id.denikcell_title, "Hauzenberg");
		waitForOrt(a, "Hauzenberg");
		a.handleBackKeyPress(null);
		a.andereOrteButtonPressed(null);
		// The same panel view is used again after back, because the list is reopened in the same
		// view.
		header(list, "Passau");
		App.waitFor(() -> App.screen(a) == 4);
	}

	@Test
	public void choosingAPaperIsKeptAndFillsMeinOrt() throws Exception {
		MainActivity a = App.start();
		// The first start asks for a paper. The positive button opens the choice list, and picking
		// Zwiesel returns to screen 0 with a confirmation and the push question.
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.select_your_denik), shadowOf(prompt).getMessage());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle(100);
		assertEquals(13, App.screen(a));
		App.click(a.findViewById(R.id.selectdenik_panel), R.id.denikcell_title, "Zwiesel");
		assertEquals(0, App.screen(a));
		assertNotNull(App.dialog(a.getString(R.string.denik_selected)));
		AlertDialog push = App.dialog(a.getString(R.string.push_startup_question));
		push.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.idle(100);
		List<String> zwiesel = App.titles("ort", "zw");
		// After push is declined, the main page must show Zwiesel's articles under the
		// "mein_ort_prefix" header followed by " Zwiesel".
		App.waitFor(() -> App.texts(a.findViewById(R.id.mainarticlepanel), R.id.tablecell_title).containsAll(zwiesel)
				&& App.texts(a.findViewById(R.id.mainarticlepanel), R.id.header_textview).contains(a.getString(R.string.mein_ort_prefix) + " Zwiesel"));

		a.mujDenikPressed(null);
		waitForOrt(a, "Zwiesel");

		a.finish();
		// A fresh activity must load Zwiesel as its paper and, after a second of idling, show
		// neither the push question nor the paper prompt.
		MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
		App.waitFor(() -> b.appLoadingDone);
		assertEquals("Zwiesel", b.dataManager.getSelectedDenikName());
		App.idle(1000);
		assertEquals(null, App.dialog(a.getString(R.string.push_startup_question)));
		assertEquals(null, App.dialog(a.getString(R.string.select_your_denik)));
	}

	@Test
	public void oneOrtDistrictsAndDistrictsWithoutCodeKeepTheirOrte() throws Exception {
		MainActivity a = App.start();
		// With the initial config, Deggendorf's ort URL must carry "?ort=deg" and its land must be
		// Deggendorf.
		assertEquals(AppEnv.URL_ORT + "?ort=deg", a.dataManager.getOrtUrl("Deggendorf"));
		assertEquals("Deggendorf", a.dataManager.getOrtLand("Deggendorf"));

		// a district without code, which only the push regions list, ahead of the others
		String config = DataManager.executeHttpRequest(AppEnv.URL_CONFIG, "UTF-8").replace("<Regionen>",
				"<Regionen><Landkreis name=\"Landkreis Freyung\" code=\"\" shortName=\"Freyung\"><Ort id=\"41\" code=\"fg\">Freyung</Ort><Ort id=\"42\" code=\"gr\">Grafenau</Ort></Landkreis>");
		// The config is parsed again with a district that has an empty code placed first. Choosing
		// Hauzenberg afterwards must still work and show up on the settings page.
		a.dataManager.parseConfig_orts(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(config.getBytes("UTF-8"))));
		a.settingsPressed(null);
		a.changeDenikPressed(null);
		App.click(a.findViewById(R.id.selectdenik_panel), R.id.denikcell_title, "Hauzenberg");
		assertEquals("Hauzenberg", App.texts(a.findViewById(R.id.settingsview), R.id.my_denik_textview).get(0));
	}

	@Test
	public void meinOrtWithoutPaperOpensTheChoice() throws Exception {
		MainActivity a = App.start();
		// With no paper chosen, "Mein Ort" opens the paper choice list instead.
		a.mujDenikPressed(null);
		assertEquals(13, App.screen(a));
	}
}
