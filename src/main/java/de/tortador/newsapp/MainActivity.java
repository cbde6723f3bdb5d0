/*
 * Runs the app's single main activity: onCreate builds the views and the article web view, the
 * first onResume starts run() on a background thread to create the DataManager, open the database,
 * settle the connection mode and load the first content, and a final MSG_APP_LOADING_DONE message
 * lets EventHandler swap the splash for the app. Static helpers share two process-wide caches: a
 * time-stamped map of parsed JSON responses and a bitmap map backed by files under CACHE_DIR.
 * Background loads are WorkerThread subclasses tagged with a screen ID. Each one registers in
 * bgTasks while it runs, so back, home and newer loads can cancel work by screen. Cinema
 * filtering, reader photo reports, sharing, saved articles and push registration are driven by
 * public handlers that take the pressed View.
 */
package de.tortador.newsapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.c2dm.C2DMessaging;

import cz.galrirex.denik.GaleryScrollView;
import cz.galrirex.denik.HorizontalGalery;
import cz.galrirex.denik.MainScrollView;
import cz.galrirex.denik.PageControl;
import cz.galrirex.denik.PageWeatherControl;
import cz.galrirex.denik.TableHeader;
import cz.galrirex.denik.TableRow;
import cz.galrirex.denik.ViewFlipper;

import de.elvedex.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen controller. Most screens are children of one ViewFlipper, and screenHistory stores
 * the child indexes left behind. Header and row presses switch screens and start WorkerThreads
 * that fetch data and then fill the views on the UI thread. Each fill method rebuilds its panel
 * and the matching scroll view's row list, which must hold exactly the TableRows on that panel so
 * image unloading reaches every row. The static instance is set on every onCreate, so it points
 * at the newest activity.
 */
public class MainActivity extends Activity implements Runnable, Constants, IDebugSwitch {
	
	/**
	 * Set by onCreate from whether StrictModeWrapper.checkAvailable() throws. Only when it is true
	 * does onCreate touch the StrictMode classes, so platforms without them skip that block.
	 */
	private static boolean strictModeAvailable = false;

	/**
	 * Value of denikSelectionAction for browsing. In this mode a row press on the paper chooser
	 * opens that paper's news page, and a header press opens the land's page. denikRowPressed
	 * compares with equals, so only the string content matters.
	 */
	private static final String ACTION_GOTO_ORT = "a";
	/**
	 * Value of denikSelectionAction for choosing. In this mode a row press stores the paper as the
	 * user's selection and goes back, and headerPressed ignores header presses on the chooser.
	 */
	private static final String ACTION_SELECT_ORT = "b";

	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Header tag that headerPressed skips on the main screen. It is compared with the tag after
	 * that tag is parsed as an integer.
	 */
	private static final int ID_HEADER_NEWS = 1000;

	final private static String PNP_FB_APP_ID = "YOUR_FB_APP_ID";
	
	public static String actGalleryImageUrl;
    /**
     * Wall-clock time of the last onPause. It is static, so it outlives the activity object.
     * onResume reloads everything when more than five minutes have passed since then, and skips
     * the check while the value is still 0.
     */
    public static long onPauseTime;

	private boolean debugFinished = false;
	/********************************
	 * DENIK CHOOSER
	 *******************************/
	private String denikSelectionAction;
	/**
	 * Scroll containers of the list screens. Each keeps a rows list that unloadImages walks, so a
	 * fill method that adds a TableRow to a screen's panel must also add it to that screen's rows
	 * list, or the row's image is never freed.
	 */
	private MainScrollView mainScrollView = null;
	private MainScrollView newsScrollView = null;
	/**
	 * Unlike the other scroll views, this one is looked up by fillSuchenScreen on first use rather
	 * than in onCreate.
	 */
	private MainScrollView suchenScrollView;
	private MainScrollView sectionScrollView = null;
	private MainScrollView ortScrollView = null;
	private MainScrollView regionScrollView = null;
	private MainScrollView savedScrollView = null;
	/**
	 * Null until fillKinoScreen first runs. kinoPressed starts the first cinema load only while it
	 * is still null, so later visits show the list built before.
	 */
	private ExpandableListView kinoScreenListView;
	/**
	 * The day map last handed to the cinema adapter. kinoNavItemClicked turns its values into an
	 * array and indexes that array with group positions, so the map's order has to match the
	 * adapter's groups.
	 */
	private Map<String, KinoDay> kinoScreenDisplayedList;
	
	/**
	 * Created in code in onCreate and added to article_panel. onDestroy destroys it and sets it to
	 * null.
	 */
	private WebView articleWebView = null;
	/**
	 * Loads IWW_TRACK_URL with JavaScript enabled once startup has finished online.
	 */
	private WebView iwwTrackView;
	/**
	 * Created on the first Impressum or Datenschutz press, added to help_panel, and reused by
	 * later presses.
	 */
	private WebView helpWebView;
	/**
	 * URLs the article view showed before a link inside it was followed. The back key pops one and
	 * reloads it. A null or about:blank entry restores lastArticleData instead, because an article
	 * loaded from data has no URL of its own.
	 */
	Stack<String> articleBackHistory = new Stack<String>();
	

	/**
	 * Created in run(). sharePressed hands it lastArticle.
	 */
	private ShareManager shareManager;

	private long splashHideTreshold;
	private long splashHideTresholdCancellable;
	/**
	 * Both flags are reset at startup in run(). splashSkipButtonPressed sets splashCancelled.
	 */
	private boolean splashDisplayed;
	private boolean splashCancelled;


	/********************************
	 * MAIN VIEW FLIPPER
	 ********************************/
	ViewFlipper main_viewflipper;

	/**
	 * WorkerThreads that are running right now. Each worker adds itself when run() starts and
	 * removes itself at the end, so a thread is listed only while it runs. Every access locks the
	 * list.
	 */
	private List<WorkerThread> bgTasks = new ArrayList<WorkerThread>();
	/**
	 * Image loads in flight. canExecuteBgImageTask caps them at five. All access synchronizes on
	 * the list itself.
	 */
	private List<ImageLoadingTask> imageTasks = new ArrayList<ImageLoadingTask>();


	/**
	 * Stack of flipper child indexes to return to. Most handlers push the screen they leave, and
	 * some push SCREEN_MAIN or SCREEN_SETTINGS directly so back lands there. handleBackKeyPress
	 * pops the last entry, and homePressed clears the stack.
	 */
	private ArrayList<Integer> screenHistory = new ArrayList<Integer>();

    /**
     * Toolbar button IDs. initButtons pairs index i with BG_BUTTONS[i], so the two arrays must
     * keep the same length and order.
     */
    private int[] BUTTONS = { R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4, R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_save_article, R.id.button_unsave_article, R.id.button_12 };

	/**
	 * Highlight backgrounds, one per BUTTONS entry at the same index. Each is shown while its
	 * button is held down.
	 */
	private int[] BG_BUTTONS = { R.id.bg_button_0, R.id.bg_button_1,
			R.id.bg_button_2, R.id.bg_button_3, R.id.bg_button_4,
			R.id.bg_button_5, R.id.bg_button_6, R.id.bg_button_7,
			R.id.bg_button_8, R.id.bg_button_save_article,
			R.id.bg_button_save_article, R.id.bg_button_12 };

	/**
	 * Panels that initViews fills with the toolbar_0 layout.
	 */
	private int[] TOOL_BAR_IDS_0 = new int[] { R.id.toolbarpanel_0,
			R.id.toolbarpanel_1, R.id.toolbarpanel_2, R.id.toolbarpanel_3,
			R.id.toolbarpanel_5 };

	/**
	 * Indexed by the stored font size. letterSizePlus and letterSizeMinus clamp the index to 0..4,
	 * so SMALLEST is 0 and LARGEST is 4.
	 */
	private WebSettings.TextSize[] TEXT_SIZE = new WebSettings.TextSize[] {
			WebSettings.TextSize.SMALLEST, WebSettings.TextSize.SMALLER,
			WebSettings.TextSize.NORMAL, WebSettings.TextSize.LARGER,
			WebSettings.TextSize.LARGEST };

	ArrayList<Object> memleak = new ArrayList<Object>();
	/********************************
	 ******* DATA
	 ********************************/
	public DataManager dataManager;

	/**
	 * Adapter of the open cinema or film picker, or null when no picker is open. The filter
	 * buttons and itemPressed tell the two pickers apart by comparing objs with filmNamesList or
	 * kinoNamesList by reference.
	 */
	SpinnerFilmAdapter currentKinoFilterAdapter;
	/**
	 * Set to true only while fillKinoScreen installs the adapter and expands the groups, and set
	 * back to false afterwards.
	 */
	boolean silentSpinnerAdapterEvents;

	/** reference to current activity instance. */
	public static MainActivity instance;

	// SQLDatabase
	private DatabaseHelper mOpenHelper;

	/**
	 * Opened in run() and handed to dataManager. onDestroy closes it.
	 */
	private SQLiteDatabase mDatabase;
	
	/**
	 * Main-page row for the blitz news item. fillMainTable hides it when DataManager has no blitz
	 * item.
	 */
	private View blitzWholeRow = null;
	private TableRow blitzArticleRow = null;
	
	/**
	 * Index into filmIDList of the chosen film, or -1 for all films. filterKino works the same way
	 * for kinoIDList. The name lists carry an extra 'all' entry first, so the name for index i
	 * sits at i + 1.
	 */
	protected int filterFilm;
	protected int filterKino;
	/**
	 * Parallel lists rebuilt by kinoPressed and updateFilmList. Each name list has one more entry
	 * than its ID list.
	 */
	public List<String> filmNamesList = new ArrayList<String>();
	public List<String> filmIDList = new ArrayList<String>();
	public List<String> kinoNamesList = new ArrayList<String>();
	public List<String> kinoIDList = new ArrayList<String>();

	/**
	 * Size handed to Tools.scaleBitmapSized for photos the user picked or took.
	 */
	private static final int IMAGE_RESCALE_SIDE = 800;
	/**
	 * Showings of the chosen cinema, used to list only the films it plays.
	 * searchResultForFilmList_kinoID records which cinema they were fetched for.
	 */
	private List<JSONObject> searchResultForFilmList;
	private String searchResultForFilmList_kinoID;
	/**
	 * Showings of the chosen film, used to list only the cinemas that play it.
	 * searchResultForKinoList_filmID records which film they were fetched for.
	 */
	private List<JSONObject> searchResultForKinoList;
	private String searchResultForKinoList_filmID;
	/**
	 * Set by the MSG_APP_LOADING_DONE handler. Until then the back key on the main screen does
	 * nothing.
	 */
	public boolean appLoadingDone = false;
	/**
	 * True only while run() performs the first content load.
	 */
	public static boolean initialContentLoad = false;
	/**
	 * Cleared at the start of run(). Until the first updateAll sets it, updateAll waits an extra
	 * 250 ms after refreshing DataManager.
	 */
	private boolean firstUpdateAllFinished; // whole element to hide on no data

	// header of the "mein ort" section in the main page
	private LinearLayout ortPlaceHolder;
	/**
	 * The seven day cells of ortWeatherControl. onCreate widens each one to the screen width, and
	 * fillWeatherCell fills them by day index.
	 */
	private View[] ortWeatherCells = null;
	
	/**
	 * Paging weather widget on the local news page. It is hidden by clearOrtWeatherWidget and
	 * shown again by fillWeatherCell.
	 */
	private PageWeatherControl ortWeatherControl = null;
	/**
	 * The four 'mein Ort' rows of the main page, hidden padding rows included.
	 * updateMeinOrtMainPageSection refills them in place without rebuilding the page.
	 */
	private ArrayList<TableRow> meinOrtRows = new ArrayList<TableRow>();
    /**
     * Process-wide offline flag. onCreate resets it. run(), reloads and failed connection checks
     * set it. Handlers that need the network read it and show alertNoConnection instead of
     * loading.
     */
    public static boolean IS_OFFLINE_MODE = false;

	public static boolean DEBUG_SIMULATE_ERRS, DEBUG_SIMULATE_IMAGEDOWNLOAD_ERRS;

	/**
	 * Page control that holds the six main news slots updateAll fills.
	 */
	private PageControl mainNewsControl = null;

	/**
	 * The open subscription dialog. The abo_go handlers dismiss it and set it to null.
	 */
	private Dialog aboDialog;
	private Dialog rateDialog;
	
	private CheckBox pushCB = null;
	/**
	 * Stored through dataManager. When set, the next valid registration ID seen by
	 * onRegistrationIDChanged registers push, and the flag is then cleared.
	 */
	boolean autoRegisterPush;
	boolean pushSimulated = false;
	/**
	 * Names of the regions checked on the push selection screen. They are written to dataManager
	 * when the user leaves that screen with back.
	 */
	ArrayList<String> pushRegionsInUI = new ArrayList<String>();
	/**
	 * Push registration ID, or null when none is stored. Empty strings are turned into null.
	 * getPushToken returns it.
	 */
	String c2dmRegId;
	/**
	 * Time of the next planned registration retry, or 0 for none. Set by registerForC2DM and
	 * onC2DMRegistrationError.
	 */
	long c2dm_nextRetry;
	
	private Display display = null;
	/**
	 * Created in onCreate on the UI thread, so messages sent to it from run() and reloadPressed
	 * are handled on that thread.
	 */
	private EventHandler eventHandler;
	boolean isInFront;
	/**
	 * Scaled photo the user picked or took for a reader report. sendPhotoPressed writes it to
	 * getTempFile2 as a JPEG.
	 */
	Bitmap photo;
	/**
	 * Cache size at the moment the settings screen opened. On leaving settings, a smaller value
	 * triggers applyCacheSize.
	 */
	private int previousCacheSize;
	private boolean IS_EMULATOR = false;
	/**
	 * Makes onResume start run() only on the first resume of this activity object.
	 */
	private boolean firstTimeDisplayed = false;
	/**
	 * fillSavedTable rebuilds the saved list only while this is false. Saving or removing an
	 * article clears it again.
	 */
	boolean savedArticlesTableFilled = false;

	// article shared via social networks
	private JSONObject lastArticle;

	// buffer for remembering for article for saving
	private String lastArticleData;
	/**
	 * Position of lastArticle in lastArticleArrayForNavigation. Swipes and edge taps step it by
	 * one, and navigateToArticle wraps it at both ends.
	 */
	private int lastArticleIndex;

	// remember articles to load correct article pages without reload of article
	// lists
	private List<JSONObject> lastArticleArrayForNavigation = new ArrayList<JSONObject>();

	/**
	 * Parsed JSON per URL, with the time it was fetched. cachedParseObj and cachedParseThrows
	 * return an entry younger than the caller's limit. clearRequestCache drops entries older than
	 * CACHE_TIMEOUT.
	 */
	private static HashMap<String, CacheObj> requestCache = new HashMap<String, CacheObj>();

	/**
	 * Decoded bitmaps per URL. WeakHashMap holds its keys weakly, so an entry can vanish once its
	 * URL string is no longer referenced elsewhere. Every access locks the map.
	 */
	private static WeakHashMap<String, Bitmap> imageCache = new WeakHashMap<String, Bitmap>();
	/**
	 * A cached value together with its fetch time in milliseconds.
	 */
	private static class CacheObj {
		public CacheObj(Object _value, long _stamp) {
			this.value = _value;
			this.stamp = _stamp;
		}

		public Object value;
		public long stamp;
	}
	/**
	 * Time of the last sweep. It starts at 0, so the first lookup always sweeps.
	 */
	static long lastRequestCacheClear;
	
	/**
	 * Four minutes: 1000 * 60 * 4 = 240000 ms.
	 */
	static final long CACHE_TIMEOUT = 1000*60*4;

	
	/**
	 * Looks in memory first and then on disk.
	 */
	public static Bitmap getCachedBitmap(String url)
	{
		return getCachedBitmap(url, true);
	}
	
	/**
	 * Returns the bitmap from memory, else decodes the disk copy and remembers it in memory, else
	 * null. It also returns null while no activity exists. Only URLs that bitmapUrl2filename maps
	 * to a file name can come from disk.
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
		
		// Callers that only want the memory copy stop here.
		if (!loadDiskFileIfNotFound) return null;
		
		String filename = bitmapUrl2filename(url);

		if (filename != null && isSDCardWritable()) {
			String filePath = CACHE_DIR + filename;
			File f = new File(filePath);
			if (f.exists()) {
				// On double-density screens the file is decoded unscaled and as RGB_565, which
				// takes two bytes per pixel instead of the four of ARGB_8888.
				if (DataManager.IS_PIXEL_DOUBLE_DENSITY) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inScaled = false;
					opts.inPreferredConfig = Bitmap.Config.RGB_565;
					ret = BitmapFactory.decodeFile(filePath, opts);
				}
				else {
					ret = BitmapFactory.decodeFile(filePath);
				}
				synchronized (imageCache) {
					imageCache.put(url, ret);
				}

				return ret;
			}
		}
		
		return null;
		
	}
	
	
	static List<ImageLoadingTask>todoLater = new ArrayList<ImageLoadingTask>();
	
	/**
	 * Set in onCreate to Android/data/<package>/ on external storage. The trailing separator lets
	 * file names be appended directly. It is null before the first onCreate.
	 */
	private static String CACHE_DIR = null;

	/**
	 * The same folder without the trailing separator, used for File objects that list or size the
	 * cache.
	 */
	private static String CACHE_DIR_nolastSlash;
	
	/**
	 * Drops every entry that is at least CACHE_TIMEOUT old and records the time of the sweep. The
	 * keys are copied to an array first, so entries can be removed while walking them.
	 * cachedParseObj and cachedParseThrows call it while holding the requestCache lock.
	 */
	public static void clearRequestCache()
	{
		long now = System.currentTimeMillis();
		Object[] cacheKeys = requestCache.keySet().toArray();
		for (Object keyObj: cacheKeys) {
			String key = (String) keyObj;
			CacheObj entry = requestCache.get(key);
			// Example: an entry stamped at 1000 with now at 241000 gives 1000 + 240000 <= 241000,
			// so it is removed.
			if (entry.stamp + CACHE_TIMEOUT <= now) { // expired
				requestCache.remove(key);
			}
		}
		lastRequestCacheClear = now;
	}
	
