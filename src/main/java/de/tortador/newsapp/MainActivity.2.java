package de.tortador.newsapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import cz.galrirex.denik.MainScrollView;
import cz.galrirex.denik.PageControl;
import cz.galrirex.denik.PageWeatherControl;
import cz.galrirex.denik.TableRow;
import cz.galrirex.denik.ViewFlipper;

import de.elvedex.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import org.json.JSONObject;

/**
 * Main screen host. Most screens are children of one ViewFlipper, and screenHistory stores the
 * child indexes left behind. The static instance is set on every onCreate, so it points at the
 * newest activity.
 */
public class MainActivity extends Activity implements Runnable, Constants, IDebugSwitch {

	Stack<String> articleBackHistory = new Stack<String>();
	
	ViewFlipper main_viewflipper;

	public static boolean IS_OFFLINE_MODE = false;

	private PageControl mainNewsControl = null;
	private MainScrollView mainScrollView = null;
	private MainScrollView regionScrollView = null;
	private MainScrollView newsScrollView = null;
	private MainScrollView sectionScrollView = null;
	private MainScrollView savedScrollView = null;
	private MainScrollView ortScrollView = null;
	private View[] ortWeatherCells = null;
	
	private View blitzWholeRow = null;
	private TableRow blitzArticleRow = null;
	
	private JSONObject lastArticle = null;
	private int lastArticleIndex;
	
	private CheckBox pushCB = null;
	
	protected int filterKino;
	protected int filterFilm;
	
	private String lastArticleData = null;
	
	private static String CACHE_DIR = null;
	private static String CACHE_DIR_nolastSlash = null;
	
	private Display display = null;
	
	private PageWeatherControl ortWeatherControl = null;
	
	public DataManager dataManager = null; 
	
	private EventHandler eventHandler;
	private ArrayList<Integer> screenHistory = new ArrayList<Integer>();
	public static MainActivity instance;
	
	private WebView articleWebView = null;
	
	private boolean IS_EMULATOR = false;
	
	private static boolean strictModeAvailable = false;

	
	@Override @SuppressLint("NewApi") public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before the cache paths below, which read the package name through instance.
		instance = this;

		// Any Throwable from the check, including class-loading errors, leaves strictModeAvailable
		// false so StrictMode is never touched.
		try {
			StrictModeWrapper.checkAvailable();
			strictModeAvailable = true;
		} catch (Throwable e) {
			strictModeAvailable = false;
		}

		IS_OFFLINE_MODE = false;
		
		try {
			if (strictModeAvailable)
			{
				// Order matters: enableDefaults sets both policies, then the permitAll thread
				// policy replaces only the thread part. Disk and network access on the main thread
				// stay allowed while the VM defaults remain.
				StrictMode.enableDefaults();
				StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(threadPolicy);
			}
		} catch (Throwable e) {
			cc.error(e);
		}
		
		EasyTracker.getTracker().setContext(this);

		// Same path twice, with and without the trailing separator: external storage, then
		// Android/data/, then the package name.
		CACHE_DIR = Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + 
				"Android"+File.separator + 
				"data"+File.separator + 
				instance.getPackageName() + File.separator;
		CACHE_DIR_nolastSlash = Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + 
				"Android"+File.separator + 
				"data"+File.separator + 
				instance.getPackageName();
		
		// Created from the form without the trailing separator; mkdirs also creates missing
		// parents.
		File cacheDir = new File(CACHE_DIR_nolastSlash);
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		
		this.filterKino = -1;
		this.filterFilm = -1;
		
		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
		// A null ANDROID_ID is the only thing that marks the device as an emulator.
		if (android_id==null)
			IS_EMULATOR = true;

