/*
 * Checks the Welt screen, its section lists and the search screen against NewsServer's answers to
 * nachrichten.php and suche.php.
 */
package de.tortador.newsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import cz.galrirex.denik.HorizontalGalery;

import de.elvedex.app.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeltAndSearchTest {

	@Test
	public void weltShowsGalleriesAndSectionsAndASectionOpensItsList() throws Exception {
		MainActivity a = App.start();
		a.buttonWeltPressed(null);
		// Screen 6 is ready once its single gallery strip exists, built from the Fotostrecken
		// entry NewsServer puts in the answer.
		App.waitFor(() -> App.screen(a) == 6 && App.views(a.findViewById(R.id.newsarticlepanel), HorizontalGalery.class).size() == 1);
		List<String> headers = App.texts(a.findViewById(R.id.newsarticlepanel), R.id.header_textview);
		// nachrichten.php includes only the WELT sections that have articles, so the test checks a
		// subset of the headers.
		assertTrue(headers.containsAll(Arrays.asList("Deutschland & Welt", "Bayern", "Politik", "Sport", "Wirtschaft", "Wissenschaft")));
		assertTrue(App.texts(a.findViewById(R.id.newsarticlepanel), R.id.tablecell_title).containsAll(App.titles("res", "sp")));

		RegionTest.header(a.findViewById(R.id.newsarticlepanel), "Wirtschaft");
		App.waitFor(() -> App.screen(a) == 3 && !App.texts(a.findViewById(R.id.sectionarticlepanel), R.id.tablecell_title).isEmpty());
		// The section list is the answer to nachrichten.php?res=wi, in the order of the server's
		// data.
		assertEquals(App.titles("res", "wi"), App.texts(a.findViewById(R.id.sectionarticlepanel), R.id.tablecell_title));
	}

	@Test
	public void searchListsTheHitsWithTheirPictures() throws Exception {
		MainActivity a = App.start();
		a.buttonSuchenPressed(null);
		assertEquals(16, App.screen(a));
		EditText field = (EditText) a.findViewById(R.id.suchen_text_field);
		// suche.php keeps an article only when every lower-cased word is in its title or text, so
		// the two words narrow the result to one hit.
		field.setText("passau derby");
		a.buttonDoSuchenPressed(null);
		App.waitFor(() -> !App.texts(a.findViewById(R.id.suchen_scroll_view_content), R.id.tablecell_title).isEmpty());
		assertEquals(Arrays.asList("Eishockey: Passau gewinnt Derby"), App.texts(a.findViewById(R.id.suchen_scroll_view_content), R.id.tablecell_title));
		ImageView picture = (ImageView) a.findViewById(R.id.suchen_scroll_view_content).findViewById(R.id.tablecell_image);
		App.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable && picture.getDrawable().getIntrinsicWidth() != 90);

		field.setText("passau");
		// The keyboard's search action also starts a search, and the single word passau matches
		// two articles.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		App.waitFor(() -> App.texts(a.findViewById(R.id.suchen_scroll_view_content), R.id.tablecell_title).size() == 2);
	}

	@Test
	public void tooShortOrNothingFoundTellsTheUser() throws Exception {
		MainActivity a = App.start();
		a.buttonSuchenPressed(null);
		((EditText) a.findViewById(R.id.suchen_text_field)).setText(" a ");
		// A single letter between spaces is expected to be rejected with search_text_empty.
		a.buttonDoSuchenPressed(null);
		App.idle(100);
		assertEquals(a.getString(R.string.search_text_empty), ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.suchen_text_field)).setText("zebra");
		a.buttonDoSuchenPressed(null);
		// No article contains zebra, so suche.php returns an empty array and the screen is
		// expected to toast Keine Treffer.
		App.waitFor(() -> "Keine Treffer".equals(ShadowToast.getTextOfLatestToast()));
	}
}
