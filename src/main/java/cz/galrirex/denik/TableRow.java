/*
 * A list-cell view that shows one article JSON object. setArticle fills in the title and section
 * text, records the article's index and the list it came from, and shows a cached bitmap straight
 * away if one exists. The image view's tag carries the image state: TAG_0 means the placeholder is
 * showing and a fetch may still start, and TAG_1 means a bitmap was set or a fetch has begun.
 * loadImage checks that tag so a row starts at most one fetch. reset returns the row to TAG_0, and
 * setImage and setDefaultImage put the final image in place.
 */
package cz.galrirex.denik;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.elvedex.app.R;
import de.tortador.newsapp.Constants;
import de.tortador.newsapp.DataManager;
import de.tortador.newsapp.IDebugSwitch;
import de.tortador.newsapp.ImageLoadingTask;
import de.tortador.newsapp.MainActivity;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class TableRow extends LinearLayout implements IDebugSwitch {

	private JSONObject article;

	private int articleIndex;

	private List<JSONObject> articleArrayNavigationReference;

	public TableRow(Context context) {
		super(context);
	}

	public TableRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getArticleIndex() {
		return articleIndex;
	}

	public List<JSONObject> getArticleArrayNavigationReference() {
		return articleArrayNavigationReference;
	}

	public void setArticleArrayNavigationReference(
			List<JSONObject> articleArrayNavigationReference) {
		this.articleArrayNavigationReference = articleArrayNavigationReference;
	}

	public void setArticle(JSONObject obj, int index,
			List<JSONObject> referenceOfNavigationCollection) {
		this.article = obj;
		this.articleIndex = index;
		this.articleArrayNavigationReference = referenceOfNavigationCollection;
		// Each new article starts as not loaded. Only loadImage and setImage set this flag back to
		// true.
		imageLoaded = false;

		// A missing "titel" reads as empty. getString throws on a missing "picture", and the URL
		// then stays null.
		String title = null, placement = "", pictureURL = null;
		try {
			title = obj.optString("titel");
			if (obj.has("ressortBeschr")) {
				placement = obj.getString("ressortBeschr");
			}
			pictureURL = obj.getString("picture");
		} catch (Exception e) {
		}

		TextView ti = (TextView) findViewById(R.id.tablecell_title);
		// The title goes through Html.fromHtml, so markup and entities in it show as formatted
		// text rather than raw tags.
		ti.setText(Html.fromHtml(title));

		TextView ort = (TextView) findViewById(R.id.tablecell_ort_title);
		ort.setText(placement);

		ImageView cImage = (ImageView) findViewById(R.id.tablecell_image);
		
		this.imageURL = pictureURL;
		// The tag is set to TAG_0 before the cache check, so loadImage will fetch the image unless
		// the cache hit below moves the tag to TAG_1.
		cImage.setTag(Constants.TAG_0);

		// Both checks are needed because the cached bitmap can still come back null. In that case
		// the tag stays TAG_0 and loadImage fetches the image later.
		if (pictureURL != null && MainActivity.cached(pictureURL)) {
			Bitmap b = MainActivity.getCachedBitmap(pictureURL);
			if (b != null) {
				cImage.setImageBitmap(b);
				cImage.setTag(Constants.TAG_1);
			}
		}
	}

	private String imageURL;
	
	public JSONObject getArticle() {
		return this.article;
	}

	public boolean imageLoaded;

	private boolean hideImage;

	/**
	 * Does nothing in offline mode, without a URL, or when the tag is not TAG_0. Otherwise it
	 * shows the bitmap from MainActivity's cache if it finds one. If not, it starts an
	 * ImageLoadingTask for the preview-size URL. The task gets the image view, the main flipper's
	 * displayed child index, the cache map to store into, scaling, and this row's hide-on-failure
	 * choice.
	 */
	public void loadImage(final HashMap<String, Bitmap> cache) {
		if (!MainActivity.isOfflineMode() && imageURL != null) {
			ImageView cImage = (ImageView) findViewById(R.id.tablecell_image);
			if (! Constants.TAG_0.equals(cImage.getTag())) {
				return;
			}
			// The tag and the flag are set before the load begins, so a second call while the task
			// is running returns at the tag check above.
			cImage.setTag(Constants.TAG_1);
			imageLoaded = true;

			try {
				if (imageURL != null) {
					Bitmap cIm = MainActivity.getCachedBitmap(imageURL, false);
					if (cIm != null) {
						cImage.setImageBitmap(cIm);
					} else {
						ImageLoadingTask ilt = new ImageLoadingTask(cImage,
								MainActivity.instance.getMainViewFlipper()
										.getDisplayedChild());
						ilt.putCache = cache;
						ilt.scale = true;
						ilt.hideImageOnFailure = this.hideImage;
						ilt.executeNowOrLater(DataManager.getImageURLFromImageURL(imageURL, DataManager.IMG_ARTICLE_PREVIEW));
					}

				}
			} catch (Exception q) {
				// pic not available
			}
		}
	}

	/**
	 * Puts back the placeholder and TAG_0, which makes the row eligible for loadImage again.
	 */
	public void reset() {
		ImageView cImage = (ImageView) findViewById(R.id.tablecell_image);
		cImage.setImageDrawable(MainActivity.instance.getResources()
				.getDrawable(R.drawable.image_bg_0));
		cImage.setTag(Constants.TAG_0);
		imageLoaded = false;
	}

	public void setImage(Bitmap b) {
		ImageView cImage = (ImageView) findViewById(R.id.tablecell_image);
		cImage.setImageBitmap(b);
		cImage.setTag(Constants.TAG_1);
		imageLoaded = true;
	}

	/**
	 * With hideImage set, the image view is removed from layout (GONE). Otherwise it is made
	 * visible again with the placeholder. The tag is left unchanged.
	 */
	public void setDefaultImage() {
		if (! this.hideImage) {
			ImageView cImage = (ImageView) findViewById(R.id.tablecell_image);
			cImage.setVisibility(View.VISIBLE);
			cImage.setImageResource(R.drawable.image_bg_0);
		} else {
			((ImageView) findViewById(R.id.tablecell_image)).setVisibility(View.GONE);
		}
		imageLoaded = false;
	}

	/**
	 * This flag controls setDefaultImage and is also copied into the task in loadImage. To reach
	 * the task, it must be set before loadImage runs.
	 */
	public void setHideImageIfEmpty(boolean b) {
		this.hideImage = b;
	}
}
