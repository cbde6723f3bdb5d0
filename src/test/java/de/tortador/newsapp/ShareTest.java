/*
 * Opens one article from the main screen before each test and checks every share target. press()
 * opens the share dialog, taps one button, requires the dialog to close and returns the activity
 * intent started, or null when none was.
 */
package de.tortador.newsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import de.elvedex.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	static final String TITLE = "Neue Innbrücke in Passau eröffnet";
	/**
	 * NewsServer's article objects carry a pnp link and no linkShare, so DataManager.getShareLink
	 * falls back to URL_HWWW plus the id, as RulesTest checks.
	 */
	static final String LINK = AppEnv.URL_HWWW + "1001";
	MainActivity a;

	@Before
	public void openArticle() throws Exception {
		a = ArticleTest.openFromMain(TITLE);
	}

	Intent press(int button) {
		a.sharePressed(null);
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(button).performClick();
		assertFalse(d.isShowing());
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void facebookTwitterAndGooglePlusOpenTheirSharePagesWithTheLink() {
		for (int button : new int[] { R.id.button_share_facebook, R.id.button_share_twitter, R.id.button_share_gplus }) {
			Intent i = press(button);
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			// Each share page carries the link URI-encoded at the end of its address.
			assertTrue(i.getDataString(), i.getData().toString().endsWith(android.net.Uri.encode(LINK)));
		}
	}

	@Test
	public void emailCarriesTitleAndLink() {
		Intent i = press(R.id.button_share_email);
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals(TITLE, i.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(LINK, i.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void smsCarriesTheText() {
		Intent i = press(R.id.button_share_sms);
		assertEquals("smsto:", i.getDataString());
		assertEquals(TITLE + " " + LINK, i.getStringExtra("sms_body"));
	}

	@Test
	public void copyPutsTheLinkOnTheClipboardAndCancelCloses() {
		press(R.id.button_share_urlcopy);
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(LINK, cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(a.getString(R.string.link_copied), ShadowToast.getTextOfLatestToast());
		// Cancel closes the dialog without starting anything, so press returns null.
		assertEquals(null, press(R.id.button_cancel));
	}
}