	/**
	 * Puts the bitmap into memory. When asked, and when a cache size is set, it also writes the
	 * bitmap under its derived file name: the raw bytes when given, otherwise a JPEG at quality
	 * 90. It does nothing without an activity or with a null bitmap.
	 */
	public static void cacheBitmap(String url, Bitmap bmap, byte[] bmapData, boolean putToDiskCache)
	{
		if (instance == null) return;
		if (bmap == null) return;
		synchronized (imageCache) {
			imageCache.put(url, bmap);
		}
		
		if (!putToDiskCache) return;
		
		// A cache size of 0 turns the disk cache off, while the memory copy is still kept.
		if (instance.dataManager.getCacheSize() == 0) {
			return;
		}

		String filename = bitmapUrl2filename(url);
		// URLs without a known prefix have no file name and stay in memory only.
		if (filename == null) return;
		if (isSDCardWritable()) {
			String filePath = CACHE_DIR + filename;
			FileOutputStream pictureOutput = null;
			try {
				pictureOutput = new FileOutputStream(filePath);
				if (bmapData != null)
					pictureOutput.write(bmapData);
				else {
					bmap.compress(Bitmap.CompressFormat.JPEG, 90, pictureOutput);
				}
			} catch (Exception e) {
				// A file written only in part is not kept in the cache.
				new File(filePath).delete();
			} finally {
				// Closing is tried in every case. An exception here is ignored, including the one
				// raised when the stream never opened.
				try {
					pictureOutput.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	public static JSONObject cachedParseObj(String url)
	{
		// Uses the default four-minute limit and no explicit encoding.
		return cachedParseObj(url, CACHE_TIMEOUT, null);
	}
	
	public static JSONObject cachedParseObj(String url, String enc)
	{
		return cachedParseObj(url, CACHE_TIMEOUT, enc);
	}
	
	/**
	 * Returns the cached object for url when it is younger than requestUseCache_max_msec.
	 * Otherwise it parses the URL again through JSONParser and caches the result, stamped with the
	 * time the call started. A sweep runs first when the last sweep is older than the same limit.
	 * The parse runs outside the lock, so two threads can fetch the same URL at once, and the
	 * later put wins.
	 */
	public static JSONObject cachedParseObj(String url, long requestUseCache_max_msec, String enc)
	{
		
		JSONObject retObj;
		
		long now = System.currentTimeMillis();
		
		synchronized(requestCache)
		{
			if (now - lastRequestCacheClear > requestUseCache_max_msec) {
				clearRequestCache();
			}

			CacheObj entry = requestCache.get(url);
			if (entry != null) {
				// Example with the default limit: an entry fetched 100 s ago is returned, while
				// one fetched 300 s ago is removed and fetched again.
				if (entry.stamp + requestUseCache_max_msec > now) {
					retObj = (JSONObject) entry.value;
					return retObj;
				}
				else {
					requestCache.remove(url);
				}
			}
		}
		
		retObj = JSONParser.parseObj(url, enc);
		
		// Null results are not cached, so a failed fetch is tried again on the next call.
		if (retObj != null) {
			synchronized(requestCache) {
				requestCache.put(url, new CacheObj(retObj, now));
			}
		}
		
		return retObj;
		
	}
	
	
	
	/**
	 * Same as cachedParseThrows with the default limit, except that a JSONException yields null.
	 */
	public static JSONArray cachedParse(String url)
	{
		
		JSONArray j = null;
		try {
			j = cachedParseThrows(url, CACHE_TIMEOUT);
		}
		catch (JSONException e)
		{
			
		}
		return j;
	}
	
	public static JSONArray cachedParseThrows(String url)  throws JSONException
	{
		return cachedParseThrows(url, CACHE_TIMEOUT);
	}
	
	/**
	 * Same lookup as cachedParseObj, for JSON arrays. When parsing throws, nothing is cached and
	 * the exception reaches the caller.
	 */
	public static JSONArray cachedParseThrows(String url, long requestUseCache_max_msec)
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
		
		retObj = JSONParser.parseThrows(url);
		
		if (retObj != null) {
			synchronized(requestCache) {
				requestCache.put(url, new CacheObj(retObj, now));
			}
		}
		
		return retObj;
		
	}
			
	
	
	/**
	 * Number of image loads in flight, or -1 when no activity exists.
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
	
	/**
	 * True while fewer than five image loads are registered on the current activity, and false
	 * without an activity.
	 */
	public static boolean canExecuteBgImageTask()
	{
		boolean ret = false;
		if (instance != null) {
			synchronized (instance.imageTasks) {
				if (instance.imageTasks.size() < 5) {
					ret = true;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Registers a load once. Adding the same task again is ignored.
	 */
	public static void addImageTask(ImageLoadingTask t)
	{
		if (instance != null) {
			synchronized (instance.imageTasks) {
				if (!instance.imageTasks.contains(t)) instance.imageTasks.add(t);
			}
		}
	}
	
	/**
	 * Unregisters the task and clears its putCache field. The field is cleared even when no
	 * activity exists.
	 */
	public static void removeImageTask(ImageLoadingTask t)
	{
		if (instance != null) {
			synchronized (instance.imageTasks) {
				instance.imageTasks.remove(t);
			}
		}
		t.putCache = null;
	}
	
	
	
	public static boolean isOfflineMode()
	{
		return IS_OFFLINE_MODE;
	}

	/**
	 * Picker adapter for cinema and film names. objs keeps the very list the adapter was built
	 * from, which is how callers tell which picker is open.
	 */
	class SpinnerFilmAdapter extends ArrayAdapter<String> {

		public SpinnerFilmAdapter(Context context, List<String> objects) {
			super(context, R.layout.spinneritem, R.id.spinner_text, objects);
			objs = objects;
		}

		public List<String> objs;

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			View w = super.getView(position, convertView, parent);
			// Stores the position as the row's string tag. itemPressed parses it back.
			w.setTag("" + position);
			return w;
		}
	}

	/**
	 * The worker thread class. All background work, e.g. download, should be done in classes descending from this class. Child threads should implement the code to execute in
	 * {@link #doWork()} method.
	 */
	public abstract class WorkerThread extends Thread {
		/**
		 * Volatile, because cancel() is called from another thread than the one that polls
		 * isCanceled.
		 */
		private volatile boolean canceled;
		private int contextId = 0;

		/**
		 * Registers in bgTasks for the whole run, so activeBgTasksCount and the cancel methods can
		 * see the thread. doWork is skipped when the thread was canceled before it started. Any
		 * Throwable is logged and swallowed, so the thread always reaches the removal from
		 * bgTasks. run is final, so subclasses cannot bypass this bookkeeping.
		 */
		@Override
		public final void run() {
			synchronized (bgTasks) {
				bgTasks.add(this);
			}
			try {
				if (!isCanceled())
					doWork();
			} catch (Throwable e) {
				MainActivity.log("WorkerThread: " + e);
			}
			synchronized (bgTasks) {
				bgTasks.remove(this);
			}
		}

		/**
		 * Creates a new thread for the background.
		 * 
		 * @param cxId
		 *            Current screen context ID. Context ID is used for tagging the current thread, so that we can have decision about cancelation.
		 */
		public WorkerThread(int cxId) {
			this.contextId = cxId;
		}

		/**
		 * Returns true, if cancel() method has been previously called on this thread.
		 * 
		 * @return True/False.
		 */
		public boolean isCanceled() {
			return canceled;
		}

		/**
		 * Force marking this thread as canceled.
		 */
		public void cancel() {
			this.canceled = true;
		}

		/**
		 * Get the context ID for this thread. Context ID is used to determine, which page/context/screen/sections this task really runs for and where it should cancel.
		 * 
		 * @return Context ID
		 */
		public int getContextId() {
			return contextId;
		}

		/**
		 * Runs on the worker thread. Implementations poll isCanceled between steps and must post
		 * view changes with runOnUiThread.
		 */
		protected abstract void doWork();
	}

	/**
	 * An intent that carries an article ID opens that article. A non-numeric ID is logged and
	 * otherwise ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		try {
			if (intent.getStringExtra(extra_article_id) != null) {
				int id = Integer.parseInt(intent.getStringExtra(extra_article_id));
				showArticleFromPush(id);
			}
		}
		catch (Exception e) {
			error("onNewIntent", e);
		}
	}

	/**
	 * Fetches the article's info on a daemon thread and records it as lastArticle, with no data
	 * and index 0. It then continues on the UI thread. When the info cannot be fetched, nothing
	 * happens.
	 */
	private void showArticleFromPush(final int id)
	{
		runTask(new Runnable() {
			public void run() {
				try {
					JSONObject o = cachedParseObj(AppEnv.URL_ARTINFO + "?id=" + id);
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
					AppLog.error(e);
				}
			}
		}, true);
	}

	/**
	 * Chooses how to show the article from the first cached byte of its body and from the current
	 * screen. A body starting with '{' opens the gallery screen. Otherwise, on the article screen
	 * the URL is loaded into the web view already shown. Elsewhere the article screen is opened
	 * and its HTML is fetched on a worker.
	 */
	private void showArticleFromPush2(int id)
	{
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
		int screenId = viewFlipper.getDisplayedChild();
		final String fullurl = AppEnv.URL_ARTICLE + "?id=" + id;
		// peek is null when nothing is cached for the URL, which leads to the article branch.
		byte[] peek = dataManager.peekBytes(fullurl);
		
		// a cached response starting with '{' is a gallery definition
		if (screenId == SCREEN_ARTICLE) {
			if (peek != null && peek[0] == '{') {
				View panel2 = findViewById(R.id.galeryview);
				setTopbarTitle(panel2, getString(R.string.galery), null);
				clearGalleryView();
				screenHistory.add(viewFlipper.getDisplayedChild());
				viewFlipper.setOutAnimation(instance, R.anim.push_left_out);
				viewFlipper.setInAnimation(instance, R.anim.push_left_in);
				viewFlipper.setDisplayedChild(SCREEN_GALERY);
				final String _link = fullurl;
				WorkerThread t = new WorkerThread(SCREEN_GALERY) {
					@Override
					public void doWork()
					{
						// Waits 750 ms in total and then checks for cancellation, so pressing back
						// during that time drops the load.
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
				t.setDaemon(true);
				t.start();
				showWorkIndicator();
			}
			else {
				// The load is delayed by 300 ms. The URL shown before is pushed to
				// articleBackHistory, so the back key can return to it.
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
			screenHistory.add(viewFlipper.getDisplayedChild());
			viewFlipper.setOutAnimation(instance, R.anim.push_left_out);
			viewFlipper.setInAnimation(instance, R.anim.push_left_in);
			viewFlipper.setDisplayedChild(SCREEN_GALERY);
			final String _link = fullurl;
			WorkerThread t = new WorkerThread(SCREEN_GALERY) {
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
							AppLog.error("getGaleryData() failed", e);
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
			// Navigation bars and the save button are reset before the screen is entered, and the
			// gallery button stays off until the HTML shows whether there is a gallery.
			showArticleNavBars(false);
			hideShowSaveArticleButton(false);
			screenHistory.add(viewFlipper.getDisplayedChild());
			viewFlipper.setOutAnimation(instance, R.anim.push_left_out);
			viewFlipper.setInAnimation(instance, R.anim.push_left_in);
			viewFlipper.setDisplayedChild(SCREEN_ARTICLE);
			hideShowGalleryButton(false);
			final String _link = fullurl;
			// Tagged with SCREEN_ARTICLE, so leaving the article screen cancels it.
			WorkerThread t = new WorkerThread(SCREEN_ARTICLE) {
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
										articleWebView.loadDataWithBaseURL(DataManager.getServerURL(),
												data, "text/html", null, null);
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

	// advertisement in the main page
	private AdView adView;

	
	/**
	 * Builds the views and the article web view and sets the static state and the cache folder.
	 * Data loading starts later, from onResume through run(). instance is set first, so static
	 * helpers see this activity from here on.
	 */
	@Override @SuppressLint("NewApi") public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;

		try {
			// checkAvailable throws when the platform lacks StrictMode, which leaves the flag
			// false.
			StrictModeWrapper.checkAvailable();
			strictModeAvailable = true;
		} catch (Throwable e) {
			strictModeAvailable = false;
		}

		IS_OFFLINE_MODE = false;
		
		try {
			if (strictModeAvailable)
			{
				// Turns on the default checks, then permits everything on threads. Network and
				// disk access on the UI thread are therefore not flagged.
				StrictMode.enableDefaults();
				StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(threadPolicy);
			}
		} catch (Throwable e) {
			AppLog.error(e);
		}
		
		EasyTracker.getTracker().setContext(this);

		// The same folder that getExternalFilesDir builds. Cached images are written here, and the
		// folder is created if it is missing.
		CACHE_DIR = Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + 
				"Android"+File.separator + 
				"data"+File.separator + 
				instance.getPackageName() + File.separator;
		CACHE_DIR_nolastSlash = Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + 
				"Android"+File.separator + 
				"data"+File.separator + 
				instance.getPackageName();
		
		File cacheDir = new File(CACHE_DIR_nolastSlash);
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		
		// -1 means no cinema filter and no film filter.
		this.filterKino = -1;
		this.filterFilm = -1;
		
		// IS_EMULATOR is set when no ANDROID_ID is available.
		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
		if (android_id==null)
			IS_EMULATOR = true;

		setContentView (R.layout.rootview);

		// Hides the top-bar home button on the screens reached from setup or settings.
		findViewById(R.id.selectpushregionview).findViewById(R.id.topbarcomoon_homebt_panel).setVisibility(View.INVISIBLE);
		findViewById(R.id.selectdenikview).findViewById(R.id.topbarcomoon_homebt_panel).setVisibility(View.INVISIBLE);

		findViewById(R.id.settingsview).findViewById(R.id.topbarcomoon_homebt_panel).setVisibility(View.INVISIBLE);
		findViewById(R.id.help_view).findViewById(R.id.topbarcomoon_homebt_panel).setVisibility(View.INVISIBLE);

		main_viewflipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
		eventHandler = new EventHandler();
		
		pushCB = (CheckBox) findViewById(R.id.pushCheckboxOnSettingsPage);
		blitzWholeRow = findViewById(R.id.mainpanel_blitzpanel);
		blitzArticleRow = (TableRow) findViewById(R.id.mainpanel_blitzpanel_row);

		articleWebView = new WebView (this);
		articleWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		final WebSettings webSettings = articleWebView.getSettings();
		webSettings.setSupportZoom(false);
		webSettings.setJavaScriptEnabled(true);
		// Decides, for each link tapped in an article, where the link opens.
		articleWebView.setWebViewClient(new WebViewClient() {
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				showArticleNavBars(false);
				
				// Links in the app's own article scheme are resolved to full URLs and shown in the
				// app. When the cached body starts with '{' it is shown as a gallery, otherwise it
				// is loaded into this web view after 300 ms.
				if (url.startsWith("http:/pnp/") || url.startsWith("http://pnp/")) {
					showArticleNavBars(false);
					
					String fullurl = DataManager.resolvePNPLink(url);
					byte[] peek = dataManager.peekBytes(fullurl);
					if (peek != null && peek[0]=='{') {
						// See if it's an onlineGalery

						View panel2 = findViewById(R.id.galeryview);

						setTopbarTitle(panel2, getString(R.string.galery), null);

						ViewFlipper v = (ViewFlipper)findViewById(R.id.main_viewflipper);
						clearGalleryView();

						screenHistory.add(v.getDisplayedChild());
						v.setOutAnimation(instance, R.anim.push_left_out);
						v.setInAnimation(instance, R.anim.push_left_in);
						v.setDisplayedChild(SCREEN_GALERY);

						final String galleryLink = fullurl;
						WorkerThread t = new WorkerThread(SCREEN_GALERY) {
							@Override public void doWork() {
								sleep250();
								sleep250();
								sleep250();
								if (!isCanceled()) {
									try {
										final JSONObject gallery = dataManager.getGalery(galleryLink);
										
										final JSONObject data[] = dataManager.getGaleryPictureData(gallery);
										if (!isCanceled()) {
											hideWorkIndicator();
											runOnUiThread(new Runnable() {
												@Override public void run() {
													fillGaleryView (data, gallery);
												}
											});
										}
									} catch (Exception e){
										hideWorkIndicator();
										AppLog.error("getGaleryData()", e);
									}
								}
							}
							
						};
						t.setDaemon(true);
						t.start();
						
						showWorkIndicator();
					} else {
						final String fullurl_f = fullurl;
						articleWebView.postDelayed(new Runnable() {
							@Override public void run() {
								articleWebView.stopLoading();
								articleWebView.clearView();
								articleWebView.loadUrl(fullurl_f);
							}
						}, 300);
						
						articleBackHistory.push(articleWebView.getUrl());
					}
				} else if (Tools.isyoutubeurl(url)) {
					try {
						
						String videoId = Tools.getYoutubeId(url);
						if (videoId==null) {
							Intent videoIntent = new Intent ( android.content.Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(videoIntent);
						} else {
							String uri = "vnd.youtube:" + videoId;
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(uri));
							List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);
							if (!resInfo.isEmpty()){
							    intent.putExtra("VIDEO_ID", videoId);
							    startActivity(intent);
							} else {
								
								uri = "vnd.youtube://" + videoId;
								intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(uri));
								if (!getPackageManager().queryIntentActivities(intent, 0).isEmpty()){
								    intent.putExtra("VIDEO_ID", videoId);
								    startActivity(intent);
								} else {
									Intent videoIntent = new Intent ( android.content.Intent.ACTION_VIEW, Uri.parse("http://youtube.com/watch?v="+videoId));
									startActivity(videoIntent);
								}
							}
						}
					} catch (Exception e) {
						AppLog.error(e);
						Tools.setInfoMessage("Fehler: " + e, instance);
					}
				} else if (url.startsWith(AppEnv.OLD_HGEN + AppEnv.NPINTERN) || url.startsWith(AppEnv.OLD_HWWW + AppEnv.NPINTERN)) {
					// load inside the WebView
					return false;
				} else if (url.startsWith(AppEnv.URL_HGEN + AppEnv.NPINTERN) || url.startsWith(AppEnv.URL_HWWW + AppEnv.NPINTERN)) {
					// load inside the WebView
					return false;
				} else if (url.contains("redirect")) {
					// Dont start browser
					return false;
				} else if (url.startsWith("http://farm.plista.com")) { 
					// Dont start browser
					return false;
				} else {
					// Any other link opens in an outside browser.
					Intent browserIntent = new Intent (android.content.Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				}
				// Returning true stops the web view from loading url itself. Only the branches
				// above that return false let it load inside.
				return true;
			}
			
		});
		
		display = getWindowManager().getDefaultDisplay();
		// Turns taps and swipes on the article into article navigation. Every path returns false,
		// so the web view still scrolls and follows links.
		articleWebView.setOnTouchListener(new View.OnTouchListener() {
			float dx = 0;
			float dy = 0;
			@Override public boolean onTouch(View v, MotionEvent event) {
				int webViewW = v.getWidth();
				int webViewH = v.getHeight();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					dx = event.getX();
					dy = event.getY();
					
					if(isArticleNavBarsVisible()){
						return false;
					}
					
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					// A dx of 0 marks a gesture cancelled by ACTION_CANCEL or ACTION_OUTSIDE, and
					// such a gesture is skipped.
					if (dx != 0) {
						long time = event.getEventTime() - event.getDownTime();
						
						boolean isTap = false;
						// A tap lasts under 250 ms, moves less than 25 px, and starts more than 10
						// px away from the top and bottom edges. Example: on a 600 px wide view,
						// taps left of x = 100 go back and taps right of x = 500 go forward, but
						// only while that side's bar shows. Any other tap toggles the bars.
						if (dy > 10 && dy < (webViewH - 10) && time < 250 && Tools.distance(dx, dy, event.getX(), event.getY()) < 25) {
							// taps on the left / right edge navigate, other taps toggle the nav bars
							if (event.getX() < webViewW / 6 && isArticleNavBarsVisible(true)) {
								if (canNavigateToArticle(lastArticleIndex -1)) {
									navigateToArticle(lastArticleIndex -1);
									return false;
								}
							} else if (event.getX() > (webViewW - (webViewW /  6)) && isArticleNavBarsVisible(false)) {
								if (canNavigateToArticle(lastArticleIndex +1)) {
									navigateToArticle(lastArticleIndex +1);
									return false;
								}
							} else {
								boolean isNBV = isArticleNavBarsVisible();	
								showArticleNavBars(!isNBV);
								return false;
							}
							// Reached only for an edge tap that could not navigate. Marking it as
							// a tap keeps it from being read as a swipe.
							isTap = true;
						}
						
						// A swipe lasts under 550 ms, covers more than a sixth of the shorter
						// screen side horizontally, and is at least 1.15 times as wide as it is
						// tall. Example: on a 480x800 screen it needs more than 80 px, and 120 px
						// across with 100 px down gives 1.2, which counts. A swipe to the right
						// (deltaX < 0) shows the previous article.
						if (!isTap && time < 550) {
							final float upX = event.getX();
							final float deltaX = dx - upX;
							
							float deltaY = Math.abs(dy - event.getY());
							float absDeltaX = Math.abs(deltaX);
							// Clamped to 1 so that a purely horizontal swipe keeps the ratio
							// finite.
							if (deltaY < 1) deltaY = 1;
							float ratio = absDeltaX / deltaY;
							
							// mostly horizontal swipe: previous / next article
							if(Math.abs(deltaX) > getSwipeMinDist() && ratio >= 1.15f){
								if(deltaX < 0) {
									if(canNavigateToArticle(lastArticleIndex -1)){
										dx = 0; // reset
										navigateToArticle(lastArticleIndex -1);
										
										showArticleNavBars(false);
									}
								} else if(deltaX > 0) {
									if(canNavigateToArticle(lastArticleIndex +1)) {
										dx = 0; // reset
										navigateToArticle(lastArticleIndex +1);
										
										showArticleNavBars(false);
									}
								}
							}
						}
					}
				} else {
					switch (event.getAction()) {
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						dx = 0;
						break;
					default:
						break;
					}
				}
				return false;
			}});
		
		try {
			// The keyboard's search action runs the search, or shows a notice when the field is
			// blank. Lookup errors here are ignored.
			final EditText editTextFind = (EditText)findViewById(R.id.suchen_text_field);
			editTextFind.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						
						String searchStr = editTextFind.getText().toString();
						if (searchStr == null || searchStr.trim().length() == 0) {
							notifyUser(MainActivity.this.getString(R.string.search_text_empty));
						} else {
							buttonDoSuchenPressed(null);
						}
						return true;
					}
					return false;
				}
			});
		} catch (Exception e) {
		}
		
		{
			// Adds the weather page control and keeps its first seven day cells, each as wide as
			// the screen, so the control pages through one day per screen width.
			LayoutInflater inflater = getLayoutInflater(); 
			LinearLayout panel = (LinearLayout) findViewById(R.id.weatherpagecontrolpanel);
			RelativeLayout wpc = (RelativeLayout)inflater.inflate(R.layout.weatherpagecontrol, panel, false);
			panel.addView(wpc);

			ortWeatherControl = (PageWeatherControl) wpc.findViewById(R.id.weatherpagecontrol_main);
			
			LinearLayout child = (LinearLayout) ortWeatherControl.getChildAt(0);
			
			ortWeatherCells = new View[7];
			
			for (int i = 0; i < ortWeatherCells.length; i++) {
				ortWeatherCells[i] = child.getChildAt(i);
				ortWeatherCells[i].getLayoutParams().width = Tools.getScreenWidth();
			}
		}
		
		mainScrollView = (MainScrollView)findViewById(R.id.mainscrollview);
		regionScrollView = (MainScrollView)findViewById(R.id.regionscrollview);
		newsScrollView = (MainScrollView)findViewById(R.id.newsscrollview);
		sectionScrollView = (MainScrollView)findViewById(R.id.sectionscrollview);
		savedScrollView = (MainScrollView)findViewById(R.id.savedscrollview);
		ortScrollView = (MainScrollView)findViewById(R.id.ort_scrollview);
		
		{
			LinearLayout panel = (LinearLayout) findViewById(R.id.article_panel);
			if (articleWebView!=null)
				panel.addView(articleWebView);
		}
		
		{
			// Adds the main news page control, tagged '0' and sized to the display width.
			LayoutInflater inflater = getLayoutInflater(); 
			LinearLayout panel = (LinearLayout) findViewById(R.id.mainviewpagecontrolpanel);
			RelativeLayout p = (RelativeLayout)inflater.inflate(R.layout.pagecontrol, panel, false);
			panel.addView(p);
			mainNewsControl = (PageControl) p.findViewById(R.id.pagecontrol_mainnews);
			mainNewsControl.setTag("0");
			mainNewsControl.reset();
			mainNewsControl.initScreenSize(display.getWidth());
		}
	}
	
	
	/**
	 * Stores the checkbox state, then registers or unregisters the current push token on a daemon
	 * thread, which keeps the network call off the UI thread.
	 */
	protected void onPushSettingsChanged(boolean isChecked) {

		dataManager.setPushEnabledInUI(isChecked);
		dataManager.savePrefs();
		
		Runnable r;
		if (isChecked) {
			r = new Runnable () {
				@Override public void run() {
					dataManager.pnpRegisterPush(getPushToken());
				}
			};
		} else {
			r = new Runnable () {
				@Override public void run() {
					dataManager.pnpUnRegisterPush(getPushToken());
				}
			};
		}

		Thread t = new Thread( r );
		t.setDaemon(true);
		t.start();

	}
	
	
	/**
	 * Shows article i of the navigation list. Below 0 it wraps to the last article, and past the
	 * end to the first. Example with 5 articles: -1 becomes 4 and 5 becomes 0. When the saved
	 * screen is in the history, the stored copy is loaded at once; otherwise the HTML is fetched
	 * on a worker. Any failure is only logged.
	 */
	protected void navigateToArticle (int i) {
		try{
			List<JSONObject> arr = getArticleNavigation();
			if (i < 0)
				i = arr.size()-1;
			else if (i >= arr.size())
				i = 0;
			
			final JSONObject obj = arr.get(i);
			trackArticle(obj.getString("link"));
			lastArticle = obj;
			lastArticleIndex = i;
			
			String articleLink = "";
			String articleLinkShort = "";
			try {
				articleLinkShort += obj.getString("link");
				articleLink += DataManager.resolvePNPLink(articleLinkShort);
			} catch (Exception e) {}
			articleWebView.stopLoading();	
			
			boolean saved = dataManager.isArticleSaved(articleLinkShort);
			hideShowSaveArticleButton(saved);
			
			ImageView iv = (ImageView)findViewById(R.id.article_denik_title_img);
			
			try {
				Drawable d = dataManager.getOrtImage(obj.getString("ressortName"), obj.getString("ressortBeschr"));
				iv.setImageDrawable(d);
			} catch (Exception e) {
				iv.setImageResource(R.drawable.denik);
			}
			
			// SCREEN_SAVED in the history means the user came from the saved articles, and those
			// are shown from local storage.
			if (screenHistory.contains(SCREEN_SAVED)) {
				// load local article
				String data2 = dataManager.getSavedArticleData(articleLinkShort);
				articleWebView.loadDataWithBaseURL(DataManager.getServerURL(), data2, "text/html", null, null);
				
				lastArticleData = data2;
				String galeryId = dataManager.getGaleryId(data2);
				
				hideShowGalleryButton (galeryId!=null);
				if(galeryId!=null) {
					flashGalleryButton();
				}
				
			}

			else {
			
				hideShowGalleryButton(false);
				// The loaded HTML is kept in lastArticleData, which saving and the gallery button
				// use later.
				final String articleLink_f = articleLink;
				// The load of the article shown before is dropped, so it can't replace this one.
				cancelBgTasksFor(SCREEN_ARTICLE);
				// Load new article
				WorkerThread t = new WorkerThread(SCREEN_ARTICLE) {
					@Override public void doWork() {
						sleep250();
						if (!isCanceled()) {
							try {
								final String data = dataManager.getArticleData (articleLink_f);
								
								if (!isCanceled()) {
									hideWorkIndicator();
									lastArticleData = data;
									final String galeryId = dataManager.getGaleryId(data);
									runOnUiThread(new Runnable() { public void run() {
										articleWebView.loadDataWithBaseURL(DataManager.getServerURL(), lastArticleData, "text/html", null, null);
	
										hideShowGalleryButton (galeryId != null);
										if(galeryId!=null) {
											flashGalleryButton();
										}
									}});
								}
							} catch (Exception e){
								hideWorkIndicator();
								AppLog.error("getArticleData() failed", e);
							}
						}
					}
				};
				t.setDaemon(true);
				t.start();
				showWorkIndicator();
			}
			setTopbarTitle(null, "", null);
		} catch (Exception e) {
			log("navigateToArticle: " + e);
		}
	}
	
	
	private void trackArticle(String url) {
		try {
			String id = DataManager.getArticleID(url);
			EasyTracker.getTracker().trackPageView("/Articles/" + id);
		} catch (Exception e){
		}
	}

	private void setTopbarTitle(View v, String product, String timestamp){
		// We dont show a title in topbar
	}
	private List<JSONObject> getArticleNavigation() {
		try {
			return lastArticleArrayForNavigation;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Ignores i and only checks that there are at least two articles. navigateToArticle wraps any
	 * index, so with two or more a neighbour always exists.
	 */
	private boolean canNavigateToArticle (int i) {
		boolean canDo = false;
		
		try {
			canDo = (getArticleNavigation()!=null && getArticleNavigation().size()>1);
		} catch (Exception e) {}
		
		return canDo;
	}


	 /**
	  * Shows or hides the left and right bars. A bar shows only when asked to and when there is a
	  * neighbour article.
	  */
	 protected void showArticleNavBars(boolean bShow) {
		 {
			 ImageView leftBar = (ImageView)findViewById(R.id.articleLeftOverlayBar);
			 leftBar.setVisibility( bShow && canNavigateToArticle(lastArticleIndex - 1) ? View.VISIBLE : View.GONE);
		 }
		 {
			 ImageView rightBar = (ImageView)findViewById(R.id.articleRightOverlayBar);
			 rightBar.setVisibility( bShow && canNavigateToArticle(lastArticleIndex + 1) ? View.VISIBLE : View.GONE);
		 }
	 }
	 
	 /**
	  * Visibility of one bar: the left bar when left is true, otherwise the right bar.
	  */
	 protected boolean isArticleNavBarsVisible(boolean left) {
		boolean b = true;
		if(left) {
			 ImageView leftBar = (ImageView)findViewById(R.id.articleLeftOverlayBar);
			 b = leftBar.getVisibility() == View.VISIBLE;
		} else {
			 ImageView leftBar = (ImageView)findViewById(R.id.articleRightOverlayBar);
			 b = leftBar.getVisibility() == View.VISIBLE;
		}
		return b;
	}

	/**
	 * True when either bar shows.
	 */
	protected boolean isArticleNavBarsVisible() {
		boolean b = true;
		{
			 ImageView leftBar = (ImageView)findViewById(R.id.articleLeftOverlayBar);
			 b = leftBar.getVisibility() == View.VISIBLE;
		}
		{
			 ImageView rightBar = (ImageView)findViewById(R.id.articleRightOverlayBar);
			 b = b || (rightBar.getVisibility() == View.VISIBLE);
		}
		return b;
	}

	public int getDisplayShorterSide() {
		return Math.min(display.getWidth(),  display.getHeight());
	}

	/**
	 * A sixth of the shorter display side. Example: 480x800 gives 80 px.
	 */
	public int getSwipeMinDist() {
		return getDisplayShorterSide() / 6;
	}
   
    /**
     * Whether the Wi-Fi network is connected. Other network types do not count.
     */
    protected boolean wifiAvailable() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

    public static void log(String string) {
    }
    
    public static void error(String error) {
    }
    
    public static void error(String error, Throwable th) {
    }

    /**
     * Startup sequence, run on the thread the first onResume starts. It sets up the toolbars on
     * the UI thread, creates DataManager and loads its web config, restores push state, opens the
     * database, asks about the connection when Wi-Fi is missing, checks connectivity, loads all
     * content, and posts MSG_APP_LOADING_DONE. Three seconds later, when online, it trims the
     * cache, activates push and loads the tracking page.
     */
    @Override
    public void run() {
        firstUpdateAllFinished = false;
        try {
            Thread.sleep(250);
        } catch (Exception e) {
        }
        final ViewFlipper viewFlipper = getMainViewFlipper();
        // The toolbars are added to the shown views, which only the UI thread may change.
        runOnUiThread(new Runnable() {
            public void run() {
                initButtons(viewFlipper);
                initViews();
            }
        });
        // dataManager is created here, after the toolbar setup has been posted. Errors in loading
        // the web config are only logged.
        dataManager = new DataManager(this);

        try {
            dataManager.initWebConfig();
        } catch (Exception e) {
        	error("initWebConfig", e);
        }

        autoRegisterPush = dataManager.getBooleanProp("autoRegisterPush");
        pushCB.setChecked(dataManager.isPushEnabledInUI());
        pushCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onPushSettingsChanged(isChecked);
            }
        });

        // When the registration ID changed since the last run, it is read again and may be
        // registered. Otherwise a missing ID starts a new registration request.
        if(C2DMessaging.getRegistrationIdChanged(this)) {
            onRegistrationIDChanged();
        }
        else {
            c2dmRegId = C2DMessaging.getRegistrationId(this);
            // An empty stored ID counts as none.
            if (c2dmRegId == null || c2dmRegId.length() == 0) { c2dmRegId = null; }

            if(c2dmRegId == null) {
                registerForC2DM();
            }
        }

        try {
            mOpenHelper = new DatabaseHelper(getApplicationContext());
            mDatabase = mOpenHelper.getWritableDatabase();
            dataManager.setDatabase(mDatabase);
        } catch (Exception e) {
            error("checkOrCreateDB()", e);
        }

        if (articleWebView != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Applies the stored font size, an index into TEXT_SIZE, on the UI thread.
                    articleWebView.getSettings().setTextSize(TEXT_SIZE[dataManager.getSelectedFontSize()]);
                }
            });
        }

        // without wifi, ask the user which connection to use (unless "any" is already chosen)
        if (!wifiAvailable()) {
            // Without Wi-Fi, and unless 'any connection' is stored, this thread blocks until the
            // user picks an option: Wi-Fi only, any connection, or offline. The offline choice
            // also stores Wi-Fi only.
            boolean useAnyConnection = DataManager.VALUE_CONNECTION_ANY.equals(dataManager.getUserConnectionPreferences());
            if (!useAnyConnection) {
                // A one-element array, so the dialog's listeners running on the UI thread can
                // signal this thread.
                final int[] dlgResult = new int[1];
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setTitle(getString(R.string.wifioptTitle)).setCancelable(false);
                        builder.setMessage(getString(R.string.wifioptMsg));
                        builder.setPositiveButton(getString(R.string.wifiopt1), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                IS_OFFLINE_MODE = false;
                                dlgResult[0] = 1;
                                SharedPreferences.Editor editor = dataManager.getPreferences().edit();
                                editor.putString(DataManager.KEY_ALLOW_CONNECTION_TYPE, DataManager.VALUE_CONNECTION_ONLY_WIFI);
                                editor.commit();
                            }
                        }).setNeutralButton(getString(R.string.wifiopt2), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                IS_OFFLINE_MODE = false;
                                dlgResult[0] = 1;
                                SharedPreferences.Editor editor = dataManager.getPreferences().edit();
                                editor.putString(DataManager.KEY_ALLOW_CONNECTION_TYPE, DataManager.VALUE_CONNECTION_ANY);
                                editor.commit();
                            }
                        }).setNegativeButton(getString(R.string.wifiopt3), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                IS_OFFLINE_MODE = true;
                                dlgResult[0] = 1;
                                SharedPreferences.Editor editor = dataManager.getPreferences().edit();
                                editor.putString(DataManager.KEY_ALLOW_CONNECTION_TYPE, DataManager.VALUE_CONNECTION_ONLY_WIFI);
                                editor.commit();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
                // wait until the user has answered the dialog
                while (dlgResult[0] != 1)
                    try {
                        // Polls every 100 ms until a button has set the flag. The dialog is not
                        // cancelable, so it ends only through a button.
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
            }

        }

