package de.tortador.newsapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.galrirex.denik.ViewFlipper;

import de.elvedex.app.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.NewsServer;

/**
 * Starts the news server stand-in and the app as a user does, and waits for what the app does in
 * the background.
 */
class App {

	static NewsServer server() {
		try {
			return NewsServer.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void wifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** Launches MainActivity on wifi and waits until the main screen is shown. */
	static MainActivity start() throws Exception {
		server();
		wifi(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity a = c.get();
		waitFor(() -> a.appLoadingDone);
		return a;
	}

	/** Runs the main looper, its clock in step, until the condition holds, for up to 20 seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	/** Lets the app run for the given time. */
	static void idle(int ms) throws InterruptedException {
		for (int i = 0; i < ms / 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** The shown alert dialog with the given message. */
	static android.app.AlertDialog dialog(String message) {
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (d instanceof android.app.AlertDialog && d.isShowing()
					&& message.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))) {
				return (android.app.AlertDialog) d;
			}
		}
		return null;
	}

	static int screen(MainActivity a) {
		return ((ViewFlipper) a.findViewById(R.id.main_viewflipper)).getDisplayedChild();
	}

	/** The views of the given class below the view, in order. */
	static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> r = new ArrayList<T>();
		if (type.isInstance(root)) {
			r.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				r.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return r;
	}

	/** Clicks the clickable view below the panel whose texts with the given id are just the title. */
	static void click(View panel, int textId, String title) {
		for (View v : views(panel, View.class)) {
			if (v.hasOnClickListeners() && texts(v, textId).equals(java.util.Arrays.asList(title))) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError(title + " not found");
	}

	/** The server's data file. */
	static JSONObject data() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/news.json")), "UTF-8"));
	}

	/** The titles of the server's articles that have the given field set to the value, in order. */
	static List<String> titles(String field, String value) throws Exception {
		List<String> r = new ArrayList<String>();
		JSONArray all = data().getJSONArray("articles");
		for (int i = 0; i < all.length(); i++) {
			if (value.equals(all.getJSONObject(i).optString(field))) {
				r.add(all.getJSONObject(i).getString("titel"));
			}
		}
		return r;
	}

	/** The texts of the TextViews with the given id below the view, in order. */
	static List<String> texts(View root, int id) {
		List<String> r = new ArrayList<String>();
		if (root.getId() == id && root instanceof TextView) {
			r.add(((TextView) root).getText().toString());
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				r.addAll(texts(((ViewGroup) root).getChildAt(i), id));
			}
		}
		return r;
	}
}
