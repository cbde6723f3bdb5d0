package de.tortador.newsapp;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.android.apps.analytics.easytracking.EasyTracker;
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
 * Main screen controller. A ViewFlipper holds the screens, and header and row presses switch
 * screens and start WorkerThreads that fetch data and then fill the views on the UI thread.
 */
public class MainActivity extends Activity implements Runnable, Constants, IDebugSwitch {
    public static MainActivity instance;
    public DataManager dataManager;
    private List<JSONObject> lastArticleArrayForNavigation = new ArrayList<JSONObject>();
    private View[] ortWeatherCells;
    private ArrayList<Integer> screenHistory = new ArrayList<Integer>();
    private WebView articleWebView;
    ViewFlipper main_viewflipper;
    private MainScrollView ortScrollView;
    private MainScrollView regionScrollView;
    private MainScrollView sectionScrollView;
    
    private String denikSelectionAction;

    private JSONObject lastArticle;
    private int lastArticleIndex;
    private String lastArticleData;
    private PageWeatherControl ortWeatherControl;

    /**
     * Background loader whose context id is the flipper screen index it fills: 2 article, 3
     * section, 4 region, 5 ort.
     */
    public abstract class WorkerThread extends Thread {
        private int contextId;
        
        @Override
        public final void run() {
            bgTasks.add(this);
            try {
                if(!isCanceled()) doWork();
            }
            catch (Throwable t) { log("WorkerThread: " + t); }
            bgTasks.remove(this);
        }

        protected abstract void doWork();

        public WorkerThread(int cxId) {
            contextId = cxId;
        }
        private boolean canceled;
        
        public boolean isCanceled() {
            return canceled;
        }
        
        /**
         * Only sets a flag and never interrupts the thread. The work stops at the next isCanceled
         * check in doWork.
         */
        public void cancel() {
            canceled = true;
        }
        
        public int getContextId() {
            return contextId;
        }
    }
    
    public ProgressBar getWorkIndicator() { return (ProgressBar)findViewById(R.id.workingIndicator); }
    
