package de.tortador.newsapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import com.google.ads.AdView;
import cz.galrirex.denik.MainScrollView;
import cz.galrirex.denik.PageControl;
import cz.galrirex.denik.PageWeatherControl;
import cz.galrirex.denik.TableRow;
import cz.galrirex.denik.ViewFlipper;

import de.elvedex.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements Runnable, Constants, IDebugSwitch {
	
	private static boolean strictModeAvailable;

	private static final String ACTION_GOTO_ORT = "a";
	private static final String ACTION_SELECT_ORT = "b";

	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	private static final int ID_HEADER_NEWS = 1000;

	final private static String PNP_FB_APP_ID = "YOUR_FB_APP_ID";
	
	public static String actGalleryImageUrl;
	public static long onPauseTime;

	private boolean debugFinished = false;

	private String denikSelectionAction;

	private MainScrollView mainScrollView;
	private MainScrollView newsScrollView;
	private MainScrollView suchenScrollView;
	private MainScrollView sectionScrollView;
	private MainScrollView ortScrollView;
	private MainScrollView regionScrollView;
	private MainScrollView savedScrollView;
	private ExpandableListView kinoScreenListView;
	private Map<String, KinoDay> kinoScreenDisplayedList;

	private WebView articleWebView;
	private WebView iwwTrackView;
	private WebView helpWebView;
	Stack<String> articleBackHistory = new Stack<String>();
	

	private ShareManager shareManager;

	private long splashHideTreshold;
	private long splashHideTresholdCancellable;
	private boolean splashDisplayed;
	private boolean splashCancelled;
	
	ViewFlipper main_viewflipper;

	private List<WorkerThread> bgTasks = new ArrayList<WorkerThread>();
	private List<ImageLoadingTask> imageTasks = new ArrayList<ImageLoadingTask>();
	
	private ArrayList<Integer> screenHistory = new ArrayList<Integer>();

	private int[] BUTTONS = { R.id.button_0, R.id.button_1, R.id.button_2,
			R.id.button_3, R.id.button_4, R.id.button_5, R.id.button_6,
			R.id.button_7, R.id.button_8, R.id.button_save_article,
			R.id.button_unsave_article, R.id.button_12 };

	private int[] BG_BUTTONS = { R.id.bg_button_0, R.id.bg_button_1,
			R.id.bg_button_2, R.id.bg_button_3, R.id.bg_button_4,
			R.id.bg_button_5, R.id.bg_button_6, R.id.bg_button_7,
			R.id.bg_button_8, R.id.bg_button_save_article,
			R.id.bg_button_save_article, R.id.bg_button_12 };

	private int[] TOOL_BAR_IDS_0 = new int[] { R.id.toolbarpanel_0,
			R.id.toolbarpanel_1, R.id.toolbarpanel_2, R.id.toolbarpanel_3,
			R.id.toolbarpanel_5 };

	/**
	 * Ordered smallest to largest, so index 2 is NORMAL.
	 */
	private WebSettings.TextSize[] TEXT_SIZE = new WebSettings.TextSize[] {
			WebSettings.TextSize.SMALLEST, WebSettings.TextSize.SMALLER,
			WebSettings.TextSize.NORMAL, WebSettings.TextSize.LARGER,
			WebSettings.TextSize.LARGEST };

	ArrayList<Object> memleak = new ArrayList<Object>();

	public DataManager dataManager;

	SpinnerFilmAdapter currentKinoFilterAdapter;
	boolean silentSpinnerAdapterEvents;

	public static MainActivity instance;

	// SQLDatabase
	private DatabaseHelper mOpenHelper;

	private SQLiteDatabase mDatabase;

	private View blitzWholeRow;
	private TableRow blitzArticleRow;
	
	protected int filterFilm;
	protected int filterKino;
	public List<String> filmNamesList = new ArrayList<String>();
	public List<String> filmIDList = new ArrayList<String>();
	public List<String> kinoNamesList = new ArrayList<String>();
	public List<String> kinoIDList = new ArrayList<String>();

	private static final int IMAGE_RESCALE_SIDE = 800;
	private List<JSONObject> searchResultForFilmList;
	private String searchResultForFilmList_kinoID;
	private List<JSONObject> searchResultForKinoList;
	private String searchResultForKinoList_filmID;
	public boolean appLoadingDone;
	public static boolean initialContentLoad = false;
	private boolean firstUpdateAllFinished;
	private LinearLayout ortPlaceHolder;
	private View[] ortWeatherCells;
	private PageWeatherControl ortWeatherControl;
	private ArrayList<TableRow> meinOrtRows = new ArrayList<TableRow>();
	public static boolean IS_OFFLINE_MODE;

	public static boolean DEBUG_SIMULATE_ERRS, DEBUG_SIMULATE_IMAGEDOWNLOAD_ERRS;
	private PageControl mainNewsControl;

	private Dialog aboDialog;
	private Dialog rateDialog;
	private CheckBox pushCB;
	boolean autoRegisterPush;
	boolean pushSimulated = false;
	ArrayList<String> pushRegionsInUI = new ArrayList<String>();
	String c2mdRegId;
	long c2md_nextRetry;

	private Display display;
	private EventHandler eventHandler;
	boolean isInFront;
	Bitmap photo;
	private int previousCacheSize;
	private boolean IS_EMULATOR = false;
	private boolean firstTimeDisplayed = false;
	boolean savedArticlesTableFilled = false;

	private JSONObject lastArticle;
	private String lastArticleData;
	private int lastArticleIndex;
	private List<JSONObject> lastArticleArrayForNavigation = new ArrayList<JSONObject>();

	/**
	 * One map serves both the JSONObject and the JSONArray parsers, keyed by URL alone, so a URL
	 * must only ever be fetched as one of the two kinds or the cast on a hit fails. Guarded by its
	 * own monitor.
	 */
	private static HashMap<String, CacheObj> requestCache = new HashMap<String, CacheObj>();
	/**
	 * Weak keys: an entry can vanish once its URL string is no longer referenced elsewhere, so a
	 * hit is never guaranteed.
	 */
	private static WeakHashMap<String, Bitmap> imageCache = new WeakHashMap<String, Bitmap>();
	private static class CacheObj {
		public CacheObj(Object _value, long _stamp) {
			this.value = _value;
			this.stamp = _stamp;
		}

		public Object value;
		public long stamp;
	}
	static long lastRequestCacheClear;
	
	/**
	 * 1000 * 60 * 4 = 240000 ms, i.e. four minutes.
	 */
	static final long CACHE_TIMEOUT = 1000*60*4;

	
	/**
	 * The one-argument lookup always falls back to the disk cache.
	 */
	public static Bitmap getCachedBitmap(String url)
	{
		return getCachedBitmap(url, true);
	}
	
	/**
	 * Memory cache first, then the SD card file named by bitmapUrl2filename. Returns null when no
	 * activity instance exists, when the disk lookup is off, or when no readable cached file is
	 * found.
	 */
	public static Bitmap getCachedBitmap(String url, boolean loadDiskFileIfNotFound)
	{
		if (instance == null) return null;
		Bitmap ret;
		synchronized (imageCache) {
			ret = imageCache.get(url);
			if (ret != null) {
				return ret;
			}
		}
		
		if (!loadDiskFileIfNotFound) return null;
		
		String filename = bitmapUrl2filename(url);

		if (filename != null && isSDCardWritable()) {
			String filePath = CACHE_DIR + filename;
			File f;
			f = new File(filePath);
			if (f.exists()) {
				// On double-density screens the file is decoded without density scaling and as
				// RGB_565, which takes 2 bytes per pixel instead of 4 for ARGB_8888.
				if (DataManager.IS_PIXEL_DOUBLE_DENSITY) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inScaled = false;
					opts.inPreferredConfig = Bitmap.Config.RGB_565;
					ret = BitmapFactory.decodeFile(filePath, opts);
				}
				else {
					ret = BitmapFactory.decodeFile(filePath);
				}
				// A file that fails to decode stores null here, which the next lookup treats as a
				// miss and decodes again.
				synchronized (imageCache) {
					imageCache.put(url, ret);
				}

				return ret;
			}
		}
		
		return null;
		
	}
	
	
	static List<ImageLoadingTask>todoLater = new ArrayList<ImageLoadingTask>();
	
	private static String CACHE_DIR;
	private static String CACHE_DIR_nolastSlash;
	
	/**
	 * Keys are copied to an array first so entries can be removed without disturbing the
	 * iteration. Expiry here always uses CACHE_TIMEOUT, not the caller's maximum age. The parsers
	 * in this file call it while holding the requestCache lock.
	 */
	public static void clearRequestCache()
	{
		long now = System.currentTimeMillis();
		Object[] cacheKeys = requestCache.keySet().toArray();
		for (Object keyObj: cacheKeys) {
			String key = (String) keyObj;
			CacheObj entry = requestCache.get(key);
			if (entry.stamp + CACHE_TIMEOUT <= now) { // expired
				requestCache.remove(key);
			}
		}
		lastRequestCacheClear = now;
	}
	
	/**
	 * A null bitmap is ignored. Disk writing is skipped when the data manager's cache size is
	 * zero.
	 */
	public static void cacheBitmap(String url, Bitmap bmap, byte[] bmapData, boolean putToDiskCache)
	{
		if (instance == null) return;
		if (bmap == null) return;
		synchronized (imageCache) {
			imageCache.put(url, bmap);
		}
		
		if (!putToDiskCache) return;
		
		if (instance.dataManager.getCacheSize() == 0) {
			return;
		}

		String filename = bitmapUrl2filename(url);
		if (filename == null) return;
		if (isSDCardWritable()) {
			String filePath = CACHE_DIR + filename;
			FileOutputStream pictureOutput = null;
			try {
				pictureOutput = new FileOutputStream(filePath);
				// The original bytes are written unchanged when available; otherwise the bitmap is
				// re-encoded as JPEG at quality 90.
				if (bmapData != null)
					pictureOutput.write(bmapData);
				else {
					bmap.compress(Bitmap.CompressFormat.JPEG, 90, pictureOutput);
				}
			} catch (Exception e) {
			} finally {
				// If the stream failed to open it is still null here; the catch absorbs that as
				// well as close errors.
				try {
					pictureOutput.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	public static JSONObject JSONParserparseObj(String url)
	{
		return JSONParserparseObj(url, CACHE_TIMEOUT, null);
	}
	
	public static JSONObject JSONParserparseObj(String url, String enc)
	{
		return JSONParserparseObj(url, CACHE_TIMEOUT, enc);
	}
	
	/**
	 * A cached entry is returned only while younger than requestUseCache_max_msec. Older ones are
	 * dropped and refetched.
	 */
	public static JSONObject JSONParserparseObj(String url, long requestUseCache_max_msec, String enc)
	{
		
		JSONObject retObj;
		
		long now = System.currentTimeMillis();
		
		synchronized(requestCache)
		{
			// The expired-entry sweep runs at most once per requestUseCache_max_msec.
			if (now - lastRequestCacheClear > requestUseCache_max_msec) {
				clearRequestCache();
			}

			CacheObj entry = requestCache.get(url);
			if (entry != null) {
				if (entry.stamp + requestUseCache_max_msec > now) {
					retObj = (JSONObject) entry.value;
					return retObj;
				}
				else {
					requestCache.remove(url);
				}
			}
		}
		
		// The fetch runs outside the lock so a slow request blocks no other lookup. Two threads
		// may fetch the same URL at once, and the later put wins.
		retObj = JSONParser.parseObj(url, enc);
		
		// Failed fetches are not cached, so the next call retries.
		if (retObj != null) {
			synchronized(requestCache) {
				// The stamp is the time the fetch started, not when it finished.
				requestCache.put(url, new CacheObj(retObj, now));
			}
		}
		
		return retObj;
		
	}
	
	
	
	/**
	 * Swallows JSONException and returns null instead.
	 */
	public static JSONArray JSONParserparse(String url)
	{
		
		JSONArray j = null;
		try {
			j = JSONParserparseThrows(url, CACHE_TIMEOUT);
		}
		catch (JSONException e)
		{
			
		}
		return j;
	}
	
	public static JSONArray JSONParserparseThrows(String url)  throws JSONException
	{
		return JSONParserparseThrows(url, CACHE_TIMEOUT);
	}
	
	public static JSONArray JSONParserparseThrows(String url, long requestUseCache_max_msec)
	throws JSONException
	{
		JSONArray retObj;
		
		long now = System.currentTimeMillis();
		
		synchronized(requestCache)
		{
			if (now - lastRequestCacheClear > requestUseCache_max_msec) {
				clearRequestCache();
			}

			CacheObj entry = requestCache.get(url);
			if (entry != null) {
				if (entry.stamp + requestUseCache_max_msec > now) {
					retObj = (JSONArray) entry.value;
					return retObj;
				}
				else {
					requestCache.remove(url);
				}
			}
		}
		
		// Same caching rules as the JSONObject variant, but a JSONException propagates and nothing
		// is cached then.
		retObj = JSONParser.parseThrows(url);
		
		if (retObj != null) {
			synchronized(requestCache) {
				requestCache.put(url, new CacheObj(retObj, now));
			}
		}
		
		return retObj;
		
	}
			
	
	
	/**
	 * Returns -1 when no activity instance exists, distinct from 0 running tasks.
	 */
	public static int getBgImageTasksCount()
	{
		int ret = -1;
		if (instance != null) {
			synchronized (instance.imageTasks) {
				ret = instance.imageTasks.size();
			}
		}
		return ret;
	}
	
	public static boolean canExecuteBgImageTask()
	{
		boolean ret = false;
		if (instance != null) {
			synchronized (instance.imageTasks) {
				// At most 5 image tasks run at once.
				if (instance.imageTasks.size() < 5) {
					ret = true;
				}
			}
		}
		return ret;
	}
	
	public static void addImageTask(ImageLoadingTask t)
	{
		if (instance != null) {
			synchronized (instance.imageTasks) {
				// Adding a task already in the list is a no-op.
				if (!instance.imageTasks.contains(t)) instance.imageTasks.add(t);
			}
		}
	}
	
	public static void removeImageTask(ImageLoadingTask t)
	{
		if (instance != null) {
			synchronized (instance.imageTasks) {
				instance.imageTasks.remove(t);
			}
		}
		// Cleared even when no activity instance exists.
		t.putCache = null;
	}
	
	
	
	public static boolean isOfflineMode()
	{
		return IS_OFFLINE_MODE;
	}

	class SpinnerFilmAdapter extends ArrayAdapter<String>
	{
		public List<String> objs;

		public SpinnerFilmAdapter(Context context, List<String> objects)
		{
			super(context, R.layout.spinneritem, R.id.spinner_text, objects);
			objs = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View w = super.getView(position, convertView, parent);
			// the row remembers its position as tag
			w.setTag("" + position);
			return w;
		}
	}
	
	/**
	 * run is final, so every subclass is registered in bgTasks for exactly the span of doWork. A
	 * Throwable from doWork is logged, not rethrown, so the removal always runs.
	 */
	public abstract class WorkerThread extends Thread {
		public WorkerThread(int contextId)
		{
			this.contextId = contextId;
		}
		
		@Override
		public final void run()
		{
			bgTasks.add(this);
			try {
				// A thread cancelled before it starts skips doWork entirely.
				if (!isCanceled()) doWork();
			}
			catch (Throwable t) {
				log("WorkerThread: "+t);
			}
			bgTasks.remove(this);
		}
		
		
		protected abstract void doWork();
			
		public boolean isCanceled()
		{
			return canceled;
		}
		
		/**
		 * Only sets a flag; doWork must poll isCanceled to stop early.
		 */
		public void cancel()
		{
			canceled = true;
		}
		public int getContextId() {
			return contextId;
		}
		
		private boolean canceled;
		private int contextId;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		try {
			// A non-numeric article_id makes parseInt throw, and that is logged and ignored.
			if (intent.getStringExtra("article_id") != null) {
				int id = Integer.parseInt(intent.getStringExtra("article_id"));
				showArticleFromPush(id);
			}
		}
		catch (Exception e) {
			error("onNewIntent", e);
		}
	}

	private void showArticleFromPush(final int id)
	{
		runTask(new Runnable() {
			public void run() {
				try {
					JSONObject o = JSONParserparseObj(AppEnv.URL_ARTINFO + "?id=" + id);
					// Only a successful lookup replaces the current article state and switches
					// screens. Navigation restarts at index 0 with no cached article data.
					if (o != null) {
						lastArticle = o;
						lastArticleData = null;
						lastArticleIndex = 0;
						runOnUiThread(new Runnable() {
							public void run() {
								showArticleFromPush2(id);
							}
						});
					}
				}
				catch (Exception e) {
					cc.error(e);
				}
			}
		}, true);
	}

	private void showArticleFromPush2(int id)
	{
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
		int screenId = viewFlipper.getDisplayedChild();
		final String fullurl = AppEnv.URL_ARTICLE + "?id=" + id;
		byte[] peek = dataManager.peekBytes(fullurl);
		
		// a cached response starting with '{' is a gallery definition
		if (screenId == 2) {
			if (peek != null && peek[0] == '{') {
				View panel2 = findViewById(R.id.galeryview);
				setTopbarTitle(panel2, getString(R.string.galery), null);
				clearGalleryView();
				// The current screen is recorded before switching so back navigation can return to
				// it.
				screenHistory.add(Integer.valueOf(viewFlipper.getDisplayedChild()));
				viewFlipper.setOutAnimation(instance, R.anim.push_left_out);
				viewFlipper.setInAnimation(instance, R.anim.push_left_in);
				viewFlipper.setDisplayedChild(7);
				final String _link = fullurl;
				WorkerThread t = new WorkerThread(7) {
					@Override
					public void doWork()
					{
						// Three 250 ms sleeps, 750 ms in all, during which a cancel skips the
						// gallery load.
						sleep250();
						sleep250();
						sleep250();
						if (!isCanceled()) {
							try {
								final JSONObject gallery = dataManager.getGalery(_link);
								final JSONObject[] data = dataManager.getGaleryPictureData(gallery);
								if (!isCanceled()) {
									hideWorkIndicator();
									runOnUiThread(new Runnable() {
										public void run() {
											fillGaleryView(data, gallery);
										}
									});
								}
							}
							catch (Exception e) {
								hideWorkIndicator();
							}
						}
					}
				};
				// Daemon threads never hold up shutdown of the VM.
				t.setDaemon(true);
				t.start();
				showWorkIndicator();
			}
			else {
				articleWebView.postDelayed(new Runnable() {
					public void run() {
						articleWebView.stopLoading();
						articleWebView.clearView();
						articleWebView.loadUrl(fullurl);
					}
				}, 300);
				runOnUiThread(new Runnable() {
					public void run() {
						articleBackHistory.push(articleWebView.getUrl());
					}
				});
			}
		}
		else if (peek != null && peek[0] == '{') {
			View panel2 = findViewById(R.id.galeryview);
			setTopbarTitle(panel2, getString(R.string.galery), null);
			clearGalleryView();
			screenHistory.add(Integer.valueOf(viewFlipper.getDisplayedChild()));
			viewFlipper.setOutAnimation(instance, R.anim.push_left_out);
			viewFlipper.setInAnimation(instance, R.anim.push_left_in);
			viewFlipper.setDisplayedChild(7);
			final String _link = fullurl;
			WorkerThread t = new WorkerThread(7) {
				@Override
				public void doWork()
				{
					sleep250();
					sleep250();
					sleep250();
					if (!isCanceled()) {
						try {
							final JSONObject gallery = dataManager.getGalery(_link);
							final JSONObject[] data = dataManager.getGaleryPictureData(gallery);
							if (!isCanceled()) {
								hideWorkIndicator();
								runOnUiThread(new Runnable() {
									public void run() {
										fillGaleryView(data, gallery);
									}
								});
							}
						}
						catch (Exception e) {
							hideWorkIndicator();
							cc.error("getGaleryData() failed", e);
						}
					}
				}
			};
			t.setDaemon(true);
			t.start();
			showWorkIndicator();
		}
		else {
			runOnUiThread(new Runnable() {
				public void run() {
					articleWebView.stopLoading();
					articleWebView.clearView();
				}
			});
			showArticleNavBars(false);
			hideShowSaveArticleButton(false);
			screenHistory.add(Integer.valueOf(viewFlipper.getDisplayedChild()));
			viewFlipper.setOutAnimation(instance, R.anim.push_left_out);
			viewFlipper.setInAnimation(instance, R.anim.push_left_in);
			viewFlipper.setDisplayedChild(2);
			hideShowGalleryButton(false);
			final String _link = fullurl;
			WorkerThread t = new WorkerThread(2) {
				@Override
				public void doWork()
				{
					sleep250();
					if (!isCanceled()) {
						try {
							final String data = dataManager.getArticleData(_link);
							if (!isCanceled()) {
								hideWorkIndicator();
								final String galeryId = dataManager.getGaleryId(data);
								runOnUiThread(new Runnable() {
									public void run() {
										// The server URL as base lets relative links in the
										// article HTML resolve against the server.
										articleWebView.loadDataWithBaseURL(DataManager.getServerURL(),
												data, "text/html", null, null);
										// The gallery button is shown, and flashed, only when the
										// article names a gallery.
										hideShowGalleryButton(galeryId != null);
										if (galeryId != null) {
											flashGalleryButton();
										}
									}
								});
							}
						}
						catch (Exception e) {
							hideWorkIndicator();
							log("getArticleData() failed: " + e);
						}
					}
				}
			};
			t.setDaemon(true);
			t.start();
			showWorkIndicator();
		}
	}

	private AdView adView;
}
