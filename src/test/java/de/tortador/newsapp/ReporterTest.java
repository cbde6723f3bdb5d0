/*
 * Robolectric tests of MainActivity's reader-reporter, rating and subscription dialogs. installApp
 * registers a package that answers a message/rfc822 send intent. MediaStoreProvider answers call
 * with a file URI for the given path. button finds a button by its text in any dialog that is
 * showing. The tests press dialog buttons and check the intents that MainActivity starts, the
 * photo form's field checks and mail, the start counter in preferences and the link targets.
 */
package de.tortador.newsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import de.elvedex.app.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReporterTest {

	/** A mail app on the device, as the reporter's mail chooser looks for one. */
	static void installMailApp() {
		installApp("org.example.mail");
	}

	/** An app on the device that takes mails. */
	static void installApp(String packageName) {
		// The shadow package manager returns this entry only for the send intent with type
		// "message/rfc822". Each call adds another app.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = packageName;
		mail.activityInfo.name = packageName + ".Compose";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mail);
	}

	/** The device's media store, as far as the camera intent asks it to scan its output file. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// arg is used as a file path and returned as a file URI under EXTRA_STREAM. The other
			// methods return null, 0 or true only so that the provider can be registered.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** The shown dialog that has a button with the given text. */
	static Button button(String text) {
		// The first showing dialog with a button of that text wins. null means no such button is
		// showing, which the tests use to check that a dialog closed.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				for (Button b : App.views(d.getWindow().getDecorView(), Button.class)) {
					if (text.equals(b.getText().toString())) {
						return b;
					}
				}
			}
		}
		return null;
	}

	@Test
	public void reporterDialogStartsCameraGalleryAndMail() throws Exception {
		installMailApp();
		// The provider is registered under MediaStore.AUTHORITY before the app starts.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		MainActivity a = App.start();
		a.photoPressed(null);
		button("Foto aufnehmen").performClick();
		// The camera is started for a result and told to write to pnp_newsapp.tmp in external
		// storage.
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "pnp_newsapp.tmp").getPath(),
				((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());

		a.photoPressed(null);
		button("Foto aus der Galerie").performClick();
		// The gallery is offered through a chooser that wraps a GET_CONTENT intent.
		Intent.FilterComparison pick = new Intent.FilterComparison(shadowOf(a).getNextStartedActivity());
		Intent chooser = pick.getIntent();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		a.photoPressed(null);
		button("Nur Text senden").performClick();
		// "Nur Text senden" opens a chooser whose inner intent targets the mail app's package and
		// carries the reporter subject.
		Intent mail = (Intent) shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("org.example.mail", mail.getPackage());
		assertEquals("Leserreporter (via Android)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void photoIsShownCheckedAndMailedWithTheText() throws Exception {
		installApp("org.example.notes");
		MainActivity a = App.start();
		File shot = new File(Environment.getExternalStorageDirectory(), "pnp_newsapp.tmp");
		try (FileOutputStream out = new FileOutputStream(shot)) {
			// A 1600×1200 JPEG is written to the camera's output path. Delivering the result must
			// show it 800 pixels wide, half of 1600, and delete the file.
			Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		a.onActivityResult(29442, Activity.RESULT_OK, new Intent());
		assertEquals(11, App.screen(a));
		assertEquals(800, ((ImageView) a.findViewById(R.id.photo_imageview)).getDrawable().getIntrinsicWidth());
		assertFalse(shot.exists());

		View send = new Button(a);
		// The fields are checked in the order name, place, description. Each missing one shows its
		// own toast, and nothing is sent.
		a.sendPhotoPressed(send);
		assertEquals(a.getString(R.string.name_not_defined), ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.edittext_name)).setText("Eva");
		a.sendPhotoPressed(send);
		assertEquals(a.getString(R.string.place_not_defined), ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.edittext_place)).setText("Passau");
		a.sendPhotoPressed(send);
		assertEquals(a.getString(R.string.desc_not_defined), ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.edittext_desc)).setText("Hochwasser am Inn");
		// Only a notes app is installed at this point, so no activity starts and the button stays
		// enabled. Once a mail app is added, the mail carries the form text and a non-empty
		// attachment.
		a.sendPhotoPressed(send);
		// no app with "mail" in its name: nothing opens
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		assertTrue(send.isEnabled());
		installMailApp();
		a.sendPhotoPressed(send);
		Intent mail = (Intent) shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Name: Eva\nOrt: Passau\n\nHochwasser am Inn\n\nFoto enthalten", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
		Uri attached = (Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(attached.getPath()).length() > 0);
		assertTrue(send.isEnabled());
	}

	@Test
	public void rateDialogOnTheTenthStart() throws Exception {
		// Activity.getPreferences reads the file named after the activity, so this sets
		// MainActivity's start counter to 8 before the first launch.
		RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putInt("AppStarts", 8).commit();
		MainActivity a = App.start();
		App.idle(1000);
		assertEquals(null, button("Jetzt bewerten"));
		a.finish();
		// The next start shows the rate dialog. "Später" closes it and resets the counter to 0.
		MainActivity b = App.start();
		App.waitFor(() -> button("Später") != null);
		button("Später").performClick();
		assertEquals(0, b.getPreferences(Context.MODE_PRIVATE).getInt("AppStarts", -1));
		assertEquals(null, button("Später"));

		b.showRateDialog();
		button("Jetzt bewerten").performClick();
		// "Jetzt bewerten" opens the market page for the app's package, and "Nein, danke" closes
		// the dialog.
		assertEquals("market://details?id=de.tortador.newsapp", shadowOf(b).getNextStartedActivity().getDataString());
		b.showRateDialog();
		button("Nein, danke").performClick();
		assertEquals(null, button("Nein, danke"));
	}

	@Test
	public void subscriptionDialogUntilTurnedOff() throws Exception {
		MainActivity a = App.start();
		a.cedulkaPressed(null);
		// "Schließen" closes the dialog. "Mehr erfahren" and "Premium holen" both open
		// URL_PREMIUM.
		button("Schließen").performClick();
		assertEquals(null, button("Schließen"));
		a.cedulkaPressed(null);
		button("Mehr erfahren").performClick();
		assertEquals(AppEnv.URL_PREMIUM, shadowOf(a).getNextStartedActivity().getDataString());
		a.cedulkaPressed(null);
		button("Premium holen").performClick();
		assertEquals(AppEnv.URL_PREMIUM, shadowOf(a).getNextStartedActivity().getDataString());
		a.cedulkaPressed(null);
		// After those three choices, a fourth press starts an activity at once and shows no
		// dialog.
		assertNotNull(shadowOf(a).getNextStartedActivity());
		assertEquals(null, button("Schließen"));
	}
}