		setContentView (R.layout.rootview);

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
		articleWebView.setWebViewClient(new WebViewClient() {
			// Returning true keeps the WebView from loading the URL itself, and returning false
			// lets it load inside. Every branch that does not return false ends at the final
			// return true.
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				showArticleNavBars(false);
				
				// Both the single-slash and double-slash forms of the internal scheme are
				// accepted.
				if (url.startsWith("http:/pnp/") || url.startsWith("http://pnp/")) {
					showArticleNavBars(false);
					
					String fullurl = DataManager.resolvePNPLink(url);
					byte[] peek = dataManager.peekBytes(fullurl);
					// Content whose first byte is '{' is handled as a gallery; anything else loads
					// as a page.
					if (peek != null && peek[0]=='{') {
						// See if it's an onlineGalery

						View panel2 = findViewById(R.id.galeryview);

						setTopbarTitle(panel2, getString(R.string.galery), null);

						ViewFlipper v = (ViewFlipper)findViewById(R.id.main_viewflipper);
						clearGalleryView();

						// The current child is pushed before switching so back navigation can
						// return to it. Child 7 and the WorkerThread context id use the same
						// number.
						screenHistory.add(Integer.valueOf(v.getDisplayedChild()));
						v.setOutAnimation(instance, R.anim.push_left_out);
						v.setInAnimation(instance, R.anim.push_left_in);
						v.setDisplayedChild(7);

						final String galleryLink = fullurl;
						WorkerThread t = new WorkerThread(7) {
							@Override public void doWork() {
								sleep250();
								sleep250();
								sleep250();
								// Cancellation is checked after the waits and again after loading,
								// so a canceled task never fills the view.
								if (!isCanceled()) {
									try {
										final JSONObject gallery = dataManager.getGalery(galleryLink);
										
										final JSONObject data[] = dataManager.getGaleryPictureData(gallery);
										if (!isCanceled()) {
											hideWorkIndicator();
											// fillGaleryView changes views, so it is posted to the
											// UI thread.
											runOnUiThread(new Runnable() {
												@Override public void run() {
													fillGaleryView (data, gallery);
												}
											});
										}
									} catch (Exception e){
										hideWorkIndicator();
										cc.error("getGaleryData()", e);
									}
								}
							}
							
						};
						// Daemon, so the thread does not keep the JVM alive.
						t.setDaemon(true);
						t.start();
						
						showWorkIndicator();
					} else {
						final String fullurl_f = fullurl;
						// The reload runs 300 ms later, but the push below runs now, so the
						// history receives the URL that is still shown.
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
						cc.error(e);
						Tools.setInfoMessage("Fehler: " + e, instance);
					}
				} else if (url.startsWith("" + AppEnv.OLD_HGEN + AppEnv.NPINTERN) || url.startsWith("" + AppEnv.OLD_HWWW + AppEnv.NPINTERN)) {
					// load inside the WebView
					return false;
				} else if (url.startsWith("" + AppEnv.URL_HGEN + AppEnv.NPINTERN) || url.startsWith("" + AppEnv.URL_HWWW + AppEnv.NPINTERN)) {
					// load inside the WebView
					return false;
				} else if (url.contains("redirect")) {
					// Dont start browser
					return false;
				} else if (url.startsWith("http://farm.plista.com")) { 
					// Dont start browser
					return false;
				} else {
					Intent browserIntent = new Intent (android.content.Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				}
				return true;
			}
			
		});
		
		display = getWindowManager().getDefaultDisplay();
		articleWebView.setOnTouchListener(new View.OnTouchListener() {
			// dx equal to 0 means no press is being tracked. It is reset after a swipe and on
			// cancel or outside, and a press exactly at x 0 also counts as none.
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
					if (dx != 0) {
						long time = event.getEventTime() - event.getDownTime();
						
						boolean isTap = false;
						// A tap starts more than 10 px from the top and bottom edges, lasts under
						// 250 ms and moves under 25 px. On a 600 px wide view, x below 100 is the
						// left zone and x above 500 is the right zone.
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
							// Only reached for an edge tap that could not navigate. The tap still
							// blocks the swipe check below.
							isTap = true;
						}
						
						// A swipe lasts under 550 ms, moves farther than getSwipeMinDist, and has
						// a horizontal-to-vertical ratio of at least 1.15. For example, a move of
						// 120 px across and 90 px down gives a ratio of 1.33. deltaY is clamped to
						// 1 so the division never divides by zero.
						if (!isTap && time < 550) {
							final float upX = event.getX();
							final float deltaX = dx - upX;
							
							float deltaY = Math.abs(dy - event.getY());
							float absDeltaX = Math.abs(deltaX);
							if (deltaY < 1) deltaY = 1;
							float ratio = absDeltaX / deltaY;
							
							// mostly horizontal swipe: previous / next article
							if(Math.abs(deltaX) > getSwipeMinDist() && ratio >= 1.15f){
								// A negative deltaX means the finger moved right, which goes to
								// the previous article.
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
				// Always false, so the WebView still receives every event for scrolling and links.
				return false;
			}});
		
		try {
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
			LayoutInflater inflater = (LayoutInflater)getLayoutInflater(); 
			LinearLayout panel = (LinearLayout) findViewById(R.id.weatherpagecontrolpanel);
			RelativeLayout wpc = (RelativeLayout)inflater.inflate(R.layout.weatherpagecontrol, panel, false);
			panel.addView(wpc);

			ortWeatherControl = (PageWeatherControl) wpc.findViewById(R.id.weatherpagecontrol_main);
			
			LinearLayout child = (LinearLayout) ortWeatherControl.getChildAt(0);
			
			// Seven cells, each one screen wide, so the weather control pages one cell per screen.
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
			LayoutInflater inflater = (LayoutInflater)getLayoutInflater(); 
			LinearLayout panel = (LinearLayout) findViewById(R.id.mainviewpagecontrolpanel);
			RelativeLayout p = (RelativeLayout)inflater.inflate(R.layout.pagecontrol, panel, false);
			panel.addView(p);
			mainNewsControl = (PageControl) p.findViewById(R.id.pagecontrol_mainnews);
			mainNewsControl.setTag("0");
			mainNewsControl.reset();
			mainNewsControl.initScreenSize(display.getWidth());
		}
	}
	
	
	protected void onPushSettingsChanged(boolean isChecked) {

		// Preferences are saved on the UI thread before the register or unregister call runs on a
		// background daemon thread.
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
	 * The index wraps around: with 5 articles, -1 becomes 4 and 5 becomes 0. An empty list throws
	 * on get, and the outer catch only logs it.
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
			
			// If resolving the link fails, these stay empty strings and loading continues with
			// them.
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
				// Any failure to get the section image falls back to the default drawable.
				iv.setImageResource(R.drawable.denik);
			}
			