    /**
     * Posts to the UI thread, so worker threads may call it directly.
     */
    public void showWorkIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWorkIndicator().setVisibility(View.VISIBLE);
            }
        });
    }
    public void hideWorkIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWorkIndicator().setVisibility(View.GONE);
            }
        });
    }
    
    public void rowPressed(View view) {
        TableRow row = (TableRow) view;
        JSONObject obj = row.getArticle();
        lastArticle = obj;
        lastArticleIndex=row.getArticleIndex();
        lastArticleArrayForNavigation = row.getArticleArrayNavigationReference();
        String link = "";
        String linkShort = "";
        String title = "";
        // If the link lookup throws, link and linkShort stay "" and tracking is skipped. The page
        // still switches to the article screen.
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
        // Records the screen being left before switching to the article screen (2).
        screenHistory.add(viewFlipper.getDisplayedChild());
        
        boolean loadInThread = false;
        // A null view tag means the article must be fetched over the network on a worker thread. A
        // non-null tag means it is stored locally, so it is read and shown right here on the UI
        // thread.
        if(view.getTag() == null) loadInThread = true;
        
        if(!loadInThread) {
            final String data = dataManager.getSavedArticleData(linkShort);
            // The server URL is the base, so relative links and images in the article HTML resolve
            // against the server.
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
        viewFlipper.setDisplayedChild(2);

        if(loadInThread) {
            // Hides the gallery button before the fetch starts, so the previous article's button
            // does not stay visible while this one loads.
            hideShowGalleryButton(false);
            final String _link = link;
            WorkerThread t = new WorkerThread(2) {
                @Override
                public void doWork() {
                    // The 250 ms wait comes before the fetch, so a cancel issued within that
                    // window skips the network request entirely.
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
     * The toolbar gallery button's enabled state and the viewgalery_button visibility always
     * change together.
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

    private void flashGalleryButton() {
        // Looks inside the toolbar panel first, then in the whole activity. If neither lookup
        // finds the view, nothing flashes.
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

    private void hideShowSaveArticleButton(boolean saved) {
        // v1 and v2 are always opposite, so exactly one of the save/unsave pairs is visible.
        final int v1 = saved ? View.VISIBLE : View.GONE;
        final int v2 = saved ? View.GONE : View.VISIBLE;
        
        findViewById(R.id.button_save_article).setVisibility(v2);
        findViewById(R.id.save_article_image).setVisibility(v2);
        findViewById(R.id.button_unsave_article).setVisibility(v1);
        findViewById(R.id.unsave_article_image).setVisibility(v1);
        
        TextView tv = ((TextView)findViewById(R.id.save_article_text));
        tv.setText(getString(saved ? R.string.article_saved : R.string.save));   
    }

    public void headerPressed(View view) {
        // A tag that is not a number leaves tag at -1 while tagStr keeps the text. Only a view
        // with no tag at all returns early.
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
        
        // Dispatch is by the screen currently shown: 13, 0, 6 or 4. Any other screen ignores the
        // press.
        if(tag < 0 && tagStr == null) return;
        
        if(screenID == 13) { // denik
            // With the "b" action, pressing a header here does nothing.
            if(!"b".equals(denikSelectionAction)) {
                
                final String regionCode = tagStr;
                
                // A region code with no orts is treated as a single ort. It opens the ort screen
                // (5) instead of the region list (4).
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
                    screenHistory.add(5);
                }
                viewFlipper.setOutAnimation(MainActivity.instance, R.anim.push_left_out);
                viewFlipper.setInAnimation(MainActivity.instance, R.anim.push_left_in);
                viewFlipper.setDisplayedChild(isOrt ? 5 : 4);

                if(isOrt) updateOrtNewsTitle(regionCode);
                
                WorkerThread t = new WorkerThread(isOrt ? 5 : 4) {
                    @Override
                    public void doWork() {
                        sleep250();
                        if(!isCanceled()) {
                            try {
                                final String landName = dataManager.getLandName(regionCode);
                                final JSONObject lkrData = 
                                        isOrt
                                        ? JSONParserparseObj(dataManager.getLandUrl(regionCode))
                                        : dataManager.getDataForLKR(regionCode);
                                // Checked again after the slow fetch, so a cancelled task neither
                                // loads weather nor touches the UI.
                                if(isCanceled()) return;
                                final JSONArray weather;
                                
                                if(isOrt) {
                                    JSONObject p = dataManager.getPnpWeatherFor(landName);
                                    // The weather array is taken from whichever key comes first in
                                    // the returned object.
                                    weather = p.getJSONArray(Tools.getFirstJSONKey(p));
                                    
                                    // Requests the four day-part icons for each day that has a
                                    // weather cell, on this worker thread, before the table is
                                    // filled on the UI thread. The last argument is true only for
                                    // the night icon. A missing day or key skips only that day.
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
                                
                                // A null result leaves the cleared page empty. Only the work
                                // indicator is hidden.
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
        else if(screenID == 0) {
            // Tag 1000 is ignored on this screen. The "mein Ort" header diverts to mujDenikPressed
            // instead of loading a region.
            if (tag != 1000) {
                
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
    
                // The numeric header tag selects the region code here. On screen 13 the tag text
                // itself is the code.
                final String regionCode = dataManager.getRegionTopNewsCode(tag);
                boolean isOrt = dataManager.getLandOrts(regionCode).isEmpty();
                if(isOrt) {
                    clearOrtPage();
                }
                viewFlipper.setOutAnimation(MainActivity.instance, R.anim.push_left_out);
                viewFlipper.setInAnimation(MainActivity.instance, R.anim.push_left_in);
                viewFlipper.setDisplayedChild(isOrt ? 5 : 4);
                screenHistory.add(0);

                
                WorkerThread t = new WorkerThread(isOrt ? 5 : 4) {
                    @Override
                    public void doWork() {
                        sleep250();
                        if(!isCanceled()) { 
                            try {
                                final String landName = dataManager.getLandName(regionCode);
                                final JSONObject lkrData = 
                                        isOrt
                                        ? JSONParserparseObj(dataManager.getLandUrl(regionCode))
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
                                
                                // Unlike the screen-13 branch, the indicator is hidden before the
                                // cancel check, so a cancelled task still clears it.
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
        else if(screenID == 6) { // welt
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
            viewFlipper.setDisplayedChild(3);
            // The page path is the tag text appended, for example tag "sport" gives "/Welt/sport".
            EasyTracker.getTracker().trackPageView("/Welt/" + tagStr);
            
            
            final String _tagStr = tagStr;
            WorkerThread t = new WorkerThread(3) {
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
        else if(screenID == 4) { // regio
            final String url = dataManager.getOrtUrl(tagStr);
            // A header with no ort URL does nothing: no navigation, no history entry.
            if(url != null) {
                TextView textView = (TextView) view.findViewById(R.id.header_textview);
                String title = textView.getText().toString();
                setTopbarTitle(findViewById(R.id.ort_view), title, null);
    
                screenHistory.add(viewFlipper.getDisplayedChild());
                
                clearOrtPage();
                viewFlipper.setOutAnimation(MainActivity.instance, R.anim.push_left_out);
                viewFlipper.setInAnimation(MainActivity.instance, R.anim.push_left_in);
                viewFlipper.setDisplayedChild(5);
                
    
                final String landName = tagStr;            
                updateOrtNewsTitle(landName);
                WorkerThread t = new WorkerThread(5) {
                    @Override
                    public void doWork() {
                        sleep250();
                        if(!isCanceled()) {
                            try {
                                final JSONObject ortData = JSONParserparseObj(url);
                                final JSONObject weatherData = dataManager.getPnpWeatherFor(landName);
                                // Weather is fetched on the worker thread together with the ort
                                // data, and both are passed to the UI fill in one step.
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

    private void updateOrtNewsTitle(final String landName) {
        
        // Any failure to find the header or image is swallowed and leaves the title image
        // unchanged.
        try {
            LinearLayout header = (LinearLayout) findViewById(R.id.ort_view);
            ImageView iv = (ImageView) header.findViewById(R.id.topbar_article_title_img);
            if(iv != null) iv.setImageResource(R.drawable.pnpa);
        }
        catch (Exception e) {
        }
    }

    /**
     * Resets and hides the weather widget and empties the ort list and its images. This happens
     * before screen 5 is shown, so the previous ort's content is not visible while new data loads.
     */
    private void clearOrtPage() {
        clearOrtWeatherWidget();
        ((LinearLayout)findViewById(R.id.ort_articlepanel)).removeAllViews();
        ortScrollView.unloadImages();
        ortScrollView.rows.removeAllElements();
        ortScrollView.reset();
    }
    
    private void clearOrtWeatherWidget() {
        ortWeatherControl.reset();
        ortWeatherControl.setVisibility(View.INVISIBLE);
    }

    /**
     * An interrupt ends the wait early without any signal to the caller.
     */
    protected void sleep250() {
        try { Thread.sleep(250); } catch (InterruptedException e) {}
    }
    
    protected void sleep100() {
        try { Thread.sleep(100); } catch (InterruptedException e) {}
    }
}
