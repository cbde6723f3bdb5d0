package de.tortador.newsapp;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import cz.galrirex.denik.PageWeatherControl;
import cz.galrirex.denik.ViewFlipper;

import de.elvedex.app.R;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements Runnable, Constants,
		IDebugSwitch {

	/**
	 * Background task listed in bgTasks while it runs. doWork() is skipped if the task was
	 * cancelled before it started. Any Throwable is logged, so the thread always removes itself.
	 * After start, cancellation takes effect only where doWork() polls isCanceled(). The context
	 * id matches the flipper child the task fills: 5 for the ort page, 7 for the gallery.
	 */
	public abstract class WorkerThread extends Thread {
		private int contextId;

		public WorkerThread(int cxId) {
			contextId = cxId;
		}

		/**
		 * final, so subclasses cannot skip the registration and removal around doWork().
		 */
		public final void run() {
			MainActivity.this.bgTasks.add(this);
			try {
				if (!this.isCanceled()) {
					this.doWork();
				}
			} catch (Throwable th) {
				MainActivity.log("WorkerThread: " + th);
			}

			MainActivity.this.bgTasks.remove(this);
		}

		private boolean canceled;

		protected abstract void doWork();

		public boolean isCanceled() {
			return canceled;
		}

		public void cancel() {
			this.canceled = true;
		}

		public int getContextId() {
			return contextId;
		}

	}

	private Display display;
	private ArrayList<Integer> screenHistory = new ArrayList<Integer>();

	private WebSettings.TextSize[] TEXT_SIZE = new WebSettings.TextSize[] {
			WebSettings.TextSize.SMALLEST, WebSettings.TextSize.SMALLER,
			WebSettings.TextSize.NORMAL, WebSettings.TextSize.LARGER,
			WebSettings.TextSize.LARGEST };

	private WebView articleWebView;

	private CheckBox pushCB;

	// article shared via social networks
	private JSONObject lastArticle;

	// buffer for remembering for article for saving
	private String lastArticleData;

	public static MainActivity instance;

	private String denikSelectionAction;

	private ShareManager shareManager;

	boolean autoRegisterPush;

	public DataManager dataManager;

	ViewFlipper main_viewflipper;

	private PageWeatherControl ortWeatherControl;

	private static String CACHE_DIR;

	/**
	 * Entries are dropped once their URL string is no longer referenced elsewhere. cached() locks
	 * the map before reading it.
	 */
	private static WeakHashMap<String, Bitmap> imageCache = new WeakHashMap<String, Bitmap>();

	public void helpPressed(View _null) {

		int displayWidth = display.getWidth();

		int i1 = R.drawable.help1;
		Bitmap b =  BitmapFactory.decodeResource(getResources(), i1);
		float ratio = (float)b.getWidth()/b.getHeight();
		ImageView iv = (ImageView)findViewById(R.id.nap1);
		// Keeps the picture's aspect ratio at full width (-1 is MATCH_PARENT). A 480 px wide
		// display and an 800x400 image (ratio 2.0) give a height of 240.
		int height= Math.round(displayWidth/ratio);
		iv.setLayoutParams(new LinearLayout.LayoutParams(-1, height));
		iv.setImageBitmap(b);

		
		int i2 = R.drawable.help2;
		b =  BitmapFactory.decodeResource(getResources(), i2);
		ratio = (float)b.getWidth()/b.getHeight();
		iv = (ImageView)findViewById(R.id.nap2);
		height= Math.round(displayWidth/ratio);
		iv.setLayoutParams(new LinearLayout.LayoutParams(-1, height));
		iv.setImageBitmap(b);
		
		
		int i3 = R.drawable.help3;
		b =  BitmapFactory.decodeResource(getResources(), i3);
		ratio = (float)b.getWidth()/b.getHeight();
		 iv = (ImageView)findViewById(R.id.nap3);
		height= Math.round(displayWidth/ratio);
		iv.setLayoutParams(new LinearLayout.LayoutParams(-1, height));
		iv.setImageBitmap(b);

		int i4 = R.drawable.help4;
		b =  BitmapFactory.decodeResource(getResources(), i4);
		ratio = (float)b.getWidth()/b.getHeight();
		 iv = (ImageView)findViewById(R.id.nap4);
		 height= Math.round(displayWidth/ratio);
		 iv.setLayoutParams(new LinearLayout.LayoutParams(-1, height));
		iv.setImageBitmap(b);

		findViewById(R.id.help_panel).setVisibility(View.GONE);
		findViewById(R.id.help_help_panel).setVisibility(View.VISIBLE);

		// switch to helpView
		ViewFlipper vf = ((ViewFlipper) findViewById(R.id.main_viewflipper));
		vf.setOutAnimation(MainActivity.instance, R.anim.push_left_out);
		vf.setInAnimation(MainActivity.instance, R.anim.push_left_in);
		vf.setDisplayedChild(12);
		// Back leads to child 10, not to the screen shown before.
		screenHistory.add(10);
	}

	public void connectionSettingsPressed(View _null) {

		((RadioGroup) findViewById(R.id.radioGroup1))
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						SharedPreferences.Editor e = dataManager
								.getPreferences().edit();
						e.putString("connectionPreferences",
								checkedId == R.id.radioOnlyWifi ? "wifi"
										: "any");
						e.commit();
					}
				});

		// The listener is attached before check() below, so checking a button fires it and commits
		// the preference again. Any stored value other than "any", including none, is therefore
		// rewritten as "wifi".
		String value = dataManager.getUserConnectionPreferences();
		if ("any".equals(value)) {
			((RadioGroup) findViewById(R.id.radioGroup1))
					.check(R.id.radioAllTypes);
		} else {
			((RadioGroup) findViewById(R.id.radioGroup1))
					.check(R.id.radioOnlyWifi);
		}

		ViewFlipper vf = ((ViewFlipper) findViewById(R.id.main_viewflipper));
		vf.setOutAnimation(MainActivity.instance, R.anim.push_left_out);
		vf.setInAnimation(MainActivity.instance, R.anim.push_left_in);
		vf.setDisplayedChild(15);
		// Back leads to child 10, not to the screen shown before.
		screenHistory.add(10);
	}

	public void denikRowPressed(View v) {

		// tag format: "landID-ortID" or "landID"
		String regionDenikStr = (String) v.getTag().toString();
		int i = regionDenikStr.indexOf('-');

		// "a" opens the tapped paper's news page. Any other action stores it as the selected paper
		// and goes back.
		if ("a".equals(denikSelectionAction)) {

			int landID = -1;
			// -564 marks "no ort". A tag without '-' keeps it, and the whole land's URL is loaded.
			// An ort of -1 taken from the tag opens nothing.
			int ortID = -564;

			if (i != -1) {
				landID = Integer.decode(regionDenikStr.substring(0, i));
				ortID = Integer.decode(regionDenikStr.substring(i + 1,
						regionDenikStr.length()));
			} else {
				landID = Integer.decode(regionDenikStr);
			}

			if (landID != -1 && ortID != -1) {
				clearOrtPage();

				ViewFlipper vf = ((ViewFlipper) findViewById(R.id.main_viewflipper));
				vf.setOutAnimation(MainActivity.instance, R.anim.push_left_out);
				vf.setInAnimation(MainActivity.instance, R.anim.push_left_in);
				vf.setDisplayedChild(5);

				setTopbarTitle(findViewById(R.id.ort_view),
						dataManager.getNameForDenik(landID, ortID), null);

				final int landID0 = landID;
				final int ortID0 = ortID;

				/* Executed in bg thread: */
				WorkerThread ortTask = new WorkerThread(5) {
					@Override
					public void doWork() {
						sleep250();

						if (isCanceled()) {
							return;
						}

						try {
							final String LAND;
							final String URL;

							LAND = (String) dataManager.getLands().get(landID0);
							if (ortID0 == -564) {
								URL = dataManager.getLandUrl(LAND);
							} else {
								// The ort list is read one position past ortID.
								URL = (String) dataManager.getLandOrts(LAND).get(
										ortID0 + 1);
							}

							final JSONObject data = JSONParserparseObj(URL);

							final String ortName = dataManager.getNameForDenik(landID0,
									ortID0);

							final JSONObject weatherData = dataManager.getPnpWeatherFor(ortName);

							final JSONArray days = ensureWeatherImages(weatherData);
							
							
							// Hidden before the cancel check, so the indicator is cleared even
							// when the result is dropped.
							hideWorkIndicator();

							if (isCanceled()) {
								return;
							}

							if (data != null) {
								runOnUiThread(new Runnable() {
									public void run() {
										updateOrtNewsTitle(ortName);
										fill_ORT_Table(data, ortName, days);
									}
								});
							}
						} catch (Exception e) {
							hideWorkIndicator();
							cc.error(e);
						}
					}
				};

				// Daemon, so a pending load does not keep the process alive at exit.
				ortTask.setDaemon(true);
				ortTask.start();
				// Shown after start(). The task calls sleep250() first, before it can hide the
				// indicator.
				showWorkIndicator();
			}

		} else {
			if (i != -1) {
				dataManager.setSelectedDenik(Integer.decode(regionDenikStr
						.substring(0, i)), Integer.decode(regionDenikStr
						.substring(i + 1, regionDenikStr.length())));
			} else {
				dataManager.setSelectedDenik(Integer.decode(regionDenikStr),
						-564);
			}
			// update selection text in main view
			TextView tv = (TextView) findViewById(R.id.my_denik_textview);
			tv.setText(dataManager.getSelectedDenikName());

			// ask about push
			boolean askPushStatus = dataManager.wasAskedPush;
			askAboutPush();

			// inform user
			Tools.setInfoMessageWithCloseButton(getString(R.string.denik_selected), this);

			// come back
			handleBackKeyPress(null);

			// The section reload runs only for a valid, changed selection.
			if (dataManager.selectedDenikValidAndChanged() && !askPushStatus) {
				runTask(new Runnable() {
					public void run() {
						try {
							sleep250();
							sleep250();

							if (dataManager.getSelectedRegion() != -1
									&& dataManager.getSelectedDenik() != -1) {
								final String LAND;
								final String URL;

								int landID = dataManager.getSelectedRegion();
								int ortID = dataManager.getSelectedDenik();

								LAND = (String) dataManager.getLands().get(
										landID);
								if (ortID == -564) {
									URL = dataManager.getLandUrl(LAND);
								} else {
									URL = (String) dataManager.getLandOrts(
											LAND).get(ortID + 1);
								}

								updateMeinOrtMainPageSection(JSONParserparseObj(URL));
							}
						} catch (Exception e) {
							cc.error(e);
						}
					}
				}, true);

			}

		}
	}

	private void askAboutPush() {
		// question for push
		if (!dataManager.wasAskedPush) {
			// Set before the dialog is shown, so the question is asked at most once, even if it is
			// dismissed without an answer.
			dataManager.setAskedPush(true);

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Yes button clicked
						dialog.dismiss();
						pushCB.setChecked(true);
						if (getPushToken() != null) {
							runTask(new Runnable() {
								public void run() {
									dataManager
											.pnpRegisterPush(getPushToken());
								}
							}, true);
						} else {

							// With no push token yet, the consent is kept as the autoRegisterPush
							// flag and persisted.
							autoRegisterPush = true;
							dataManager.setBooleanProp("autoRegisterPush",
									autoRegisterPush);
						}
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// No button clicked
						dialog.dismiss();
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(
					MainActivity.instance);
			builder.setMessage(this.getString(R.string.push_startup_question))
					.setPositiveButton(this.getString(R.string.yes),
							dialogClickListener)
					.setNegativeButton(this.getString(R.string.no),
							dialogClickListener).show();
		}
	}

	public void letterSizePlus(View _null) {
		int selectedTextSize = dataManager.getSelectedFontSize();

		selectedTextSize++;
		// Clamps the stored index to 0..4, the bounds of TEXT_SIZE.
		if (selectedTextSize > TEXT_SIZE.length - 1) {
			selectedTextSize = TEXT_SIZE.length - 1;
		}
		WebSettings wst = articleWebView.getSettings();
		wst.setTextSize(TEXT_SIZE[selectedTextSize]);
		dataManager.setSelectedFontSize(selectedTextSize);
	}

	public void letterSizeMinus(View _null) {
		int selectedTextSize = dataManager.getSelectedFontSize();

		selectedTextSize--;
		// Lower bound of the same 0..4 range.
		if (selectedTextSize < 0) {
			selectedTextSize = 0;
		}
		WebSettings wst = articleWebView.getSettings();
		wst.setTextSize(TEXT_SIZE[selectedTextSize]);
		dataManager.setSelectedFontSize(selectedTextSize);
	}

	public void sharePressed(View v) {

		final Dialog dialog = new Dialog(MainActivity.this, R.style.custom_dialog);
				dialog.setContentView(R.layout.share_dialog);

				
				Button b = (Button) dialog.findViewById(R.id.button_share_facebook);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						shareManager.shareFacebook(lastArticle);

						}
				});
		
				
				b = (Button) dialog.findViewById(R.id.button_share_twitter);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						shareManager.shareTwitter(lastArticle);

						}
				});
				

				b = (Button) dialog.findViewById(R.id.button_share_email);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						shareManager.shareEmail(lastArticle);

						}
				});

				b = (Button) dialog.findViewById(R.id.button_share_gplus);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						shareManager.shareGooglePlus(lastArticle);

						}
				});
				
				b = (Button) dialog.findViewById(R.id.button_share_sms);
				// Only the last three buttons are null-checked. share_dialog must contain the
				// first four.
				if (b!=null) {
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							shareManager.shareSMS(lastArticle);
	
						}
					});
				}

				b = (Button) dialog.findViewById(R.id.button_share_urlcopy);
				if (b!=null) {
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							shareManager.shareCopyToClipboard(lastArticle);
	
						}
					});
				}
					
				b = (Button) dialog.findViewById(R.id.button_cancel);
				if (b!=null) {
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
				
				dialog.show();
	}

	protected void alertNoConnection() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Toast.makeText(MainActivity.this,
						getString(R.string.noconnection), Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	public void saveArticlePressed(View v) {
		// On failure the exception is dropped and the button stays as it was, since it is toggled
		// only after saving succeeds. Clearing savedArticlesTableFilled makes the saved list
		// refill next time.
		try {
			dataManager.saveArticle(lastArticle, lastArticleData);
			savedArticlesTableFilled = false;
			hideShowSaveArticleButton(true);
		} catch (Exception e) {
		}
	}

	public void unsaveArticlePressed(View v) {
		// Toggled before removal, so the button changes even if the article has no "link".
		hideShowSaveArticleButton(false);

		try {
			dataManager.removeFromSaved(this.lastArticle.getString("link"));
		} catch (JSONException e) {
		}

		savedArticlesTableFilled = false;

	}

	public void splashSkipButtonPressed(View v) {
		this.splashCancelled = true;
	}

	public void bannerPressed(View v) {
	}

	private boolean splashCancelled;

	boolean savedArticlesTableFilled = false;

	public static boolean isSDCardWritable() {
		String state = Environment.getExternalStorageState();
		// read-only or missing media is not writable
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	private boolean isInCenterArea(float x, float y, int viewW, int viewH) {

		// Strictly inside the middle third on both axes, with integer division. For a 300x600
		// view, x must lie in (100, 200) and y in (200, 400).
		if (y > viewH / 3 && y < viewH - (viewH / 3) && x > viewW / 3
				&& x < viewW - (viewW / 3)) {
			return true;
		}

		return false;
	}

	public static void debugToast(String message) {
	}

	public static void debugToastNotImpl() {
		if (MainActivity.instance != null) {

			(MainActivity.instance).runOnUiThread(new Runnable() {
				public void run() {
					Toast mToast = Toast.makeText(MainActivity.instance,
							"jeszcze nie realizowane", Toast.LENGTH_SHORT);
					mToast.show();
				}
			});
		}
	}

	public void viewGaleryPressed(View v) {
		// go to galery view and start fill in proces
		final ViewFlipper vf = ((ViewFlipper) findViewById(R.id.main_viewflipper));
		// Here the current child is pushed, so back returns to where the user came from.
		screenHistory.add(vf.getDisplayedChild());
		clearGalleryView();
		vf.setOutAnimation(instance, R.anim.push_left_out);
		vf.setInAnimation(instance, R.anim.push_left_in);
		vf.setDisplayedChild(7);

		// get galery link from the article data and download the galery
		// in a worker thread
		WorkerThread galleryTask = new WorkerThread(7) {
			public void doWork() {
				sleep250();
				sleep100();

				if (isCanceled()) {
					return;
				}

				try {
					// Fetched once and kept in the field, so saving the same article later reuses
					// it.
					if (lastArticleData == null) {
						// get existing article data
						lastArticleData = dataManager.getArticleData(DataManager
								.resolvePNPLink(lastArticle.getString("link")));
					}

					String galeryId = dataManager
							.getGaleryId(lastArticleData);

					if (isCanceled()) {
						return;
					}

					String link = dataManager.getGalleryLink(galeryId);

					final JSONObject gallery = dataManager.getGalery(link);

					final JSONObject[] data = dataManager
							.getGaleryPictureData(gallery);

					hideWorkIndicator();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fillGaleryView(data, gallery);
						}
					});

				} catch (Exception e) {
					cc.error(e);
					hideWorkIndicator();
				}
			}
		};

		galleryTask.setDaemon(true);
		galleryTask.start();

		showWorkIndicator();
	}

	/**
	 * tests if image is in cache, for use is scroll
	 * 
	 * @param fileUrl
	 *            - image url
	 * @return true if the image is in memory or on disk
	 */
	public static boolean cached(final String fileUrl) {
		// Until an activity instance exists, the static image helpers report a miss or return
		// null.
		if (instance == null) {
			return false;
		}

		synchronized (imageCache) {
			if (imageCache.containsKey(fileUrl)) {
				return true;
			}
		}
		String filename = null;

		// Only URLs with one of the two AppEnv prefixes have a disk name. Others count as not
		// cached.
		filename = bitmapUrl2filename(fileUrl);

		if (filename == null) {
			return false;
		}

		boolean result = false;

		if (isSDCardWritable()) {
			// CACHE_DIR is joined without a separator, so it must end with one. The disk is
			// checked only while media is mounted.
			String fname = CACHE_DIR + filename;

			File saved = new File(fname);

			result = saved.exists();
		}

		return result;
	}

	/**
	 * Drops the known prefix and turns '&' and '=' into '_'. For example, a remainder "id=5&w=2"
	 * becomes "id_5_w_2". Other URLs give null.
	 */
	private static String bitmapUrl2filename(String fileUrl) {
		String filename;
		String tpl = AppEnv.URL_EVO_ANY;
		if (fileUrl.startsWith(tpl)) {
			filename = (fileUrl.substring(tpl.length())).replace('&', '_')
					.replace('=', '_');
		} else {
			tpl = AppEnv.URL_EVO_450;
			if (fileUrl.startsWith(tpl)) {
				filename = (fileUrl.substring(tpl.length())).replace('&', '_')
						.replace('=', '_');
			} else {
				filename = null;
			}
		}
		return filename;
	}

	/**
	 * Tries the cache first when allowed, then downloads. Only a decoded, non-null bitmap is
	 * cached. Any Throwable while downloading or decoding is logged and yields null.
	 */
	public static Bitmap getImage(String url, boolean cacheAllowed,
			boolean diskCacheAllowed) {
		if (instance == null) {
			return null;
		}
		Bitmap b = null;

		if (cacheAllowed) {
			b = getCachedBitmap(url, diskCacheAllowed);
		}

		if (b == null) {
			try {
				URL aURL = new URL(url);

				b = BitmapFactory.decodeStream(aURL.openStream());

				if (b != null && cacheAllowed) {
					cacheBitmap(url, b, null, diskCacheAllowed);
				}
				
			} catch (Throwable  e) {
				cc.error("getImage() error", e);
				b = null;
			}
		}

		return b;
	}

	/**
	 * An overload taking Object, not Activity's getExternalFilesDir(String). It returns the
	 * package folder under external storage without creating it, or null when that storage is not
	 * writable.
	 */
	public File getExternalFilesDir(Object o) {
		if (!Tools.isExternalWritebleStoragePresent()) {
			return null;
		}

		String packageName = MainActivity.instance.getPackageName();

		final File extDir = Environment.getExternalStorageDirectory();

		File targetDir = new File(extDir.getAbsolutePath() + "/Android/data/"
				+ packageName);

		return targetDir;
	}

	public static void info(String message) {
	}

	public static void info(String message, Exception excpt) {
	}

	public static void debug(String message) {
	}

	protected void fillWeatherCell(JSONArray days, View[] dayViews) {
		ortWeatherControl.setVisibility(View.VISIBLE);

		Calendar cal = Calendar.getInstance();
		Date now = new Date();

		// Calendar.DAY_OF_WEEK (Sunday = 1) to index in dayInWeek (Monday = 0)
		int[] daysRemap = new int[] { -1, 6, 0, 1, 2, 3, 4, 5 };

		for (int idx = 0; idx < 7; idx++) {
			// Failures are caught per day, so a missing day or key leaves that cell as it was and
			// the loop continues. days needs at least 7 entries for every cell to fill.
			try {
				View day = dayViews[idx];
				JSONObject dayData = days.getJSONObject(idx);

				TextView title = (TextView) day.findViewById(R.id.wea_banner);
				ImageView weatherAm = (ImageView) day.findViewById(R.id.weaico0);
				ImageView weatherDay = (ImageView) day.findViewById(R.id.weaico1);
				ImageView weatherPm = (ImageView) day.findViewById(R.id.weaico2);
				ImageView weatherNight = (ImageView) day.findViewById(R.id.weaico3);

				TextView t01 = (TextView) day.findViewById(R.id.weainfo01);
				TextView t11 = (TextView) day.findViewById(R.id.weainfo11);
				TextView t21 = (TextView) day.findViewById(R.id.weainfo21);
				TextView t31 = (TextView) day.findViewById(R.id.weainfo31);

				weatherAm.setImageBitmap(dataManager.getPnpWeatherIcon(
						dayData.getString("wetter_morgen"), false));

				weatherDay.setImageBitmap(dataManager.getPnpWeatherIcon(
						dayData.getString("wetter_tag"), false));

				weatherPm.setImageBitmap(dataManager.getPnpWeatherIcon(
						dayData.getString("wetter_abend"), false));

				weatherNight.setImageBitmap(dataManager.getPnpWeatherIcon(
						dayData.getString("wetter_nachts"), true));

				String prefix = getString(R.string.dnes);
				// Day 0 is labelled today and day 1 tomorrow. Later days take the weekday of now
				// plus idx days: on a Friday, idx 2 gives Sunday, DAY_OF_WEEK 1, so weekdays[6].
				if (idx > 1) {
					String[] weekdays = getResources().getStringArray(
							R.array.dayInWeek);

					cal.setTime(now);
					cal.add(Calendar.DAY_OF_YEAR, idx);
					int d = cal.get(Calendar.DAY_OF_WEEK);
					d = daysRemap[d];
					prefix = weekdays[d];
				} else if (idx == 1) {
					prefix = getString(R.string.zitra);
				}

				title.setText(getString(R.string.weatherFor) + " " + prefix);

				t01.setText(dayData.getString("tmin") + "\u00b0C");
				t11.setText(dayData.getString("tmax") + "\u00b0C");
				t21.setText(dayData.getString("niederschlag") + "%");
				t31.setText(dayData.getString("wind_kmh"));

			} catch (Exception e) {
			}

		}

	}
}
