package de.tortador.newsapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.c2dm.C2DMessaging;

import cz.galrirex.denik.GaleryScrollView;
import cz.galrirex.denik.MainScrollView;
import cz.galrirex.denik.ViewFlipper;

import de.elvedex.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class MainActivity extends Activity implements Runnable, Constants, IDebugSwitch {

    public DataManager dataManager;
    public static MainActivity instance;
    private ShareManager shareManager;
    /**
     * Written from the startup thread, the reload thread and dialog clicks on the UI thread.
     */
    public static boolean IS_OFFLINE_MODE = false;
    ViewFlipper main_viewflipper;
    private ArrayList<Integer> screenHistory = new ArrayList<Integer>();
    private boolean firstTimeDisplayed = false;
    private MainScrollView regionScrollView, newsScrollView, sectionScrollView, ortScrollView;
    private MainScrollView savedScrollView;

    /**
     * The index into BUTTONS is also the index into BG_BUTTONS, so both arrays must line up and
     * BG_BUTTONS needs at least 12 entries.
     */
    private int[] BUTTONS = { R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4, R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_save_article, R.id.button_unsave_article, R.id.button_12 };

    private int[] TOOL_BAR_IDS_0 = { R.id.toolbarpanel_0, R.id.toolbarpanel_1, R.id.toolbarpanel_2, R.id.toolbarpanel_3, R.id.toolbarpanel_5 };

    private EventHandler eventHandler;
    private boolean splashDisplayed;
    private boolean splashCancelled;
    private DatabaseHelper mOpenHelper;
    private SQLiteDatabase mDatabase;
    public static boolean initialContentLoad;
    private boolean firstUpdateAllFinished;
    /**
     * Static, so the pause time is shared by all instances of this activity.
     */
    public static long onPauseTime;
    private WebView iwwTrackView;
    boolean autoRegisterPush;
    private CheckBox pushCB;
    String c2mdRegId;
    boolean isInFront;
    Bitmap photo;
    boolean pushSimulated = false;
   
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
     * Startup work runs here on a background thread started by the first onResume. Blocking
     * network and dialog waits are only allowed here. Views and buttons are set up first, then the
     * data manager, web config, push, database, the connection choice and the content load. The
     * eventHandler message is sent last.
     */
    @Override
    public void run() {
        firstUpdateAllFinished = false;
        try {
            Thread.sleep(250);
        } catch (Exception e) {
        }
        ViewFlipper viewFlipper = getMainViewFlipper();
        initButtons(viewFlipper);
        initViews();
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

        // After an id change, onRegistrationIDChanged handles it and no new registration is
        // requested here.
        if(C2DMessaging.getRegistrationIdChanged(this)) {
            onRegistrationIDChanged();
        }
        else {
            c2mdRegId = C2DMessaging.getRegistrationId(this);
            // An empty registration id counts as none, so registerForC2DM runs for both null and
            // "".
            if (c2mdRegId == null || c2mdRegId.length() == 0) { c2mdRegId = null; }

            if(c2mdRegId == null) {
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
            // WebView settings are changed on the UI thread. getSelectedFontSize must return 0 to
            // 4 to index TEXT_SIZE.
            runOnUiThread(new Runnable() {
                public void run() {
                    articleWebView.getSettings().setTextSize(TEXT_SIZE[dataManager.getSelectedFontSize()]);
                }
            });
        }

        // without wifi, ask the user which connection to use (unless "any" is already chosen)
        if (!wifiAvailable()) {
            // The "any" preference skips the connection dialog entirely.
            boolean useAnyConnection = "any".equals(dataManager.getUserConnectionPreferences());
            if (!useAnyConnection) {
                // A one-element array lets the anonymous click listeners write a result that this
                // thread can read, since captured locals must be final.
                final int[] dlgResult = new int[1];
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        // The dialog is not cancelable, so only one of the three buttons ends the
                        // wait below.
                        builder.setTitle(getString(R.string.wifioptTitle)).setCancelable(false);
                        builder.setMessage(getString(R.string.wifioptMsg));
                        // Wifi-only stores "wifi". The neutral button stores "any", which skips
                        // this dialog on later starts. The negative button also stores "wifi" but
                        // switches to offline mode.
                        builder.setPositiveButton(getString(R.string.wifiopt1), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                IS_OFFLINE_MODE = false;
                                dlgResult[0] = 1;
                                SharedPreferences.Editor editor = dataManager.getPreferences().edit();
                                editor.putString("connectionPreferences", "wifi");
                                editor.commit();
                            }
                        }).setNeutralButton(getString(R.string.wifiopt2), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                IS_OFFLINE_MODE = false;
                                dlgResult[0] = 1;
                                SharedPreferences.Editor editor = dataManager.getPreferences().edit();
                                editor.putString("connectionPreferences", "any");
                                editor.commit();
                            }
                        }).setNegativeButton(getString(R.string.wifiopt3), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                IS_OFFLINE_MODE = true;
                                dlgResult[0] = 1;
                                SharedPreferences.Editor editor = dataManager.getPreferences().edit();
                                editor.putString("connectionPreferences", "wifi");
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
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
            }

        }

        shareManager = new ShareManager(this);
        boolean connChecked = false;
        boolean connAvail = true;
        // The connection is probed only if offline mode was not chosen in the dialog. A failed
        // probe forces offline mode and alerts the user.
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

        // initialContentLoad is true only while the first updateAll runs.
        initialContentLoad = true;
        // The probe runs anyway when it was skipped above, so connAvail always reflects the
        // network. updateAll still needs both online mode and a connection.
        if (!connChecked)
            connAvail = checkConnection();

        // Without a valid web config the app runs offline even if the network works.
        if (!dataManager.hasValidWebConfig())
            IS_OFFLINE_MODE = true;

        // normal operation
        if (!IS_OFFLINE_MODE && connAvail) {
            updateAll();
        }

        // arg1 = 0 is sent whether or not content was loaded.
        Message msg = eventHandler.obtainMessage();
        msg.arg1 = 0;
        eventHandler.sendMessage(msg);

        initialContentLoad = false;
        if (!IS_OFFLINE_MODE) {
            // Cache sizing, push activation and the tracking page wait 3 s, and are skipped in
            // offline mode.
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
     * This is a blocking network read, so only call it off the UI thread. It returns true only if
     * at least one byte arrives. Any exception counts as no connection.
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

    @Override
    protected void onResume() {
        super.onResume();
        
        // Button touch animations load through instance, which is set here and cleared in
        // onDestroy.
        instance = this;
        isInFront = true;
        
        try {
        	com.facebook.Settings.publishInstallAsync(this, "YOUR_FACEBOOK_APP_ID");
        } catch (Exception e) {
			cc.error(e);
		}
        
        // The first resume starts run() on a new thread. Later resumes reload only after a pause
        // longer than 5 min (5*60*1000 = 300000 ms).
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
                            // A network failure during reload switches to offline mode just like a
                            // failed probe. Other errors are only logged.
                            if (Tools.isNoNetworkException(e)) {
                                IS_OFFLINE_MODE = true;
                                alertNoConnection();
                            }
                        }
                        hideWorkIndicator();
                    }
                };
                // A daemon thread, so a pending reload does not keep the process alive.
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
	 * isBackground sets the daemon flag, so a background task never keeps the process running.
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
	    	if (dataManager.isPushEnabledInUI()) {
	    		runTask(new Runnable() {
	    			public void run() {
	    				dataManager.pnpActivatePush(getPushToken());
	    			}
	    		}, true);
	    	}
    	}
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInFront = false;
        onPauseTime = System.currentTimeMillis();
    }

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
        // Wrapped so a helper that was never created, or a failing close, does not escape
        // onDestroy.
        try {
            mOpenHelper.close();
        } catch (Exception e) {
        }
    }

    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res;
        // Checking repeatCount 0 means a held back key is handled only once.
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
     * Only RESULT_OK for the two request codes is handled. The gallery images are unloaded and gc
     * is requested first to free memory for the decode.
     */
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && (requestCode == 8247 || requestCode == 29442)) {
            try {
                GaleryScrollView galeryScrollView = (GaleryScrollView)findViewById(R.id.galeryscrollview);
                galeryScrollView.unloadImages();
                System.gc();
                photo = null;
                try {
                    InputStream is = null;
                    // The photo is taken from the temp file first, then from the intent URI, and
                    // last from the "data" extra bitmap.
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
                    if (is == null) {
                        // try the extras data
                        Bitmap b = (Bitmap)data.getExtras().get("data");
                        if (b != null) {
                            photo = Tools.scaleBitmapSized(b, 800);
                        } else
                            notifyUser(getString(R.string.error_taking_photo));
                    } else {
                        try {
                            Bitmap b = BitmapFactory.decodeStream(is);
                            is.close();
                            photo = Tools.scaleBitmapSized(b, 800);
                        } catch (OutOfMemoryError err) {
                            regionScrollView.unloadImages();
                            newsScrollView.unloadImages();
                            sectionScrollView.unloadImages();
                            savedScrollView.unloadImages();
                            ortScrollView.unloadImages();
                            try {
                                Bitmap b = BitmapFactory.decodeStream(is);
                                is.close();
                                photo = Tools.scaleBitmapSized(b, 800);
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
                        // The temp file is deleted whether or not decoding succeeded.
                        getTempFile().delete();
                    } catch (Exception e) {
                    }
                }
                if (photo != null) {
                    ImageView im = (ImageView)findViewById(R.id.photo_imageview);
                    im.setImageBitmap(photo);
                    ViewFlipper viewFlipper = (ViewFlipper)findViewById(R.id.main_viewflipper);
                    // The current screen is pushed onto screenHistory so back can return to it.
                    // Child 11 shows the photo without animation.
                    screenHistory.add(viewFlipper.getDisplayedChild());
                    viewFlipper.setInAnimation(null);
                    viewFlipper.setOutAnimation(null);
                    viewFlipper.setDisplayedChild(11);
                }
            } catch (Throwable e) {
                photo = null;
            }
        }
    }    

    private WebView articleWebView;
    private WebView helpWebView;

    /**
     * Font size index 0 to 4 maps from smallest to largest.
     */
    private WebSettings.TextSize[] TEXT_SIZE = { WebSettings.TextSize.SMALLEST, WebSettings.TextSize.SMALLER, WebSettings.TextSize.NORMAL, WebSettings.TextSize.LARGER, WebSettings.TextSize.LARGEST };

    /**
     * Each panel in TOOL_BAR_IDS_0 gets toolbar_0. Panels 6 and 7 get toolbar_5 and toolbar_2.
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
     * A view that lacks the i-th background is skipped for that button. The listener returns false
     * so normal click handling still gets the event.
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

    private void setToolBar(LinearLayout panel) {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View bar = inflater.inflate(R.layout.toolbar_0, panel, false);
        panel.addView(bar);
        initButtons(bar);
    }

    /**
     * Runs a non-forced update and reports any exception instead of throwing it.
     */
    public void updateAll() {
        try {
            updateAll(false);
        } catch (Exception e) {
            cc.error(e);
        }
    }

    /**
     * Only a tag of type DataManager.Item with a non-null expUrl opens a viewer. A failure to
     * start the activity is reported, not thrown.
     */
    public void nonexpHeaderPressed(View w) {
        if (w.getTag() instanceof DataManager.Item) {
            DataManager.Item x = (DataManager.Item)w.getTag();
            if (x.expUrl != null)
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(x.expUrl));
                    startActivity(i);
                } catch (Exception e) {
                    cc.error(e);
                }
        }
    }
}
