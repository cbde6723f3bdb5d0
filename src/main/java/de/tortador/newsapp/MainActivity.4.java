package de.tortador.newsapp;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import cz.galrirex.denik.MainScrollView;
import cz.galrirex.denik.PageControl;
import cz.galrirex.denik.ViewFlipper;

import de.elvedex.app.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements Runnable,
		Constants, IDebugSwitch {

	public static boolean IS_OFFLINE_MODE = false;
	public static MainActivity instance;
	SpinnerFilmAdapter currentKinoFilterAdapter;
	private boolean firstUpdateAllFinished;
	public DataManager dataManager;
	private ArrayList<Integer> screenHistory = new ArrayList<Integer>();
	private String denikSelectionAction;
	private MainScrollView mainScrollView;
	private MainScrollView newsScrollView;
	public List<String> filmNamesList = new ArrayList<String>();
	public List<String> kinoNamesList = new ArrayList<String>();
	protected int filterKino;
	protected int filterFilm;
	private PageControl mainNewsControl;
	private Map<String, KinoDay> kinoScreenDisplayedList;
	private ExpandableListView kinoScreenListView;
	ViewFlipper main_viewflipper;

	/**
	 * Base for background jobs. run() is final so every job is listed in bgTasks for exactly as
	 * long as it runs. A Throwable from doWork is logged and swallowed, so the job is still
	 * removed from bgTasks afterwards.
	 */
	public abstract class WorkerThread extends Thread {

		@Override
		public final void run() {
			bgTasks.add(this);
			try {
				// A job cancelled before it starts never calls doWork. After that, doWork must
				// poll isCanceled() itself, because nothing here interrupts it.
				if (!isCanceled())
					doWork();
			} catch (Throwable e) {
				log("WorkerThread: "+e);
			}
			bgTasks.remove(this);
		}

		protected abstract void doWork();

		private boolean canceled;

		public boolean isCanceled() {
			return canceled;
		}

		public void cancel() {
			canceled = true;
		}

		private int contextId;

		/**
		 * cxId is a screen id. buttonWeltPressed passes 6, the same child it shows.
		 */
		public WorkerThread(int cxId) {
			contextId = cxId;
		}

		public int getContextId() {
			return contextId;
		}

	}

	/**
	 * Runs off the UI thread. instance is static and is checked again after each blocking step, so
	 * the update stops quietly once it has been cleared.
	 */
	public void updateAll(final boolean isReload) {
		try {
			if (instance == null) {
				return;
			}

			dataManager.updateAll();

			if (instance == null) {
				return;
			}

			// The extra delay happens only until the first update gets this far. Reloads skip it.
			if (!firstUpdateAllFinished) {
				sleep250();
			}
			if (instance == null || instance == null) {
				return;
			}

			final List<JSONObject> topNews = dataManager.getTopNews().data;

			if (instance == null) {
				return;
			}

			List<JSONObject> _maingal = null;
			if (dataManager.getMainGalery() != null) {
				_maingal = dataManager.getMainGalery().data;
			}
			// An empty list stands in for a missing gallery, so fillMainTable never receives a
			// null gallery.
			if (_maingal == null) {
				_maingal = new ArrayList<JSONObject>();
			}
			final List<JSONObject> mainGalleryData = _maingal;

			if (instance == null) {
				return;
			}

			firstUpdateAllFinished = true;

			hideWorkIndicator();

			// Stays null when no region or no denik is selected, and is passed to fillMainTable
			// that way.
			Object meinOrtData0 = null;

			if (dataManager.getSelectedRegion() != -1
					&& dataManager.getSelectedDenik() != -1) {

				int landID = dataManager.getSelectedRegion();
				int ortID = dataManager.getSelectedDenik();

				String LAND = dataManager.getLands().get(landID);

				String URL;
				// -564 selects the whole land URL. Any other ortID reads the ort list one slot on,
				// so ortID 0 uses element 1.
				if (ortID == -564) {
					URL = dataManager.getLandUrl(LAND);
				} else {
					URL = dataManager.getLandOrts(LAND).get(ortID + 1);
				}

				meinOrtData0 = JSONParserparseObj(URL);

			}
			final JSONObject _meinOrtData = (JSONObject) meinOrtData0;

			runOnUiThread(new Runnable() {

				public void run() {
					if (instance == null) {
						return;
					}

					mainNewsControl.setActualLength(dataManager.getMainNewsSize());

				
				ImageView imageView = (ImageView) mainNewsControl
						.findViewById(R.id.mainnews_imageview_0);
				// The second argument is true when the view has never been filled (tag still null)
				// or this is not a reload. The tag "1" then marks the slot as filled. An exception
				// skips the remaining slots but not fillMainTable.
				try {
					new ImageLoadingTask(imageView,
							imageView.getTag() == null || !isReload,
							0).executeNowOrLater(dataManager
							.getMainNewsPhotoUrl(0));
					imageView.setTag("1");
					TextView textView = (TextView) mainNewsControl
							.findViewById(R.id.mainnews_textview_0);
					textView.setText(Html.fromHtml(dataManager
							.getMainNewsText(0)));

					imageView = (ImageView) mainNewsControl
							.findViewById(R.id.mainnews_imageview_1);
					new ImageLoadingTask(imageView,
							imageView.getTag() == null
									|| !isReload,
							0).executeNowOrLater(dataManager
							.getMainNewsPhotoUrl(1));
					imageView.setTag("1");
					textView = (TextView) mainNewsControl
							.findViewById(R.id.mainnews_textview_1);
					textView.setText(Html.fromHtml(dataManager
							.getMainNewsText(1)));

					imageView = (ImageView) mainNewsControl
							.findViewById(R.id.mainnews_imageview_2);
					textView = (TextView) mainNewsControl
							.findViewById(R.id.mainnews_textview_2);
					textView.setText(Html.fromHtml(dataManager
							.getMainNewsText(2)));
					new ImageLoadingTask(imageView,
							imageView.getTag() == null
									|| !isReload,
							0).executeNowOrLater(dataManager
							.getMainNewsPhotoUrl(2));
					imageView.setTag("1");
					imageView = (ImageView) mainNewsControl
							.findViewById(R.id.mainnews_imageview_3);
					textView = (TextView) mainNewsControl
							.findViewById(R.id.mainnews_textview_3);
					textView.setText(Html.fromHtml(dataManager
							.getMainNewsText(3)));
					new ImageLoadingTask(imageView,
							imageView.getTag() == null
									|| !isReload,
							0).executeNowOrLater(dataManager
							.getMainNewsPhotoUrl(3));
					imageView.setTag("1");

					imageView = (ImageView) mainNewsControl
							.findViewById(R.id.mainnews_imageview_4);
					textView = (TextView) mainNewsControl
							.findViewById(R.id.mainnews_textview_4);
					textView.setText(Html.fromHtml(dataManager
							.getMainNewsText(4)));
					new ImageLoadingTask(imageView,
							imageView.getTag() == null
									|| !isReload,
							0).executeNowOrLater(dataManager
							.getMainNewsPhotoUrl(4));
					imageView.setTag("1");

					imageView = (ImageView) mainNewsControl
							.findViewById(R.id.mainnews_imageview_5);
					textView = (TextView) mainNewsControl
							.findViewById(R.id.mainnews_textview_5);
					textView.setText(Html.fromHtml(dataManager
							.getMainNewsText(5)));
					new ImageLoadingTask(imageView,
							imageView.getTag() == null
									|| !isReload,
							0).executeNowOrLater(dataManager
							.getMainNewsPhotoUrl(5));
					imageView.setTag("1");
				} catch (Exception e) {
				}

					if (instance == null) {
						return;
					}

					try {
						fillMainTable(topNews, mainGalleryData, _meinOrtData,
								isReload);
					} catch (Exception e) {
						cc.error(e);
					}
					mainScrollView.reset();
				}
			});
		} catch (Exception e) {
			cc.error(e);
		}

	}

	/**
	 * The tag holds the group index as text. The scroll math assumes the map's value order matches
	 * the list's group order.
	 */
	public void kinoNavItemClicked(View v) {
		try {
			int groupPos = Integer.parseInt(v.getTag().toString());
			KinoDay[] days = kinoScreenDisplayedList.values().toArray(
					new KinoDay[kinoScreenDisplayedList.size()]);

			// flat list position of the selected group: one row per header
			// plus one per film of every expanded group before it
			int sum = 0;
			for (int i = 0; i < groupPos; i++) {
				if (kinoScreenListView.isGroupExpanded(i)) {
					sum += days[i].films.size() + 1;
				} else {
					sum++;
				}
			}
			// max is the total row count. Example: two expanded days with 3 and 2 films; tapping
			// group 1 gives sum = 4 and max = 4 + 3 = 7.
			int max = 0;
			for (int i = 0; i < days.length; i++) {
				if (kinoScreenListView.isGroupExpanded(i)) {
					max += days[i].films.size() + 1;
				} else {
					max++;
				}
			}
			// If the target lies below the top row, scroll toward the end but stop before row sum
			// leaves view. This brings the header near the top instead of just making it visible.
			if (kinoScreenListView.getFirstVisiblePosition() < sum) {
				kinoScreenListView.smoothScrollToPosition(max, sum);
				return;
			}
			kinoScreenListView.smoothScrollToPosition(sum);
		} catch (Exception e) {
		}
	}

	/**
	 * Offline, only the no-connection alert is shown and the screen stays put.
	 */
	public void andereOrteButtonPressed(View v) {
		if (IS_OFFLINE_MODE) {
			alertNoConnection();
		} else {
			fillDenikSelectionTable(true);
			denikSelectionAction = "a";
			ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
			viewFlipper.setOutAnimation(instance, R.anim.push_left_out);
			viewFlipper.setInAnimation(instance, R.anim.push_left_in);
			viewFlipper.setDisplayedChild(13);
		}
	}

	public void buttonSuchenPressed(View v) {
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
		viewFlipper.setOutAnimation(instance, R.anim.flip_out);
		viewFlipper.setInAnimation(instance, R.anim.flip_in);
		viewFlipper.setDisplayedChild(16);
		screenHistory.add(0);
		EasyTracker.getTracker().trackPageView("/Suche");
	}

	public void buttonWeltPressed(View v) {
		EasyTracker.getTracker().trackPageView("/Welt");
		((LinearLayout) findViewById(R.id.newsarticlepanel)).removeAllViews();
		newsScrollView.unloadImages();
		newsScrollView.rows.removeAllElements();
		newsScrollView.reset();
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
		viewFlipper.setOutAnimation(instance, R.anim.push_left_out);
		viewFlipper.setInAnimation(instance, R.anim.push_left_in);
		viewFlipper.setDisplayedChild(6);
		setTopbarTitle(findViewById(R.id.regionview), "Welt", null);
		screenHistory.add(0);
		WorkerThread t = new WorkerThread(6) {
			@Override
			public void doWork() {
				// Cancellation is checked after the delay and again after the fetch, so a
				// cancelled job never touches the UI. hideWorkIndicator runs on both the success
				// and the failure path.
				sleep250();
				if (isCanceled()) {
					return;
				}
				try {
					final JSONObject data = dataManager.getWeltData();
					hideWorkIndicator();
					if (!isCanceled() && data != null) {
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									fillWeltPage(data);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				} catch (Exception e) {
					hideWorkIndicator();
					log("buttonWeltPressed() failed: " + e);
				}
			}
		};
		// A daemon thread does not keep the process alive while the fetch is pending.
		t.setDaemon(true);
		t.start();
		showWorkIndicator();
	}

	public void filmHeaderPressed(View v) {
	}

	public void filmRowPressed(View v) {
		// Every field is cleared first, so the previous film's details do not show while this one
		// loads.
		View panel = findViewById(R.id.filmdetail_view);
		((TextView) panel.findViewById(R.id.date)).setText("");
		((TextView) panel.findViewById(R.id.place)).setText("");
		((TextView) panel.findViewById(R.id.kino)).setText("");
		((TextView) panel.findViewById(R.id.title)).setText("");
		((TextView) panel.findViewById(R.id.hraji)).setText("");
		((TextView) panel.findViewById(R.id.dauer_a_dalsi)).setText("");
		((TextView) panel.findViewById(R.id.filmdesc)).setText("");
		// The row tag is a JSONObject holding FilmId, DateTime, KinoOrt and KinoName. The details
		// come from a separate fetch by FilmId.
		final JSONObject filmRec = (JSONObject) v.getTag();
		runTask(new Runnable() {
			public void run() {
				try {
					sleep250();
					sleep250();
					String id = filmRec.getString("FilmId");
					final JSONObject film = dataManager.getFilmDetail(id);
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								View panel = findViewById(R.id.filmdetail_view);
								TextView t = (TextView) panel.findViewById(R.id.date);
								t.setText(filmRec.getString("DateTime"));
								t = (TextView) panel.findViewById(R.id.place);
								t.setText(filmRec.getString("KinoOrt"));
								t = (TextView) panel.findViewById(R.id.kino);
								t.setText(filmRec.getString("KinoName"));
								t = (TextView) panel.findViewById(R.id.title);
								t.setText(film.getString("Titel"));
								t = (TextView) panel.findViewById(R.id.hraji);
								t.setText(film.getString("Darsteller"));
								t = (TextView) panel.findViewById(R.id.filmdesc);
								t.setText(film.getString("Beschreibung"));
								t = (TextView) panel.findViewById(R.id.dauer_a_dalsi);
								String Genre = film.getString("Genre");
								String fsk = film.getString("FSK");
								String dauer = film.getString("Dauer");
								t.setText(Genre + ", " + fsk + "; Dauer: " + dauer);
							} catch (Exception e) {
								cc.error(e);
							}
						}
					});
				} catch (JSONException e) {
					cc.error(e);
				}
				// Reached even after a JSONException, because that exception is caught above. The
				// indicator is hidden either way.
				hideWorkIndicator();
			}
		}, true);
		showWorkIndicator();
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
		viewFlipper.setOutAnimation(instance, R.anim.push_left_out);
		viewFlipper.setInAnimation(instance, R.anim.push_left_in);
		viewFlipper.setDisplayedChild(18);
		screenHistory.add(17);
	}

	/**
	 * Acts only if the film list is not already shown. The check compares list references, so
	 * pressing the button again does not close the list.
	 */
	public void buttonFilterFilmPressed(View v) {
		if (currentKinoFilterAdapter == null
				|| currentKinoFilterAdapter.objs != filmNamesList) {
			findViewById(R.id.kino_list).setVisibility(View.GONE);
			findViewById(R.id.kino_nav_panel).setVisibility(View.GONE);
			ListView lv = (ListView) findViewById(R.id.kino_filter_list);
			lv.setVisibility(View.VISIBLE);
			currentKinoFilterAdapter = new SpinnerFilmAdapter(instance, filmNamesList);
			lv.setAdapter(currentKinoFilterAdapter);
			View w = findViewById(R.id.spinnerFilms);
			((ImageView) w.findViewById(R.id.header_arrow))
					.setImageResource(R.drawable.arrow_d);
			((ImageView) findViewById(R.id.spinnerKinos).findViewById(R.id.header_arrow))
					.setImageResource(R.drawable.arrow_r);
		}
	}

	/**
	 * The adapter's list reference decides whether the film or the kino filter changes.
	 * currentKinoFilterAdapter must be non-null here.
	 */
	public void itemPressed(View w) {
		// list position 0 is the "show all" entry, so it maps to -1
		int value = Integer.parseInt(w.getTag().toString()) - 1;
		findViewById(R.id.kino_list).setVisibility(View.VISIBLE);
		findViewById(R.id.kino_nav_panel).setVisibility(View.VISIBLE);
		((ListView) findViewById(R.id.kino_filter_list)).setVisibility(View.GONE);
		ImageView iw = (ImageView) findViewById(R.id.spinnerKinos).findViewById(R.id.header_arrow);
		iw.setImageResource(R.drawable.arrow_r);
		iw = (ImageView) findViewById(R.id.spinnerFilms).findViewById(R.id.header_arrow);
		iw.setImageResource(R.drawable.arrow_r);
		if (currentKinoFilterAdapter.objs == filmNamesList) {
			filterFilm = value;
			updateFilmList(KinoFilterChange.film);
		} else {
			filterKino = value;
			updateFilmList(KinoFilterChange.kino);
		}
		// Clearing the adapter lets the next filter-button press open its list again.
		currentKinoFilterAdapter = null;
	}

	public void buttonFilterKinoPressed(View v) {
		if (currentKinoFilterAdapter == null
				|| currentKinoFilterAdapter.objs != kinoNamesList) {
			findViewById(R.id.kino_list).setVisibility(View.GONE);
			findViewById(R.id.kino_nav_panel).setVisibility(View.GONE);
			ListView lv = (ListView) findViewById(R.id.kino_filter_list);
			lv.setVisibility(View.VISIBLE);
			currentKinoFilterAdapter = new SpinnerFilmAdapter(instance, kinoNamesList);
			lv.setAdapter(currentKinoFilterAdapter);
			View w = findViewById(R.id.spinnerKinos);
			((ImageView) w.findViewById(R.id.header_arrow))
					.setImageResource(R.drawable.arrow_d);
			((ImageView) findViewById(R.id.spinnerFilms).findViewById(R.id.header_arrow))
					.setImageResource(R.drawable.arrow_r);
		}
	}

	public void cedulkaPressed(View v) {
		// aboRemind defaults to true, so the dialog keeps appearing until that preference is
		// stored as false.
		boolean ask = getPreferences(Context.MODE_PRIVATE).getBoolean("aboRemind", true);
		if (ask) {
			showAboDialog();
		} else {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(AppEnv.URL_PREMIUM));
			startActivity(browserIntent);
		}
	}

	class SpinnerFilmAdapter extends ArrayAdapter<String> {

		public SpinnerFilmAdapter(Context context, List<String> objects) {
			super(context, R.layout.spinneritem, R.id.spinner_text, objects);
			objs = objects;
		}

		public List<String> objs;

		/**
		 * Each row is tagged with its position as a string. itemPressed parses this tag to pick
		 * the filter value.
		 */
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			View w = super.getView(position, convertView, parent);
			w.setTag("" + position);
			return w;
		}
	}

	enum KinoFilterChange {
		none, film, kino
	}

}
