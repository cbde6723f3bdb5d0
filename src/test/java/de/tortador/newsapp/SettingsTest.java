/*
 * Covers settings, the connection choice, offline behaviour, the help pages, the menu, back
 * navigation, the image cache limit and reloading on return. Screens are told apart by the numbers
 * App.screen gives: 0 for main, 10 for settings, 15 for connection, 12 for help, 13 for the place
 * list, 6 for Welt and 3 for a section, while 5 and 4 are what the place list opens. Several tests
 * build MainActivity themselves after setting wifi and the server, because the wifi question comes
 * up while the activity starts.
 */
package de.tortador.newsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;

import cz.galrirex.denik.MainScrollView;
import cz.galrirex.denik.TableRow;

import de.elvedex.app.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.NewsServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Tests compare this row by identity, since a reload that rebuilds the list gives a different
	 * object. It is null while the list is empty.
	 */
	static TableRow firstRow(MainActivity a) {
		return (TableRow) App.views(a.findViewById(R.id.mainarticlepanel), TableRow.class).stream().findFirst().orElse(null);
	}

	@Test
	public void settingsShowThePaperAndConnectionChoiceIsStored() throws Exception {
		MainActivity a = App.start();
		// With the server's district data, selection (0, 2) is expected to read Hauzenberg.
		a.dataManager.setSelectedDenik(0, 2);
		a.settingsPressed(null);
		assertEquals(10, App.screen(a));
		assertEquals("Hauzenberg", App.texts(a.findViewById(R.id.settingsview), R.id.my_denik_textview).get(0));
		a.connectionSettingsPressed(null);
		assertEquals(15, App.screen(a));
		((RadioButton) a.findViewById(R.id.radioAllTypes)).performClick();
		// Each radio button stores its choice at once, before the screen is left.
		assertEquals("any", a.dataManager.getUserConnectionPreferences());
		((RadioButton) a.findViewById(R.id.radioOnlyWifi)).performClick();
		assertEquals("wifi", a.dataManager.getUserConnectionPreferences());
		a.handleBackKeyPress(null);
		assertEquals(10, App.screen(a));
	}

	@Test
	public void withoutWifiTheUserChoosesTheConnection() throws Exception {
		App.server();
		App.wifi(false);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		// Without wifi, starting asks how to connect. The neutral button means any connection and
		// is stored, so the second activity below is not asked again.
		App.waitFor(() -> App.dialog(a.getString(R.string.wifioptMsg)) != null);
		App.dialog(a.getString(R.string.wifioptMsg)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		App.waitFor(() -> a.appLoadingDone);
		assertFalse(MainActivity.IS_OFFLINE_MODE);
		assertEquals("any", a.dataManager.getUserConnectionPreferences());
		c.pause().stop().destroy();

		MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
		App.waitFor(() -> b.appLoadingDone);
		// a.getString only supplies the message text; the check is that no such dialog is open for
		// b.
		assertEquals(null, App.dialog(a.getString(R.string.wifioptMsg)));
		assertFalse(MainActivity.IS_OFFLINE_MODE);
	}

	@Test
	public void offlineChoiceShowsTheNoticeAndOnlineActionsTellIt() throws Exception {
		App.server();
		App.wifi(false);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		App.waitFor(() -> App.dialog(a.getString(R.string.wifioptMsg)) != null);
		// The negative button chooses offline mode.
		App.dialog(a.getString(R.string.wifioptMsg)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.waitFor(() -> a.appLoadingDone);
		assertTrue(MainActivity.IS_OFFLINE_MODE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.offline_notice).getVisibility());
		a.andereOrteButtonPressed(null);
		// An online-only action shows the noconnection toast and stays on the main screen.
		App.idle(100);
		assertEquals(a.getString(R.string.noconnection), ShadowToast.getTextOfLatestToast());
		assertEquals(0, App.screen(a));

		// with wifi back, a reload goes online again
		App.wifi(true);
		a.reloadPressed(null);
		// The wait needs both the flag and a row, since the list fills only after going online.
		App.waitFor(() -> !MainActivity.IS_OFFLINE_MODE && firstRow(a) != null);
	}

	@Test
	public void noServerMeansOffline() throws Exception {
		// NewsServer.stop() shuts the listener down and clears the running instance, so
		// connections to port 80 fail even with wifi on. The finally block calls App.server()
		// whether or not an assertion fails.
		NewsServer.stop();
		try {
			App.wifi(true);
			MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
			App.waitFor(() -> a.appLoadingDone);
			assertTrue(MainActivity.IS_OFFLINE_MODE);
			assertEquals(a.getString(R.string.noconnection), ShadowToast.getTextOfLatestToast());
		} finally {
			App.server();
		}
	}

	@Test
	public void helpShowsFourPicturesAndImpressumAndDatenschutzLoadTheirPages() throws Exception {
		MainActivity a = App.start();
		a.settingsPressed(null);
		a.helpPressed(null);
		assertEquals(12, App.screen(a));
		for (int id : new int[] { R.id.nap1, R.id.nap2, R.id.nap3, R.id.nap4 }) {
			assertTrue(((ImageView) a.findViewById(id)).getDrawable() instanceof BitmapDrawable);
		}
		a.handleBackKeyPress(null);
		a.impressumPressed(null);
		// The help panel's first child is the WebView, and the same one is checked again for
		// Datenschutz.
		WebView help = (WebView) ((ViewGroup) a.findViewById(R.id.help_panel)).getChildAt(0);
		// The Impressum URL comes from config.xml, where NewsServer writes HOST, BASE and
		// help.php?p=impressum.
		assertEquals(a.dataManager.getWebConfigValue("Impressum"), shadowOf(help).getLastLoadedUrl());
		assertTrue(shadowOf(help).getLastLoadedUrl().endsWith("help.php?p=impressum"));
		a.handleBackKeyPress(null);
		a.datenschutzPressed(null);
		assertTrue(shadowOf(help).getLastLoadedUrl().endsWith("help.php?p=datenschutz"));
	}

	@Test
	public void menuRefreshReloadsAndQuitFinishes() throws Exception {
		MainActivity a = App.start();
		TableRow before = firstRow(a);
		shadowOf(a).clickMenuItem(R.id.refresh);
		// Refresh must put new row objects in the list. Requiring a row as well keeps an empty
		// list in between from passing.
		App.waitFor(() -> firstRow(a) != before && firstRow(a) != null);
		shadowOf(a).clickMenuItem(R.id.quit_app);
		assertTrue(a.isFinishing());
	}

	/** Taps the top bar's back button of the screen. */
	static void zurueck(View screen) {
		App.views(screen, android.widget.Button.class).get(0).performClick();
	}

	@Test
	public void backWalksBackHomeGoesToMainAndBackOnMainAsksToLeave() throws Exception {
		MainActivity a = App.start();
		a.buttonWeltPressed(null);
		App.waitFor(() -> !App.texts(a.findViewById(R.id.newsarticlepanel), R.id.header_textview).isEmpty());
		RegionTest.header(a.findViewById(R.id.newsarticlepanel), "Politik");
		App.waitFor(() -> App.screen(a) == 3 && !App.texts(a.findViewById(R.id.sectionarticlepanel), R.id.tablecell_title).isEmpty());
		// Both onKeyDown with KEYCODE_BACK and handleBackKeyPress are used, so each back path is
		// covered.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(6, App.screen(a));
		App.idle(500);
		// Going back to Welt is expected to clear the section list's rows once 500 ms of idle have
		// run.
		assertTrue(((MainScrollView) a.findViewById(R.id.sectionscrollview)).rows.isEmpty());

		RegionTest.header(a.findViewById(R.id.newsarticlepanel), "Politik");
		App.waitFor(() -> App.screen(a) == 3);
		// The home button in the section screen's top bar jumps straight to main, skipping Welt.
		a.findViewById(R.id.sectionview).findViewById(R.id.topbarcomoon_homebt_panel).performClick();
		assertEquals(0, App.screen(a));

		View orte = a.findViewById(R.id.toolbarpanel_0).findViewById(R.id.button_1);
		View list = a.findViewById(R.id.selectdenik_panel);
		orte.performClick();
		assertEquals(13, App.screen(a));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, App.screen(a));
		orte.performClick();
		// From the place list (13), a place cell opens screen 5 and the Passau header opens screen
		// 4. The top-bar back button and the back key both return to the list.
		App.click(list, R.id.denikcell_title, "Hauzenberg");
		assertEquals(5, App.screen(a));
		zurueck(a.findViewById(R.id.ort_view));
		assertEquals(13, App.screen(a));
		RegionTest.header(list, "Passau");
		assertEquals(4, App.screen(a));
		zurueck(a.findViewById(R.id.regionview));
		assertEquals(13, App.screen(a));
		RegionTest.header(list, "Deggendorf");
		assertEquals(5, App.screen(a));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(13, App.screen(a));
		zurueck(a.findViewById(R.id.selectdenikview));
		assertEquals(0, App.screen(a));

		// Back on the main screen does not finish at once; it asks quit_question, and only the
		// positive button finishes.
		a.handleBackKeyPress(null);
		AlertDialog leave = App.dialog(a.getString(R.string.quit_question));
		assertNotNull(leave);
		leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle(100);
		assertTrue(a.isFinishing());
	}

	@Test
	public void imageCacheKeepsToItsSizeOldestFirst() throws Exception {
		MainActivity a = App.start();
		// The files are written straight into the app's folder on external storage, which
		// applyCacheSize is expected to trim.
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + a.getPackageName());
		File[] files = new File[3];
		for (int i = 0; i < 3; i++) {
			files[i] = new File(dir, "cached" + i);
			try (FileOutputStream out = new FileOutputStream(files[i])) {
				out.write(new byte[600 * 1024]);
			}
			// Rising modification times make files[0] the oldest of three 600 KiB files (1800 KiB
			// in all). With a limit of 1, the two oldest are expected to go and the newest to
			// stay. Waiting on files[1] is enough because files[0] goes first.
			files[i].setLastModified(1000000L * (i + 1));
		}
		a.applyCacheSize(1);
		App.waitFor(() -> !files[1].exists());
		assertFalse(files[0].exists());
		assertTrue(files[2].exists());
	}

	@Test
	public void returnAfterFiveMinutesReloads() throws Exception {
		App.server();
		App.wifi(true);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		App.waitFor(() -> c.get().appLoadingDone);
		TableRow before = firstRow(c.get());
		c.pause();
		// Moving the stored pause time six minutes back makes the absence longer than five minutes
		// without waiting, so resume must rebuild the list.
		MainActivity.onPauseTime -= 6 * 60 * 1000;
		c.resume();
		App.waitFor(() -> firstRow(c.get()) != before && firstRow(c.get()) != null);
	}
}