        // The share manager is created before any content is shown.
        shareManager = new ShareManager(this);
        boolean connChecked = false;
        boolean connAvail = true;
        // When not already offline, the connection is tested once. A failure switches to offline
        // mode and notifies the user.
        if (!isOfflineMode()) {
            connAvail = checkConnection();
            connChecked = true;
            if (!connAvail) {
                IS_OFFLINE_MODE = true;
                alertNoConnection();
            }
        }

        splashDisplayed = false;
        splashCancelled = false;

        initialContentLoad = true;
        // The offline choice skipped the test above, so it is run here to know connAvail.
        if (!connChecked)
            connAvail = checkConnection();

        // Without a valid web config the app runs offline, even with a working connection.
        if (!dataManager.hasValidWebConfig())
            IS_OFFLINE_MODE = true;

        // normal operation
        if (!IS_OFFLINE_MODE && connAvail) {
            // Content is loaded only when online and connected. Offline, the screens stay as
            // onCreate built them.
            updateAll();
        }

        // MSG_APP_LOADING_DONE is sent whether or not content was loaded.
        Message msg = eventHandler.obtainMessage();
        msg.arg1 = MSG_APP_LOADING_DONE;
        eventHandler.sendMessage(msg);

        initialContentLoad = false;
        if (!IS_OFFLINE_MODE) {
            // Waits three seconds, then trims the disk cache to the configured size, activates
            // push when it is enabled and a token exists, and loads the tracking page on the UI
            // thread.
            try { Thread.sleep(3000); } catch (InterruptedException e1) { }
    		applyCacheSize(dataManager.getCacheSize());
    		if (getPushToken() != null) {
    			if (dataManager.isPushEnabledInUI()) {
					dataManager.pnpActivatePush(getPushToken());
    			}
    		}
        	iwwTrackView = (WebView)findViewById(R.id.iwwtracking);
        	iwwTrackView.post(new Runnable() {
                public void run() {
                	iwwTrackView.getSettings().setJavaScriptEnabled(true);
                	iwwTrackView.loadUrl(IWW_TRACK_URL);
                }
			});
        }
    }

    public ViewFlipper getMainViewFlipper() {
        return main_viewflipper;
    }

    /**
     * Tests network access by opening a public web address and reading one byte. Any exception, or
     * a stream that is empty at once, counts as no connection.
     */
    private boolean checkConnection() {
        InputStream s = null;
        try {
            //try to load google
            URL url = new URL("http://google.com");
            URLConnection c = url.openConnection();
            s = c.getInputStream();
            if (s.read() != -1) {
                s.close();
                return true;
            }
        } catch (Exception e) {
        }
        try {
            s.close();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Marks this as the current, visible instance. The first resume starts run() on a new thread.
     * Later resumes reload everything when the app was paused for more than five minutes (300000
     * ms), and switch to offline when the check fails.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        instance = this;
        isInFront = true;
        
        try {
        	com.facebook.Settings.publishInstallAsync(this, "YOUR_FACEBOOK_APP_ID");
        } catch (Exception e) {
			AppLog.error(e);
		}
        
        if (!firstTimeDisplayed) {
            firstTimeDisplayed = true;
            Thread thread = new Thread(this);
            thread.start();

        } else if (onPauseTime != 0) {
            long diff = System.currentTimeMillis() - onPauseTime;
            long reloadTreshold = 5*60 * 1000;
            if (diff > reloadTreshold) {
                Thread t = new Thread() {
                    public void run() {
                        try {
                            boolean connAvailable = checkConnection();
                            if (connAvailable) {
                                updateAll(true);
                            } else {
                                IS_OFFLINE_MODE = true;
                                alertNoConnection();
                            }
                        } catch (Throwable e) {
                            log("reload1: " + e);
                            if (Tools.isNoNetworkException(e)) {
                                IS_OFFLINE_MODE = true;
                                alertNoConnection();
                            }
                        }
                        hideWorkIndicator();
                    }
                };
                t.setDaemon(true);
                t.start();
                showWorkIndicator();
            }
        }
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	isInFront = false;
    	EasyTracker.getTracker().trackEvent("Other", "App quit", "", 0);
    	EasyTracker.getTracker().trackActivityStop(this);
    	
    	//pnp: deactivate push when app moves to BG (push resign)
    	if (getPushToken() != null) {
	    	// getPushToken is null until run() or onRegistrationIDChanged sets it. The push work
	    	// therefore never starts before a token exists.
	    	if (dataManager.isPushEnabledInUI()) {
				runTask(new Runnable() {
	    			public void run() {
	    				dataManager.pnpResignPush(getPushToken());
	    			}
	    		}, true);
	    	}
    	}
    }

	/**
	 * Starts the runnable on a new thread. isBackground sets the thread's daemon flag.
	 */
	private void runTask(Runnable runnable, boolean isBackground) {
		Thread t = new Thread(runnable);
		t.setDaemon(isBackground);
		t.start();
	}
	
    
    @Override
    protected void onStart() {
    	super.onStart();
    	EasyTracker.getTracker().trackActivityStart(this);
    	EasyTracker.getTracker().trackEvent("Other", "App launch", Build.VERSION.SDK, 0);
    	
    	//pnp: activate push when app enters FG (push register)
    	if (getPushToken() != null) {
	    	// getPushToken is null until run() reads the registration ID, which keeps the first
	    	// onStart from calling dataManager before run() creates it.
	    	if (dataManager.isPushEnabledInUI()) {
	    		runTask(new Runnable() {
	    			public void run() {
	    				dataManager.pnpActivatePush(getPushToken());
	    			}
	    		}, true);
	    	}
    	}
    }

    /**
     * Records the pause time that onResume compares against.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isInFront = false;
        onPauseTime = System.currentTimeMillis();
    }

    /**
     * Clears instance, which static helpers and running workers check before they touch the
     * activity. It then destroys both web views and closes the database and its helper, ignoring
     * errors.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;

        if (articleWebView != null) {
            articleWebView.destroy();
            articleWebView = null;
        }
        if (helpWebView != null) {
            helpWebView.destroy();
            helpWebView = null;
        }
        try {
            if (mDatabase != null)
                mDatabase.close();
        } catch (Exception e) {
        }
        try {
            mOpenHelper.close();
        } catch (Exception e) {
        }
    }

    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * The first back press event goes to handleBackKeyPress and is consumed. Repeats from holding
     * the key down are passed on to the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { // don't forget the repeatCount!!
            handleBackKeyPress(null);
            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Refresh goes through reloadPressed, like the toolbar reload. Quit calls finish, which
     * cancels every background task first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                pushSimulated = false;
                reloadPressed(null);
                res = true;
                break;

            case R.id.quit_app:
                finish();
                break;

            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    /**
     * Loads a picked or captured photo, scales it by IMAGE_RESCALE_SIDE and shows it on the photo
     * screen. It tries the temp file the camera wrote first, then the returned URI, then the
     * thumbnail in the 'data' extra. Gallery images are unloaded before decoding to free memory.
     * On OutOfMemoryError the list screens' images are unloaded too, and the decode is tried once
     * more.
     */
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && (requestCode == MEDIA_IMAGE_REQUEST_CODE || requestCode == MEDIA_IMAGE_CAPTURE_CODE)) {
            try {
                GaleryScrollView galeryScrollView = (GaleryScrollView)findViewById(R.id.galeryscrollview);
                galeryScrollView.unloadImages();
                System.gc();
                photo = null;
                try {
                    InputStream is = null;
                    File file = getTempFile();
                    try {
                        is = new FileInputStream(file);
                    } catch (FileNotFoundException e) {
                    }
                    if (is == null) {
                        // try the uri
                        try {
                            Uri u = data.getData();
                            if (u != null)
                                is = getContentResolver().openInputStream(u);
                        } catch (Exception e) {
                        }
                    }
                    // With no stream from the file or the URI, it falls back to the thumbnail
                    // bitmap that image capture returns in the 'data' extra.
                    if (is == null) {
                        // try the extras data
                        Bitmap b = (Bitmap)data.getExtras().get("data");
                        if (b != null) {
                            photo = Tools.scaleBitmapSized(b, IMAGE_RESCALE_SIDE);
                        } else
                            notifyUser(getString(R.string.error_taking_photo));
                    } else {
                        try {
                            Bitmap b = BitmapFactory.decodeStream(is);
                            is.close();
                            photo = Tools.scaleBitmapSized(b, IMAGE_RESCALE_SIDE);
                        } catch (OutOfMemoryError err) {
                            regionScrollView.unloadImages();
                            newsScrollView.unloadImages();
                            sectionScrollView.unloadImages();
                            savedScrollView.unloadImages();
                            ortScrollView.unloadImages();
                            try {
                                // The first decode used up the stream, so it is opened again.
                                is.close();
                                is = file.exists() ? new FileInputStream(file) : getContentResolver().openInputStream(data.getData());
                                Bitmap b = BitmapFactory.decodeStream(is);
                                is.close();
                                photo = Tools.scaleBitmapSized(b, IMAGE_RESCALE_SIDE);
                            } catch (OutOfMemoryError err2) {
                                notifyUserLT(getString(R.string.photo_too_big));
                            }
                        } finally {
                            try {
                                is.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Throwable e) {
                    notifyUser(getString(R.string.error_taking_photo) + ": " + e.getLocalizedMessage());
                } finally {
                    try {
                        // The camera's temp file is deleted on every path, so the next capture
                        // starts from an empty file.
                        getTempFile().delete();
                    } catch (Exception e) {
                    }
                }
                // The photo screen opens without an animation, with the previous screen pushed for
                // back.
                if (photo != null) {
                    ImageView im = (ImageView)findViewById(R.id.photo_imageview);
                    im.setImageBitmap(photo);
                    ViewFlipper viewFlipper = (ViewFlipper)findViewById(R.id.main_viewflipper);
                    screenHistory.add(viewFlipper.getDisplayedChild());
                    viewFlipper.setInAnimation(null);
                    viewFlipper.setOutAnimation(null);
                    viewFlipper.setDisplayedChild(SCREEN_PHOTO);
                }
            } catch (Throwable e) {
                photo = null;
            }
        }
    }

    /**
     * Inflates toolbar_0 into each TOOL_BAR_IDS_0 panel and two further toolbars into panels 6 and
     * 7, then wires the press highlights on every screen layout. It is posted to the UI thread
     * from run().
     */
    private void initViews() {

        for (int i = 0; i < TOOL_BAR_IDS_0.length; i++) {
            LinearLayout panel = (LinearLayout)findViewById(TOOL_BAR_IDS_0[i]);
            setToolBar(panel);
        }

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout panel = (LinearLayout)findViewById(R.id.toolbarpanel_6);
        View bar = inflater.inflate(R.layout.toolbar_5, panel, false);
        panel.addView(bar);
        initButtons(bar);
        
        panel = (LinearLayout)findViewById(R.id.toolbarpanel_7);
        bar = inflater.inflate(R.layout.toolbar_2, panel, false);
        panel.addView(bar);
        initButtons(bar);
        
        initButtons(findViewById(R.id.connsettingsview));
        initButtons(findViewById(R.id.help_view));
        initButtons(findViewById(R.id.articleview));
        initButtons(findViewById(R.id.sectionview));
        initButtons(findViewById(R.id.newsview));
        initButtons(findViewById(R.id.regionview));
        initButtons(findViewById(R.id.savedview));
        initButtons(findViewById(R.id.settingsview));
        initButtons(findViewById(R.id.sendphotoview));
        initButtons(findViewById(R.id.selectdenikview));
        initButtons(findViewById(R.id.galeryview));
        initButtons(findViewById(R.id.ort_view));
        initButtons(findViewById(R.id.suchen_view));
        initButtons(findViewById(R.id.kino_view));
        initButtons(findViewById(R.id.filmdetail_view));
        initButtons(findViewById(R.id.selectpushregionview));
        
    }

    /**
     * For each BUTTONS index found under view, hides the matching background and shows it with an
     * animation while the button is held. Indexes whose background is missing under view are
     * skipped. The listener returns false, so clicks still reach the button.
     */
    private void initButtons(View view) {
        for (int i = 0; i < BUTTONS.length; i++) {
            final LinearLayout bg = (LinearLayout)view.findViewById(BG_BUTTONS[i]);
            if (bg == null)
            	continue;
            bg.setVisibility(View.GONE);
            LinearLayout button = (LinearLayout)view.findViewById(BUTTONS[i]);
            button.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        Animation anim = AnimationUtils.loadAnimation(MainActivity.instance, R.anim.button_select);
                        bg.setVisibility(View.VISIBLE);
                        bg.startAnimation(anim);

                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                        Animation anim = AnimationUtils.loadAnimation(MainActivity.instance, R.anim.button_deselect);
                        bg.startAnimation(anim);
                        bg.setVisibility(View.GONE);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Inflates a toolbar_0 into the panel and wires its button highlights.
     */
    private void setToolBar(LinearLayout panel) {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View bar = inflater.inflate(R.layout.toolbar_0, panel, false);
        panel.addView(bar);
        initButtons(bar);
    }

    /**
     * A refresh that is not a reload. Any exception is logged.
     */
    public void updateAll() {
        try {
            updateAll(false);
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    /**
     * A header tagged with a DataManager.Item opens its expUrl in an outside viewer. Other tags,
     * or an Item without expUrl, do nothing.
     */
    public void nonexpHeaderPressed(View w) {
        if (w.getTag() instanceof DataManager.Item) {
            DataManager.Item x = (DataManager.Item)w.getTag();
            if (x.expUrl != null)
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(x.expUrl));
                    startActivity(i);
                } catch (Exception e) {
                    AppLog.error(e);
                }
        }
    }

	/**
	 * Runs on a background thread. It refreshes DataManager, reads the top news, the main gallery
	 * and the 'mein Ort' feed, then fills the main news slots and rebuilds the main table on the
	 * UI thread. It checks instance between steps and returns once the activity is gone. A failure
	 * is logged and leaves the page as it was.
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

			if (!firstUpdateAllFinished) {
				sleep250();
			}
			if (instance == null) {
				return;
			}

			final List<JSONObject> topNews = dataManager.getTopNews().data;

			if (instance == null) {
				return;
			}

			// A missing gallery becomes an empty list, so the gallery header and strip are still
			// added.
			List<JSONObject> _maingal = null;
			if (dataManager.getMainGalery() != null) {
				_maingal = dataManager.getMainGalery().data;
			}
			if (_maingal == null) {
				_maingal = new ArrayList<JSONObject>();
			}
			final List<JSONObject> mainGalleryData = _maingal;

			if (instance == null) {
				return;
			}

			firstUpdateAllFinished = true;

			hideWorkIndicator();

			Object meinOrtData0 = null;

			// The feed is read only when both a region and a paper are selected. Otherwise the
			// data stays null and fillMainTable adds hidden rows.
			if (dataManager.getSelectedRegion() != -1
					&& dataManager.getSelectedDenik() != -1) {

				int landID = dataManager.getSelectedRegion();
				int ortID = dataManager.getSelectedDenik();

				String LAND = dataManager.getLands().get(landID);

				String URL;
				// IMPLICIT_ORT selects the whole land URL. Any other ortID reads the ort list one slot on,
				// so ortID 0 uses element 1.
				if (ortID == IMPLICIT_ORT) {
					URL = dataManager.getLandUrl(LAND);
				} else {
					URL = dataManager.getLandOrts(LAND).get(ortID + 1);
				}

				// Null when the feed cannot be fetched. fillMainTable then hides the section.
				meinOrtData0 = cachedParseObj(URL);

			}
			final JSONObject _meinOrtData = (JSONObject) meinOrtData0;

			runOnUiThread(new Runnable() {

				public void run() {
					if (instance == null) {
						return;
					}

					mainNewsControl.setActualLength(dataManager.getMainNewsSize());

				
				// Each of the six main news slots gets its text and an image. The second
				// ImageLoadingTask argument is false only on a reload of a view that already has a
				// tag, and each view is tagged '1' after its first load.
				ImageView imageView = (ImageView) mainNewsControl
						.findViewById(R.id.mainnews_imageview_0);
				// When any slot throws, the remaining slots are skipped, but the main table below
				// is still built.
				try {
					new ImageLoadingTask(imageView,
							imageView.getTag() == null || !isReload,
							SCREEN_MAIN).executeNowOrLater(dataManager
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
							SCREEN_MAIN).executeNowOrLater(dataManager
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
							SCREEN_MAIN).executeNowOrLater(dataManager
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
							SCREEN_MAIN).executeNowOrLater(dataManager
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
							SCREEN_MAIN).executeNowOrLater(dataManager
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
							SCREEN_MAIN).executeNowOrLater(dataManager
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
						AppLog.error(e);
					}
					// Resets the scroll view after the rebuild.
					mainScrollView.reset();
				}
			});
		} catch (Exception e) {
			AppLog.error(e);
		}

	}

	/**
	 * Scrolls the cinema list to the day whose nav button was pressed. Its flat position counts
	 * one row per day header, plus one per film of each expanded day before it. Example: days with
	 * 3 and 2 films, both expanded, and the second day pressed give sum = 3 + 1 = 4. Errors are
	 * ignored.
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
			int max = 0;
			for (int i = 0; i < days.length; i++) {
				if (kinoScreenListView.isGroupExpanded(i)) {
					max += days[i].films.size() + 1;
				} else {
					max++;
				}
			}
			// When the list's first visible row is above the day, it scrolls toward the last row
			// while keeping the day header in view. Otherwise it scrolls straight to the header.
			if (kinoScreenListView.getFirstVisiblePosition() < sum) {
				kinoScreenListView.smoothScrollToPosition(max, sum);
				return;
			}
			kinoScreenListView.smoothScrollToPosition(sum);
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the paper chooser in browse mode (ACTION_GOTO_ORT) with tappable land headers. Offline
	 * it only shows the notice.
	 */
	public void andereOrteButtonPressed(View v) {
		if (IS_OFFLINE_MODE) {
			alertNoConnection();
		} else {
			fillDenikSelectionTable(true);
			denikSelectionAction = ACTION_GOTO_ORT;
			ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
			viewFlipper.setOutAnimation(instance, R.anim.push_left_out);
			viewFlipper.setInAnimation(instance, R.anim.push_left_in);
			screenHistory.add(viewFlipper.getDisplayedChild());
			viewFlipper.setDisplayedChild(SCREEN_SELECT_DENIK);
		}
	}

	/**
	 * Pushes SCREEN_MAIN rather than the current screen, so back from search always returns to the
	 * main page.
	 */
	public void buttonSuchenPressed(View v) {
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
		viewFlipper.setOutAnimation(instance, R.anim.flip_out);
		viewFlipper.setInAnimation(instance, R.anim.flip_in);
		viewFlipper.setDisplayedChild(SCREEN_SUCHEN);
		screenHistory.add(SCREEN_MAIN);
		EasyTracker.getTracker().trackPageView("/Suche");
	}

	/**
	 * Clears the world page, switches to it, and loads its data on a worker. The old rows' images
	 * are unloaded before the list is emptied, so their bitmaps are freed.
	 */
	public void buttonWeltPressed(View v) {
		EasyTracker.getTracker().trackPageView("/Welt");
		((LinearLayout) findViewById(R.id.newsarticlepanel)).removeAllViews();
		newsScrollView.unloadImages();
		newsScrollView.rows.removeAllElements();
		newsScrollView.reset();
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
		viewFlipper.setOutAnimation(instance, R.anim.push_left_out);
		viewFlipper.setInAnimation(instance, R.anim.push_left_in);
		viewFlipper.setDisplayedChild(SCREEN_NEWS_HOME);
		setTopbarTitle(findViewById(R.id.regionview), "Welt", null);
		screenHistory.add(SCREEN_MAIN);
		WorkerThread t = new WorkerThread(SCREEN_NEWS_HOME) {
			@Override
			public void doWork() {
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
		t.setDaemon(true);
		t.start();
		showWorkIndicator();
	}

	public void filmHeaderPressed(View v) {
	}

	/**
	 * Clears the detail fields, opens the detail screen and loads the film's details on a daemon
	 * thread. The showing's date, place and cinema come from the row's tag, and the film data from
	 * getFilmDetail. SCREEN_KINOVIEW is pushed, so back returns to the cinema screen.
	 */
	public void filmRowPressed(View v) {
		View panel = findViewById(R.id.filmdetail_view);
		((TextView) panel.findViewById(R.id.date)).setText("");
		((TextView) panel.findViewById(R.id.place)).setText("");
		((TextView) panel.findViewById(R.id.kino)).setText("");
		((TextView) panel.findViewById(R.id.title)).setText("");
		((TextView) panel.findViewById(R.id.hraji)).setText("");
		((TextView) panel.findViewById(R.id.dauer_a_dalsi)).setText("");
		((TextView) panel.findViewById(R.id.filmdesc)).setText("");
		// The row tag holds the showing's JSON, with FilmId, DateTime, KinoOrt and KinoName.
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
								AppLog.error(e);
							}
						}
					});
				} catch (JSONException e) {
					AppLog.error(e);
				}
				hideWorkIndicator();
			}
		}, true);
		showWorkIndicator();
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
		viewFlipper.setOutAnimation(instance, R.anim.push_left_out);
		viewFlipper.setInAnimation(instance, R.anim.push_left_in);
		viewFlipper.setDisplayedChild(SCREEN_FILMDETAIL);
		screenHistory.add(SCREEN_KINOVIEW);
	}

	/**
	 * Opens the film picker in place of the cinema list, unless the film picker is already open.
	 * The header arrows show which picker is open.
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

	public void itemPressed(View w) {
		// list position 0 is the "show all" entry, so it maps to -1
		int value = Integer.parseInt(w.getTag().toString()) - 1;
		// The list and the day buttons come back, and both arrows point right again.
		findViewById(R.id.kino_list).setVisibility(View.VISIBLE);
		findViewById(R.id.kino_nav_panel).setVisibility(View.VISIBLE);
		((ListView) findViewById(R.id.kino_filter_list)).setVisibility(View.GONE);
		ImageView iw = (ImageView) findViewById(R.id.spinnerKinos).findViewById(R.id.header_arrow);
		iw.setImageResource(R.drawable.arrow_r);
		iw = (ImageView) findViewById(R.id.spinnerFilms).findViewById(R.id.header_arrow);
		iw.setImageResource(R.drawable.arrow_r);
		// The adapter's list tells which picker was open. The pick goes to that filter, and
		// updateFilmList rebuilds the other list to match.
		if (currentKinoFilterAdapter.objs == filmNamesList) {
			filterFilm = value;
			updateFilmList(KinoFilterChange.film);
		} else {
			filterKino = value;
			updateFilmList(KinoFilterChange.kino);
		}
		// Clearing the adapter lets the next filter button press open a picker again.
		currentKinoFilterAdapter = null;
	}

	/**
	 * Same as buttonFilterFilmPressed, for the cinema picker.
	 */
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

	/**
	 * Shows the subscription dialog until the user picks the option that stores aboRemind=false.
	 * After that it opens the premium page directly.
	 */
	public void cedulkaPressed(View v) {
		boolean ask = getPreferences(Context.MODE_PRIVATE).getBoolean("aboRemind", true);
		if (ask) {
			showAboDialog();
		} else {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(AppEnv.URL_PREMIUM));
			startActivity(browserIntent);
		}
	}

	/**
	 * Which filter the user just changed. updateFilmList uses it to decide which showings list to
	 * fetch again.
	 */
	enum KinoFilterChange {
		none, film, kino
	}

	/**
	 * Opens the cinema screen. On the first visit, while the list view is still null, a worker
	 * fetches cinemas and films, builds the name and ID lists, restores the last chosen cinema
	 * when no filter is set, and fills the screen with up to 100 showings.
	 */
	public void kinoPressed(View v) {
		final ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
		if (viewFlipper.getDisplayedChild() != SCREEN_KINOVIEW) {
			viewFlipper.setOutAnimation(instance, R.anim.flip_out);
			viewFlipper.setInAnimation(instance, R.anim.flip_in);
			viewFlipper.setDisplayedChild(SCREEN_KINOVIEW);
			screenHistory.add(SCREEN_MAIN);
			setTopbarTitle(findViewById(R.id.regionview), "Kino", null);
			EasyTracker.getTracker().trackPageView("/Kino");
			if (kinoScreenListView == null) {
				cancelBgTasksFor(SCREEN_KINOVIEW);
				WorkerThread worker = new WorkerThread(SCREEN_KINOVIEW) {
					@Override
					public void doWork() {
						sleep250();
						sleep250();
						// One rebuild of the lists at a time, so a canceled worker still running can't
						// mix its entries into those of the next.
						synchronized (kinoIDList) {
							if (!isCanceled()) {
								try {
									if (kinoScreenListView == null
											|| dataManager.getKinoList() == null
											|| dataManager.getFilmList() == null) {
										// The cinema and film lists are fetched while the list
										// view has never been filled or either list is missing.
										dataManager.getKinos();
										dataManager.getFilms();
									}
									kinoNamesList.clear();
									// Index 0 of each name list is the 'all' entry, so every name
									// sits one place after its ID.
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
									// With no filter set and a stored cinema, that cinema is
									// chosen again, and the film list then shows only the films it
									// plays, each once.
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
									// Up to 100 showings from offset 0, grouped by day.
									final TreeMap<String, KinoDay> searchResult = getKinoDaysForFilters(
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
													// A newer worker may be rebuilding the lists.
													if (isCanceled())
														return;
													try {
														fillKinoScreen(searchResult);
													
														if (filterKino>=0) {
															final TextView tv = (TextView) MainActivity.this
																	.findViewById(R.id.spinnerKinos)
																	.findViewById(
																			R.id.header_textview);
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
									AppLog.error(e);
								}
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
	 * Maps the filter indexes to IDs, with -1 becoming null for 'any', and asks DataManager for
	 * the showings grouped by day.
	 */
	protected TreeMap<String, KinoDay> getKinoDaysForFilters(int filterKinoIndex,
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

	/**
	 * Replaces the search results with one row per hit. Only the first five rows load their images
	 * right away, and the rest load when they scroll into view. An empty result shows 'Keine
	 * Treffer' after the list is cleared.
	 */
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
			// The last row hides its separator.
			if (index == searchResult.size()) {
				final LinearLayout separator = (LinearLayout) row
						.findViewById(R.id.row_separator);
				separator.setVisibility(View.GONE);
			}
			row.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, Tools.pixelsToDip(TABLE_ROW_HEIGHT)));
			panel.addView(row);
			
			suchenScrollView.rows.add(row);
			if (index<=5) {//we dont need more images
				row.loadImage(null);
			}
		}
		
		suchenScrollView.reset();
		
		if (searchResult==null || searchResult.size()==0) {
			notifyUser("Keine Treffer");
		}
	}

	/**
	 * Builds one nav button per day, the first labeled as today and the rest with their date, with
	 * one-pixel separators in between. Each button's tag is its day index for kinoNavItemClicked.
	 * It then installs a new adapter and expands every group.
	 */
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
			// Each button is 44 dp tall, converted to pixels with the display metrics. Example: 66
			// px at density 1.5.
			navButton.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 44, dm)));
			if (index == 0) {
				navButton.setText(getString(R.string.dnes));
			} else {
				navButton.setText(kd.date);
			}
			panel.addView(navButton);
			index++;
			navButton.setTag(""+(index-1));
			// A separator goes only between buttons, never after the last one.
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
		silentSpinnerAdapterEvents=true;
		kinoScreenDisplayedList = searchResult;
		kinoScreenListView.setAdapter(kinoAdapter);
		int groupCount = kinoAdapter.getGroupCount();
		// Expands the groups from last to first, so every day shows its films.
		for(int i=groupCount-1; i >=0; i--) {
		    kinoScreenListView.expandGroup(i);
		}
		silentSpinnerAdapterEvents=false;
	}

	/**
	 * Cancels pending cinema work and rebuilds the showings for the current filters. The selection
	 * of each filter is remembered by ID across the rebuild of both name lists and then found
	 * again with indexOf, which yields -1 when the ID is no longer listed. With a film chosen only
	 * cinemas that play it are listed, and with a cinema chosen only films it plays.
	 */
	protected void updateFilmList(final KinoFilterChange changeType) {
		cancelBgTasksFor(SCREEN_KINOVIEW);
		showWorkIndicator();
		WorkerThread worker = new WorkerThread(SCREEN_KINOVIEW) {
			@Override
			public void doWork() {
				// One rebuild of the lists at a time, so a canceled worker still running can't
				// mix its entries into those of the next.
				synchronized (kinoIDList) {
					if (!isCanceled()) {
						try {
							final TreeMap<String, KinoDay> searchResult = getKinoDaysForFilters(filterKino, filterFilm,
									100, 0);
							// With both filters set, the list for the dimension just changed is
							// fetched again, up to 100 entries.
							if (filterKino>=0 && filterFilm>=0) {
								if (changeType==KinoFilterChange.kino) {
									searchResultForFilmList_kinoID = kinoIDList.get(filterKino);
									searchResultForFilmList = MainActivity.this.dataManager.getKino(searchResultForFilmList_kinoID, null,
											100, 0);
									// Stores the chosen cinema, so kinoPressed can restore it on a
									// later start.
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
							// Example: filterKino 2 with ID '17'. After the rebuild '17' may sit
							// at index 0, so filterKino becomes 0. If it is gone, filterKino
							// becomes -1.
							String oldFilterKino = null;
							if (filterKino>=0) {
								oldFilterKino = kinoIDList.get(filterKino);
							}
							kinoNamesList.clear();
							kinoNamesList.add(getString(R.string.alle_kinos));
							kinoIDList.clear();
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
							// Finds the old cinema again in the rebuilt list, or -1 when it is no
							// longer there.
							filterKino=kinoIDList.indexOf(oldFilterKino);
						
							String oldFilmFilter=null;
							if (filterFilm>=0) {
								oldFilmFilter = filmIDList.get(filterFilm);
							}
							filmNamesList.clear();
							filmNamesList.add(getString(R.string.alle_filme));
							filmIDList.clear();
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
							// The headers show the chosen names, read at index + 1 to skip the
							// 'all' entry.
							if (!isCanceled())
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// A newer worker may be rebuilding the lists.
										if (isCanceled())
											return;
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
			}
		};
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Searches when the text has at least two characters after trimming. Shorter input shows a
	 * notice. A previous search is canceled, and the keyboard hidden, before the worker starts.
	 */
	public void buttonDoSuchenPressed(View v) {
		final String searchText = ((EditText)findViewById(R.id.suchen_text_field)).getText().toString();
		if (searchText!=null && searchText.trim().length()>=2) {
			cancelBgTasksFor(SCREEN_SUCHEN);
			final EditText et = (EditText) findViewById(R.id.suchen_text_field);
			InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			WorkerThread worker = new WorkerThread(SCREEN_SUCHEN) {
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
	 * Posts a short toast and can be called from any thread.
	 */
	public void notifyUser(final String string) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(instance, string, Toast.LENGTH_SHORT).show();
			} 
		});
	}

	/**
	 * Same as notifyUser, with a long toast.
	 */
	public void notifyUserLT(final String string) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(instance, string, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Refreshes the 'mein Ort' header and up to four of its rows in place from a new feed, without
	 * rebuilding the main page. Rows beyond the article count stay hidden. A null feed or a
	 * missing 'Artikel' array is logged.
	 */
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
					// Example: 6 articles fill the 4 rows, and 2 articles fill rows 0 and 1 and
					// leave rows 2 and 3 hidden.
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
						row.findViewById(R.id.row_separator).setVisibility(i==count-1?View.GONE:View.VISIBLE);
					}
									
				} catch (Exception e) {
					AppLog.error(e);
				}
			}
		});
	}

	/**
	 * Rebuilds the main page panel: blitz row, up to eight top news, the gallery strip, the 'mein
	 * Ort' section with exactly four rows, an ad banner, and then one section per region top-news
	 * item. Every TableRow added also goes into mainScrollView.rows, and the four ort rows into
	 * meinOrtRows, which updateMeinOrtMainPageSection relies on.
	 */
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

		// The old rows' images are unloaded before the list is emptied, so those bitmaps are
		// freed.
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
			// At most eight top news are shown, and the last one hides its separator.
			count = topNews.size();
			if (count > 8) {
				count = 8;
			}
			for (i = 0; i < count; ++i) {
				TableRow row = (TableRow) inflater.inflate(R.layout.tablerow,
						panel, false);
				row.setHideImageIfEmpty(true);
				JSONObject obj = topNews.get(i);
				row.setArticle(obj, i, topNews);
				if (i == count - 1) {
					LinearLayout separator = (LinearLayout) row
							.findViewById(R.id.row_separator);
					separator.setVisibility(View.GONE);
				}
				row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						Tools.pixelsToDip(TABLE_ROW_HEIGHT)));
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
		// Cleared here and refilled with exactly four rows in both branches below.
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
						Tools.pixelsToDip(TABLE_ROW_HEIGHT)));
				panel.addView(row);
				mainScrollView.rows.add(row);
				meinOrtRows.add(row);
			}

			// Padding rows keep four slots even when there are fewer articles.
			for (i = count; i < 4; ++i) {
				TableRow row = (TableRow) inflater.inflate(R.layout.tablerow,
						panel, false);
				row.setHideImageIfEmpty(true);
				row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						Tools.pixelsToDip(TABLE_ROW_HEIGHT)));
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

			// Without data, the header and four empty rows are still added but hidden, so a later
			// paper choice can fill them in place.
			int display_count = 4;
			for (int k = 0; k < display_count; ++k) {
				TableRow row = (TableRow) inflater.inflate(R.layout.tablerow,
						panel, false);
				row.setHideImageIfEmpty(true);
				row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						Tools.pixelsToDip(TABLE_ROW_HEIGHT)));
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
		w.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 4));
		w.setBackgroundColor(Color.WHITE);
		panel.addView(w);

		// The region sections follow. Without region data the page ends after the ad.
		dataManager.updateRegionTopNews();
		List<DataManager.Item> regionTopNews = dataManager.getRegionTopNews();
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
				// The tag is the section's index, which headerPressed turns back into a region
				// code with getRegionTopNewsCode.
				header.setTag(Integer.toString(j));
			}
			// a header with icon and background
			else {
				header = (LinearLayout) inflater.inflate(
						R.layout.tableheader_nonexp_icon, panel, false);
				// Externally expandable sections are tagged with their Item, which
				// nonexpHeaderPressed opens.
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

				tv.setText(code);
			}
			panel.addView(header);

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
						Tools.pixelsToDip(TABLE_ROW_HEIGHT)));
				panel.addView(row);
				mainScrollView.rows.add(row);
			}
		}
	}

	// enables view to be shown and set text, also the arrow is activated
	private void enableHeaderArrowTitle(LinearLayout header, int strid) {
		TextView tv = (TextView) header.findViewById(R.id.header_arrow_title);
		tv.setVisibility(View.VISIBLE);
		tv.setText(strid);

		header.findViewById(R.id.header_arrow).setVisibility(View.VISIBLE);
	}

	/**
	 * Fills the local news page: the weather cells, a title header, and then the articles, with a
	 * gallery strip after the fourth article, or after the last when there are four or fewer. Rows
	 * go into ortScrollView.rows. Example: 6 articles place the gallery after index 3, and 3
	 * articles after index 2.
	 */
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
		try {
			List<JSONObject> arr = DataManager.array2list(data
					.getJSONArray("Artikel")); // denik

			int count = arr.size();
			int galleryAddIndex;
			if (count > 4) // gallery after the fourth article
			{
				galleryAddIndex = 3;
			} else {
				// With no articles the index is -1, and no gallery is added.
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
						Tools.pixelsToDip(TABLE_ROW_HEIGHT)));
				panel.addView(row);
				ortScrollView.rows.add(row);

				if (i == galleryAddIndex) {
					JSONArray galleryData = data
							.optJSONArray("Fotostrecken");
					if (galleryData == null) {
						// continue only skips the gallery, and the loop goes on with the next
						// article.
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
			AppLog.error(e);
		}
	}

	/**
	 * Fills the district page: a header with the region name, one header per local paper tagged
	 * with its name for headerPressed, then an optional gallery, and one section per non-special
	 * key of the data, each tagged with its key.
	 */
	private void fill_LKR_Table(String regionID, JSONObject data)
			throws JSONException {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// unload all article images
		regionScrollView.unloadImages();
		regionScrollView.rows.removeAllElements();

		regionScrollView.reset();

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
		// getLandOrts holds name and URL pairs: even indexes are names, and each URL follows its
		// name. Example: [A, urlA, B, urlB] gives headers A and B.
		for (int i = 0; i < orts.size(); i += 2) {
			LinearLayout header2 = (LinearLayout) inflater.inflate(
					R.layout.tableheader2, panel, false);
			tv = (TextView) header2.findViewById(R.id.header_textview);
			tv.setText(orts.get(i));

			header2.setTag(orts.get(i));
			panel.addView(header2);
		}

		panel.setVisibility(View.VISIBLE);

		// The down-scroller and the paper headers were hidden when loading started and are shown
		// again here.
		regionScrollView.findViewById(R.id.ZuMeldungen_runterscroller)
				.setVisibility(View.VISIBLE);

		panel = (LinearLayout) findViewById(R.id.regionarticlepanel);

		panel.removeAllViews();

		// galery
		JSONArray galleryData = data
				.optJSONArray("Fotostrecken");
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

		// Each key's array becomes a section, and its header carries the key as tag.
		for (int j = 0; j < sectionName.size(); ++j) {
			String name = sectionName.get(j);
			List<JSONObject> arr = DataManager.array2list(data.getJSONArray(name)); // denik
			LinearLayout header1 = (LinearLayout) inflater.inflate(
					R.layout.tableheader, panel, false);

			TextView tv1 = (TextView) header1
					.findViewById(R.id.header_textview);
			tv1.setText(name);

			panel.addView(header1);
			enableHeaderArrowTitle(header1, R.string.dalsi_zpravy);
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
						Tools.pixelsToDip(TABLE_ROW_HEIGHT)));
				panel.addView(row);
				regionScrollView.rows.add(row);

			}
		}
	}

	/**
	 * Slashes in the page name become dashes. Example: 'A/B' under '/Ort/' is tracked as
	 * '/Ort/A-B'.
	 */
	private void trackPageView(String pageStub, String pageName) {

		// replace special characters for tracking
		if (pageName.indexOf('/') != -1) {
			pageName = pageName.replace('/', '-');
		}

		EasyTracker.getTracker().trackPageView(pageStub + pageName);
	}

	/**
	 * Fills the world page: an optional gallery, then one section per non-special key, each header
	 * tagged with its key, which headerPressed uses to load that section.
	 */
	private void fillWeltPage(JSONObject data) throws JSONException {
		LinearLayout panel = (LinearLayout) findViewById(R.id.newsarticlepanel);

		panel.removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		newsScrollView.unloadImages();
		newsScrollView.rows.removeAllElements();
		newsScrollView.reset();

		LinearLayout header;
		TextView tv;

		// galery
		JSONArray galleryData = data.optJSONArray("Fotostrecken");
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
						Tools.pixelsToDip(TABLE_ROW_HEIGHT)));
				panel.addView(row);
				newsScrollView.rows.add(row);
			}
		}
	}

	public void next20ArticlesPressed(View view) {
	}

	private void fillSectionTable(List<JSONObject> data) throws JSONException {
		fillSectionTable(data, false, 0);
	}

	// append: add the rows to the existing list instead of replacing it
	private void fillSectionTable(List<JSONObject> data, boolean blitz,
			int articleStartIndex) throws JSONException {
		// Replacing (blitz false) makes data the navigation list and clears the panel and the
		// rows. Appending keeps both, shifts the article indexes by articleStartIndex, and then
		// points every row at the current navigation list.
		if (!blitz) {
			lastArticleArrayForNavigation = data;
		}
		// get correct reference to navigation table
		List<JSONObject> correctArticleNavArray = getArticleNavigation();

		LinearLayout panel = (LinearLayout) findViewById(R.id.sectionarticlepanel);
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
					Tools.pixelsToDip(TABLE_ROW_HEIGHT)));
			panel.addView(row);
			sectionScrollView.rows.add(row);
		}
		if (blitz) {
			// for gesture navigation in the article view
			for (TableRow row : sectionScrollView.rows) {
				row.setArticleArrayNavigationReference(correctArticleNavArray);
			}
		}
	}

	/**
	 * Saves the current push regions so a cancel can restore them, then opens the region
	 * checklist. Back from the checklist returns to settings.
	 */
	public void changePushPressed(View view) {
		if (MainActivity.IS_OFFLINE_MODE) {
			alertNoConnection();
		} else {
			/*
			 * Archive old region selection to restore when canceling region
			 * selection process
			 */
			dataManager.rememberSelectedPush();

			fillSelectPushRegionTable();

			ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
			viewFlipper.setOutAnimation(MainActivity.instance,
					R.anim.push_left_out);
			viewFlipper.setInAnimation(MainActivity.instance,
					R.anim.push_left_in);

			viewFlipper.setDisplayedChild(SCREEN_pushregionselect);
			screenHistory.add(SCREEN_SETTINGS);
		}
	}

	/**
	 * Builds the push region checklist from DataManager: a header per land, then one row for the
	 * land itself or one row per local paper. Boxes start checked for names already chosen. With
	 * nothing chosen yet, the selected paper is preselected. The tags use 'land' or
	 * 'land-ortIndex', and the listener parses them back to find the name.
	 */
	private void fillSelectPushRegionTable() {
		this.pushRegionsInUI.clear();
		this.pushRegionsInUI.addAll(this.dataManager.getPushRegionsNames());
		if (this.pushRegionsInUI.isEmpty() && dataManager.getSelectedDenik()!=-1 && dataManager.getSelectedRegion()!=-1){
			this.pushRegionsInUI.add(this.dataManager.getSelectedDenikName());
		}

		LinearLayout panel = (LinearLayout) findViewById(R.id.selectpushregion_panel);
		panel.removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		List<String> lands = dataManager.getLands4Push();

		// prepare checked changed change listener, that actualizes the UI list
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				int land = -1;
				int ort = -1;
				String name;
				String tag = view.getTag().toString();
				int pos = tag.indexOf('-');
				if (pos!=-1){
					land = Integer.decode(tag.substring(0, pos));
					ort = Integer.decode(tag.substring(pos+1, tag.length()));
					// The rows are built from the push list of all districts, so the name is
					// read from it, as the row's text was.
					name = MainActivity.this.dataManager.getLandOrts(lands.get(land)).get(ort);
				}
				else{
					land = Integer.decode(tag);
					// A tag without '-' comes from a land row that has no orts, which is marked
					// with ort IMPLICIT_ORT.
					ort = IMPLICIT_ORT;
					name = MainActivity.this.dataManager.getLandName(lands.get(land));
				}
				
				// Removing first and adding back only when checked keeps each name in the list at
				// most once.
				MainActivity.this.pushRegionsInUI.remove(name);
				if (isChecked)
					MainActivity.this.pushRegionsInUI.add(name);
			}
		};

		for (int j=0; j<lands.size(); j++){
			String LAND = lands.get(j);
			LinearLayout header;
			header = (LinearLayout) inflater.inflate(R.layout.tableheadersimple, panel, false);

			TextView tv = (TextView) header.findViewById(R.id.header_textview);
			tv.setText(dataManager.getSectionNameByShortName4Push(null, LAND));

			panel.addView(header);
			header.setTag(LAND);

			List<String> landOrts = dataManager.getLandOrts(LAND);
			// A land without local papers gets one row with the land's own name, tagged with the
			// land index alone.
			if (landOrts.isEmpty()) {
				String name = dataManager.getLandName(LAND);

				//
				// LAND ROW
				//
				LinearLayout row = (LinearLayout) inflater.inflate(R.layout.pushselectionrow, panel, false);
				TextView textView = (TextView) row.findViewById(R.id.cell_title);
				textView.setText(name);
				panel.addView(row);
				row.setTag(""+j);
				
				if (this.pushRegionsInUI.contains(name)){
					((CheckBox) row.findViewById(R.id.cell_checkBox)).setChecked(true);
				}
				((CheckBox) row.findViewById(R.id.cell_checkBox)).setTag(""+j);
				((CheckBox) row.findViewById(R.id.cell_checkBox)).setOnCheckedChangeListener(listener);
			}
			else{
				//
				// ORT ROWS
				//
				for (int i = 0; i < landOrts.size(); i += 2) {
					LinearLayout row = (LinearLayout) inflater.inflate(R.layout.pushselectionrow, panel, false);
					TextView textView = (TextView) row.findViewById(R.id.cell_title);
					textView.setText(landOrts.get(i));
					panel.addView(row);
					// i is the even name index, so the tag points straight at the name in
					// getLandOrts.
					row.setTag(""+j+"-"+i);
					
					if (this.pushRegionsInUI.contains(landOrts.get(i))){
						((CheckBox) row.findViewById(R.id.cell_checkBox)).setChecked(true);
					}
					((CheckBox) row.findViewById(R.id.cell_checkBox)).setTag(""+j+"-"+i);
					((CheckBox) row.findViewById(R.id.cell_checkBox)).setOnCheckedChangeListener(listener);
				}
			}
		}
	}

	/**
	 * Builds the paper chooser. activeHeaders makes the land headers tappable, with an arrow, for
	 * browsing. The row tags use the same 'land' or 'land-ortIndex' form that denikRowPressed
	 * parses. The current selection is remembered first, so it can be compared after a change.
	 */
	private void fillDenikSelectionTable(boolean activeHeaders) {
		this.dataManager.rememberSelectedDenik();
		
		LinearLayout panel = (LinearLayout) findViewById(R.id.selectdenik_panel);
		panel.removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		List<String> lands = dataManager.getLands();
		for (int j=0; j<lands.size(); j++){
			String LAND = lands.get(j);
			LinearLayout header;
			// Browse mode uses the tappable header layout, and selection mode the plain one.
			if (activeHeaders)
				header = (LinearLayout) inflater.inflate(R.layout.tableheader, panel, false);
			else
				header = (LinearLayout) inflater.inflate(R.layout.tableheadersimple, panel, false);

			TextView tv = (TextView) header.findViewById(R.id.header_textview);
			tv.setText(dataManager.getSectionNameByShortName(null, LAND));
			if (activeHeaders)
				enableHeaderArrowTitle(header, R.string.dalsi_zpravy);

			panel.addView(header);
			header.setTag(LAND);

			List<String> landOrts = dataManager.getLandOrts(LAND);
			if (landOrts.isEmpty()) {
				String name = dataManager.getLandName(LAND);

				//
				// LAND ROW
				//
				LinearLayout row = (LinearLayout) inflater.inflate(R.layout.denikselectionrow, panel, false);
				TextView textView = (TextView) row.findViewById(R.id.denikcell_title);
				textView.setText(name);
				View separator = row.findViewById(R.id.denikrow_separator); 
				separator.setVisibility(View.GONE);
				
				panel.addView(row);
				row.setTag(""+j);
			}
			else{
				//
				// ORT ROWS
				//
				for (int i = 0; i < landOrts.size(); i += 2) {
					LinearLayout row = (LinearLayout) inflater.inflate(R.layout.denikselectionrow, panel, false);
					TextView textView = (TextView) row.findViewById(R.id.denikcell_title);
					textView.setText(landOrts.get(i));
					// The last name sits at size - 2, because its URL follows it.
					if (i == landOrts.size() - 2) {
						// we are at the last row, so we will hide the separator
						View separator = row.findViewById(R.id.denikrow_separator); 
						separator.setVisibility(View.GONE);
					}
					panel.addView(row);
					row.setTag(""+j+"-"+i);
				}
			}
		}
	}

	/**
	 * Rebuilds the saved list once per change, since savedArticlesTableFilled stays true until an
	 * article is saved or removed. Each row carries its index as tag and the saved list as its
	 * navigation list. The first eight rows load their images at once.
	 */
	private void fillSavedTable() {
		if (!this.savedArticlesTableFilled) {
			this.savedArticlesTableFilled = true;

			LinearLayout panel = (LinearLayout) findViewById(R.id.savedarticlepanel);
			panel.removeAllViews();
			this.savedScrollView.rows.clear();

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			List<JSONObject> objs = dataManager.getSavedArticleList();
			if (objs==null || objs.isEmpty()){
				Tools.setInfoMessage(getString(R.string.no_saved_articles), this);
			}
			else{
				int count = objs.size();
				for (int i = 0; i < count; i++) {
					TableRow row = (TableRow) inflater.inflate(R.layout.tablerow, panel, false);
					row.setHideImageIfEmpty(true);
					JSONObject obj = objs.get(i);
					row.setArticle(obj, i, objs);
					row.setArticleArrayNavigationReference(objs);
					if (i == count - 1) {
						// we are at the last row, so we will hide the separator
						LinearLayout separator = (LinearLayout) row.findViewById(R.id.row_separator);
						separator.setVisibility(View.GONE);
					}
					row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Tools.pixelsToDip(TABLE_ROW_HEIGHT)));
					panel.addView(row);
					// A non-null tag makes rowPressed show the stored article instead of fetching
					// it.
					row.setTag(Integer.toString(i));
					this.savedScrollView.rows.add(row);
					if (i < 8){
						row.loadImage(null);
					}
				}
			}
			this.savedScrollView.checkElements();
		}
	}
	
    /**
     * Toggles the gallery description. An empty description is never shown.
     */
    public void buttonGalleryDescriptionPressed(View v) {
    	TextView description = (TextView) findViewById(R.id.gallery_description);
    	boolean empty = (description.getText().length() == 0);
    	if (description.getVisibility() == View.VISIBLE)
    		description.setVisibility(View.GONE);
    	else{
    		if (!empty)
    			description.setVisibility(View.VISIBLE);
    	}
	}

	/**
	 * Shows the gallery's title and text and lays out the pictures four per row. Each cell's click
	 * opens the picture at its index. Example: 10 pictures give 3 rows, and the last row hides its
	 * third and fourth cells.
	 */
	private void fillGaleryView(final JSONObject[] data, JSONObject wholeGalleryDef) {
		TextView title = (TextView) findViewById(R.id.gallery_title);
		// Cleared first, so a gallery without "title" does not keep the previous gallery's title.
		title.setText("");
		try {
			title.setText(wholeGalleryDef.getString("title"));
		} catch (Exception e) {
		};
		TextView description = (TextView) findViewById(R.id.gallery_description);
		description.setVisibility(View.VISIBLE);
		description.setText("");
		try {
			description.setText(wholeGalleryDef.getString("text"));
		} catch (Exception e) {
		};
		
		LinearLayout panel = (LinearLayout) findViewById(R.id.galeryscrollview_panel);
		panel.removeAllViews();

		GaleryScrollView galeryScrollView = (GaleryScrollView) findViewById(R.id.galeryscrollview);
		galeryScrollView.unloadImages();
		galeryScrollView.reset();
		galeryScrollView.data = data;
		galeryScrollView.wholeGalleryDef = wholeGalleryDef;

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		galeryScrollView.scrollTo(0, 0);
		if (data != null) {
			int count = data.length;
			// Rows are count / 4 rounded up. Example: 10 gives 2, which is raised to 3.
			int rows = count / 4;
			if (rows * 4 < count)
				rows++;

			int cells[] = new int[] { R.id.galeryrow_img_0, R.id.galeryrow_img_1, R.id.galeryrow_img_2, R.id.galeryrow_img_3 };

			int dataPtr = 0;
			for (int j = 0; j < rows; j++) {
				LinearLayout row = (LinearLayout) inflater.inflate(R.layout.galeryrow, panel, false);
				panel.addView(row);

				for (int i = 0; i < 4; i++) {
					ImageView imageView = (ImageView) row.findViewById(cells[i]);
					galeryScrollView.addImageView(imageView);

					// index is this cell's picture position, and dataPtr now points one past it.
					final int index = dataPtr++;
					imageView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							galeryImagePressed(index);
						}
					});
					// Once dataPtr exceeds count, this cell and the rest of the row are hidden.
					// With 10 pictures, row 3 reaches 11 at its third cell.
					if (dataPtr > count) {
						for (int k = i; k < 4; k++) {
							imageView = (ImageView) row.findViewById(cells[k]);
							imageView.setVisibility(View.GONE);
						}
						break;
					}
				}
			}

			// A 5 px spacer ends the grid.
			LinearLayout line = new LinearLayout(this);
			line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Tools.pixelsToDip(5)));
			panel.addView(line);
		}
	}

	/**
	 * Hides the soft keyboard when a view has focus and a window token.
	 */
	public void hideKeyBoard(){
		InputMethodManager inputManager = (InputMethodManager) instance.getSystemService(INPUT_METHOD_SERVICE);
		if (instance.getCurrentFocus()!=null && instance.getCurrentFocus().getWindowToken()!=null)
			inputManager.hideSoftInputFromWindow(instance.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Cancels every worker and image load, main-page images included, before closing.
	 */
	@Override
	public void finish() {
		debugFinished = true;
		cancelAllBgTasks(true);
		super.finish();
	}

	/**
	 * Click handle for the BACK navigation: returns to the previous screen, or asks for exit confirmation on the main screen.
	 */
	public void handleBackKeyPress(View _null) {

		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
		final int screenId = viewFlipper.getDisplayedChild();
		if (screenId == SCREEN_MAIN) {
			// ask user for confirmation only, when the app has finished loading
			if (appLoadingDone)
				Tools.createExitAppConfirmation(this);
		}
		else{
			// Leaving settings frees the help pictures.
			if (screenId==SCREEN_SETTINGS){
				freeHelpImages();
			}
			// With an empty history, nothing happens on screens other than the main one.
			if (!screenHistory.isEmpty()) {

				// Work of the screen being left is canceled, and the indicator hidden. It is shown
				// again below if the target screen has running work.
				cancelBgTasksFor(screenId);
				hideWorkIndicator();
				
				// after returning from the push region selection, store the changes and register them on the server
				if (screenId == SCREEN_pushregionselect) {
					this.dataManager.setPushRegions(this.pushRegionsInUI);
					this.pushRegionsInUI.clear();
					
					// Push changes are sent to the server only when they differ from the
					// remembered ones, push is on, and a token exists. A success shows a message.
					if (this.dataManager.pushRegionsChanged()){
						if (this.dataManager.isPushEnabledInUI()){
							if (this.getPushToken()!=null){
								this.runTask(new Runnable() {
									@Override
									public void run() {
										if (dataManager.pnpRegisterPush(getPushToken())){
											sleep250();
											sleep250();
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Tools.setInfoMessage(R.string.pushSettingsChangedOnServer_OK, instance);
												}
											});
										}
									}
								}, true);
							}
						}
					}
					viewFlipper.setInAnimation(instance, R.anim.push_right_in);
					viewFlipper.setOutAnimation(instance, R.anim.push_right_out);
				} else if (screenId == SCREEN_SETTINGS || screenId == SCREEN_SAVED || screenId == SCREEN_SUCHEN) {
					// return from screen that has the option to change and an action should be performed after that
					viewFlipper.setOutAnimation(instance, R.anim.flip_out);
					viewFlipper.setInAnimation(instance, R.anim.flip_in);
					if (screenId == SCREEN_SETTINGS) {
						// "more finish actions" for the settings if needed
						if (this.dataManager.getCacheSize() < this.previousCacheSize){
							applyCacheSize(this.dataManager.getCacheSize());
						}
						
						// A changed paper refreshes the main page's 'mein Ort' rows in the
						// background, once the push question has been asked.
						if (this.dataManager.selectedDenikValidAndChanged() && this.dataManager.wasAskedPush){
							this.runTask(new Runnable() {
								@Override
								public void run() {
									sleep250();
									sleep250();
									try {
										if (dataManager.getSelectedRegion()!=-1 && dataManager.getSelectedDenik()!=-1){
											int landID = dataManager.getSelectedRegion();
											int ortID = dataManager.getSelectedDenik();
											String LAND = dataManager.getLands().get(landID);
											String URL;
											if (ortID == IMPLICIT_ORT) 
												URL = dataManager.getLandUrl(LAND);
											else
												URL = dataManager.getLandOrts(LAND).get(ortID+1);
											updateMeinOrtMainPageSection(cachedParseObj(URL));
										}
									} catch (Exception e) {
										AppLog.error(e);
									}
								}
							}, true);
						}
					}
				} else if (screenId == SCREEN_ARTICLE && !articleBackHistory.isEmpty()) {
					// navigation inside the article web view: load the previous page instead of leaving the screen
					// (the article itself was shown from its data and has no URL of its own)
					final String url = articleBackHistory.pop();
					this.articleWebView.postDelayed(new Runnable() {
						public void run() {
							articleWebView.stopLoading();
							articleWebView.clearView();
							if (url == null || "about:blank".equals(url))
								articleWebView.loadDataWithBaseURL(DataManager.getServerURL(), lastArticleData, "text/html", null, null);
							else
								articleWebView.loadUrl(url);
						}
					}, 100);
					// Returning here leaves the history and the screen unchanged.
					return;
				} else {
					// default navigation to the parent screen
					viewFlipper.setInAnimation(instance, R.anim.push_right_in);
					Animation out = AnimationUtils.loadAnimation(instance, R.anim.push_right_out);
					out.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {
						}

						public void onAnimationRepeat(Animation animation) {
						}

						// The data of the screen just left is freed only after the out animation
						// ends, so the screen keeps its content while sliding away.
						public void onAnimationEnd(Animation animation) {
							unloadDataFor(screenId, false);
						}
					});
					viewFlipper.setOutAnimation(out);
				}
				// Pops the screen to return to.
				int lastScreenId = screenHistory.get(screenHistory.size() - 1);
				screenHistory.remove(screenHistory.size() - 1);

				// regenerate saved tableview
				if (lastScreenId==SCREEN_SAVED){
					fillSavedTable();
				}
				viewFlipper.setDisplayedChild(lastScreenId);

				// When workers for the target screen are still running, the indicator is shown
				// again.
				if (activeBgTasksCount(viewFlipper.getDisplayedChild()) > 0)
					showWorkIndicator();
			}
		}
	}

	/**
	 * Unloads lists, images etc. of the given screen.
	 * 
	 * @param screenId
	 *            Screen's ID.
	 * @param isHomePressed
	 *            Whether the unload was triggered by the home button.
	 */
	private void unloadDataFor(int screenId, boolean isHomePressed) {
		// free photo
		if (screenId == SCREEN_PHOTO) {
			ImageView imageView = (ImageView) findViewById(R.id.photo_imageview);
			imageView.setImageBitmap(null);
			photo = null;
			try {
				// The JPEG written for sending is deleted along with the photo.
				getTempFile2().delete();
			} catch (Exception e) {
			}
		}

		if (screenId == SCREEN_GALERY) {
			
			this.clearGalleryView();
			
		}
		// free optional table
		if (screenId == SCREEN_SECTIONS) {
			sectionScrollView.unloadImages();
			sectionScrollView.rows.removeAllElements();
		}
		
		if (screenId == SCREEN_SAVED) {
			savedScrollView.unloadImages();
			savedScrollView.rows.removeAllElements();
		}
	}

	/**
	 * Counts the running background tasks of the given context.
	 * 
	 * @param contextId
	 *            screen ID
	 * @return number of tasks
	 */
	private int activeBgTasksCount(int contextId) {
		int sum = 0;
		synchronized (bgTasks) {
			for (WorkerThread t : bgTasks)
				if (t.getContextId() == contextId)
					sum++;
		}
		return sum;
	}

	/**
	 * Cancels all bg tasks that were alive. Image fetching tasks with context ID 0 are only canceled on app exit.
	 */
	private void cancelAllBgTasks(boolean isAppExit) {
		synchronized (bgTasks) {
			for (int i = bgTasks.size() - 1; i >= 0; i--) {
				WorkerThread t = bgTasks.get(i);
				t.cancel();
				t.setPriority(Thread.MIN_PRIORITY);
				// Each worker is flagged, lowered in priority and interrupted, which ends a
				// running sleep250 early.
				t.interrupt();
			}
		}

		ImageLoadingTask.cancelTasksFor(-1);

		synchronized (this.imageTasks) {
			for (int i = this.imageTasks.size() - 1; i >= 0; i--) {
				ImageLoadingTask t = this.imageTasks.get(i);
				if (t.getContextId() != SCREEN_MAIN || isAppExit) {
					t.cancel(true);
					this.imageTasks.remove(t);
				}
			}
		}
		// for the App exit we should clear the substitute lists
		if (isAppExit) {
			synchronized (bgTasks) {
				// On exit the list is emptied at once, instead of waiting for the threads to
				// remove themselves.
				bgTasks.clear();
			}
		}
	}

	/**
	 * Cancels all background threads and image loading tasks for the given screen ID.
	 * 
	 * @param contextID
	 *            screen ID
	 */
	private void cancelBgTasksFor(int contextID) {
		synchronized (bgTasks) {
			for (int i = bgTasks.size() - 1; i >= 0; i--) {
				WorkerThread t = bgTasks.get(i);
				if (t.getContextId() == contextID) {
					t.cancel();
					t.setPriority(Thread.MIN_PRIORITY);
					t.interrupt();
					
					// NOTE: the thread will quit without removing it from the list. It will be done by the thread itself, at the end of it's run() method.
				}

			}
		}

		ImageLoadingTask.cancelTasksFor(contextID);
		synchronized (instance.imageTasks) {
			for (int i = this.imageTasks.size() - 1; i >= 0; i--) {
				ImageLoadingTask t = this.imageTasks.get(i);

				if (t.getContextId() == contextID) {
					t.cancel(true);
					this.imageTasks.remove(t);
				}
			}
		}
		if (contextID != -1) {
			ImageLoadingTask.checkFollowupTasks(false);
		}
	}

	/**
	 * Hands the reload to EventHandler, which runs it on a background thread.
	 */
	public void reloadPressed(View view) {
		Message msg = eventHandler.obtainMessage();
		msg.arg1 = MSG_RELOAD;
		eventHandler.sendMessage(msg);
	}

	/**
	 * Opens the user's local news page. With no paper selected yet, it opens the chooser in
	 * selection mode instead. The page data, the weather and the weather icons load on a worker
	 * before the page is filled.
	 */
	public void mujDenikPressed(View _null) {
		if (IS_OFFLINE_MODE)
			alertNoConnection();
		else {
			final int landID = dataManager.getSelectedRegion();
			final int ortID = dataManager.getSelectedDenik();
			
			EasyTracker easyTracker = EasyTracker.getTracker();
			easyTracker.trackPageView("/MeinOrt");

			// -1 for either the region or the paper means that nothing has been chosen yet.
			if (landID == -1 || ortID == -1) {
				// no region selected yet, ask user to choose one
				this.denikSelectionAction = ACTION_SELECT_ORT;
				fillDenikSelectionTable(false);
				ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
				viewFlipper.setOutAnimation(instance, R.anim.push_left_out);
				viewFlipper.setInAnimation(instance, R.anim.push_left_in);
				viewFlipper.setDisplayedChild(SCREEN_SELECT_DENIK);
				screenHistory.add(SCREEN_MAIN);
			} else {
				clearOrtPage();

				ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
				screenHistory.add(viewFlipper.getDisplayedChild());
				viewFlipper.setOutAnimation(instance, R.anim.push_left_out);
				viewFlipper.setInAnimation(instance, R.anim.push_left_in);
				viewFlipper.setDisplayedChild(SCREEN_ORT);
				
				final String ortName = dataManager.getNameForDenik(landID, ortID);
				this.updateOrtNewsTitle(ortName);

				WorkerThread t = new WorkerThread(SCREEN_ORT) {
					@Override
					public void doWork() {
						sleep250();
						if (!isCanceled()) {
							try {
								String LAND = dataManager.getLands().get(landID);
								String URL;
								// ortID is the paper's even name index, and its feed URL follows
								// at ortID + 1.
								if (ortID == IMPLICIT_ORT) 
									URL = dataManager.getLandUrl(LAND);
								else
									URL = dataManager.getLandOrts(LAND).get(ortID+1);
								final JSONObject ortData = cachedParseObj(URL);
								final JSONObject weatherData = dataManager.getPnpWeatherFor(ortName);
								final JSONArray days = ensureWeatherImages(weatherData);
								
								hideWorkIndicator();
								if (!isCanceled() && ortData!=null)
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											fill_ORT_Table(ortData, ortName, days);
										}													
									});
								
							} catch (Exception e) {
								hideWorkIndicator();
								MainActivity.log("mujDenikPressed() failed: " + e);
							}
						}
					}
				};
				t.setDaemon(true);
				t.start();
				showWorkIndicator();
			}
		}
	}
    
    public ProgressBar getWorkIndicator() { return (ProgressBar)findViewById(R.id.workingIndicator); }
    
    /**
     * Posts to the UI thread, so workers can call it directly.
     */
    public void showWorkIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWorkIndicator().setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * Posts to the UI thread, so workers can call it directly.
     */
    public void hideWorkIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWorkIndicator().setVisibility(View.GONE);
            }
        });
    }
    
    /**
     * Opens the pressed row's article, whose article, index and navigation list become the current
     * ones. A row with a tag (a saved article) shows the stored HTML at once. A row without one
     * fetches the article on a worker after the screen switch.
     */
    public void rowPressed(View view) {
        TableRow row = (TableRow) view;
        JSONObject obj = row.getArticle();
        lastArticle = obj;
        lastArticleIndex=row.getArticleIndex();
        lastArticleArrayForNavigation = row.getArticleArrayNavigationReference();
        String link = "";
        String linkShort = "";
        String title = "";
        try {
            link = link + dataManager.getArticleLink(obj);
            linkShort = linkShort + dataManager.getArticleLinkShort(obj);
            trackArticle(obj.getString("link"));
        } catch (Exception e) {
            
        }
        
        articleWebView.stopLoading();
        articleWebView.clearView();
        showArticleNavBars(false);
        
        boolean saved = dataManager.isArticleSaved(linkShort);
        hideShowSaveArticleButton(saved);
        
        ImageView iv = (ImageView)findViewById(R.id.article_denik_title_img);
        
        try {
            Drawable logo = dataManager.getOrtImage(obj.getString("ressortName"), obj.getString("ressortBeschr"));
            iv.setImageDrawable(logo);
        }
        catch (Exception e) {
            iv.setImageResource(R.drawable.denik);
        }

        final ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
        // The screen left is pushed before switching, so back returns to the list.
        screenHistory.add(viewFlipper.getDisplayedChild());
        
        boolean loadInThread = false;
        // Only saved rows carry a tag, which fillSavedTable sets.
        if(view.getTag() == null) loadInThread = true;
        
        if(!loadInThread) {
            final String data = dataManager.getSavedArticleData(linkShort);
            articleWebView.loadDataWithBaseURL(DataManager.getServerURL(), data, "text/html", null, null);
            lastArticleData = data;
            final String galeryId = dataManager.getGaleryId(data);
            hideShowGalleryButton(galeryId != null);
            if(galeryId != null) {
                flashGalleryButton();
            }
        }
        
        viewFlipper.setOutAnimation(MainActivity.instance, R.anim.push_left_out);
        viewFlipper.setInAnimation(MainActivity.instance, R.anim.push_left_in);
        viewFlipper.setDisplayedChild(SCREEN_ARTICLE);

        if(loadInThread) {
            hideShowGalleryButton(false);
            final String _link = link;
            WorkerThread t = new WorkerThread(SCREEN_ARTICLE) {
                @Override
                public void doWork() {
                    sleep250();
                    if(!isCanceled()) {
                        try {
                            final String data = dataManager.getArticleData(_link);
                            if(!isCanceled()) {
                                hideWorkIndicator();
                                lastArticleData = data;
                                final String galeryId = dataManager.getGaleryId(data);
                                runOnUiThread(new Runnable() {
                                    @Override 
                                    public void run() {
                                        articleWebView.loadDataWithBaseURL(DataManager.getServerURL(), lastArticleData, "text/html", null, null);
                                        hideShowGalleryButton(galeryId != null);
                                        if(galeryId != null) {
                                            flashGalleryButton();
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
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

        setTopbarTitle(null, title, null);
    }
    
    /**
     * Enables the gallery button and shows its label when b is true, and disables and hides them
     * otherwise.
     */
    private void hideShowGalleryButton(boolean b) {
        if(b) {
            findViewById(R.id.button_12).setEnabled(true);
            findViewById(R.id.viewgalery_button).setVisibility(View.VISIBLE);
        }
        else {
            View button = findViewById(R.id.button_12);
            button.setEnabled(false);
            findViewById(R.id.viewgalery_button).setVisibility(View.GONE);
        }
    }

    /**
     * Looks for the flash background in toolbarpanel_4 first, then anywhere in the layout. Nothing
     * happens when neither has it.
     */
    private void flashGalleryButton() {
        LinearLayout bg = (LinearLayout) findViewById(R.id.toolbarpanel_4).findViewById(R.id.toolbar_gallery_button_img);
        if(bg == null) {
            bg = (LinearLayout) findViewById(R.id.toolbar_gallery_button_img);
        }
        if(bg != null) {
            bg.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(instance, R.anim.button_flash);
            bg.startAnimation(anim);
        }
    }

    /**
     * Shows the unsave button and image when saved, and the save ones otherwise, with the matching
     * label.
     */
    private void hideShowSaveArticleButton(boolean saved) {
        final int v1 = saved ? View.VISIBLE : View.GONE;
        final int v2 = saved ? View.GONE : View.VISIBLE;
        
        findViewById(R.id.button_save_article).setVisibility(v2);
        findViewById(R.id.save_article_image).setVisibility(v2);
        findViewById(R.id.button_unsave_article).setVisibility(v1);
        findViewById(R.id.unsave_article_image).setVisibility(v1);
        
        TextView tv = ((TextView)findViewById(R.id.save_article_text));
        tv.setText(getString(saved ? R.string.article_saved : R.string.save));   
    }

    /**
     * Handles a header press according to the screen it happened on. Chooser headers open a land's
     * page, main page headers open a region or local page, world headers open a section list, and
     * district headers open a local paper's page. The tag is read both as an integer and as a
     * string. A header with neither is ignored.
     */
    public void headerPressed(View view) {
        int tag = -1;
        String tagStr = null;
        if(view.getTag() != null) {
            try {
            tag = Integer.parseInt((String)view.getTag());
            } catch (Exception e) { }
            try {
                tagStr = (String)view.getTag();
            } catch (Exception e) { }
        }
        
        final ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
        int screenID = viewFlipper.getDisplayedChild();
        
        // tag stays -1 for a non-numeric tag, and such a header still goes on with tagStr.
        if(tag < 0 && tagStr == null) return;
        
        if(screenID == SCREEN_SELECT_DENIK) { // denik
            // With the ACTION_SELECT_ORT action, pressing a header here does nothing.
            if(!ACTION_SELECT_ORT.equals(denikSelectionAction)) {
                
                final String regionCode = tagStr;
                
                // A land without local papers is shown as one local page (SCREEN_ORT). Otherwise
                // its district page opens.
                boolean isOrt = dataManager.getLandOrts(regionCode).isEmpty();

                if(isOrt) {
                    clearOrtPage();
                }
                else {
                    regionScrollView.findViewById(R.id.ZuMeldungen_runterscroller).setVisibility(View.INVISIBLE);
                    findViewById(R.id.regionrozcestnikpanel).setVisibility(View.INVISIBLE);
                    ((LinearLayout)findViewById(R.id.regionarticlepanel)).removeAllViews();
                    regionScrollView.unloadImages();
                    regionScrollView.rows.removeAllElements();
                    regionScrollView.reset();
                }
                screenHistory.add(screenID);
                viewFlipper.setOutAnimation(MainActivity.instance, R.anim.push_left_out);
                viewFlipper.setInAnimation(MainActivity.instance, R.anim.push_left_in);
                viewFlipper.setDisplayedChild(isOrt ? SCREEN_ORT : SCREEN_REGION);

                if(isOrt) updateOrtNewsTitle(regionCode);
                
                // Tagged with the target screen, so back from it cancels the load.
                WorkerThread t = new WorkerThread(isOrt ? SCREEN_ORT : SCREEN_REGION) {
                    @Override
                    public void doWork() {
                        sleep250();
                        if(!isCanceled()) {
                            try {
                                final String landName = dataManager.getLandName(regionCode);
                                final JSONObject lkrData = 
                                        isOrt
                                        ? cachedParseObj(dataManager.getLandUrl(regionCode))
                                        : dataManager.getDataForLKR(regionCode);
                                if(isCanceled()) return;
                                final JSONArray weather;
                                
                                // For a local page, getPnpWeatherIcon is called on this thread for
                                // every icon of the seven days before the page is filled on the UI
                                // thread.
                                if(isOrt) {
                                    JSONObject p = dataManager.getPnpWeatherFor(landName);
                                    weather = p.getJSONArray(Tools.getFirstJSONKey(p));
                                    
                                    for(int i=0; i<ortWeatherCells.length; ++i) {
                                        try {
                                            final JSONObject w = weather.getJSONObject(i);
                                            dataManager.getPnpWeatherIcon(w.getString("wetter_morgen"), false);
                                            dataManager.getPnpWeatherIcon(w.getString("wetter_tag"), false);
                                            dataManager.getPnpWeatherIcon(w.getString("wetter_abend"), false);
                                            dataManager.getPnpWeatherIcon(w.getString("wetter_nachts"), true);
                                        }
                                        catch (Exception e) {
                                        }
                                    }
                                }
                                else {
                                    weather = null;
                                }
                                
                                if(isCanceled()) return;
                                hideWorkIndicator();
                                
                                // A null feed leaves the cleared page empty.
                                if(lkrData != null) {
                                    runOnUiThread(new Runnable() { public void run() {
                                        try {
                                            if(isOrt) fill_ORT_Table(lkrData, dataManager.getLandName(regionCode), weather);
                                            else fill_LKR_Table(regionCode, lkrData);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }      
                                    }});
                                }
                            } catch (Exception e) {
                                error("loc1", e);
                            }
                            finally {
                                hideWorkIndicator();
                            }
                        }
                    }
                };
                t.setDaemon(true);
                t.start();
                showWorkIndicator();
            }
        }
        else if(screenID == SCREEN_MAIN) {
            // Tag ID_HEADER_NEWS is ignored on this screen. The "mein Ort" header diverts to
            // mujDenikPressed instead of loading a region.
            if (tag != ID_HEADER_NEWS) {
                
                if(TAG_HEADER_MEIN_ORT.equals(tagStr)) {
                    mujDenikPressed(null);
                    return;
                }
                
                TextView textView = (TextView) view.findViewById(R.id.header_textview);
                String title = textView.getText().toString();
                setTopbarTitle(findViewById(R.id.regionview), title, null);
    
                regionScrollView.findViewById(R.id.ZuMeldungen_runterscroller).setVisibility(View.INVISIBLE);
                findViewById(R.id.regionrozcestnikpanel).setVisibility(View.INVISIBLE);
                ((LinearLayout)findViewById(R.id.regionarticlepanel)).removeAllViews();
                regionScrollView.unloadImages();
                regionScrollView.rows.removeAllElements();
                regionScrollView.reset();
    
                // The tag is the section's index among the region top news, mapped back to its
                // region code.
                final String regionCode = dataManager.getRegionTopNewsCode(tag);
                boolean isOrt = dataManager.getLandOrts(regionCode).isEmpty();
                if(isOrt) {
                    clearOrtPage();
                }
                viewFlipper.setOutAnimation(MainActivity.instance, R.anim.push_left_out);
                viewFlipper.setInAnimation(MainActivity.instance, R.anim.push_left_in);
                viewFlipper.setDisplayedChild(isOrt ? SCREEN_ORT : SCREEN_REGION);
                screenHistory.add(SCREEN_MAIN);

                
                // Same load as the chooser branch, tagged with the target screen.
                WorkerThread t = new WorkerThread(isOrt ? SCREEN_ORT : SCREEN_REGION) {
                    @Override
                    public void doWork() {
                        sleep250();
                        if(!isCanceled()) { 
                            try {
                                final String landName = dataManager.getLandName(regionCode);
                                final JSONObject lkrData = 
                                        isOrt
                                        ? cachedParseObj(dataManager.getLandUrl(regionCode))
                                        : dataManager.getDataForLKR(regionCode);
                                final JSONArray weather;
                                
                                if(isOrt) {
                                    JSONObject p = dataManager.getPnpWeatherFor(landName);
                                    weather = p.getJSONArray(Tools.getFirstJSONKey(p));
                                    
                                    for(int i=0; i<ortWeatherCells.length; ++i) {
                                        try {
                                            final JSONObject w = weather.getJSONObject(i);
                                            dataManager.getPnpWeatherIcon(w.getString("wetter_morgen"), false);
                                            dataManager.getPnpWeatherIcon(w.getString("wetter_tag"), false);
                                            dataManager.getPnpWeatherIcon(w.getString("wetter_abend"), false);
                                            dataManager.getPnpWeatherIcon(w.getString("wetter_nachts"), true);
                                        }
                                        catch (Exception e) {
                                        }
                                    }
                                }
                                else {
                                    weather = null;
                                }
                                
                                // The indicator is hidden before the cancel check, so a canceled
                                // load does not leave it showing.
                                hideWorkIndicator();
                                if(isCanceled()) return;
                                
                                if(lkrData != null) {
                                    runOnUiThread(new Runnable() { public void run() {
                                        
                                        try {
                                            if(isOrt) fill_ORT_Table(lkrData, dataManager.getLandName(regionCode), weather);
                                            else fill_LKR_Table(regionCode, lkrData);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        
                                    }});
                                }
                            } catch (Exception e) {
                                hideWorkIndicator();
                                log("getDataForLKR() failed: " + e);
                            }
                        }
                    }
                };
                t.setDaemon(true);
                t.start();
                if(isOrt) updateOrtNewsTitle(regionCode);
                showWorkIndicator();
            }
        }
        else if(screenID == SCREEN_NEWS_HOME) { // welt
            // tagStr is the section name, used for tracking and to fetch that section.
            TextView textView = (TextView) view.findViewById(R.id.header_textview);
            String title = textView.getText().toString();
            View panel = findViewById(R.id.sectionview);
            setTopbarTitle(panel, title, null);
            screenHistory.add(viewFlipper.getDisplayedChild());

            ((LinearLayout)findViewById(R.id.sectionarticlepanel)).removeAllViews();
            sectionScrollView.unloadImages();
            sectionScrollView.rows.removeAllElements();
            sectionScrollView.reset();
            viewFlipper.setOutAnimation(MainActivity.instance, R.anim.push_left_out);
            viewFlipper.setInAnimation(MainActivity.instance, R.anim.push_left_in);
            viewFlipper.setDisplayedChild(SCREEN_SECTIONS);
            EasyTracker.getTracker().trackPageView("/Welt/" + tagStr);
            
            
            final String _tagStr = tagStr;
            WorkerThread t = new WorkerThread(SCREEN_SECTIONS) {
                @Override
                public void doWork() {
                    sleep250();
                    if(!isCanceled()) { 
                        try {
                            final List<JSONObject> data = DataManager.array2list(dataManager.getWeltSectionNews(_tagStr));
                            hideWorkIndicator();
                            
                            if(!isCanceled() && data != null) { 
                                runOnUiThread(new Runnable() { public void run() {
                                    
                                    try {
                                        fillSectionTable(data);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    
                                }});
                            }
                        } catch (Exception e) {
                            hideWorkIndicator();
                            log("getWeltSectionNews() failed: " + e);
                        }
                    }
                }
            };
            t.setDaemon(true);
            t.start();
            showWorkIndicator();
        }
        else if(screenID == SCREEN_REGION) { // regio
            // tagStr is a local paper's name. Without a URL for it, nothing happens.
            final String url = dataManager.getOrtUrl(tagStr);
            if(url != null) {
                TextView textView = (TextView) view.findViewById(R.id.header_textview);
                String title = textView.getText().toString();
                setTopbarTitle(findViewById(R.id.ort_view), title, null);
    
                screenHistory.add(viewFlipper.getDisplayedChild());
                
                clearOrtPage();
                viewFlipper.setOutAnimation(MainActivity.instance, R.anim.push_left_out);
                viewFlipper.setInAnimation(MainActivity.instance, R.anim.push_left_in);
                viewFlipper.setDisplayedChild(SCREEN_ORT);
                
    
                final String landName = tagStr;            
                updateOrtNewsTitle(landName);
                WorkerThread t = new WorkerThread(SCREEN_ORT) {
                    @Override
                    public void doWork() {
                        sleep250();
                        if(!isCanceled()) {
                            try {
                                final JSONObject ortData = cachedParseObj(url);
                                final JSONObject weatherData = dataManager.getPnpWeatherFor(landName);
                                JSONArray days = ensureWeatherImages(weatherData);
                                
                                hideWorkIndicator();

                                if(!isCanceled() && ortData != null) {
                                    runOnUiThread(new Runnable() { public void run() {
                                        fill_ORT_Table(ortData, landName, days);
                                    }});
                                }
                            } catch (Exception e) {
                                hideWorkIndicator();
                                log("getDataForORT() failed: " + e);
                            }
                        }
                    }
                };
                t.setDaemon(true);
                t.start();
                showWorkIndicator();
            }
        }
    }

    /**
     * Sets the fixed title image. landName does not change it, and errors are ignored.
     */
    private void updateOrtNewsTitle(final String landName) {
        
        try {
            LinearLayout header = (LinearLayout) findViewById(R.id.ort_view);
            ImageView iv = (ImageView) header.findViewById(R.id.topbar_article_title_img);
            if(iv != null) iv.setImageResource(R.drawable.pnpa);
        }
        catch (Exception e) {
        }
    }

    /**
     * Hides the weather widget, empties the page and frees its row images, so an earlier page does
     * not show while the next one loads.
     */
    private void clearOrtPage() {
        clearOrtWeatherWidget();
        ((LinearLayout)findViewById(R.id.ort_articlepanel)).removeAllViews();
        ortScrollView.unloadImages();
        ortScrollView.rows.removeAllElements();
        ortScrollView.reset();
    }
    
    /**
     * Resets the widget to its first cell and hides it until fillWeatherCell shows it again.
     */
    private void clearOrtWeatherWidget() {
        ortWeatherControl.reset();
        ortWeatherControl.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns early when interrupted, which the cancel methods use to wake workers.
     */
    protected void sleep250() {
        try { Thread.sleep(250); } catch (InterruptedException e) {}
    }
    
    protected void sleep100() {
        try { Thread.sleep(100); } catch (InterruptedException e) {}
    }

	/********************************
	 * WEBVIEWS
	 ********************************/
	
	
	
	
	
	
	
	
	/********************************
	 ********************************
	 ********************************
	 * BUTTON HANDLERS
	 ********************************
	 ********************************
	 ********************************/

	



	/**
	 * Page control pressed on article
	 */
	public void pageControlPressed(View b)
	{
		// Offline, the press does nothing. Any exception is logged.
		try {
		if(!isOfflineMode())
		{
			// The button tag must hold a numeric string; anything else throws and ends in AppLog.error
			// below.
			int linkIndex = Integer.parseInt((String)b.getTag());
			ViewFlipper vf = (ViewFlipper)findViewById(R.id.main_viewflipper);
			String url = null,linkShort = null;
			
			// Only on the main screen is the slot turned into a link and set as the current
			// article, with the main news as the navigation list.
			if(vf.getDisplayedChild()== SCREEN_MAIN)
			{url = dataManager.getMainNewsLink(linkIndex);
			 linkShort = dataManager.getMainNewsLinkShort(linkIndex);
			
			lastArticle = dataManager.getMainNewsArticle(linkIndex);
			lastArticleIndex = linkIndex;
			this.lastArticleArrayForNavigation = dataManager.getMainNews().data;}
			
			// The screen left is pushed, so back returns to it.
			screenHistory.add(vf.getDisplayedChild());
			
			// TRACK EVENT
			trackArticle(linkShort);
			
			// STOP OLD
			articleWebView.stopLoading();
			articleWebView.clearView();
			
			showArticleNavBars(false);
			
			// set top banner
			ImageView iv = (ImageView)findViewById(R.id.article_denik_title_img);
			try
			{iv.setImageDrawable(this.dataManager.getOrtImage(dataManager.getMainNewsAttr(linkIndex, "ressortName") , dataManager.getMainNewsAttr(linkIndex,"ressortBeschr")));
			}
			catch(Exception e)                                                                                                                          
				{iv.setImageResource(R.drawable.denik);}
		
			
			
			// check if article is locally cached
			
			boolean articleSaved = dataManager.isArticleSaved(linkShort);
			this.hideShowSaveArticleButton(articleSaved);
			// A saved article is shown from its stored copy without a fetch.
			if(articleSaved)
			{this.lastArticleData = dataManager.getSavedArticleData(linkShort);                                                            
                                                                                                                                      
            articleWebView.loadDataWithBaseURL(DataManager.getServerURL(), this.lastArticleData, "text/html", null, null);                                                            
			String nextGaleryId = dataManager.getGaleryId(this.lastArticleData);
			hideShowGalleryButton(nextGaleryId != null);
			if(nextGaleryId != null)this.flashGalleryButton();}
			
			vf.setOutAnimation(instance, R.anim.push_left_out);
			vf.setInAnimation(instance, R.anim.push_left_in);
			vf.setDisplayedChild(SCREEN_ARTICLE);
			
			// An unsaved article is fetched on a worker, tagged with SCREEN_ARTICLE.
			if(!articleSaved)
			{
			String _link = url;
			WorkerThread t = new WorkerThread(SCREEN_ARTICLE){

				@Override
				public void doWork() 
				{sleep250();
				if(isCanceled())return;
					
				String articleData = null;
				try
				{articleData = dataManager.getArticleData(_link);	
				
					if(this.isCanceled())return;
					lastArticleData = articleData;
				}
				catch(Exception e) {AppLog.error(e);}
				
				// hide work indicator
				hideWorkIndicator();
				
				if(!this.isCanceled())
				{String nextGaleryId = articleData == null?null:dataManager.getGaleryId(articleData);
					
					
					MainActivity.this.runOnUiThread(new Runnable(){
						@Override
					public void run() {
						articleWebView.loadDataWithBaseURL(DataManager.getServerURL(), lastArticleData, "text/html", null, null);
						hideShowGalleryButton(nextGaleryId != null);
						if(nextGaleryId != null)flashGalleryButton();
						
						}});
				
				}
				
				}
				
			};
			
			
			// set this thread to be DEAMON
			t.setDaemon(true);
			// start now
			t.start();
			
			// show progress
			showWorkIndicator();
			
			}
			
			
			
			
		}}
		catch(Exception e){AppLog.error(e);}
		

	}

	
	
	
	
	/**
	 * start horizontal galery display
	 */
	public void horizGaleryPressed(View b)
	{
		
		View panel = findViewById(R.id.galeryview);
		setTopbarTitle(panel, this.getString(R.string.galery), null);
		
		
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.main_viewflipper);
		// The link comes from the nearest view up the tree that is tagged with a JSON object
		// holding 'link'.
		String galItemLink = getHGalleryLink(b);
		
		this.clearGalleryView();
		
		this.screenHistory.add(vf.getDisplayedChild());
		
		vf.setOutAnimation(instance, R.anim.push_left_out);
		vf.setInAnimation(instance, R.anim.push_left_in);
		vf.setDisplayedChild(SCREEN_GALERY);
		
		String _link = galItemLink;
		WorkerThread t = new WorkerThread(SCREEN_GALERY){

		// TASK
		@Override
		public void doWork() {
			sleep250();
			sleep250();
			sleep250();
			
			if(this.isCanceled())return;
			
			try
			{
			
			
			/***********************
			 * LOAD GALERY DATA
			 * 
			 ***********************/
			JSONObject galery = dataManager.getGalery(_link);
			final JSONObject[] data = dataManager.getGaleryPictureData(galery);
			
			if(this.isCanceled())return;
			
			/***********************
			 * HIDE WORK INDICATOR
			 * 
			 ***********************/
			hideWorkIndicator();
			runOnUiThread(new Runnable(){
					public void run()
					{fillGaleryView(data,galery);
					}});
			
			}
			catch(Exception e)
			{hideWorkIndicator();
			log("getGaleryData() failed: "+e);}

			}
			
			}
			;
		
		// set this thread to be DEAMON
		t.setDaemon(true);
		
		// start now
		t.start();
		
		// show progress
		showWorkIndicator();
	}
	
	
	/**
	 * seeks horiz galery item link in viewgroup
	 */
	private String getHGalleryLink(View b)
	{
		// Walks up the view tree, starting at the pressed view.
		while(b!= null)
		{if(b.getTag() instanceof JSONObject)
				{JSONObject o = (JSONObject)b.getTag();
				
				if(o.has("link"))try{return DataManager.resolvePNPLink(o.getString("link"));} catch(JSONException e){}}
		// Stops once the parent is no longer a View, returning null then.
		if(b.getParent() instanceof View)b = (View)b.getParent();
		else break;}
		
		
		
		
	
		return null;
		
	}
	
	
	


	/**
	 * Clears all previous data off gallery view
	 */
	private void clearGalleryView()
	{
		// Empties the grid, frees its images, forgets the data, and clears and hides the title and
		// description.
		LinearLayout panel = (LinearLayout)findViewById(R.id.galeryscrollview_panel);
		panel.removeAllViews();
		
		GaleryScrollView v = (GaleryScrollView)findViewById(R.id.galeryscrollview);
		v.unloadImages();
		v.reset();
		v.data = null;
		v.wholeGalleryDef = null;
		
		TextView text = (TextView)findViewById(R.id.gallery_title);
		text.setText("");
		
		text = (TextView)findViewById(R.id.gallery_description);
		text.setText("");
		text.setVisibility(View.GONE);
		
	}	


	
	
	
	
	/**
	 * this is called on image pressed
	 * @param i : image number
	 */
	private void galeryImagePressed(int i)
	{
		// The picture list and index are handed to ImageViewActivity through its static fields
		// before it starts.
		GaleryScrollView v = (GaleryScrollView)findViewById(R.id.galeryscrollview);
		
		ImageViewActivity.data = v.data;
		ImageViewActivity.galleryIndex = i;
		JSONObject obj = v.data[i];
		String src = null;
		try {
			src = obj.getString("src");
		} catch (Exception e) {
		}
		// The intent's action string is the picture's src, or null when src is missing.
		Intent intent = new Intent(src);
		
		intent.setClass(this, ImageViewActivity.class);
		
		this.startActivity(intent);
		
	}
	
	

	






	
	
	
	
	


	/**
	 * SETTINGS
	 */
	public void settingsPressed(View b)
	{TextView tv = (TextView)findViewById(R.id.my_denik_textview);
		tv.setText(dataManager.getSelectedDenikName());
		
		// Remembers the current paper for the comparison on return, but only once the push
		// question has been asked.
		if(dataManager.wasAskedPush)
		dataManager.rememberSelectedDenik();
		
		
		EasyTracker.getTracker().trackPageView("/Settings");
		
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.main_viewflipper);
		
		vf.setOutAnimation(instance, R.anim.flip_out);
		vf.setInAnimation(instance, R.anim.flip_in);
		vf.setDisplayedChild(SCREEN_SETTINGS);
		
		
		screenHistory.add(SCREEN_MAIN);
		// Remembers the cache size, so a smaller value on return trims the cache.
		previousCacheSize = dataManager.getCacheSize();
		
	}
	
	
	
	
	
	
	/**
	 * File the camera writes its full-size picture into. onActivityResult reads it and then
	 * deletes it.
	 */
	private File getTempFile() {
		return new File( Environment.getExternalStorageDirectory(),"pnp_newsapp.tmp");
	}
	
	/**
	 * JPEG written from photo for the mail attachment. It is removed when the photo screen is
	 * unloaded.
	 */
	private File getTempFile2() {
		return new File( Environment.getExternalStorageDirectory(),"MyFile.jpeg");
	}

	
	/**
	 * leser reporter
	 */
	public void photoPressed(View b)
	{final Dialog dialog = new Dialog(this,R.style.custom_dialog);
	 
	 
	  // Offers three ways to report: take a photo, pick one, or send text only by mail. Photos
	  // come back through onActivityResult. The text option opens a chooser limited to apps whose
	  // package or activity name contains 'mail'.
	  View w = getLayoutInflater().inflate(R.layout.photo_dialog, null, false);
	  
	  dialog.setContentView(w);
	 
	  // camera
	  Button button = (Button)dialog.findViewById(R.id.button_take_photo);
	  button.setOnClickListener(new View.OnClickListener() {
	   @Override
	   public void onClick(View v)
	   {
		   dialog.dismiss();
		   EasyTracker.getTracker().trackEvent("Actions", "Leserreporter", "Foto aufnehmen", 0);
	      Intent takePictureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
	     
	      // With writable storage the camera saves the full picture into the temp file. Otherwise
	      // only the thumbnail it returns is available.
	      if (Tools.isExternalWritebleStoragePresent())
	      {
	          takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile()));
	          // MEDIA_IMAGE_CAPTURE_CODE marks the camera result and MEDIA_IMAGE_REQUEST_CODE the
	          // gallery pick; the result callback tells them apart by these codes.
	          startActivityForResult(takePictureIntent,MEDIA_IMAGE_CAPTURE_CODE);
	      }
	      else
	          startActivityForResult(takePictureIntent, MEDIA_IMAGE_CAPTURE_CODE);
	     
	    
	   }
	  });
	  
	  // photo gallery
		Button button1 = (Button)dialog.findViewById(R.id.button_from_gallery);
		  button1.setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			   dialog.dismiss();
			   EasyTracker.getTracker().trackEvent("Actions", "Leserreporter", "Foto aus der galerie", 0);
			   
			   
			   
			    // Picks any image through the system chooser, and the result arrives with
			    // MEDIA_IMAGE_REQUEST_CODE.
			    Intent intent = new Intent();
			    intent.setType("image/*");
			    intent.setAction(Intent.ACTION_GET_CONTENT);
			    startActivityForResult(Intent.createChooser(intent, MainActivity.this.getString(R.string.select_photo)),MEDIA_IMAGE_REQUEST_CODE);}
		  });
	  
	  // text only
	  Button button2 = (Button)dialog.findViewById(R.id.button_send_text);
	  button2.setOnClickListener(new View.OnClickListener() {
	   @Override
	   public void onClick(View v) {
	    dialog.dismiss();
	    EasyTracker.getTracker().trackEvent("Actions", "Leserreporter", "Text senden", 0);
		    try
		    {             String nameApp = "mail";

			    // One targeted send intent is built per mail app. The first becomes the chooser's
			    // main entry and the rest are added as initial intents.
			    List<Intent> targetedShareIntents = new ArrayList<Intent>();
			    Intent share = new Intent(Intent.ACTION_SEND);
			    share.setType("message/rfc822");
			    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
			     	   		if (!resInfo.isEmpty())
			     	   					{
			     	   					 	for (ResolveInfo info : resInfo)
			     	   							{
			     	   								Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
			     	   								targetedShare.setType("text/plain"); 
			     	   								if (info.activityInfo.packageName.toLowerCase().contains(nameApp) || info.activityInfo.name.toLowerCase().contains(nameApp)) 
			     	   										{
			     	   											targetedShare.putExtra(Intent.EXTRA_EMAIL, new String[] {"editor@newsdesk.example"});
			     	   											targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Leserreporter (via Android)");
			     	   											targetedShare.setPackage(info.activityInfo.packageName);
			     	   											targetedShareIntents.add(targetedShare);
			     	   										
			     	   										}
			     	   								
			     	   												
			     	   							}
			     	   					Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), MainActivity.this.getString(R.string.select));
			     	   							
			     	   					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
			     	   					
			     	   					
			     	   					startActivity(chooserIntent);
			     	   							
			     	   					
			     	   					}        
		    }
		    catch(Exception e)
		    {
		    	
		    }
		    
		    
		    
		    
	   }
	  
	  });
	  
	  
	  
	  // CANCEL
	  
	  Button button3 = (Button)dialog.findViewById(R.id.button_cancel);
	  if(button3 != null)button3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			dialog.dismiss();
		  }
	
	  });
	  
	  
	  dialog.show();
		
		
		
	}

	
	/**
	 * Rebuilds the saved list if it changed, then flips to it, pushing the current screen.
	 */
	public void savedPressed(View b)
	{
		fillSavedTable();
		
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.main_viewflipper);
		this.screenHistory.add(vf.getDisplayedChild());
		vf.setOutAnimation(instance, R.anim.flip_out);
		vf.setInAnimation(instance, R.anim.flip_in);
		vf.setDisplayedChild(SCREEN_SAVED);
		
		
		
	}
	
	
	
	
	
	
	
	
	
	/**
	 * pressing HOME button
	 */
	public void homePressed(View b)
	{
		// remember history BUT remove from current history
		final ArrayList<Integer> historyCopy = new ArrayList<Integer>();
		// The copy also holds the current screen, so its data is unloaded too once the flip
		// animation ends, with the newest screens first.
		historyCopy.addAll(this.screenHistory);
		historyCopy.add(this.getMainViewFlipper().getDisplayedChild());
		
		
		this.screenHistory.clear();
		
		
		
		Animation flip_out =AnimationUtils.loadAnimation(instance, R.anim.flip_out) ;
		
		flip_out.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation arg0) {
				// unload the data of every screen in the history, newest first
				int i = historyCopy.size();
				while(--i>=0)
				{int vfc = historyCopy.get(i);
				 historyCopy.remove(i);
				
				 unloadDataFor(vfc, true);}
				
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}

			@Override
			public void onAnimationStart(Animation arg0) {
				
			}
			
			
		});
		
		
		
		
		
		
		// Home always lands on the main screen with a flip, and the history starts empty.
		this.getMainViewFlipper().setOutAnimation(flip_out);
		this.getMainViewFlipper().setInAnimation(instance, R.anim.flip_in);
		this.getMainViewFlipper().setDisplayedChild(SCREEN_MAIN);
		
		
		
		
		
		// cancel all background tasks
		this.cancelAllBgTasks(false);
		
		
		// hide work indicator in case it's visible
		hideWorkIndicator();
		
	}
	
	
	
	
	
	/**
	 * send photo button
	 */
	public void sendPhotoPressed(View b)
	{
		// Disabled while it runs and enabled again on each return, so a double press does not send
		// twice.
		b.setEnabled(false);
		
		EditText name 		= (EditText)findViewById(R.id.edittext_name);
		EditText place		= (EditText)findViewById(R.id.edittext_place);
		EditText desc 		= (EditText)findViewById(R.id.edittext_desc);
		
		if(name.getText() == null  || name.getText().length() == 0)
		{
			Tools.setInfoMessage(this.getString(R.string.name_not_defined),this);
			b.setEnabled(true);
			return;
			
		}
		
		 if(place.getText() == null  || place.getText().length() == 0)
		{
			Tools.setInfoMessage(this.getString(R.string.place_not_defined),this);
			b.setEnabled(true);
			return;
			
		}
		 
		 if(desc.getText() == null  || desc.getText().length() == 0)
			{
				Tools.setInfoMessage(this.getString(R.string.desc_not_defined),this);
				b.setEnabled(true);
				return;
				
			}
		
		// Checks that name, place and description are filled, builds an HTML mail body, attaches
		// photo as a JPEG when one exists and writing it worked, and offers the mail apps in a
		// chooser.
		String nameApp = "mail";

   	    List<Intent> targetedShareIntents = new ArrayList<Intent>();
   	    Intent share = new Intent(Intent.ACTION_SEND);
   	    share.setType("message/rfc822");
   	    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);

     	   					   // Placeholders %1 to %4 are replaced by name, place, description
     	   					   // and a fixed photo note.
     	   					   String body = "Name: %1<BR>Ort: %2<BR><BR>%3<BR><BR>%4";
     	   					   
     	   					   body = body.replace("%1", name.getText().toString());
     	   					   body = body.replace("%2",place.getText().toString());
     	   					   body = body.replace("%3", desc.getText().toString());
     	   					   body = body.replace("%4", "Foto enthalten");
     	   					   
     	   					   
     	   					   Uri jpeguri = null;
     	   					   
     	   					   File f = getTempFile2();
     	   					   
     	   					   boolean tmpFOK = false;
     	   					   // The file counts as written only when compress returned without
     	   					   // throwing.
     	   					   if(photo != null)
     	   					   {
     	   					   FileOutputStream fos = null;
     	   					   try {
     	   							fos = new FileOutputStream(f);
     	   							photo.compress(Bitmap.CompressFormat.JPEG, 90 , fos );
     	   						
     	   							
     	   							tmpFOK = true;
     	   							
     	   						} 
     	   					   
     	   					   catch (Exception e) 
     	   					   	{
     	   							e.printStackTrace();
     	   						}
     	   					   
     	   					   finally
     	   					   	{try {
     	   							fos.close();
     	   						} catch (Exception e) {
     	   						}}
     	   					   
     	   					   }
     	   					   
     	   					   if(tmpFOK)
     	   					   {
     	   						jpeguri = Uri.parse("file://" + f.getAbsolutePath()); 
     	   					   }

     	   		if (!resInfo.isEmpty())
     	   					{
     	   					 	for (ResolveInfo info : resInfo)
     	   							{
     	   								Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
     	   								targetedShare.setType("text/html"); 
     	   								if (info.activityInfo.packageName.toLowerCase().contains(nameApp) || info.activityInfo.name.toLowerCase().contains(nameApp)) 
     	   										{
     	   											targetedShare.putExtra(Intent.EXTRA_EMAIL, new String[] {"editor@newsdesk.example"});
     	   											targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Leserreporter (via Android)");
     	   											targetedShare.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
     	   											targetedShare.setPackage(info.activityInfo.packageName);
     	   											
     	   											if(jpeguri != null)
     	   											{
     	   												targetedShare.putExtra(android.content.Intent.EXTRA_STREAM, jpeguri);
     	   											}
     	   											
     	   											targetedShareIntents.add(targetedShare);
     	   										
     	   										}
     	   								
     	   												
     	   							}
     	   					// Without an app whose name holds "mail" nothing opens.
     	   					if (!targetedShareIntents.isEmpty()) {
     	   					Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), this.getString(R.string.select));
     	   							
     	   					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
     	   					
     	   					
     	   					startActivity(chooserIntent);
     	   					}
     	   							
     	   					
     	   					}        
		
	 b.setEnabled(true);
		

	
	}

	
	
	
	
	
	
	
	/**
	 * DENIK CHOOSER
	 * 
	 * pressing CHANGE DENIK
	 * 
	 * opens denik selector
	 * 
	 */
	public void changeDenikPressed(View b)
	{
		// Opens the chooser in selection mode. Back returns to settings.
		if(IS_OFFLINE_MODE)
		    alertNoConnection();
		else
		{fillDenikSelectionTable(false);
		
		
		denikSelectionAction = ACTION_SELECT_ORT;
		
		
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.main_viewflipper);
		vf.setOutAnimation(instance, R.anim.push_left_out);
		vf.setInAnimation(instance, R.anim.push_left_in);
		vf.setDisplayedChild(SCREEN_SELECT_DENIK);
		
		screenHistory.add(SCREEN_SETTINGS);}
	}


	
	
	
	
	/**
	 * pressing IMPRESSUM
	 */
	public void impressumPressed(View b)
	{
		// create HELP webview if necessary
		if(helpWebView == null){
			// Created on first use, filled to its panel, and reused by later presses.
			helpWebView = new WebView(this);
			helpWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			
			WebSettings set = helpWebView.getSettings();
			set.setSupportZoom(false);
			set.setLoadWithOverviewMode(true);
			set.setUseWideViewPort(true);
			
			LinearLayout lp = (LinearLayout)this.findViewById(R.id.help_panel);
			lp.addView(helpWebView);
			
			}
		
	
		
		// Frees the help pictures and shows the web panel instead of them.
		freeHelpImages();
		this.findViewById(R.id.help_panel).setVisibility(View.VISIBLE);
		this.findViewById(R.id.help_help_panel).setVisibility(View.GONE);
		helpWebView.loadUrl(dataManager.getWebConfigValue(DataManager.CONFIG_KEY_Impressum));
		
		
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.main_viewflipper);
		vf.setOutAnimation(instance, R.anim.push_left_out);
		vf.setInAnimation(instance, R.anim.push_left_in);
		vf.setDisplayedChild(SCREEN_HELP);
		
		screenHistory.add(SCREEN_SETTINGS);
		
		
		
	}


	/**
	 * pressing DATENSCHUTZ
	 */
	public void datenschutzPressed(View b)
	{
		// create HELP webview if necessary
		if(helpWebView == null){
			// Same setup as impressumPressed, and the web view is shared with it.
			helpWebView = new WebView(this);
			helpWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			
			WebSettings set = helpWebView.getSettings();
			set.setSupportZoom(false);
			set.setLoadWithOverviewMode(true);
			set.setUseWideViewPort(true);
			
			LinearLayout lp = (LinearLayout)this.findViewById(R.id.help_panel);
			lp.addView(helpWebView);
			
			}
		
	
		
		freeHelpImages();
		this.findViewById(R.id.help_panel).setVisibility(View.VISIBLE);
		this.findViewById(R.id.help_help_panel).setVisibility(View.GONE);
		helpWebView.loadUrl(dataManager.getWebConfigValue(DataManager.CONFIG_KEY_Datenschutz));
		
		
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.main_viewflipper);
		vf.setOutAnimation(instance, R.anim.push_left_out);
		vf.setInAnimation(instance, R.anim.push_left_in);
		vf.setDisplayedChild(SCREEN_HELP);
		
		screenHistory.add(SCREEN_SETTINGS);
	
	}

	
	

	
	
	
	/**
	 * Clears the four help pictures that helpPressed decodes, so their bitmaps can be collected.
	 */
	private void freeHelpImages()
	{ImageView iv = (ImageView)findViewById(R.id.nap1);
	 iv.setImageBitmap(null);
	 iv = (ImageView)findViewById(R.id.nap2);
	 iv.setImageBitmap(null);
	 iv = (ImageView)findViewById(R.id.nap3);
	 iv.setImageBitmap(null);
	 iv = (ImageView)findViewById(R.id.nap4);
	 iv.setImageBitmap(null);
	 
	
	}

	public void helpPressed(View _null) {

		// Decodes the four help pictures and sizes each one to the full display width.
		int displayWidth = display.getWidth();

		Bitmap b =  BitmapFactory.decodeResource(getResources(), R.drawable.help1);
		float ratio = (float)b.getWidth()/b.getHeight();
		ImageView iv = (ImageView)findViewById(R.id.nap1);
		// Keeps the picture's aspect ratio at full width. A 480 px wide display and an 800x400
		// image (ratio 2.0) give a height of 240.
		int height= Math.round(displayWidth/ratio);
		iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		iv.setImageBitmap(b);

		
		b =  BitmapFactory.decodeResource(getResources(), R.drawable.help2);
		ratio = (float)b.getWidth()/b.getHeight();
		iv = (ImageView)findViewById(R.id.nap2);
		height= Math.round(displayWidth/ratio);
		iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		iv.setImageBitmap(b);
		
		
		b =  BitmapFactory.decodeResource(getResources(), R.drawable.help3);
		ratio = (float)b.getWidth()/b.getHeight();
		 iv = (ImageView)findViewById(R.id.nap3);
		height= Math.round(displayWidth/ratio);
		iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		iv.setImageBitmap(b);

		b =  BitmapFactory.decodeResource(getResources(), R.drawable.help4);
		ratio = (float)b.getWidth()/b.getHeight();
		 iv = (ImageView)findViewById(R.id.nap4);
		 height= Math.round(displayWidth/ratio);
		 iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		iv.setImageBitmap(b);

		// Shows the pictures panel instead of the web panel.
		findViewById(R.id.help_panel).setVisibility(View.GONE);
		findViewById(R.id.help_help_panel).setVisibility(View.VISIBLE);

		// switch to helpView
		ViewFlipper vf = ((ViewFlipper) findViewById(R.id.main_viewflipper));
		vf.setOutAnimation(MainActivity.instance, R.anim.push_left_out);
		vf.setInAnimation(MainActivity.instance, R.anim.push_left_in);
		vf.setDisplayedChild(SCREEN_HELP);
		screenHistory.add(SCREEN_SETTINGS);
	}

	/**
	 * Each change of the radio group is stored at once. The listener is set before the group is
	 * checked to the stored value, so that first check also writes the stored value back.
	 */
	public void connectionSettingsPressed(View _null) {

		((RadioGroup) findViewById(R.id.radioGroup1))
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						SharedPreferences.Editor e = dataManager
								.getPreferences().edit();
						e.putString(DataManager.KEY_ALLOW_CONNECTION_TYPE,
								checkedId == R.id.radioOnlyWifi ? DataManager.VALUE_CONNECTION_ONLY_WIFI
										: DataManager.VALUE_CONNECTION_ANY);
						e.commit();
					}
				});

		String value = dataManager.getUserConnectionPreferences();
		if (DataManager.VALUE_CONNECTION_ANY.equals(value)) {
			((RadioGroup) findViewById(R.id.radioGroup1))
					.check(R.id.radioAllTypes);
		} else {
			((RadioGroup) findViewById(R.id.radioGroup1))
					.check(R.id.radioOnlyWifi);
		}

		ViewFlipper vf = ((ViewFlipper) findViewById(R.id.main_viewflipper));
		vf.setOutAnimation(MainActivity.instance, R.anim.push_left_out);
		vf.setInAnimation(MainActivity.instance, R.anim.push_left_in);
		vf.setDisplayedChild(SCREEN_CONSETTINGS);
		screenHistory.add(SCREEN_SETTINGS);
	}

	/**
	 * Handles a row press on the paper chooser according to denikSelectionAction.
	 */
	public void denikRowPressed(View v) {

		// tag format: "landID-ortID" or "landID"
		String regionDenikStr = v.getTag().toString();
		int i = regionDenikStr.indexOf('-');

		// ACTION_GOTO_ORT opens the tapped paper's news page. Any other action stores it as the
		// selected paper and goes back.
		if (ACTION_GOTO_ORT.equals(denikSelectionAction)) {

			int landID = -1;
			// IMPLICIT_ORT marks "no ort". A tag without '-' keeps it, and the whole land's URL is loaded.
			// An ort of -1 taken from the tag opens nothing.
			int ortID = IMPLICIT_ORT;

			if (i != -1) {
				landID = Integer.decode(regionDenikStr.substring(0, i));
				ortID = Integer.decode(regionDenikStr.substring(i + 1,
						regionDenikStr.length()));
			} else {
				landID = Integer.decode(regionDenikStr);
			}

			// Both IDs must be valid for the page to open.
			if (landID != -1 && ortID != -1) {
				clearOrtPage();

				ViewFlipper vf = ((ViewFlipper) findViewById(R.id.main_viewflipper));
				vf.setOutAnimation(MainActivity.instance, R.anim.push_left_out);
				vf.setInAnimation(MainActivity.instance, R.anim.push_left_in);
				screenHistory.add(vf.getDisplayedChild());
				vf.setDisplayedChild(SCREEN_ORT);

				setTopbarTitle(findViewById(R.id.ort_view),
						dataManager.getNameForDenik(landID, ortID), null);

				final int landID0 = landID;
				final int ortID0 = ortID;

				/* Executed in bg thread: */
				WorkerThread ortTask = new WorkerThread(SCREEN_ORT) {
					@Override
					public void doWork() {
						sleep250();

						if (isCanceled()) {
							return;
						}

						try {
							final String LAND;
							final String URL;

							LAND = dataManager.getLands().get(landID0);
							if (ortID0 == IMPLICIT_ORT) {
								URL = dataManager.getLandUrl(LAND);
							} else {
								URL = dataManager.getLandOrts(LAND).get(
										ortID0 + 1);
							}

							final JSONObject data = cachedParseObj(URL);

							final String ortName = dataManager.getNameForDenik(landID0,
									ortID0);

							final JSONObject weatherData = dataManager.getPnpWeatherFor(ortName);

							final JSONArray days = ensureWeatherImages(weatherData);
							
							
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
							AppLog.error(e);
						}
					}
				};

				ortTask.setDaemon(true);
				ortTask.start();
				showWorkIndicator();
			}

		} else {
			// Selection mode: stores the paper, updates the settings label, asks about push on the
			// first choice, confirms, and goes back. The main page's 'mein Ort' rows are refreshed
			// in the background only when the selection changed and the push question had not been
			// asked before this press.
			if (i != -1) {
				dataManager.setSelectedDenik(Integer.decode(regionDenikStr
						.substring(0, i)), Integer.decode(regionDenikStr
						.substring(i + 1, regionDenikStr.length())));
			} else {
				dataManager.setSelectedDenik(Integer.decode(regionDenikStr),
						IMPLICIT_ORT);
			}
			// update selection text in main view
			TextView tv = (TextView) findViewById(R.id.my_denik_textview);
			tv.setText(dataManager.getSelectedDenikName());

			// ask about push
			boolean askPushStatus = dataManager.wasAskedPush;
			// askPushStatus was read before this call, which may set the flag.
			askAboutPush();

			// inform user
			Tools.setInfoMessageWithCloseButton(getString(R.string.denik_selected), this);

			// come back
			handleBackKeyPress(null);

			// Waits 500 ms, then loads the feed of the new paper and refreshes the main page
			// section.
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

								LAND = dataManager.getLands().get(
										landID);
								if (ortID == IMPLICIT_ORT) {
									URL = dataManager.getLandUrl(LAND);
								} else {
									URL = dataManager.getLandOrts(
											LAND).get(ortID + 1);
								}

								updateMeinOrtMainPageSection(cachedParseObj(URL));
							}
						} catch (Exception e) {
							AppLog.error(e);
						}
					}
				}, true);

			}

		}
	}

	/**
	 * Asks once whether to turn on push, and the flag is stored before the dialog shows. Yes
	 * checks the push box and registers right away when a token exists. Without a token it sets
	 * autoRegisterPush, so onRegistrationIDChanged registers later.
	 */
	private void askAboutPush() {
		// question for push
		if (!dataManager.wasAskedPush) {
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

							// The flag is stored, so it survives a restart until a registration ID
							// arrives.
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

	/**
	 * Moves one step larger, stopping at LARGEST (index 4), and stores the new size.
	 */
	public void letterSizePlus(View _null) {
		int selectedTextSize = dataManager.getSelectedFontSize();

		selectedTextSize++;
		if (selectedTextSize > TEXT_SIZE.length - 1) {
			selectedTextSize = TEXT_SIZE.length - 1;
		}
		WebSettings wst = articleWebView.getSettings();
		wst.setTextSize(TEXT_SIZE[selectedTextSize]);
		dataManager.setSelectedFontSize(selectedTextSize);
	}

	/**
	 * Moves one step smaller, stopping at SMALLEST (index 0), and stores the new size.
	 */
	public void letterSizeMinus(View _null) {
		int selectedTextSize = dataManager.getSelectedFontSize();

		selectedTextSize--;
		if (selectedTextSize < 0) {
			selectedTextSize = 0;
		}
		WebSettings wst = articleWebView.getSettings();
		wst.setTextSize(TEXT_SIZE[selectedTextSize]);
		dataManager.setSelectedFontSize(selectedTextSize);
	}

	/**
	 * Offers share targets for lastArticle. The SMS, copy and cancel buttons are optional in the
	 * layout, so each is wired only when present.
	 */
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

	/**
	 * Posts the no-connection toast, so any thread can call it.
	 */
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

	/**
	 * Stores lastArticle with its loaded HTML and marks the saved list for a rebuild. Failures are
	 * ignored and leave the button unchanged.
	 */
	public void saveArticlePressed(View v) {
		try {
			dataManager.saveArticle(lastArticle, lastArticleData);
			savedArticlesTableFilled = false;
			hideShowSaveArticleButton(true);
		} catch (Exception e) {
		}
	}

	/**
	 * Switches the button first, then removes the article by its link and marks the saved list for
	 * a rebuild.
	 */
	public void unsaveArticlePressed(View v) {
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

	public static boolean isSDCardWritable() {
		String state = Environment.getExternalStorageState();
		// read-only or missing media is not writable
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * True inside the middle third in both directions, bounds excluded. Example: on 300x600, x
	 * between 100 and 200 and y between 200 and 400.
	 */
	private boolean isInCenterArea(float x, float y, int viewW, int viewH) {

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

			MainActivity.instance.runOnUiThread(new Runnable() {
				public void run() {
					Toast mToast = Toast.makeText(MainActivity.instance,
							"jeszcze nie realizowane", Toast.LENGTH_SHORT);
					mToast.show();
				}
			});
		}
	}

	/**
	 * Opens the gallery of the current article. The article HTML is fetched when it is not loaded
	 * yet, its gallery ID is turned into a link, and the pictures are loaded on a worker.
	 */
	public void viewGaleryPressed(View v) {
		// go to galery view and start fill in proces
		final ViewFlipper vf = ((ViewFlipper) findViewById(R.id.main_viewflipper));
		screenHistory.add(vf.getDisplayedChild());
		clearGalleryView();
		vf.setOutAnimation(instance, R.anim.push_left_out);
		vf.setInAnimation(instance, R.anim.push_left_in);
		vf.setDisplayedChild(SCREEN_GALERY);

		// get galery link from the article data and download the galery
		// in a worker thread
		WorkerThread galleryTask = new WorkerThread(SCREEN_GALERY) {
			public void doWork() {
				sleep250();
				sleep100();

				if (isCanceled()) {
					return;
				}

				try {
					// Articles that came without data are fetched here by their link.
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
					AppLog.error(e);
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
		if (instance == null) {
			return false;
		}

		synchronized (imageCache) {
			if (imageCache.containsKey(fileUrl)) {
				return true;
			}
		}
		String filename = bitmapUrl2filename(fileUrl);

		if (filename == null) {
			return false;
		}

		boolean result = false;

		if (isSDCardWritable()) {
			String fname = CACHE_DIR + filename;

			File saved = new File(fname);

			result = saved.exists();
		}

		return result;
	}

	/**
	 * Maps image URLs under either known prefix to a file name: the rest of the URL with '&' and
	 * '=' replaced by '_'. Example: the prefix followed by 'id=5&w=2' gives 'id_5_w_2'. Other URLs
	 * give null and are kept in memory only.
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
	 * Returns the cached bitmap when that is allowed, otherwise downloads and decodes it, caching
	 * the result in memory and, with diskCacheAllowed, on disk. Any error, running out of memory
	 * included, gives null.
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

				InputStream in = aURL.openStream();
				try {
					b = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}

				if (b != null && cacheAllowed) {
					cacheBitmap(url, b, null, diskCacheAllowed);
				}
				
			} catch (Throwable  e) {
				AppLog.error("getImage() error", e);
				b = null;
			}
		}

		return b;
	}

	/**
	 * Returns Android/data/<package> on external storage, or null without writable storage. The
	 * folder is not created here.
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

	/**
	 * Fills the seven day cells from days: icons for four times of day, a title for today,
	 * tomorrow or the weekday, minimum and maximum temperature, rain chance and wind. A day that
	 * fails to read is left as it was.
	 */
	protected void fillWeatherCell(JSONArray days, View[] dayViews) {
		ortWeatherControl.setVisibility(View.VISIBLE);

		Calendar cal = Calendar.getInstance();
		Date now = new Date();

		// Calendar.DAY_OF_WEEK (Sunday = 1) to index in dayInWeek (Monday = 0)
		int[] daysRemap = new int[] { -1, 6, 0, 1, 2, 3, 4, 5 };

		for (int idx = 0; idx < 7; idx++) {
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
				// Example: on a Friday, idx 2 falls on Sunday, DAY_OF_WEEK 1, which daysRemap
				// turns into 6, the last weekday name.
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

	/**
	 * Returns the day array stored under the object's first key, after calling getPnpWeatherIcon
	 * for every icon of the seven days on the calling thread. A day that fails is skipped.
	 */
	private JSONArray ensureWeatherImages(JSONObject ortWeatherWJ) throws JSONException {
		JSONArray ortWeather = ortWeatherWJ.getJSONArray(Tools.getFirstJSONKey(ortWeatherWJ));
		for (int i = 0; i < ortWeatherCells.length; i++) {
			try {
				JSONObject day1 = ortWeather.getJSONObject(i);
				dataManager.getPnpWeatherIcon(day1.getString("wetter_morgen"), false);
				dataManager.getPnpWeatherIcon(day1.getString("wetter_tag"), false);
				dataManager.getPnpWeatherIcon(day1.getString("wetter_abend"), false);
				dataManager.getPnpWeatherIcon(day1.getString("wetter_nachts"), true);
			} catch (Exception e) {
			}
		}
		return ortWeather;
	}

	/**
	 * Trims the cache folder to cacheSize megabytes on a daemon thread, deleting the files with
	 * the smallest lastModified first until enough bytes are gone. Example: 60 MB used with a 50
	 * MB limit deletes files until at least 10 MB are freed.
	 */
	protected void applyCacheSize(final int cacheSize) {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					long currentLen = computeUsedCacheSize();
					if (currentLen > cacheSize * 1024 * 1024 && currentLen > 0) {
						// we must delete something - delete the oldest file
						// first
						long toDeleteBytes = currentLen - cacheSize * 1024 * 1024;
						File cacheDir = new File(CACHE_DIR_nolastSlash);
						ArrayList<File> content = new ArrayList<File>();
						content.addAll(Arrays.asList(cacheDir.listFiles()));
						while (toDeleteBytes > 0) {
							Thread.yield();
							long youngest = Long.MAX_VALUE;
							File selected = null;
							for (File cacheFile : content) {
								if (cacheFile.isFile() && cacheFile.lastModified() < youngest) {
									youngest = cacheFile.lastModified();
									selected = cacheFile;
								}
							}
							// With no files left to delete, the thread ends.
							if (selected != null) {
								toDeleteBytes -= selected.length();
								selected.delete();
								content.remove(selected);
							} else {
								return;
							}
						}
					}
				} catch (Exception e) {
					AppLog.error(e);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Sum of the sizes of the files directly in the cache folder. It is 0 without writable
	 * storage.
	 */
	protected long computeUsedCacheSize() {
		if (isSDCardWritable()) {
			long totalLen = 0;
			File cacheDir = new File(CACHE_DIR_nolastSlash);
			for (File cacheFile : cacheDir.listFiles()) {
				if (cacheFile.isFile()) {
					totalLen += cacheFile.length();
				}
			}
			return totalLen;
		} else {
			return 0;
		}
	}

	/**
	 * Pages the weather widget to its next day.
	 */
	public void weatherCellClicked(View target) {
		ortWeatherControl.clickToNextCell();
	}

	/**
	 * Sends a registration request unless one is pending. An error backoff that has not run out
	 * keeps the scheduled retry, and a request under 10 s old schedules a retry 15 s later. A
	 * request older than 15 minutes resets the backoff to 15 s. The first request ever also clears
	 * the stored error and retry.
	 */
	public void registerForC2DM() {

		long lastReqTime = C2DMessaging.getPrefLong(this, KEY_C2DM_REG_REQUESTED);
		if (lastReqTime > 0 && (System.currentTimeMillis() - lastReqTime) > 15 * 60 * 1000) {
			C2DMessaging.setBackoff(this, 15000); // old error - reset
		}

		long nextRetry = C2DMessaging.getNextRetry(this);
		if (nextRetry > 0 && System.currentTimeMillis() <= nextRetry) {
			// we have already sent a request and got an error, register later
			c2dm_nextRetry = nextRetry;
		} else if (lastReqTime > 0 && (System.currentTimeMillis() - lastReqTime) < 10 * 1000) {
			// we have already sent a request just a few seconds before
			// - do nothing now - respond later
			c2dm_nextRetry = System.currentTimeMillis() + 15 * 1000;
			C2DMessaging.setNextRetry(MainActivity.this, c2dm_nextRetry);
		} else {

			// Both branches record the request time and clear the response time before sending the
			// same request.
			boolean isFirstReg = lastReqTime == 0;
			if (isFirstReg) {
				C2DMessaging.setRegError(MainActivity.this, "");
				C2DMessaging.setNextRetry(this, 0);
				C2DMessaging.setBackoff(this, 15000);
				// now send the register request
				C2DMessaging.setPrefLong(this, KEY_C2DM_REG_REQUESTED, System.currentTimeMillis());
				C2DMessaging.setPrefLong(this, KEY_C2DM_REG_RESPONSE, 0);
				Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
				registrationIntent.setPackage("com.google.android.gsf"); // the push service's package
				registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0)); // boilerplate
				registrationIntent.putExtra("sender", "YOUR_C2DM_SENDER_ID");
				startService(registrationIntent);

			} else {
				C2DMessaging.setPrefLong(this, KEY_C2DM_REG_REQUESTED, System.currentTimeMillis());
				C2DMessaging.setPrefLong(this, KEY_C2DM_REG_RESPONSE, 0);
				Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
				registrationIntent.setPackage("com.google.android.gsf"); // the push service's package
				registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0)); // boilerplate
				registrationIntent.putExtra("sender", "YOUR_C2DM_SENDER_ID");
				startService(registrationIntent);
			}

		}
	}

	/**
	 * Reads the new ID into the current instance. A non-empty ID registers push when
	 * autoRegisterPush was set, and clears that flag. The changed marker is cleared either way.
	 */
	public static void onRegistrationIDChanged() {
		if (instance != null) {
			instance.c2dmRegId = C2DMessaging.getRegistrationId(instance);
			if (instance.c2dmRegId != null && instance.c2dmRegId.length() != 0) {
				C2DMessaging.clearRegistrationIdChanged(instance);
				if (instance.autoRegisterPush) {
					instance.dataManager.pnpRegisterPush(instance.getPushToken());
					instance.autoRegisterPush = false;
					instance.dataManager.setBooleanProp("autoRegisterPush", false);
				}
			} else {
				instance.c2dmRegId = null;
				C2DMessaging.clearRegistrationIdChanged(instance);
			}
		}
	}
	
    /**
     * Records a failed C2DM registration and schedules the next retry.
     * 
     * @param error the registration error code
     * @param c the context used to store the registration state
     */
    public static void onC2DMRegistrationError(String error, Context c) {
        // registration failed - we need to back-off

        C2DMessaging.clearRegistrationId(c);
        C2DMessaging.setRegError(c, error);

        long backoffTimeMs = C2DMessaging.getBackoff(c);
        
        // Example: with a 15 s backoff, SERVICE_NOT_AVAILABLE schedules a retry in 15 s and
        // doubles the backoff to 30 s. Other errors stop the retries and reset the backoff to 15
        // s.
        if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
        	
			// schedule another retry
        	C2DMessaging.setNextRetry(c, System.currentTimeMillis() + backoffTimeMs);
			// double the back-off
			C2DMessaging.setBackoff(c, backoffTimeMs * 2);

        } else {
        	
        	C2DMessaging.setNextRetry(c, 0);
        	C2DMessaging.setBackoff(c, 15000);

        }

        if (MainActivity.instance != null) {
        	
        	if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
				// schedule another retry
				MainActivity.instance.c2dm_nextRetry = System.currentTimeMillis() + backoffTimeMs;
        	} else {	
        		MainActivity.instance.c2dm_nextRetry = 0;
        	}
        	
        }

    }	

	public String getPushToken() {
		return c2dmRegId;
	}

	/**
	 * Shows the rate dialog and keeps it, so the rate buttons can dismiss it.
	 */
	public void showRateDialog() {
		Dialog dlg = new Dialog(this, R.style.custom_dialog);
		dlg.setCancelable(true);

		LayoutInflater factory = getLayoutInflater();
		View dlg0 = factory.inflate(R.layout.rate_dialog, null, false);
		dlg.setContentView(dlg0);
		rateDialog = dlg;
		dlg.show();

	}

	/**
	 * Opens the store page of this package, then closes the dialog.
	 */
	public void clicked_button_rateapp(View button) {
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + getPackageName()));
			startActivity(browserIntent);
			rateDialog.dismiss();
			rateDialog = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the start count, so the dialog shows again after ten more starts.
	 */
	public void clicked_button_rateapp_later(View button) {
		try {
			getPreferences(Context.MODE_PRIVATE).edit().putInt("AppStarts", 0).commit();
			rateDialog.dismiss();
			rateDialog = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaves the start count at 10. Later starts reach 11, which is neither shown nor stored, so
	 * the dialog does not come back.
	 */
	public void clicked_button_rateapp_nothanks(View button) {
		try {
			rateDialog.dismiss();
			rateDialog = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showAboDialog() {
		Dialog dlg = new Dialog(this, R.style.custom_dialog);
		dlg.setCancelable(true);

		LayoutInflater factory = getLayoutInflater();
		View dlg0 = factory.inflate(R.layout.abo_dialog, null, false);
		dlg.setContentView(dlg0);
		aboDialog = dlg;
		dlg.show();

	}

	/**
	 * Also stores aboRemind=false, so cedulkaPressed opens the page directly from then on.
	 */
	public void abo_go1(View button) {
		try {
			aboDialog.dismiss();
			aboDialog = null;
			getPreferences(Context.MODE_PRIVATE).edit().putBoolean("aboRemind", false).commit();
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppEnv.URL_PREMIUM));
			startActivity(browserIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the page but keeps asking on the next press.
	 */
	public void abo_go2(View button) {
		try {
			aboDialog.dismiss();
			aboDialog = null;
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppEnv.URL_PREMIUM));
			startActivity(browserIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only closes the dialog.
	 */
	public void abo_go3(View button) {
		try {
			aboDialog.dismiss();
			aboDialog = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the loading-done, row animation and reload messages on the UI thread.
	 * MSG_APP_LOADING_DONE swaps the root flipper from the splash to the app (child 2), animated
	 * only while the app is in front. After the animation, an article ID in the start intent opens
	 * that article; otherwise a user without a selected paper is asked to pick one.
	 */
	private class EventHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case MSG_APP_LOADING_DONE:
				if (instance != null) {
					// This is the root flipper holding the splash, not the screen flipper in the
					// field of the same name.
					ViewFlipper main_viewflipper = (ViewFlipper) findViewById(R.id.root_viewflipper);
					if (isInFront) {
						Animation in = AnimationUtils.loadAnimation(instance, R.anim.flip_in);

						in.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								try {
									((ImageView) MainActivity.this.findViewById(R.id.splashImageView))
											.setImageBitmap(null); // release
																	// memory
								} catch (Exception e) {
								}
								// must check if onPause has been called before
								// calling
								// this anim listener !
								if (isInFront) {

									try {
										// An article ID in the start intent opens that article and
										// skips the paper question.
										if (!IS_OFFLINE_MODE && (getIntent().getStringExtra(extra_article_id) != null)) {
											int id = Integer.parseInt(getIntent().getStringExtra(extra_article_id));
											showArticleFromPush(id);
											return;
										}
									} catch (Exception e) {
										AppLog.error( e );
									}

									// Online with no paper chosen: asks to pick one. OK opens the
									// chooser in selection mode, and cancel goes to the push
									// question.
									if (!IS_OFFLINE_MODE && (dataManager.getSelectedRegion() == -1 || dataManager.getSelectedDenik() == -1)) { 
										DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												switch (which) {
												case DialogInterface.BUTTON_POSITIVE:
													dialog.dismiss();
													fillDenikSelectionTable(false);
													denikSelectionAction = ACTION_SELECT_ORT;
													ViewFlipper vf = (ViewFlipper) findViewById(R.id.main_viewflipper);
													vf.setOutAnimation(instance, R.anim.push_left_out);
													vf.setInAnimation(instance, R.anim.push_left_in);
													vf.setDisplayedChild(SCREEN_SELECT_DENIK);
													screenHistory.add(SCREEN_MAIN);
													break;

												case DialogInterface.BUTTON_NEGATIVE:
													dialog.dismiss();
													askAboutPush();
													break;
												}
											}
										};

										AlertDialog.Builder builder = new AlertDialog.Builder(instance);
										builder.setMessage(getString(R.string.select_your_denik))
												.setPositiveButton(getString(R.string.ok), dialogClickListener)
												.setNegativeButton(getString(R.string.cancel), dialogClickListener)
												.show();
										
										SharedPreferences p = MainActivity.this.getPreferences(MODE_PRIVATE);
										int appStartsNr = p.getInt("AppStarts", 0);
										appStartsNr++;
										// Starts are counted up to 10. The dialog shows on exactly
										// the tenth, and later values are not stored.
										if( appStartsNr == 10 ) {
											showRateDialog();
										}
										if( appStartsNr<=10 ) {
											p.edit().putInt("AppStarts", appStartsNr).commit();
										}
										
									} else {
										
										if (!IS_OFFLINE_MODE) {
										
											SharedPreferences p = MainActivity.this.getPreferences(MODE_PRIVATE);
											int appStartsNr = p.getInt("AppStarts", 0);
											appStartsNr++;
											if( appStartsNr == 10 ) {
												showRateDialog();
											}
											if( appStartsNr<=10 ) {
												p.edit().putInt("AppStarts", appStartsNr).commit();
											}
										
										}
									}
								}
							}
						});
						main_viewflipper.setOutAnimation(instance, R.anim.flip_out);
						main_viewflipper.setInAnimation(in);
						// Without being in front, the swap happens at once, and the
						// after-animation steps are skipped.
						main_viewflipper.setDisplayedChild(2);
						if (IS_OFFLINE_MODE) {
							try {
								findViewById(R.id.offline_notice).setVisibility(View.VISIBLE);
							} catch (Exception e) {
							}
						}
					} else {
						main_viewflipper.setOutAnimation(null);
						main_viewflipper.setInAnimation(null);
						main_viewflipper.setDisplayedChild(2);
						if (IS_OFFLINE_MODE) {
							try {
								findViewById(R.id.offline_notice).setVisibility(View.VISIBLE);
							} catch (Exception e) {
							}
						}
					}
					mainScrollView.reset();

					ImageView splashAdView = (ImageView) findViewById(R.id.splashad_view);
					splashAdView.setImageBitmap(null);
					findViewById(R.id.splashSkipButton).setVisibility(View.GONE);

					appLoadingDone = true;
				}
				break;
			case MSG_TABLE_ROW_SELECT: {
				// Animates the row's collapsing view away and hides it.
				View collapsingView = (View) msg.obj;
				Animation colAnim = AnimationUtils.loadAnimation(instance, R.anim.row_select);
				collapsingView.startAnimation(colAnim);
				collapsingView.setVisibility(View.GONE);
			}
				break;
			case MSG_TABLE_ROW_DESELECT: {
				View collapsingView = (View) msg.obj;
				collapsingView.setVisibility(View.VISIBLE);
				Animation colAnim = AnimationUtils.loadAnimation(instance, R.anim.row_deselect);
				collapsingView.startAnimation(colAnim);
			}
				break;
			case MSG_TABLE_ROW_DESELECT_INSTANT: {
				View collapsingView = (View) msg.obj;
				collapsingView.setVisibility(View.VISIBLE);
				Animation colAnim = AnimationUtils.loadAnimation(instance, R.anim.row_deselect_instant);
				collapsingView.startAnimation(colAnim);
			}
				break;
			case MSG_RELOAD: {
				// reload everything in the background, falling back to offline mode
				Thread t = new Thread() {
					@Override
					public void run() {
						try {
							// Without Wi-Fi and without permission for any connection, the reload
							// stops in offline mode. Otherwise offline is cleared, then set again
							// when the web config is invalid or the connection check fails.
							if (!wifiAvailable()) {
								String value = dataManager.getUserConnectionPreferences();
								if (!DataManager.VALUE_CONNECTION_ANY.equals(value)) {
									IS_OFFLINE_MODE = true;
									alertNoConnection();
									hideWorkIndicator();
									return;
								}
							}
							IS_OFFLINE_MODE = false;
							if (!dataManager.hasValidWebConfig()) {
								IS_OFFLINE_MODE = true;
							}
							boolean connAvailable = checkConnection();
							if (connAvailable && !IS_OFFLINE_MODE) {
								updateAll(true);
							} else {
								IS_OFFLINE_MODE = true;
								alertNoConnection();
							}
						} catch (Throwable e) {
							AppLog.error("reload", e);
							if (Tools.isNoNetworkException(e)) {
								IS_OFFLINE_MODE = true;
								alertNoConnection();
							}
						}
						hideWorkIndicator();
					}
				};
				t.setDaemon(true);
				t.start();
				showWorkIndicator();
			}
				break;
			}
		}
	}

	
	/**
	 * Adapter over two fixed arrays: group i has the children in children[i], and IDs are
	 * positions. Each view is a new 64 px tall text view, and convertView is not reused.
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {
		// Sample data set. children[i] contains the children (String[]) for groups[i].
		private String[] groups = { "People Names", "Dog Names", "Cat Names", "Fish Names" };
		private String[][] children = { { "Arnold", "Barry", "Chuck", "David" }, { "Ace", "Bandit", "Cha-Cha", "Deuce" }, { "Fluffy", "Snuggles" }, { "Goldy", "Bubbles" } };

		public Object getChild(int groupPosition, int childPosition) {
			return children[groupPosition][childPosition];
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			return children[groupPosition].length;
		}

		public TextView getGenericView() {
			// Layout parameters for the ExpandableListView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 64);

			TextView textView = new TextView(MainActivity.this);
			textView.setLayoutParams(lp);
			// Center the text vertically
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			// Set the text starting position
			textView.setPadding(36, 0, 0, 0);
			return textView;
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			TextView textView = getGenericView();
			textView.setText(getChild(groupPosition, childPosition).toString());
			return textView;
		}

		public Object getGroup(int groupPosition) {
			return groups[groupPosition];
		}

		public int getGroupCount() {
			return groups.length;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			TextView textView = getGenericView();
			textView.setText(getGroup(groupPosition).toString());
			return textView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public boolean hasStableIds() {
			return true;
		}

	}
}
