package de.tortador.newsapp;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import cz.galrirex.denik.MainScrollView;
import cz.galrirex.denik.TableHeader;
import cz.galrirex.denik.TableRow;
import cz.galrirex.denik.ViewFlipper;

import de.elvedex.app.R;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the Kino and search parts of this activity are here: Kino uses flipper child and worker
 * context 17, search uses context 16.
 */
public class MainActivity extends Activity implements Runnable, Constants, IDebugSwitch {
	public static MainActivity instance;
	
	public DataManager dataManager;
	private ArrayList<Integer> screenHistory = new ArrayList<Integer>();
	protected int filterKino;
	protected int filterFilm;
	public List<String> filmNamesList = new ArrayList<String>();
	public List<String> filmIDList = new ArrayList<String>();
	public List<String> kinoNamesList = new ArrayList<String>();
	public List<String> kinoIDList = new ArrayList<String>();
	private List<JSONObject> searchResultForFilmList;
	private String searchResultForFilmList_kinoID;
	private List<JSONObject> searchResultForKinoList;
	private String searchResultForKinoList_filmID;
	private MainScrollView suchenScrollView;
	boolean silentSpinnerAdapterEvents;
	private ExpandableListView kinoScreenListView;
	private ArrayList<TableRow> meinOrtRows = new ArrayList<TableRow>();
	private LinearLayout ortPlaceHolder;
	private Map<String, KinoDay> kinoScreenDisplayedList;
	ViewFlipper main_viewflipper;
	enum KinoFilterChange{none,film,kino};
	/**
	 * A background job tied to a screen context so that older jobs for the same screen can be
	 * stopped before a new one starts.
	 */
	public abstract class WorkerThread extends Thread {
		private boolean canceled;
		private int contextId;

		/**
		 * Registers itself in bgTasks only for as long as it runs. Any Throwable from doWork is
		 * logged instead of escaping, so the remove below still runs.
		 */
		@Override
		public final void run() {
			bgTasks.add(this);
			try {
				if (!isCanceled())
					doWork();
			} catch (Throwable e) {
				log("WorkerThread: " + e);
			}
			bgTasks.remove(this);

		}

		public WorkerThread(int cxId) {
			this.contextId = cxId;
		}

		public boolean isCanceled() {
			return this.canceled;
		}

		/**
		 * Sets a flag and nothing else; the thread is not interrupted, so doWork has to check
		 * isCanceled() itself at the points where stopping matters.
		 */
		public void cancel() {
			this.canceled = true;
		}

		public int getContextId() {
			return this.contextId;
		}

		protected abstract void doWork();
	}

