/*
 * Builds share actions for an article: three open a web sharer page with the encoded link
 * appended, and the others send mail, an SMS or fill the clipboard with title and link. Every
 * action gets the link through link(), so a failure there is logged and the empty string is shared
 * instead.
 */
package de.tortador.newsapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.elvedex.app.R;

import org.json.JSONObject;

/**
 * Shares an article's link (DataManager.getShareLink) and title through the matching intent.
 */
public class ShareManager {

	private final MainActivity activity;

	public ShareManager(MainActivity activity) {
		this.activity = activity;
	}

	private static String link(JSONObject article) {
		try {
			return DataManager.getShareLink(article);
		} catch (Exception e) {
			AppLog.error(e);
			return "";
		}
	}

	private static String title(JSONObject article) {
		// A missing titel field gives "", not null.
		return article.optString("titel");
	}

	private void openInBrowser(String pageUrl, JSONObject article) {
		// Uri.encode escapes the link so its own ? and & stay inside the single query parameter,
		// e.g. a=1&b=2 becomes a%3D1%26b%3D2.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl + Uri.encode(link(article)))));
	}

	public void shareFacebook(JSONObject article) {
		openInBrowser("http://www.facebook.com/sharer.php?u=", article);
	}

	public void shareTwitter(JSONObject article) {
		openInBrowser("http://twitter.com/share?url=", article);
	}

	public void shareGooglePlus(JSONObject article) {
		openInBrowser("https://plus.google.com/share?url=", article);
	}

	public void shareEmail(JSONObject article) {
		Intent i = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle mail.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_SUBJECT, title(article));
		i.putExtra(Intent.EXTRA_TEXT, link(article));
		activity.startActivity(i);
	}

	public void shareSMS(JSONObject article) {
		// smsto: with no number leaves the recipient for the user to pick; the text goes in the
		// sms_body extra.
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		i.putExtra("sms_body", title(article) + " " + link(article));
		activity.startActivity(i);
	}

	public void shareCopyToClipboard(JSONObject article) {
		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(title(article), link(article)));
		Tools.setInfoMessage(R.string.link_copied, activity);
	}
}
