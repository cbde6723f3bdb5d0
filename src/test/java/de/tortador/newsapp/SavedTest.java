/*
 * Saves two articles and then checks the saved list: the later-saved article heads it, opening one
 * from it sends no artikel.php request, unsaving removes it, and an empty list shows a toast.
 * open() is the shared step: it taps the list row whose title matches exactly and waits until the
 * article screen has loaded that article.
 */
package de.tortador.newsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cz.galrirex.denik.TableRow;

import de.elvedex.app.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SavedTest {

	static final String OLDER = "Donauhochwasser: Pegel sinkt wieder", NEWER = "Neue Innbrücke in Passau eröffnet";

	static void open(MainActivity a, View panel, String title) throws Exception {
		for (TableRow row : App.views(panel, TableRow.class)) {
			if (App.texts(row, R.id.tablecell_title).contains(title)) {
				row.performClick();
				App.waitFor(() -> ArticleTest.loaded(a) != null && ArticleTest.loaded(a).data.contains(title));
				return;
			}
		}
		throw new AssertionError(title + " not listed");
	}

	@Test
	public void savedArticlesAreListedNewestFirstAndReadFromTheDatabase() throws Exception {
		MainActivity a = ArticleTest.openFromMain(OLDER);
		a.findViewById(R.id.button_save_article).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_unsave_article).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.button_save_article).getVisibility());
		a.handleBackKeyPress(null);
		open(a, a.findViewById(R.id.mainarticlepanel), NEWER);
		a.saveArticlePressed(null);
		a.handleBackKeyPress(null);

		a.savedPressed(null);
		assertEquals(14, App.screen(a));
		View saved = a.findViewById(R.id.savedarticlepanel);
		// NEWER was saved after OLDER and is expected first.
		assertEquals(Arrays.asList(NEWER, OLDER), App.texts(saved, R.id.tablecell_title));

		int requests = App.server().requests.size();
		open(a, saved, OLDER);
		// Only the requests made while opening are checked. None may fetch the article page, so
		// the text must come from what the app stored when saving.
		for (String r : App.server().requests.subList(requests, App.server().requests.size())) {
			assertFalse(r, r.contains("artikel.php"));
		}

		a.findViewById(R.id.button_unsave_article).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_save_article).getVisibility());
		a.handleBackKeyPress(null);
		// Unsaving and going back returns to the saved list, which is expected to be redrawn
		// without OLDER.
		assertEquals(14, App.screen(a));
		assertEquals(Arrays.asList(NEWER), App.texts(saved, R.id.tablecell_title));
	}

	@Test
	public void emptySavedListTellsTheUser() throws Exception {
		MainActivity a = App.start();
		a.savedPressed(null);
		assertEquals(a.getString(R.string.no_saved_articles), ShadowToast.getTextOfLatestToast());
		assertTrue(App.texts(a.findViewById(R.id.savedarticlepanel), R.id.tablecell_title).isEmpty());
	}
}