	/**
	 * Loads data only the first time, while the list view has never been filled; later visits just
	 * show child 17 again.
	 */
	public void kinoPressed(View v) {
		final ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
		if (viewFlipper.getDisplayedChild() != 17) {
			viewFlipper.setOutAnimation(instance, R.anim.flip_out);
			viewFlipper.setInAnimation(instance, R.anim.flip_in);
			viewFlipper.setDisplayedChild(17);
			screenHistory.add(Integer.valueOf(0));
			setTopbarTitle(findViewById(R.id.regionview), "Kino", null);
			EasyTracker.getTracker().trackPageView("/Kino");
			if (kinoScreenListView == null) {
				cancelBgTasksFor(17);
				WorkerThread worker = new WorkerThread(17) {
					@Override
					public void doWork() {
						sleep250();
						sleep250();
						if (!isCanceled()) {
							try {
								if (kinoScreenListView == null
										|| dataManager.getKinoList() == null
										|| dataManager.getFilmList() == null) {
									dataManager.getKinos();
									dataManager.getFilms();
								}
								kinoNamesList.clear();
								// Index 0 of each names list is the "all" entry, so names are
								// shifted by one against the ID lists: kinoNamesList.get(i + 1)
								// belongs to kinoIDList.get(i).
								kinoNamesList.add(getString(R.string.alle_kinos));
								kinoIDList.clear();
								for (JSONObject o : dataManager.getKinoList()) {
									try {
										final String s = o.getString("Ort")
												+ ": " + o.getString("Name");
										kinoNamesList.add(s);
										kinoIDList.add(o.getString("ID"));
									} catch (JSONException e) {
									}
								}
								filmNamesList.clear();
								filmNamesList.add(getString(R.string.alle_filme));
								filmIDList.clear();
								for (JSONObject o : dataManager
										.getFilmList()) {
									try {
										final String s = o.getString("Titel");
										filmNamesList.add(s);
										filmIDList.add(o.getString("ID"));
									} catch (JSONException e) {
									}
								}
								// On first load with no filter chosen, restore the last selected
								// cinema and narrow the film list to films that cinema shows, one
								// entry per FilmId.
								if (filterFilm==-1 && filterKino==-1 && dataManager.getSelectedCinemaID().length()>0) {
									filterKino=dataManager.selectLastKino();
									if (filterKino>=0) {
										searchResultForFilmList_kinoID = kinoIDList.get(filterKino);
										searchResultForFilmList = MainActivity.this
												.dataManager.getKino(
														searchResultForFilmList_kinoID,
														null,
														100,
														0);
										filmNamesList.clear();
										filmNamesList.add(getString(R.string.alle_filme));
										filmIDList.clear();
										for (JSONObject o : searchResultForFilmList) {
											try {
												final String id = o
														.getString("FilmId");
												if (!filmIDList.contains(id)) {
													final String s = o
															.getString("FilmTitel");
													filmNamesList
															.add(s);
													filmIDList.add(id);
												}
											} catch (JSONException e) {
											}
										}
									}
								}
								final TreeMap<String, KinoDay> searchResult = dataManagergetKino2(
										filterKino,
										filterFilm,
										100, 0);
								if (searchResult == null) {
									hideWorkIndicator();
								} else {
									hideWorkIndicator();
									if (!isCanceled())
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													fillKinoScreen(searchResult);
													
													if (filterKino>=0) {
														final TextView tv = (TextView) MainActivity.this
																.findViewById(R.id.spinnerKinos)
																.findViewById(
																		R.id.header_textview);
														// +1 skips the "all cinemas" entry at the head of
														// the names list.
														String kino = kinoNamesList
																.get(filterKino + 1);
														tv.setText(kino);
													}
												} catch (Exception ex) {
												}
											}
										});
								}
							} catch (Exception e) {
								hideWorkIndicator();
							}
						}
					}
				};
				worker.setDaemon(true);
				worker.start();
				showWorkIndicator();
			}
		}
	}

	/**
	 * Turns spinner indexes into IDs; -1 means no filter and is passed on as a null ID.
	 */
	protected TreeMap<String, KinoDay> dataManagergetKino2(int filterKinoIndex,
			int filterFilmIndex, int limit, int offset)
			throws JSONException {
		String filmID=null;
		if (filterFilmIndex!=-1) {
			filmID=filmIDList.get(filterFilmIndex);
		}
		String kinoId=null;
		if (filterKinoIndex!=-1) {
			kinoId=kinoIDList.get(filterKinoIndex);
		}
		return dataManager.getKino2(kinoId, filmID, limit, offset);
	}

	private void fillSuchenScreen(ArrayList<JSONObject> searchResult) {
		if (suchenScrollView==null) {
			suchenScrollView = (MainScrollView) findViewById(R.id.suchen_scroll_view);
		}
		final LinearLayout panel = (LinearLayout) findViewById(R.id.suchen_scroll_view_content);
		panel.removeAllViews();
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		suchenScrollView.unloadImages();
		suchenScrollView.rows.removeAllElements();
		
		int index=0;
		for (JSONObject obj: searchResult) {
			TableRow row = (TableRow) inflater.inflate(R.layout.tablerow,
					panel, false);
			row.setHideImageIfEmpty(true);
			index++;
			row.setArticle(obj, index-1, searchResult);
			// The last row gets no separator line below it.
			if (index == searchResult.size()) {
				final LinearLayout separator = (LinearLayout) row
						.findViewById(R.id.row_separator);
				separator.setVisibility(View.GONE);
			}
			row.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, Tools.pixelsToDip(80)));
			panel.addView(row);
			
			suchenScrollView.rows.add(row);
			// Images are loaded only for the first five rows, indexes 1 to 5.
			if (index<=5) {//we dont need more images
				row.loadImage(null);
			}
		}
		
		suchenScrollView.reset();
		
		if (searchResult==null || searchResult.size()==0) {
			notifyUser("Keine Treffer");
		}
	}

	private void fillKinoScreen(Map<String, KinoDay> searchResult) {
		if (kinoScreenListView == null) {
			kinoScreenListView = (ExpandableListView) findViewById(R.id.kino_list);
		}
		final LinearLayout panel = (LinearLayout) findViewById(R.id.kino_nav_panel);
		panel.removeAllViews();
		int index=0;
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		final Iterator<KinoDay> it = searchResult.values().iterator();
		while (it.hasNext()) {
			final KinoDay kd = it.next();
			final Button navButton = (Button) getLayoutInflater().inflate(R.layout.kinonavitem, null);
			// 44 dip in pixels for this screen, e.g. 88 px at density 2.0; the cast drops any
			// fraction.
			navButton.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 44, dm)));
			// The first day is labelled with the R.string.dnes text rather than its date.
			if (index == 0) {
				navButton.setText(getString(R.string.dnes));
			} else {
				navButton.setText(kd.date);
			}
			panel.addView(navButton);
			index++;
			// The tag is the zero-based position of the day as a string, e.g. "0" for the first
			// button.
			navButton.setTag(""+(index-1));
			// Separators go only between buttons, never after the last one.
			if (it.hasNext()) {
				final LinearLayout separator = new LinearLayout(instance);
				separator.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 1));
				separator.setBackgroundColor(getResources().getColor(
						R.color.lightgray));
				panel.addView(separator);
			}
		}
		KinoFilmAdapter kinoAdapter = new KinoFilmAdapter(searchResult, this);
		// Stays true while the adapter is replaced and groups are expanded, so code reading this
		// flag can tell these events apart from user actions.
		silentSpinnerAdapterEvents=true;
		kinoScreenDisplayedList = searchResult;
		kinoScreenListView.setAdapter(kinoAdapter);
		int groupCount = kinoAdapter.getGroupCount();
		for(int i=groupCount-1; i >=0; i--) {
		    kinoScreenListView.expandGroup(i);
		}
		silentSpinnerAdapterEvents=false;
	}

	protected void updateFilmList(final KinoFilterChange changeType) {
		cancelBgTasksFor(17);
		showWorkIndicator();
		WorkerThread worker = new WorkerThread(17) {
			@Override
			public void doWork() {
				if (!isCanceled()) {
					try {
						final TreeMap<String, KinoDay> searchResult = dataManagergetKino2(filterKino, filterFilm,
								100, 0);
						// With both filters set, only the list for the other spinner is fetched
						// again: a cinema change reloads its films, a film change reloads the
						// cinemas showing it.
						if (filterKino>=0 && filterFilm>=0) {
							if (changeType==KinoFilterChange.kino) {
								searchResultForFilmList_kinoID = kinoIDList.get(filterKino);
								searchResultForFilmList = MainActivity.this.dataManager.getKino(searchResultForFilmList_kinoID, null,
										100, 0);
								dataManager.setSelectedCinemaID(searchResultForFilmList_kinoID);
							}
							if (changeType==KinoFilterChange.film) {
								searchResultForKinoList_filmID = filmIDList.get(filterFilm);
								searchResultForKinoList = MainActivity.this.dataManager.getKino(null, searchResultForKinoList_filmID,
										100, 0);
							}
						}
						else {
							searchResultForFilmList = null;
							searchResultForKinoList = null;
							if (changeType == KinoFilterChange.kino && filterKino>=0) {
								dataManager.setSelectedCinemaID(kinoIDList.get(filterKino));
							}
						}
						// The ID is kept before the lists are rebuilt, so the selection can be
						// found again by ID and not by its old index.
						String oldFilterKino = null;
						if (filterKino>=0) {
							oldFilterKino = kinoIDList.get(filterKino);
						}
						kinoNamesList.clear();
						kinoNamesList.add(getString(R.string.alle_kinos));
						kinoIDList.clear();
						// With no film filter every cinema is offered; otherwise only cinemas that
						// show the chosen film, one entry per KinoId.
						if (filterFilm==-1) {
							for (JSONObject o: dataManager.getKinoList()) {
								try {
									final String s = o.getString("Ort")+": "+o.getString("Name");
									kinoNamesList.add(s);
									kinoIDList.add(o.getString("ID"));
								} catch (JSONException e) {
								}
							}
						}
						else {
							if (searchResultForKinoList!=null) {
								for (JSONObject o: searchResultForKinoList) {
									try {
										String id = o.getString("KinoId");
										if (!kinoIDList.contains(id)) {
											final String s = o.getString("KinoOrt")+": "+o.getString("KinoName");
											kinoNamesList.add(s);
											kinoIDList.add(id);
										}
									} catch (JSONException e) {
									}
								}
							} else {
								Iterator<KinoDay> it = searchResult.values().iterator();
								while (it .hasNext()) {
									KinoDay kd = it.next();
									for (JSONObject o: kd.films) {
										try {
											String id = o.getString("KinoId");
											if (!kinoIDList.contains(id)) {
												final String s = o.getString("KinoOrt")+": "+o.getString("KinoName");
												kinoNamesList.add(s);
												kinoIDList.add(id);
											}
										} catch (JSONException e) {
										}
									}
								}
							}
						}
						// Yields -1 ("all") when no cinema was selected (indexOf(null)) or when
						// the old cinema is no longer in the new list.
						filterKino=kinoIDList.indexOf(oldFilterKino);
						
						// The film list is rebuilt after the cinema list because it depends on the
						// filterKino value just recomputed.
						String oldFilmFilter=null;
						if (filterFilm>=0) {
							oldFilmFilter = filmIDList.get(filterFilm);
						}
						filmNamesList.clear();
						filmNamesList.add(getString(R.string.alle_filme));
						filmIDList.clear();
						// With no cinema filter every film is offered; otherwise only films shown
						// in the chosen cinema, one entry per FilmId.
						if (filterKino==-1) {
							for (JSONObject o: dataManager.getFilmList()) {
								try {
									final String s = o.getString("Titel");
									filmNamesList.add(s);
									filmIDList.add(o.getString("ID"));
								} catch (JSONException e) {
								}
							}
						}
						else {
							if (searchResultForFilmList!=null) {
								for (JSONObject o: searchResultForFilmList) {
									try {
										String id = o.getString("FilmId");
										if (!filmIDList.contains(id)) {
											final String s = o.getString("FilmTitel");
											filmNamesList.add(s);
											filmIDList.add(id);
										}
									} catch (JSONException e) {
									}
								}
							} else {
								Iterator<KinoDay> it = searchResult.values().iterator();
								while (it .hasNext()) {
									KinoDay kd = it.next();
									for (JSONObject o: kd.films) {
										try {
											String id = o.getString("FilmId");
											if (!filmIDList.contains(id)) {
												final String s = o.getString("FilmTitel");
												filmNamesList.add(s);
												filmIDList.add(id);
											}
										} catch (JSONException e) {
										}
									}
								}
							}
						}
						filterFilm=filmIDList.indexOf(oldFilmFilter);
						hideWorkIndicator();
						if (!isCanceled())
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (filterKino == -1) {
											final TextView tv = (TextView) MainActivity.this
													.findViewById(R.id.spinnerKinos)
													.findViewById(
															R.id.header_textview);
											tv.setText(getString(R.string.alle_kinos2));
										} else {
											final TextView tv = (TextView) MainActivity.this
													.findViewById(R.id.spinnerKinos)
													.findViewById(
															R.id.header_textview);
											// +1 skips the "all cinemas" entry, which has no ID.
											String kino = kinoNamesList
													.get(filterKino + 1);
											tv.setText(kino);
											EasyTracker.getTracker()
													.trackPageView("/Kino/"+kino);
										}
										if (filterFilm == -1) {
											final TextView tv = (TextView) MainActivity.this
													.findViewById(R.id.spinnerFilms)
													.findViewById(
															R.id.header_textview);
											tv.setText(getString(R.string.alle_filme2));
										} else {
											final TextView tv = (TextView) MainActivity.this
													.findViewById(R.id.spinnerFilms)
													.findViewById(
															R.id.header_textview);
											tv.setText(filmNamesList.get(filterFilm + 1));
										}
										fillKinoScreen(searchResult);
									} catch (Exception ex) {
									}
								}
							});
					} catch (Exception e) {
						hideWorkIndicator();
					}
				}
			}
		};
		worker.setDaemon(true);
		worker.start();
	}

	public void buttonDoSuchenPressed(View v) {
		final String searchText = ((EditText)findViewById(R.id.suchen_text_field)).getText().toString();
		// At least two characters after trimming are required, so " a " is rejected.
		if (searchText!=null && searchText.trim().length()>=2) {
			cancelBgTasksFor(16);
			final EditText et = (EditText) findViewById(R.id.suchen_text_field);
			// Hides the soft keyboard so the results are not covered.
			InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			WorkerThread worker = new WorkerThread(16) {
				@Override
				public void doWork() {
					sleep250();
					if (!isCanceled()) {
						try {
							final ArrayList<JSONObject> searchResult = dataManager.getSearch(searchText);
							hideWorkIndicator();
							if (!isCanceled())
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											fillSuchenScreen(searchResult);
										} catch (Exception ex) {
										}
									}
								});
						} 
						catch (Exception e) {
							hideWorkIndicator();
							log("buttonDoSuchenPressed() failed: "+e);
						}
					}
				}
			};
			worker.setDaemon(true);
			worker.start();
			showWorkIndicator();
		}
		else {
			notifyUser(getString(R.string.search_text_empty));
		}
	}
	
	/**
	 * Posted to the UI thread, so it can be called from worker threads.
	 */
	public void notifyUser(final String string) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(instance, string, Toast.LENGTH_SHORT).show();
			} 
		});
	}

	public void notifyUserLT(final String string) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(instance, string, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	protected void updateMeinOrtMainPageSection(final JSONObject newOrtData) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					TableHeader header= (TableHeader) ortPlaceHolder;

					TextView tv = (TextView)header.findViewById(R.id.header_textview);
					tv.setText(getString(R.string.mein_ort_prefix)+" "+MainActivity.this.dataManager.getSelectedDenikName());
					header.setVisibility(View.VISIBLE);
					
					JSONArray articles = newOrtData.getJSONArray("Artikel");
					List<JSONObject> arr = DataManager.array2list(articles);
					int count = arr.size();
					// At most four articles are shown; meinOrtRows must hold at least that many
					// rows.
					if (count>4)
						count=4;
					// hide all rows first, so rows left over from a longer list disappear
					for (int i=0;i<meinOrtRows.size();i++) {
						final TableRow row = meinOrtRows.get(i);
						row.setVisibility(View.GONE);
					}
					for (int i=0;i<count;i++) {
						JSONObject obj = arr.get(i);
						final TableRow row = meinOrtRows.get(i);
						row.setVisibility(View.VISIBLE);
						row.setArticle(obj, i, arr);
						row.loadImage(null);
						// Only the last shown row loses its separator, e.g. row 2 when three
						// articles exist.
						row.findViewById(R.id.row_separator).setVisibility(i==count-1?View.GONE:View.VISIBLE);
					}
									
				} catch (Exception e) {
					cc.error(e);
				}
			}
		});
	}
	
}