			// When child 14 is anywhere in the back history, the article comes from the saved
			// store instead of the network.
			if (screenHistory.contains(14)) {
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
				final String articleLink_f = articleLink;
				// Load new article
				WorkerThread t = new WorkerThread(2) {
					@Override public void doWork() {
						sleep250();
						if (!isCanceled()) {
							try {
								final String data = dataManager.getArticleData (articleLink_f);
								
								if (!isCanceled()) {
									hideWorkIndicator();
									// Written on the worker thread and read by the UI runnable
									// below.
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
								cc.error("getArticleData() failed", e);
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
	
	/**
	 * Registers itself in bgTasks for its whole run. It is removed again even if doWork throws,
	 * because every Throwable is caught and logged.
	 */
	public abstract class WorkerThread extends Thread {
		private int contextId = 0;
		private boolean canceled = false;
		@Override public final void run() {
			bgTasks.add(this);
			try {
				if (!isCanceled()) {
					doWork();
				}
			} catch (Throwable e) {
				log("WorkerThread: " + e);
			}
			bgTasks.remove(this);
		}
		
		public WorkerThread(int cxId) {
			this.contextId = cxId;
		}
		
		public boolean isCanceled() {
			return canceled;
		}
		
		public void cancel() {
			this.canceled = true;
		}

		public int getContextId() {
			return contextId;
		}

		protected abstract void doWork();
	}

	private List<JSONObject> lastArticleArrayForNavigation = new ArrayList<JSONObject>();
	private List<JSONObject> getArticleNavigation() {
		try {
			return lastArticleArrayForNavigation;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * The index is ignored. Because navigateToArticle wraps around, moving either way is possible
	 * whenever there are at least two articles.
	 */
	private boolean canNavigateToArticle (int i) {
		boolean canDo = false;
		
		try {
			canDo = (getArticleNavigation()!=null && getArticleNavigation().size()>1);
		} catch (Exception e) {}
		
		return canDo;
	}


	 protected void showArticleNavBars(boolean bShow) {
		 {
			 ImageView leftBar = (ImageView)findViewById(R.id.articleLeftOverlayBar);
			 // A bar is shown only when navigation in its direction is possible.
			 leftBar.setVisibility( bShow && canNavigateToArticle(lastArticleIndex - 1) ? View.VISIBLE : View.GONE);
		 }
		 {
			 ImageView rightBar = (ImageView)findViewById(R.id.articleRightOverlayBar);
			 rightBar.setVisibility( bShow && canNavigateToArticle(lastArticleIndex + 1) ? View.VISIBLE : View.GONE);
		 }
	 }
	 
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

	public int getSwipeMinDist() {
		// For example, a 480x800 display needs a swipe longer than 80 px.
		return getDisplayShorterSide() / 6;
	}
	
}
