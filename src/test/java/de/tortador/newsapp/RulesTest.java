/*
 * Checks the helpers the screens depend on: link and share-link resolving, gallery and YouTube
 * ids, the answer cache of MainActivity.cachedParseObj and the ImageLoadingTask queue. The cache
 * and queue share app-wide state, NewsServer's request log and MainActivity's static task counts,
 * so those two tests measure or drain that state first.
 */
package de.tortador.newsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the screens rest on: links, gallery ids, video ids, the request cache, the image queue. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void articleLinksResolveInBothFormsAndShareLinksPreferLinkShare() throws Exception {
		// Both the two-slash and the one-slash pnp forms map to the article page with the trailing
		// id, while any other link comes back unchanged.
		assertEquals(AppEnv.URL_ARTICLE + "?id=77", DataManager.resolvePNPLink("http://pnp/77"));
		assertEquals(AppEnv.URL_ARTICLE + "?id=77", DataManager.resolvePNPLink("http:/pnp/77"));
		assertEquals("http://elsewhere.example/a", DataManager.resolvePNPLink("http://elsewhere.example/a"));
		assertEquals("77", DataManager.getArticleID("http:/pnp/77"));
		// Without linkShare, the share link is URL_HWWW plus the id; linkShare wins when present,
		// and an object with no link gives null.
		assertEquals(AppEnv.URL_HWWW + "77", DataManager.getShareLink(new JSONObject().put("link", "http://pnp/77")));
		assertEquals("http://s.example/1", DataManager.getShareLink(new JSONObject().put("link", "http://pnp/77").put("linkShare", "http://s.example/1")));
		assertNull(DataManager.getShareLink(new JSONObject()));
	}

	@Test
	public void galleryAndVideoIdsAreFoundOrNot() throws Exception {
		MainActivity a = App.start();
		assertEquals("5001", a.dataManager.getGaleryId("<p>x</p><gallery cmsid=\"5001\"></gallery>"));
		assertEquals("42", a.dataManager.getGaleryId("<gallery cmsid='42'/>"));
		assertNull(a.dataManager.getGaleryId("<p>no gallery</p>"));
		assertEquals("abc_D-9", Tools.getYoutubeId("http://www.youtube.com/watch?feature=x&v=abc_D-9"));
		assertEquals("abc", Tools.getYoutubeId("http://youtu.be/abc"));
		assertEquals("xyz", Tools.getYoutubeId("https://www.youtube.com/embed/xyz?rel=0"));
		assertTrue(Tools.isyoutubeurl("http://www.youtube.com/user/someone"));
		assertNull(Tools.getYoutubeId("http://www.youtube.com/user/someone"));
	}

	@Test
	public void answersAreCachedForTheirMaximumAgeAndFailuresAreNot() throws Exception {
		App.start();
		String url = AppEnv.URL_CINEMA + "?f=f2";
		int before = App.server().requests.size();
		JSONObject first = MainActivity.cachedParseObj(url);
		assertSame(first, MainActivity.cachedParseObj(url));
		assertEquals(before + 1, App.server().requests.size());
		// The sleep outlasts the maximum age of 1 passed in the next call, so that call fetches
		// again: a second request whose content is equal.
		Thread.sleep(5);
		JSONObject fresh = MainActivity.cachedParseObj(url, 1, null);
		assertEquals(before + 2, App.server().requests.size());
		assertEquals(first.toString(), fresh.toString());
		// NewsServer answers kino.php for an unknown film with 404. Failures are not cached, so
		// both calls reach the server and the count ends at before + 4.
		String missing = AppEnv.URL_CINEMA + "?f=none";
		assertNull(MainActivity.cachedParseObj(missing));
		assertNull(MainActivity.cachedParseObj(missing));
		assertEquals(before + 4, App.server().requests.size());
	}

	@Test
	public void imageTasksRunFiveAtATimeAndWaitingOnesOfAScreenCanBeDropped() throws Exception {
		MainActivity a = App.start();
		App.waitFor(() -> MainActivity.getBgImageTasksCount() == 0 && MainActivity.todoLater.isEmpty());
		List<ImageView> views = new ArrayList<ImageView>();
		for (int i = 0; i < 9; i++) {
			ImageView v = new ImageView(a);
			views.add(v);
			// Pictures 0 to 6 belong to screen 3, and 7 and 8 to screen 4. Five run at once, so
			// pictures 5 to 8 wait.
			new ImageLoadingTask(v, false, i < 7 ? 3 : 4).executeNowOrLater(DataManager.getImageURL("90" + i, 1));
		}
		assertEquals(5, MainActivity.getBgImageTasksCount());
		assertEquals(4, MainActivity.todoLater.size());
		// Only the waiting tasks of screen 4 are dropped, pictures 7 and 8, so pictures 0 to 6 end
		// up with a drawable.
		ImageLoadingTask.cancelTasksFor(4);
		assertEquals(2, MainActivity.todoLater.size());
		App.waitFor(() -> MainActivity.getBgImageTasksCount() == 0 && MainActivity.todoLater.isEmpty());
		for (int i = 0; i < 9; i++) {
			assertEquals("picture " + i, i < 7, views.get(i).getDrawable() != null);
		}
	}
}
