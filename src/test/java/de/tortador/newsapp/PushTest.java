/*
 * Robolectric tests of push messaging. They cover the app's C2DM registration and its retry
 * backoff, signing the device token up with the paper's server for the chosen paper or regions,
 * and turning an incoming push into a notification whose tap opens the article. registration feeds
 * C2DMReceiver the intent the push service would send, and registered reads the value that
 * App.server() keeps for a token while holding that map's lock. Server-side results are polled
 * with App.waitFor.
 */
package de.tortador.newsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.c2dm.C2DMessaging;

import de.elvedex.app.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The push service's answer to a registration, delivered to the app's receiver. */
	static void registration(String extra, String value) {
		// The intent carries the registration callback action and exactly one extra, such as
		// EXTRA_REGISTRATION_ID with a token or EXTRA_ERROR with an error code.
		new C2DMReceiver().onReceive(app(), new Intent(C2DMReceiver.REGISTRATION_CALLBACK_INTENT).putExtra(extra, value));
	}

	static String registered(String token) {
		synchronized (App.server().pushRegistrations) {
			return App.server().pushRegistrations.get(token);
		}
	}

	@Test
	public void checkboxRegistersWithThePaperAndUnregisters() throws Exception {
		MainActivity a = App.start();
		// A token is delivered before the checkbox is clicked, because the server stores
		// registrations under the token.
		registration(C2DMReceiver.EXTRA_REGISTRATION_ID, "token-1");
		assertEquals("token-1", a.getPushToken());
		a.dataManager.setSelectedDenik(2, 2);
		a.settingsPressed(null);
		((CheckBox) a.findViewById(R.id.pushCheckboxOnSettingsPage)).performClick();
		// With paper (2, 2) selected, checking the box must register the token with the value
		// "32". Unchecking must remove the token from the map.
		App.waitFor(() -> "32".equals(registered("token-1")));
		assertTrue(a.dataManager.isPushEnabledInUI());
		((CheckBox) a.findViewById(R.id.pushCheckboxOnSettingsPage)).performClick();
		App.waitFor(() -> registered("token-1") == null);
	}

	@Test
	public void pushRegionsAreChosenAndRegisteredOnBack() throws Exception {
		MainActivity a = App.start();
		registration(C2DMReceiver.EXTRA_REGISTRATION_ID, "token-2");
		a.settingsPressed(null);
		((CheckBox) a.findViewById(R.id.pushCheckboxOnSettingsPage)).performClick();
		a.changePushPressed(null);
		assertEquals(19, App.screen(a));
		View list = a.findViewById(R.id.selectpushregion_panel);
		assertEquals(Arrays.asList("Passau Stadt", "Hauzenberg", "Deggendorf", "Regen", "Zwiesel"), App.texts(list, R.id.cell_title));
		for (View row : App.views(list, View.class)) {
			// App.views returns nested views as well. The box is therefore clicked only from its
			// direct parent row, so each of the two wanted regions is toggled exactly once.
			if (App.texts(row, R.id.cell_title).equals(Arrays.asList("Hauzenberg")) || App.texts(row, R.id.cell_title).equals(Arrays.asList("Deggendorf"))) {
				View box = row.findViewById(R.id.cell_checkBox);
				if (box != null && row.getId() != R.id.cell_checkBox && box.getParent() == row) {
					box.performClick();
				}
			}
		}
		// Leaving the region screen with back sends the selection. The server must then hold
		// "12x21" for the token, and the OK toast must appear.
		a.handleBackKeyPress(null);
		assertEquals(10, App.screen(a));
		App.waitFor(() -> "12x21".equals(registered("token-2")));
		App.waitFor(() -> a.getString(R.string.pushSettingsChangedOnServer_OK).equals(ShadowToast.getTextOfLatestToast()));

		a.changePushPressed(null);
		for (CheckBox box : App.views(a.findViewById(R.id.selectpushregion_panel), CheckBox.class)) {
			String name = App.texts((View) box.getParent(), R.id.cell_title).get(0);
			// After reopening, exactly Hauzenberg and Deggendorf must be checked. The region name
			// serves as the assertion message.
			assertEquals(name, name.equals("Hauzenberg") || name.equals("Deggendorf"), box.isChecked());
		}
	}

	@Test
	public void registrationRequestAndItsAnswers() throws Exception {
		MainActivity a = App.start();
		// App.start has already started a service with the REGISTER action and an "app" extra.
		Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertNotNull(register.getParcelableExtra("app"));

		// A second request right after the first starts no service and sets c2dm_nextRetry in the
		// future.
		a.registerForC2DM();
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertTrue(a.c2dm_nextRetry > System.currentTimeMillis());

		long backoff = C2DMessaging.getBackoff(app());
		// SERVICE_NOT_AVAILABLE doubles the stored backoff and schedules a retry. ACCOUNT_MISSING
		// resets the backoff to 15000 and clears the next retry to 0.
		registration(C2DMReceiver.EXTRA_ERROR, Constants.ERR_SERVICE_NOT_AVAILABLE);
		assertEquals(backoff * 2, C2DMessaging.getBackoff(app()));
		assertTrue(C2DMessaging.getNextRetry(app()) > System.currentTimeMillis());
		registration(C2DMReceiver.EXTRA_ERROR, Constants.ERR_ACCOUNT_MISSING);
		assertEquals(15000, C2DMessaging.getBackoff(app()));
		assertEquals(0, C2DMessaging.getNextRetry(app()));

		// With a paper selected and autoRegisterPush set, a new token alone must register it, here
		// with the value "21". Afterwards both the field and the stored property are false.
		a.dataManager.setSelectedDenik(1, -564);
		a.autoRegisterPush = true;
		registration(C2DMReceiver.EXTRA_REGISTRATION_ID, "token-3");
		assertEquals("token-3", C2DMessaging.getRegistrationId(app()));
		App.waitFor(() -> "21".equals(registered("token-3")));
		assertFalse(a.autoRegisterPush);
		assertFalse(a.dataManager.getBooleanProp("autoRegisterPush"));
	}

	@Test
	public void pushMessageNotifiesAndItsTapShowsTheArticle() throws Exception {
		MainActivity a = App.start();
		new C2DMReceiver().onReceive(app(), new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("title", "Eilmeldung").putExtra("article_id", "1004"));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up under the article id 1004, and its ticker shows the
		// message title.
		Notification n = shadowOf(nm).getNotification(1004);
		assertEquals("Eilmeldung", n.tickerText.toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("1004", tap.getStringExtra(Constants.extra_article_id));

		// The tap intent goes to MainActivity with the article id, and passing it to onNewIntent
		// must load that article.
		a.onNewIntent(tap);
		App.waitFor(() -> App.screen(a) == 2 && ArticleTest.loaded(a) != null
				&& ArticleTest.loaded(a).data.contains("Eishockey: Passau gewinnt Derby"));
	}

	@Test
	public void startFromAPushMessageShowsItsArticle() throws Exception {
		// The activity is built directly so the start intent can carry the article id. The server
		// and wifi are therefore set up by hand before it.
		App.server();
		App.wifi(true);
		Intent tap = new Intent(app(), MainActivity.class).putExtra(Constants.extra_article_id, "1007");
		MainActivity a = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		App.waitFor(() -> App.screen(a) == 2 && ArticleTest.loaded(a) != null
				&& ArticleTest.loaded(a).data.contains("Regener Weihnachtskonzert ausverkauft"));
		// A start from a push must not show the prompt to choose a paper.
		assertEquals(null, App.dialog(a.getString(R.string.select_your_denik)));
	}
}
