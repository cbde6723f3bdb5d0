/*
 * Robolectric tests of MainActivity's cinema screen, checked against the data that App.data()
 * returns: its "spielzeiten" showings and "filme" films. openKino opens the screen and polls until
 * the expandable list has an adapter and at least one row. showings reads every child back as a
 * "FilmId@KinoId" string, pick clicks a filter entry by its text, and days derives the expected
 * day groups from the raw showings. The tests compare these values with the list's groups, the day
 * buttons, the filtered rows, the film detail view and the choices that FilmListActivity writes
 * into the open MainActivity.
 */
package de.tortador.newsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import de.elvedex.app.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KinoTest {

	/** The days of the server's showings, with only those of the given film or cinema when set. */
	static List<String> days(String film, String kino) throws Exception {
		// A LinkedHashSet drops repeated days but keeps the order in which they first appear, so
		// callers can compare positions with the group and button order.
		Set<String> days = new LinkedHashSet<String>();
		JSONArray s = App.data().getJSONArray("spielzeiten");
		for (int i = 0; i < s.length(); i++) {
			JSONArray show = s.getJSONArray(i);
			// A null film or cinema means no filter on that column. Column 0 holds the film id,
			// column 1 the cinema id and column 2 the date-time text.
			if ((film == null || film.equals(show.getString(0))) && (kino == null || kino.equals(show.getString(1)))) {
				// The day is everything before the last comma of the date-time, so "A, B, C" gives
				// "A, B". A value without a comma makes lastIndexOf return -1, and substring then
				// throws.
				days.add(show.getString(2).substring(0, show.getString(2).lastIndexOf(',')));
			}
		}
		// The set is copied into a list so that callers can index days by position.
		return new ArrayList<String>(days);
	}

	static MainActivity openKino() throws Exception {
		MainActivity a = App.start();
		a.kinoPressed(null);
		// Later tests compare App.screen with other values in the same way, so this value marks
		// the cinema screen only as App.screen reports it.
		assertEquals(17, App.screen(a));
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.kino_list);
		// The list may fill after kinoPressed returns, so callers get the activity only once rows
		// exist.
		App.waitFor(() -> list.getExpandableListAdapter() != null && list.getChildCount() > 0);
		return a;
	}

	static List<String> showings(MainActivity a) {
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.kino_list);
		List<String> r = new ArrayList<String>();
		// Walks the adapter rather than the child views, so rows that are scrolled away or inside
		// collapsed groups are counted too. optString gives "" for a missing key.
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
				JSONObject o = (JSONObject) list.getExpandableListAdapter().getChild(g, c);
				r.add(o.optString("FilmId") + "@" + o.optString("KinoId"));
			}
		}
		return r;
	}

	static void pick(MainActivity a, String entry) throws Exception {
		ListView lv = (ListView) a.findViewById(R.id.kino_filter_list);
		App.waitFor(() -> lv.getChildCount() > 0);
		for (int i = 0; i < lv.getChildCount(); i++) {
			// Only rows that currently have views are searched, and each row is matched on its
			// first spinner_text. An entry that is not laid out is reported as not offered.
			if (App.texts(lv.getChildAt(i), R.id.spinner_text).get(0).equals(entry)) {
				lv.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError(entry + " not offered");
	}

	@Test
	public void showingsAreGroupedByDayWithAButtonPerDay() throws Exception {
		MainActivity a = openKino();
		List<String> days = days(null, null);
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.kino_list);
		// The list must have one group per distinct day and one child per showing, and the nav
		// panel must have one button per day.
		assertEquals(days.size(), list.getExpandableListAdapter().getGroupCount());
		assertEquals(App.data().getJSONArray("spielzeiten").length(), showings(a).size());
		List<Button> buttons = App.views(a.findViewById(R.id.kino_nav_panel), Button.class);
		assertEquals(days.size(), buttons.size());
		// The first button shows the "dnes" string instead of a day. The third shows its day text,
		// so the data needs at least three days.
		assertEquals(a.getString(R.string.dnes), buttons.get(0).getText().toString());
		assertEquals(days.get(2), buttons.get(2).getText().toString());
		buttons.get(days.size() - 1).performClick();
		// Clicking the last day's button must scroll the list away from its top.
		App.waitFor(() -> list.getFirstVisiblePosition() > 0);
	}

	@Test
	public void filtersNarrowTheShowingsAndTheChosenCinemaIsKept() throws Exception {
		MainActivity a = openKino();
		a.buttonFilterFilmPressed(null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.kino_filter_list).getVisibility());
		pick(a, "Sternenstaub");
		// Picking the film by its title must leave only showings of film id f3. The isEmpty check
		// keeps allMatch from passing on a list that is still empty.
		App.waitFor(() -> !showings(a).isEmpty() && showings(a).stream().allMatch(s -> s.startsWith("f3@")));
		assertEquals(days(("f3"), null).size(), ((ExpandableListView) a.findViewById(R.id.kino_list)).getExpandableListAdapter().getGroupCount());
		assertEquals("Sternenstaub", App.texts(a.findViewById(R.id.spinnerFilms), R.id.header_textview).get(0));
		Set<String> kinos = new LinkedHashSet<String>();
		for (String s : showings(a)) {
			// substring(3) drops the "f3@" prefix and leaves the cinema id.
			kinos.add(s.substring(3));
		}
		// After the film filter, the cinema choices must number one more than the distinct cinemas
		// still showing.
		assertEquals(kinos.size() + 1, a.kinoNamesList.size());

		a.buttonFilterFilmPressed(null);
		// Choosing "alle_filme" lifts the film filter, and the header then reads the "alle_filme2"
		// string.
		pick(a, a.getString(R.string.alle_filme));
		App.waitFor(() -> showings(a).size() == 16);
		assertEquals(a.getString(R.string.alle_filme2), App.texts(a.findViewById(R.id.spinnerFilms), R.id.header_textview).get(0));

		a.buttonFilterKinoPressed(null);
		pick(a, "Deggendorf: Kinopark Deggendorf");
		App.waitFor(() -> showings(a).stream().allMatch(s -> s.endsWith("@k2")));

		// The film filter is lifted first. The new activity must then show the earlier cinema in
		// its header and only k2 showings, so the cinema choice outlives the finished activity.
		a.finish();
		MainActivity b = openKino();
		assertEquals("Deggendorf: Kinopark Deggendorf", App.texts(b.findViewById(R.id.spinnerKinos), R.id.header_textview).get(0));
		assertTrue(showings(b).stream().allMatch(s -> s.endsWith("@k2")));
	}

	@Test
	public void showingOpensTheFilmDetails() throws Exception {
		MainActivity a = openKino();
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.kino_list);
		View row = list.findViewById(R.id.kinorow_title);
		// The row's grandparent carries the showing's JSONObject as its tag, and clicking that
		// grandparent opens the film detail.
		JSONObject showing = (JSONObject) ((View) row.getParent().getParent()).getTag();
		((View) row.getParent().getParent()).performClick();
		// The detail view fills after the screen switch, so the wait also requires a non-empty
		// title.
		App.waitFor(() -> App.screen(a) == 18 && ((TextView) a.findViewById(R.id.filmdetail_view).findViewById(R.id.title)).getText().length() > 0);
		JSONArray films = App.data().getJSONArray("filme");
		for (int i = 0; i < films.length(); i++) {
			// The expected title and cast come from the film whose ID matches the clicked showing.
			// Date and cinema come from the showing itself.
			if (films.getJSONObject(i).getString("ID").equals(showing.getString("FilmId"))) {
				View d = a.findViewById(R.id.filmdetail_view);
				assertEquals(films.getJSONObject(i).getString("Titel"), ((TextView) d.findViewById(R.id.title)).getText().toString());
				assertEquals(films.getJSONObject(i).getString("Darsteller"), ((TextView) d.findViewById(R.id.hraji)).getText().toString());
				assertEquals(showing.getString("DateTime"), ((TextView) d.findViewById(R.id.date)).getText().toString());
				assertEquals(showing.getString("KinoName"), ((TextView) d.findViewById(R.id.kino)).getText().toString());
			}
		}
	}

	@Test
	public void filmListActivityStoresThePickedEntry() throws Exception {
		MainActivity a = openKino();
		// openKino runs first because the list's rows are compared with a.filmNamesList and the
		// click writes its choice into a's fields.
		Activity films = Robolectric.buildActivity(FilmListActivity.class, new Intent("F")).setup().get();
		ListView lv = ((android.app.ListActivity) films).getListView();
		App.waitFor(() -> lv.getChildCount() > 2);
		assertEquals(a.filmNamesList.get(2), App.texts(lv.getChildAt(2), R.id.spinner_text).get(0));
		lv.getChildAt(2).performClick();
		// The stored filter is the row position minus one, so row 2 gives 1. The activity then
		// finishes with RESULT_OK.
		assertEquals(1, a.filterFilm);
		assertEquals(Activity.RESULT_OK, shadowOf(films).getResultCode());
		assertTrue(films.isFinishing());

		Activity kinos = Robolectric.buildActivity(FilmListActivity.class, new Intent("K")).setup().get();
		ListView kl = ((android.app.ListActivity) kinos).getListView();
		App.waitFor(() -> kl.getChildCount() > 0);
		kl.getChildAt(0).performClick();
		// Row 0 of the "K" list gives -1 by the same position minus one.
		assertEquals(-1, a.filterKino);
	}
}
