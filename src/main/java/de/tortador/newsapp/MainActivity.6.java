package de.tortador.newsapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import cz.galrirex.denik.HorizontalGalery;
import cz.galrirex.denik.MainScrollView;
import cz.galrirex.denik.PageWeatherControl;
import cz.galrirex.denik.TableRow;
import cz.galrirex.denik.ViewFlipper;

import de.elvedex.app.R;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts all pages in one view flipper. Each fill method rebuilds its panel and the matching scroll
 * view's row list, which must hold exactly the TableRows on that panel so image unloading reaches
 * every row.
 */
public class MainActivity extends Activity implements
		Runnable, Constants, IDebugSwitch {

	public static MainActivity instance;
	/**
	 * Global flag read by the press handlers before any network action.
	 */
	public static boolean IS_OFFLINE_MODE = false;

	public DataManager dataManager;

	// remember articles to load correct article pages without reload of article
	// lists
	private List<JSONObject> lastArticleArrayForNavigation = new ArrayList<JSONObject>();
	// remember via which screens the user navigated
	private ArrayList<Integer> screenHistory = new ArrayList<Integer>();

	private TableRow blitzArticleRow;
	private View blitzWholeRow; // whole element to hide on no data

	// header of the "mein ort" section in the main page
	private LinearLayout ortPlaceHolder;
	/**
	 * Rows of the Mein-Ort section in the main page, kept so they can be refilled in place.
	 */
	private ArrayList<TableRow> meinOrtRows = new ArrayList<TableRow>();

	private View[] ortWeatherCells;
	private PageWeatherControl ortWeatherControl;

	private MainScrollView mainScrollView;
	private MainScrollView ortScrollView;
	private MainScrollView regionScrollView;
	private MainScrollView newsScrollView;
	private MainScrollView sectionScrollView;

	// advertisement in the main page
	private AdView adView;

	private void fillMainTable(List<JSONObject> topNews,
			List<JSONObject> mainGallerData, JSONObject meinOrtData,
			boolean isReload) throws JSONException {
		// hide the blitz row when there is no blitz news
		if (dataManager.getMainBlitzNews() == null) {
			blitzWholeRow.setVisibility(View.GONE);
		} else {
			blitzWholeRow.setVisibility(View.VISIBLE);
			blitzArticleRow.setArticle(dataManager.getMainBlitzNews(), 0, null);
			blitzArticleRow.loadImage(null);
		}

		LinearLayout panel = (LinearLayout) findViewById(R.id.mainarticlepanel);
		panel.removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mainScrollView.unloadImages();
		mainScrollView.rows.removeAllElements();

		int count;

		LinearLayout header;
		TextView tv;
		int i;

		// Hauptseite Header
		header = (LinearLayout) inflater.inflate(R.layout.tableheader, panel,
				false);
		header.setEnabled(false);
		tv = (TextView) header.findViewById(R.id.header_textview);
		tv.setText(R.string.news);
		header.findViewById(R.id.header_arrow).setVisibility(View.INVISIBLE);
		panel.addView(header);

		// bei null nicht einfuegen
		if (topNews != null) {
			count = topNews.size();
			// Only the first eight top news get rows. Each row still receives the full list for
			// navigation, including entries past the eighth.
			if (count > 8) {
				count = 8;
			}
			for (i = 0; i < count; ++i) {
				TableRow row = (TableRow) inflater.inflate(R.layout.tablerow,
						panel, false);
				row.setHideImageIfEmpty(true);
				JSONObject obj = topNews.get(i);
				row.setArticle(obj, i, topNews);
				// The last row drops its separator so the list does not end with a line above the
				// next header.
				if (i == count - 1) {
					LinearLayout separator = (LinearLayout) row
							.findViewById(R.id.row_separator);
					separator.setVisibility(View.GONE);
				}
				row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						Tools.pixelsToDip(80)));
				panel.addView(row);
				mainScrollView.rows.add(row);
			}
		}

		// fotogalery header
		header = (LinearLayout) inflater.inflate(R.layout.tableheader, panel,
				false);

		tv = (TextView) header.findViewById(R.id.header_textview);
		tv.setText(getString(R.string.galery));
		View view = header.findViewById(R.id.header_arrow);
		view.setVisibility(View.GONE);

		panel.addView(header);
		header.setEnabled(false);
		header.setTag(null);

		HorizontalGalery mainGalery = (HorizontalGalery) inflater.inflate(
				R.layout.horizontalgalery, panel, false);

		// set galery data to ui class
		mainGalery.init(mainGallerData, panel);
		// save ui class to scrollview to unload gallery (saves memory)
		mainScrollView.setGalery(mainGalery);

		// set ui to page
		panel.addView(mainGalery);
		// After this call meinOrtRows always holds exactly four rows, with data or without.
		// Surplus rows stay GONE, so later updates can fill them by position without inflating new
		// views.
		meinOrtRows.clear();

		if (meinOrtData != null) {
			String selectedOrtName = dataManager.getSelectedDenikName();

			header = (LinearLayout) inflater.inflate(R.layout.tableheader,
					panel, false);

			tv = (TextView) header.findViewById(R.id.header_textview);
			tv.setText(getString(R.string.mein_ort_prefix) + " "
					+ selectedOrtName);

			enableHeaderArrowTitle(header, R.string.dalsi_zpravy);
			header.setTag(TAG_HEADER_MEIN_ORT);

			panel.addView(header);
			ortPlaceHolder = header;

			// A missing "Artikel" key raises JSONException, which propagates to the caller after
			// the panel is already half built.
			JSONArray articles = meinOrtData.getJSONArray("Artikel"); // denik

			List<JSONObject> arr = DataManager.array2list(articles);
			count = arr.size();
			if (count > 4) // max of four article
				count = 4;

			for (i = 0; i < count; ++i) {
				TableRow row = (TableRow) inflater.inflate(R.layout.tablerow,
						panel, false);
				row.setHideImageIfEmpty(true);
				JSONObject obj = arr.get(i);
				row.setArticle(obj, i, arr);
				if (i == count - 1) {
					LinearLayout separator = (LinearLayout) row
							.findViewById(R.id.row_separator);
					separator.setVisibility(View.GONE);
				}
				row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						Tools.pixelsToDip(80)));
				panel.addView(row);
				mainScrollView.rows.add(row);
				meinOrtRows.add(row);
			}

			// Pads to four rows. For example, two articles add two hidden rows at indexes 2 and 3.
			for (i = count; i < 4; ++i) {
				TableRow row = (TableRow) inflater.inflate(R.layout.tablerow,
						panel, false);
				row.setHideImageIfEmpty(true);
				row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						Tools.pixelsToDip(80)));
				row.setVisibility(View.GONE);
				panel.addView(row);
				mainScrollView.rows.add(row);
				meinOrtRows.add(row);
			}

		} else {

			header = (LinearLayout) inflater.inflate(R.layout.tableheader,
					panel, false);

			enableHeaderArrowTitle(header, R.string.dalsi_zpravy);

			panel.addView(header);
			header.setTag(TAG_HEADER_MEIN_ORT);

			header.setVisibility(View.GONE);
			ortPlaceHolder = header;

			int display_count = 4;
			for (int k = 0; k < display_count; ++k) {
				TableRow row = (TableRow) inflater.inflate(R.layout.tablerow,
						panel, false);
				row.setHideImageIfEmpty(true);
				row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						Tools.pixelsToDip(80)));
				row.setVisibility(View.GONE);
				panel.addView(row);
				mainScrollView.rows.add(row);
				meinOrtRows.add(row);
			}

		}

		// werbung

		adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		// Initiate a generic request to load it with an ad
		panel.addView(adView);
		AdRequest ar = new AdRequest();

		adView.loadAd(ar);

		View w = new View(MainActivity.this);
		// The spacer is four raw pixels high, unlike the rows, whose 80 goes through
		// Tools.pixelsToDip.
		w.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 4));
		w.setBackgroundColor(Color.WHITE);
		panel.addView(w);

		dataManager.updateRegionTopNews();
		List<DataManager.Item> regionTopNews = dataManager.getRegionTopNews();
		// With no region sections the page ends after the ad and the spacer.
		if (regionTopNews == null) {
			return;
		}

		for (int j = 0; j < regionTopNews.size(); ++j) {
			DataManager.Item sectionData = regionTopNews.get(j);

			String code = sectionData.title;

			// a header with click and arrow (see for example culture)
			if (dataManager.isSectionExpandableIntern(sectionData)) {
				header = (LinearLayout) inflater.inflate(R.layout.tableheader,
						panel, false);

				enableHeaderArrowTitle(header, R.string.dalsi_zpravy);

				tv = (TextView) header.findViewById(R.id.header_textview);
				String tvText = dataManager.getSectionNameByShortName(
						sectionData, code);

				tv.setText(tvText);
				// Internally expandable headers are tagged with their position as a string.
				// Externally expandable ones carry the Item itself. Other icon headers keep an
				// empty tag.
				header.setTag(Integer.toString(j));
			}
			// a header with icon and background
			else {
				header = (LinearLayout) inflater.inflate(
						R.layout.tableheader_nonexp_icon, panel, false);
				if (dataManager.isSectionExpandableExtern(sectionData)) {
					header.setTag(sectionData);
					header.findViewById(R.id.header_arrow).setVisibility(
							View.VISIBLE);
				}

				Drawable bg = dataManager.getSectionBG(sectionData, code);
				if (bg != null)
					header.setBackgroundDrawable(bg);

				Drawable icon = dataManager.getSectionIcon(sectionData, code);
				if (icon != null) {

					ImageView ic = (ImageView) header
							.findViewById(R.id.tableheade_left_icon);
					ic.setVisibility(View.VISIBLE);
					ic.setImageDrawable(icon);
				}
				tv = (TextView) header.findViewById(R.id.header_textview);

				// Non-expandable sections show the raw title, not the name looked up for
				// expandable ones.
				tv.setText(code);
			}
			panel.addView(header);

			// The item's data list is assumed non-null. An empty list adds only the header.
			List<JSONObject> arrAsList = sectionData.data;
			count = arrAsList.size();
			for (i = 0; i < count; ++i) {
				TableRow row = (TableRow) inflater.inflate(R.layout.tablerow,
						panel, false);
				row.setHideImageIfEmpty(true);
				JSONObject obj = arrAsList.get(i);
				row.setArticle(obj, i, arrAsList);
				if (i == count - 1) {
					LinearLayout separator = (LinearLayout) row
							.findViewById(R.id.row_separator);
					separator.setVisibility(View.GONE);
				}
				row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						Tools.pixelsToDip(80)));
				panel.addView(row);
				mainScrollView.rows.add(row);
			}
		}
	}

	// enables view to be shown and set text, also the arrow is activated
	private void enableHeaderArrowTitle(LinearLayout header, int strid) {
		TextView tv;
		tv = (TextView) header.findViewById(R.id.header_arrow_title);
		tv.setVisibility(View.VISIBLE);
		tv.setText(strid);

		header.findViewById(R.id.header_arrow).setVisibility(View.VISIBLE);
	}

	private void fill_ORT_Table(JSONObject data, String landName,
			JSONArray weatherData) {

		trackPageView("/Ort/", landName);

		// clear views and fill
		clearOrtPage();

		fillWeatherCell(weatherData, ortWeatherCells);
		ortWeatherControl.reset();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout panel = (LinearLayout) findViewById(R.id.ort_articlepanel);
		panel.removeAllViews();

		LinearLayout header = (LinearLayout) inflater.inflate(
				R.layout.tableheader, panel, false);
		View view = header.findViewById(R.id.header_arrow);
		view.setVisibility(View.GONE);
		header.setEnabled(false);

		TextView tv = (TextView) header.findViewById(R.id.header_textview);
		tv.setText(landName);

		panel.addView(header);
		// Any JSONException stops filling silently. The header and the rows added so far stay on
		// the page.
		try {
			List<JSONObject> arr = DataManager.array2list(data
					.getJSONArray("Artikel")); // denik

			int count = arr.size();
			int galleryAddIndex;
			// The gallery goes after the fourth row when there are more than four articles,
			// otherwise after the last. For example, 6 articles put it after index 3 and 3
			// articles after index 2. With no articles the index is -1, so no gallery is added.
			if (count > 4) // gallery after the fourth article
			{
				galleryAddIndex = 3;
			} else {
				galleryAddIndex = count - 1;
			}

			for (int i = 0; i < count; ++i) {
				TableRow row = (TableRow) inflater.inflate(R.layout.tablerow,
						panel, false);
				row.setHideImageIfEmpty(true);
				JSONObject obj = arr.get(i);
				row.setArticle(obj, i, arr);
				if (i == count - 1) {
					LinearLayout separator = (LinearLayout) row
							.findViewById(R.id.row_separator);
					separator.setVisibility(View.GONE); // last row
				}
				row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						Tools.pixelsToDip(80)));
				panel.addView(row);
				ortScrollView.rows.add(row);

				if (i == galleryAddIndex) {
					JSONArray galleryData = data
							.getJSONArray("Fotostrecken");
					if (galleryData == null) {
						continue;
					}

					header = (LinearLayout) inflater.inflate(
							R.layout.tableheader, panel, false);

					tv = (TextView) header.findViewById(R.id.header_textview);
					tv.setText(getString(R.string.galery));
					view = header.findViewById(R.id.header_arrow);
					view.setVisibility(View.GONE);

					panel.addView(header);
					header.setEnabled(false);

					HorizontalGalery sectionGallery = (HorizontalGalery) inflater
							.inflate(R.layout.horizontalgalery, panel, false);

					// set galery data to ui class
					sectionGallery.init(DataManager.array2list(galleryData), panel);
					// save ui class to scrollview to unload gallery (saves
					// memory)
					ortScrollView.setGalery(sectionGallery);

					// set ui to page
					panel.addView(sectionGallery);
				}
			}
		} catch (JSONException e) {
		}
	}

	private void fill_LKR_Table(String regionID, JSONObject data)
			throws JSONException {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// unload all article images
		regionScrollView.unloadImages();
		regionScrollView.rows.removeAllElements();

		regionScrollView.reset();

		// Section names are read from the data before any view is touched.
		List<String> sectionName = dataManager.getNonspecialSectionNames(data);

		trackPageView("/Landkreis/", regionID);

		LinearLayout panel = (LinearLayout) findViewById(R.id.regionrozcestnikpanel);
		panel.removeAllViews();

		// header
		LinearLayout header = (LinearLayout) inflater.inflate(
				R.layout.tableheader_nonexp, panel, false);
		TextView tv = (TextView) header.findViewById(R.id.header_textview);

		// adds region name to view
		tv.setText(dataManager.getSectionNameByShortName(null, regionID));

		panel.addView(header);

		// fill header of all orts containing in that region
		List<String> orts = dataManager.getLandOrts(regionID);
		// Only even positions become headers. For six entries, entries 0, 2 and 4 are shown, each
		// tagged with its own text.
		for (int i = 0; i < orts.size(); i += 2) {
			LinearLayout header2 = (LinearLayout) inflater.inflate(
					R.layout.tableheader2, panel, false);
			tv = (TextView) header2.findViewById(R.id.header_textview);
			tv.setText(orts.get(i));

			header2.setTag(orts.get(i));
			panel.addView(header2);
		}

		panel.setVisibility(View.VISIBLE);

		regionScrollView.findViewById(R.id.ZuMeldungen_runterscroller)
				.setVisibility(View.VISIBLE);

		panel = (LinearLayout) findViewById(R.id.regionarticlepanel);

		panel.removeAllViews();

		// galery
		JSONArray galleryData = data
				.getJSONArray("Fotostrecken");
		if (galleryData != null) // haben wir Gallery-Daten erhalten?
		{
			LinearLayout header1 = (LinearLayout) inflater.inflate(
					R.layout.tableheader, panel, false);

			TextView tv1 = (TextView) header1
					.findViewById(R.id.header_textview);
			tv1.setText(getString(R.string.galery));
			View view = header1.findViewById(R.id.header_arrow);
			view.setVisibility(View.GONE);

			panel.addView(header1);
			header1.setEnabled(false);

			HorizontalGalery sectionGallery = (HorizontalGalery) inflater
					.inflate(R.layout.horizontalgalery, panel, false);

			// set galery data to ui class
			sectionGallery.init(DataManager.array2list(galleryData), panel);
			// save ui class to scrollview to unload gallery (saves memory)
			regionScrollView.setGalery(sectionGallery);
			// and to the page
			panel.addView(sectionGallery);
		}

		for (int j = 0; j < sectionName.size(); ++j) {
			String name = sectionName.get(j);
			// Every name returned must be a key holding an array in data, otherwise JSONException
			// propagates.
			List<JSONObject> arr = DataManager.array2list(data.getJSONArray(name)); // denik
			LinearLayout header1 = (LinearLayout) inflater.inflate(
					R.layout.tableheader, panel, false);

			TextView tv1 = (TextView) header1
					.findViewById(R.id.header_textview);
			tv1.setText(name);

			panel.addView(header1);
			enableHeaderArrowTitle(header1, R.string.dalsi_zpravy);
			// The tag is the section name, the same key used to read its articles.
			header1.setTag(name);

			int count = arr.size();
			for (int i = 0; i < count; ++i) {
				TableRow row = (TableRow) inflater.inflate(R.layout.tablerow,
						panel, false);
				row.setHideImageIfEmpty(true);
				JSONObject obj = arr.get(i);
				row.setArticle(obj, i, arr);
				if (i == count - 1) {
					LinearLayout separator = (LinearLayout) row
							.findViewById(R.id.row_separator);
					separator.setVisibility(View.GONE); // last row
				}
				row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						Tools.pixelsToDip(80)));
				panel.addView(row);
				regionScrollView.rows.add(row);

			}
		}
	}

	/**
	 * A null pageName throws before anything is tracked.
	 */
	private void trackPageView(String pageStub, String pageName) {

		// replace special characters for tracking
		if (pageName.indexOf('/') != -1) {
			pageName = pageName.replace('/', '-');
		}

		EasyTracker.getTracker().trackPageView(pageStub + pageName);
	}

	private void fillWeltPage(JSONObject data) throws JSONException {
		LinearLayout panel = (LinearLayout) findViewById(R.id.newsarticlepanel);

		panel.removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Images are unloaded before the rows are dropped, while the scroll view still knows them.
		newsScrollView.unloadImages();
		newsScrollView.rows.removeAllElements();
		newsScrollView.reset();

		LinearLayout header;
		TextView tv;

		// galery
		JSONArray galleryData = data.getJSONArray("Fotostrecken");
		if (galleryData != null) // haben wir Gallery-Daten erhalten?
		{
			header = (LinearLayout) inflater.inflate(R.layout.tableheader,
					panel, false);

			tv = (TextView) header.findViewById(R.id.header_textview);
			tv.setText(getString(R.string.galery));
			View view = header.findViewById(R.id.header_arrow);
			view.setVisibility(View.GONE);

			panel.addView(header);
			header.setEnabled(false);

			HorizontalGalery sectionGallery = (HorizontalGalery) inflater
					.inflate(R.layout.horizontalgalery, panel, false);

			// set galery data to ui class
			sectionGallery.init(DataManager.array2list(galleryData), panel);
			// save ui class to scrollview to unload gallery (saves memory)
			newsScrollView.setGalery(sectionGallery);
			// and to the page
			panel.addView(sectionGallery);
		}

		List<String> names = dataManager.getNonspecialSectionNames(data);

		for (int j = 0; j < names.size(); ++j) {
			String name = names.get(j);
			header = (LinearLayout) inflater.inflate(R.layout.tableheader,
					panel, false);
			enableHeaderArrowTitle(header, R.string.dalsi_zpravy);
			tv = (TextView) header.findViewById(R.id.header_textview);
			tv.setText(name);
			panel.addView(header);
			header.setTag(name);

			List<JSONObject> arr = DataManager.array2list(data.getJSONArray(name));

			int count = arr.size();
			for (int i = 0; i < count; ++i) {
				TableRow row = (TableRow) inflater.inflate(R.layout.tablerow,
						panel, false);
				row.setHideImageIfEmpty(true);
				JSONObject obj = arr.get(i);
				row.setArticle(obj, i, arr);
				if (i == count - 1) {
					LinearLayout separator = (LinearLayout) row
							.findViewById(R.id.row_separator);
					separator.setVisibility(View.GONE); // last row
				}
				row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						Tools.pixelsToDip(80)));
				panel.addView(row);
				newsScrollView.rows.add(row);
			}
		}
	}

	public void next20ArticlesPressed(View view) {
	}

	/**
	 * Replaces the section list, with row indexes starting at 0.
	 */
	private void fillSectionTable(List<JSONObject> data) throws JSONException {
		fillSectionTable(data, false, 0);
	}

	// append: add the rows to the existing list instead of replacing it
	private void fillSectionTable(List<JSONObject> data, boolean blitz,
			int articleStartIndex) throws JSONException {
		// Only a replacing fill becomes the navigation list. It is assigned before the navigation
		// reference is fetched below.
		if (!blitz) {
			lastArticleArrayForNavigation = data;
		}
		// get correct reference to navigation table
		List<JSONObject> correctArticleNavArray = getArticleNavigation();

		LinearLayout panel = (LinearLayout) findViewById(R.id.sectionarticlepanel);
		// In append mode the panel, the row list and the scroll position are kept, and new rows go
		// after the existing ones.
		if (!blitz) {
			panel.removeAllViews();
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (!blitz) {
			sectionScrollView.unloadImages();
			sectionScrollView.rows.removeAllElements();
			sectionScrollView.reset();
		}

		int count = data.size();

		for (int i = 0; i < count; ++i) {
			TableRow row = (TableRow) inflater.inflate(R.layout.tablerow,
					panel, false);
			row.setHideImageIfEmpty(true);
			JSONObject obj = data.get(i);
			// Appended rows continue the numbering. With articleStartIndex 20, the fourth new row
			// gets index 23.
			if (blitz) {
				row.setArticle(obj, i + articleStartIndex, data);
			} else {
				row.setArticle(obj, i, data);
			}
			if (i == count - 1) {
				LinearLayout separator = (LinearLayout) row
						.findViewById(R.id.row_separator);
				separator.setVisibility(View.GONE);
			}

			row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					Tools.pixelsToDip(80)));
			panel.addView(row);
			sectionScrollView.rows.add(row);
		}
		// After an append, every row, old and new, is pointed at the same navigation list, so
		// swiping through articles spans all loaded batches.
		if (blitz) {
			// for gesture navigation in the article view
			for (TableRow row : sectionScrollView.rows) {
				row.setArticleArrayNavigationReference(correctArticleNavArray);
			}
		}
	}

	public void changePushPressed(View view) {
		// Offline, only the alert is shown. No selection is archived and nothing is pushed to the
		// screen history.
		if (MainActivity.IS_OFFLINE_MODE) {
			alertNoConnection();
		} else {
			/*
			 * Archive old region selection to restore when canceling region
			 * selection process
			 */
			dataManager.rememberSelectedPush();

			// The current selection is archived first, so cancelling the selection can restore it.
			fillSelectPushRegionTable();

			ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
			viewFlipper.setOutAnimation(MainActivity.instance,
					R.anim.push_left_out);
			viewFlipper.setInAnimation(MainActivity.instance,
					R.anim.push_left_in);

			viewFlipper.setDisplayedChild(19);
			// The history entry is added only after the flipper has switched.
			screenHistory.add(Integer.valueOf(10));
		}
	}

}
