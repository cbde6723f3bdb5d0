/*
 * Robolectric tests that open articles from the main list, the slider and the blitz row, then
 * check the article screen: logo, save and gallery buttons, edge taps and swipes through the list,
 * link handling in the web view, text size kept across launches and the back key through history.
 * The shown HTML is read from the shadow web view's last loadDataWithBaseURL call, and every wait
 * polls through App.waitFor while the main looper runs.
 */
package de.tortador.newsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import cz.galrirex.denik.TableRow;

import de.elvedex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

	static WebView webView(MainActivity a) {
		// The article web view is the first child of the article panel.
		return (WebView) ((ViewGroup) a.findViewById(R.id.article_panel)).getChildAt(0);
	}

	static ShadowWebView.LoadDataWithBaseURL loaded(MainActivity a) {
		return shadowOf(webView(a)).getLastLoadDataWithBaseURL();
	}

	/** Opens the row with the given title on the main screen and waits for its HTML. */
	static MainActivity openFromMain(String title) throws Exception {
		MainActivity a = App.start();
		for (TableRow row : App.views(a.findViewById(R.id.mainarticlepanel), TableRow.class)) {
			if (App.texts(row, R.id.tablecell_title).contains(title)) {
				row.performClick();
				break;
			}
		}
		// Waiting for the title inside the loaded HTML makes sure the clicked row's article has
		// arrived, not an earlier one.
		App.waitFor(() -> loaded(a) != null && loaded(a).data.contains(title));
		return a;
	}

	/** A touch on the article web view, as if it were 600 x 800 pixels large. */
	static void touch(WebView w, float x1, float x2, long ms) {
		View sized = new View(w.getContext());
		sized.layout(0, 0, 600, 800);
		long t = SystemClock.uptimeMillis();
		// Both events share the down time t, and the up event comes at t + ms, so ms sets the
		// touch duration and x2 - x1 the swipe length.
		shadowOf(w).getOnTouchListener().onTouch(sized, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 200, 0));
		shadowOf(w).getOnTouchListener().onTouch(sized, MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x2, 200, 0));
	}

	@Test
	public void rowOpensArticleWithLogoAndSaveControl() throws Exception {
		MainActivity a = openFromMain("Donauhochwasser: Pegel sinkt wieder");
		// Flipper child 2 is the article screen; the HTML's base URL is the server URL.
		assertEquals(2, App.screen(a));
		assertEquals(DataManager.getServerURL(), loaded(a).baseUrl);
		assertEquals(R.drawable.pnpdz, shadowOf(((ImageView) a.findViewById(R.id.article_denik_title_img)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_save_article).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.button_unsave_article).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.viewgalery_button).getVisibility());

		// the blitz row's article, whose place the app replaces with its date, finds its logo by its paper's code
		a.handleBackKeyPress(null);
		a.findViewById(R.id.mainpanel_blitzpanel_row).performClick();
		String blitz = App.titles("blitz", "true").get(0);
		App.waitFor(() -> loaded(a).data.contains(blitz));
		assertEquals(R.drawable.pnpdz, shadowOf(((ImageView) a.findViewById(R.id.article_denik_title_img)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void sliderPageOpensItsArticle() throws Exception {
		MainActivity a = App.start();
		a.findViewById(R.id.pagecontrol_page_1).performClick();
		String title = App.titles("slider", "true").get(1);
		App.waitFor(() -> loaded(a) != null && loaded(a).data.contains(title));
		assertEquals(2, App.screen(a));
		assertEquals(View.GONE, a.findViewById(R.id.viewgalery_button).getVisibility());
	}

	@Test
	public void edgeTapsAndSwipesMoveThroughTheListWrapping() throws Exception {
		MainActivity a = openFromMain(App.titles("top", "true").get(0));
		WebView w = webView(a);
		// A short tap at x 300, the middle of 600, shows the left bar; then a tap at x 20 moves to
		// the previous article, which from the first wraps to the last.
		touch(w, 300, 300, 100);
		assertEquals(View.VISIBLE, a.findViewById(R.id.articleLeftOverlayBar).getVisibility());
		touch(w, 20, 20, 100);
		String last = App.titles("top", "true").get(App.titles("top", "true").size() - 1);
		App.waitFor(() -> loaded(a).data.contains(last));
		// A 300 ms drag from 400 to 100 moves on, wrapping from the last article back to the
		// first.
		touch(w, 400, 100, 300);
		String first = App.titles("top", "true").get(0);
		App.waitFor(() -> loaded(a).data.contains(first));
		// Here a middle tap shows the right bar, and the next middle tap hides it.
		touch(w, 300, 300, 100);
		assertEquals(View.VISIBLE, a.findViewById(R.id.articleRightOverlayBar).getVisibility());
		touch(w, 300, 300, 100);
		assertEquals(View.GONE, a.findViewById(R.id.articleRightOverlayBar).getVisibility());
	}

	@Test
	public void linksInsideAnArticle() throws Exception {
		MainActivity a = openFromMain(App.titles("top", "true").get(0));
		WebView w = webView(a);
		android.webkit.WebViewClient client = shadowOf(w).getWebViewClient();

		assertTrue(client.shouldOverrideUrlLoading(w, "http://pnp/1002"));
		App.waitFor(() -> (AppEnv.URL_ARTICLE + "?id=1002").equals(shadowOf(w).getLastLoadedUrl()));

		// A YouTube watch link starts an activity for a rebuilt http link that keeps only the
		// video id.
		assertTrue(client.shouldOverrideUrlLoading(w, "https://www.youtube.com/watch?v=granit42"));
		Intent video = shadowOf(a).getNextStartedActivity();
		assertEquals("http://youtube.com/watch?v=granit42", video.getDataString());

		// A help page under URL_HWWW + NPINTERN is not taken over, so the web view loads it
		// itself.
		assertFalse(client.shouldOverrideUrlLoading(w, AppEnv.URL_HWWW + AppEnv.NPINTERN + "help.php"));

		// Any other outside link goes to an activity with the URL unchanged.
		assertTrue(client.shouldOverrideUrlLoading(w, "http://sport.example/tabelle"));
		assertEquals("http://sport.example/tabelle", shadowOf(a).getNextStartedActivity().getDataString());

		// This id leads to flipper child 7, the gallery screen, and the wait holds until its title
		// is filled.
		assertTrue(client.shouldOverrideUrlLoading(w, "http://pnp/5001"));
		App.waitFor(() -> App.screen(a) == 7 && App.texts(a.findViewById(R.id.galeryview), R.id.gallery_title).get(0).length() > 0);
	}

	@Test
	public void letterSizeStaysWithinFiveStepsAndIsKept() throws Exception {
		MainActivity a = openFromMain(App.titles("top", "true").get(0));
		// Three steps up reach LARGEST, and one step down gives LARGER.
		for (int i = 0; i < 3; i++) {
			a.letterSizePlus(null);
		}
		assertEquals(WebSettings.TextSize.LARGEST, webView(a).getSettings().getTextSize());
		a.letterSizeMinus(null);
		assertEquals(WebSettings.TextSize.LARGER, webView(a).getSettings().getTextSize());
		a.finish();
		// A new activity built after finish still shows LARGER, so the size is stored outside the
		// activity.
		MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
		App.waitFor(() -> b.appLoadingDone);
		assertEquals(WebSettings.TextSize.LARGER, webView(b).getSettings().getTextSize());
	}

	@Test
	public void backGoesThroughTheArticleHistoryThenToTheList() throws Exception {
		String title = App.titles("top", "true").get(0);
		MainActivity a = openFromMain(title);
		// Two inner links are followed in turn, each wait making sure its load is done before the
		// next.
		for (String id : new String[] { "1002", "1003" }) {
			shadowOf(webView(a)).getWebViewClient().shouldOverrideUrlLoading(webView(a), "http://pnp/" + id);
			App.waitFor(() -> (AppEnv.URL_ARTICLE + "?id=" + id).equals(shadowOf(webView(a)).getLastLoadedUrl()));
		}
		// The first back goes to 1002 in the web history.
		a.handleBackKeyPress(null);
		App.waitFor(() -> (AppEnv.URL_ARTICLE + "?id=1002").equals(shadowOf(webView(a)).getLastLoadedUrl()));
		ShadowWebView.LoadDataWithBaseURL shown = loaded(a);
		a.handleBackKeyPress(null);
		// The identity check on the last loadDataWithBaseURL result shows the original article was
		// loaded again, not just left in place.
		App.waitFor(() -> loaded(a) != shown && loaded(a).data.contains(title));
		assertEquals(2, App.screen(a));
		// From the article list, back returns to flipper child 0.
		a.handleBackKeyPress(null);
		assertEquals(0, App.screen(a));
	}
}
