/*
 * Static helpers for the screens and the data layer: YouTube link checks, toasts and dialogs
 * posted to the UI thread, pixel and time arithmetic, bitmap downscaling, stream reading and small
 * JSON and DOM lookups. getScreenWidth and pixelsToDip read display metrics through the static
 * MainActivity.instance, so that activity must already be set.
 */
package de.tortador.newsapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.Toast;

import de.elvedex.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Small static helpers shared by the screens and the data layer.
 */
public class Tools {

	/**
	 * Group 1 takes the id after watch?v= (v may follow other parameters), embed/, v/ or
	 * youtu.be/, and stops at the first character other than letters, digits, _ and -; e.g.
	 * "youtube.com/watch?v=granit42&t=5" gives "granit42".
	 */
	private static final Pattern YOUTUBE_ID = Pattern.compile(
			"(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/)|youtu\\.be/)([A-Za-z0-9_-]+)");

	/**
	 * Looser than getYoutubeId: any URL containing one of the host fragments passes even when no
	 * id follows, and null gives false.
	 */
	public static boolean isyoutubeurl(String url) {
		return url != null && (url.contains("youtube.com/") || url.contains("youtu.be/"));
	}

	/**
	 * The video id of a YouTube link, or null when the link names none.
	 */
	public static String getYoutubeId(String url) {
		// url must not be null, since Pattern.matcher throws on null input.
		Matcher m = YOUTUBE_ID.matcher(url);
		return m.find() ? m.group(1) : null;
	}

	public static void setInfoMessage(final String message, final Activity activity) {
		// runOnUiThread lets background threads call this; on the UI thread the toast is shown at
		// once.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void setInfoMessage(int messageId, Activity activity) {
		setInfoMessage(activity.getString(messageId), activity);
	}

	public static void setInfoMessageWithCloseButton(final String message, final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The ok button has no listener, so it only dismisses the dialog.
				new AlertDialog.Builder(activity).setMessage(message)
						.setPositiveButton(R.string.ok, null).show();
			}
		});
	}

	/**
	 * Asks whether to leave; yes finishes the activity.
	 */
	public static void createExitAppConfirmation(final Activity activity) {
		new AlertDialog.Builder(activity).setMessage(R.string.quit_question)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).setNegativeButton(R.string.no, null).show();
	}

	public static float distance(float x1, float y1, float x2, float y2) {
		return (float) Math.hypot(x2 - x1, y2 - y1);
	}

	public static int getScreenWidth() {
		return MainActivity.instance.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Converts a length in dip to pixels of this screen.
	 */
	public static int pixelsToDip(int dip) {
		// Multiplies by the display density and rounds, e.g. 60 at density 1.5 gives 90 pixels.
		return Math.round(dip * MainActivity.instance.getResources().getDisplayMetrics().density);
	}

	public static boolean isNoNetworkException(Throwable e) {
		// Unknown host, refused connection, no route and timeout count as having no network; other
		// IO errors do not.
		return e instanceof UnknownHostException || e instanceof ConnectException
				|| e instanceof NoRouteToHostException || e instanceof SocketTimeoutException;
	}

	/**
	 * Scales down so that the longer side is at most maxSide; smaller bitmaps stay as they are.
	 */
	public static Bitmap scaleBitmapSized(Bitmap b, int maxSide) {
		// Both sides shrink by the same factor maxSide/longer in integer arithmetic, e.g. 400x300
		// with maxSide 100 gives 100x75, and 399x1 gives 100x0.
		int longer = Math.max(b.getWidth(), b.getHeight());
		if (longer <= maxSide) {
			return b;
		}
		return Bitmap.createScaledBitmap(b, b.getWidth() * maxSide / longer,
				b.getHeight() * maxSide / longer, true);
	}

	public static boolean isExternalWritebleStoragePresent() {
		// Only the fully mounted state counts; a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getFirstJSONKey(JSONObject o) {
		Iterator<String> keys = o.keys();
		// An empty object gives null.
		return keys.hasNext() ? keys.next() : null;
	}

	public static long daysToMs(int days) {
		// The 24L makes the whole product long, so e.g. 30 days give 2,592,000,000 ms without
		// passing int's range.
		return days * 24L * 60 * 60 * 1000;
	}

	public static byte[] readStream(InputStream in, int bufferSize) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[bufferSize];
		int read;
		// The loop ends at end of stream, where read gives -1.
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	/**
	 * A null encoding reads UTF-8.
	 */
	public static String readStreamAsString(InputStream in, int bufferSize, String enc) throws IOException {
		return new String(readStream(in, bufferSize), enc == null ? "UTF-8" : enc);
	}

	public static Element getFirstElementByTagName(Document doc, String tag) {
		NodeList l = doc.getElementsByTagName(tag);
		// Only the first match in document order is returned, and no match gives null.
		return l.getLength() == 0 ? null : (Element) l.item(0);
	}

	/**
	 * The direct child elements of parent with the given tag.
	 */
	public static List<Element> getElementByTagName(Element parent, String tag) {
		List<Element> r = new ArrayList<Element>();
		// Walking siblings keeps only direct children, unlike getElementsByTagName, which searches
		// all descendants.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tag.equals(n.getNodeName())) {
				r.add((Element) n);
			}
		}
		return r;
	}
}
