package de.tortador.newsapp;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.apps.analytics.easytracking.EasyTracker;

import cz.galrirex.denik.GaleryScrollView;
import cz.galrirex.denik.MainScrollView;
import cz.galrirex.denik.TableRow;
import cz.galrirex.denik.ViewFlipper;

import de.elvedex.app.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements Runnable, Constants, IDebugSwitch {
	
	Bitmap photo;
	public DataManager dataManager;
	ViewFlipper main_viewflipper;
	private WebView articleWebView;
	Stack<String> articleBackHistory = new Stack<String>();
	
	public static boolean IS_OFFLINE_MODE = false;
	public boolean appLoadingDone = false;
	private boolean debugFinished;
	private MainScrollView savedScrollView;
	private MainScrollView sectionScrollView;

	/**
	 * The worker thread class. All background work, e.g. download, should be done in classes descending from this class. Child threads should implement the code to execute in
	 * {@link #doWork()} method.
	 */
	public abstract class WorkerThread extends Thread {
		private boolean canceled;
		private int contextId = 0;

		/**
		 * A thread registers itself in bgTasks while running and removes itself afterwards. Any
		 * Throwable from doWork() is caught, so removal also happens after a failure. A thread
		 * canceled before it starts skips doWork().
		 */
		@Override
		public final void run() {
			// While registered, cancelBgTasksFor() and activeBgTasksCount() can find it by its
			// context ID.
			bgTasks.add(this);
			try {
				if (!isCanceled())
					doWork();
			} catch (Throwable e) {
				MainActivity.log("WorkerThread: " + e);
			}
			bgTasks.remove(this);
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

		protected abstract void doWork();
	}

	private List<WorkerThread> bgTasks = new ArrayList<WorkerThread>();
	private List<ImageLoadingTask> imageTasks = new ArrayList<ImageLoadingTask>();
	private ArrayList<Integer> screenHistory = new ArrayList<Integer>();

	private EventHandler eventHandler;
	private int previousCacheSize;
	ArrayList<String> pushRegionsInUI = new ArrayList<String>();

	private void fillSelectPushRegionTable() {
		this.pushRegionsInUI.clear();
		this.pushRegionsInUI.addAll(this.dataManager.getPushRegionsNames());
		// With no stored push regions but a selected denik, that denik's name is pre-checked.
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
					// Tags are "j-i": j indexes the land list, i the even index of the ort name in
					// the land's ort list; e.g. "2-4" means land 2, third ort.
					land = Integer.decode(tag.substring(0, pos));
					ort = Integer.decode(tag.substring(pos+1, tag.length()));
					name = MainActivity.this.dataManager.getNameForDenik(land, ort);
				}
				else{
					land = Integer.decode(tag);
					// A tag without '-' comes from a land row that has no orts, which is marked
					// with ort -564.
					ort = -564;
					name = MainActivity.this.dataManager.getNameForDenik(land, ort);
				}
				
				// Removing before adding keeps each name in the list at most once; unchecking only
				// removes.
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
	
	private String denikSelectionAction;

	private void fillDenikSelectionTable(boolean activeHeaders) {
		this.dataManager.rememberSelectedDenik();
		
		LinearLayout panel = (LinearLayout) findViewById(R.id.selectdenik_panel);
		panel.removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		List<String> lands = dataManager.getLands();
		for (int j=0; j<lands.size(); j++){
			String LAND = lands.get(j);
			LinearLayout header;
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
					// Because rows step by 2, the last name is at size-2, not size-1.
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

	boolean savedArticlesTableFilled = false;

	private void fillSavedTable() {
		// The saved table is built only once while the flag stays set.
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
					row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Tools.pixelsToDip(80)));
					panel.addView(row);
					row.setTag(Integer.toString(i));
					this.savedScrollView.rows.add(row);
					// Only the first eight rows start loading their image right away.
					if (i < 8){
						row.loadImage(null);
					}
				}
			}
			// Runs even when the list is empty or null.
			this.savedScrollView.checkElements();
		}
	}
	
    public void buttonGalleryDescriptionPressed(View v) {
    	TextView description = (TextView) findViewById(R.id.gallery_description);
    	// An empty description is never made visible, only hidden.
    	boolean empty = (description.getText().length() == 0);
    	if (description.getVisibility() == View.VISIBLE)
    		description.setVisibility(View.GONE);
    	else{
    		if (!empty)
    			description.setVisibility(View.VISIBLE);
    	}
	}

	private void fillGaleryView(final JSONObject[] data, JSONObject wholeGalleryDef) {
		TextView title = (TextView) findViewById(R.id.gallery_title);
		try {
			title.setText(wholeGalleryDef.getString("title"));
		} catch (Exception e) {
		};
		TextView description = (TextView) findViewById(R.id.gallery_description);
		description.setVisibility(View.VISIBLE);
		// Cleared first, so a gallery without "text" does not keep the previous gallery's
		// description.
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
			// Rounds up to whole rows of four; e.g. 10 images give 3 rows, and 0 images give no
			// rows, only the spacer line.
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

					final int index = dataPtr++;
					imageView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							galeryImagePressed(index);
						}
					});
					// dataPtr passes count only in the last partial row; e.g. with 10 images, the
					// third cell of row 3 gets index 10, and that cell and all after it are
					// hidden. Its click listener stays attached but cannot be reached.
					if (dataPtr > count) {
						for (int k = i; k < 4; k++) {
							imageView = (ImageView) row.findViewById(cells[k]);
							imageView.setVisibility(View.GONE);
						}
						break;
					}
				}
			}

			LinearLayout line = new LinearLayout(this);
			line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Tools.pixelsToDip(5)));
			panel.addView(line);
		}
	}

	public void hideKeyBoard(){
		InputMethodManager inputManager = (InputMethodManager) instance.getSystemService(INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when the activity has a focused view with a window token.
		if (instance.getCurrentFocus()!=null && instance.getCurrentFocus().getWindowToken()!=null)
			inputManager.hideSoftInputFromWindow(instance.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	@Override
	public void finish() {
		debugFinished = true;
		// Background work is canceled before the activity finishes.
		cancelAllBgTasks(true);
		super.finish();
	}

	/** reference to current activity instance. */
	public static MainActivity instance;

	/**
	 * Click handle for the BACK navigation: returns to the previous screen, or asks for exit confirmation on the main screen.
	 */
	public void handleBackKeyPress(View _null) {

		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
		final int screenId = viewFlipper.getDisplayedChild();
		if (screenId == 0) {
			// ask user for confirmation only, when the app has finished loading
			if (appLoadingDone)
				Tools.createExitAppConfirmation(this);
		}
		else{
			if (screenId==10){
				freeHelpImages();
			}
			if (!screenHistory.isEmpty()) {

				// Work started for the screen being left is canceled before switching.
				cancelBgTasksFor(screenId);
				hideWorkIndicator();
				
				// after returning from the push region selection, store the changes and register them on the server
				if (screenId == 19) {
					this.dataManager.setPushRegions(this.pushRegionsInUI);
					this.pushRegionsInUI.clear();
					
					// The server registration runs only if the regions changed, push is enabled
					// and a push token exists. The success message appears after two sleep250()
					// calls.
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
				} else if (screenId == 10 || screenId == 14 || screenId == 16) {
					// return from screen that has the option to change and an action should be performed after that
					viewFlipper.setOutAnimation(instance, R.anim.flip_out);
					viewFlipper.setInAnimation(instance, R.anim.flip_in);
					if (screenId == 10) {
						// "more finish actions" for the settings if needed
						if (this.dataManager.getCacheSize() < this.previousCacheSize){
							applyCacheSize(this.dataManager.getCacheSize());
						}
						
						// The Mein Ort section is reloaded only when the selected denik changed
						// and push was already asked about.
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
											if (ortID == -564) 
												URL = dataManager.getLandUrl(LAND);
											else
												URL = dataManager.getLandOrts(LAND).get(ortID+1);
											updateMeinOrtMainPageSection(JSONParserparseObj(URL));
										}
									} catch (Exception e) {
										cc.error(e);
									}
								}
							}, true);
						}
					}
				} else if (screenId == 2 && !articleBackHistory.isEmpty()) {
					// navigation inside the article web view: load the previous page instead of leaving the screen
					final String url = articleBackHistory.pop();
					this.articleWebView.postDelayed(new Runnable() {
						public void run() {
							articleWebView.stopLoading();
							articleWebView.clearView();
							articleWebView.loadUrl(url);
						}
					}, 100);
				} else {
					// default navigation to the parent screen
					viewFlipper.setInAnimation(instance, R.anim.push_right_in);
					Animation out = AnimationUtils.loadAnimation(instance, R.anim.push_right_out);
					out.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {
						}

						public void onAnimationRepeat(Animation animation) {
						}

						// The screen's data is unloaded only after the slide-out ends, so its
						// content stays visible while it animates away.
						public void onAnimationEnd(Animation animation) {
							unloadDataFor(screenId, false);
						}
					});
					viewFlipper.setOutAnimation(out);
				}
				// The previous screen is taken from the top of screenHistory; with an empty
				// history nothing happens.
				int lastScreenId = screenHistory.get(screenHistory.size() - 1);
				screenHistory.remove(screenHistory.size() - 1);

				// regenerate saved tableview
				if (lastScreenId==14){
					fillSavedTable();
				}
				viewFlipper.setDisplayedChild(lastScreenId);

				// The work indicator was hidden above and is shown again only if the screen
				// returned to still has running tasks.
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
		if (screenId == 11) {
			ImageView imageView = (ImageView) findViewById(R.id.photo_imageview);
			imageView.setImageBitmap(null);
			photo = null;
			try {
				getTempFile2().delete();
			} catch (Exception e) {
			}
		}

		if (screenId == 7) {
			
			this.clearGalleryView();
			
		}
		// free optional table
		if (screenId == 3) {
			// Screens 3 and 14 release their images and also empty their row lists.
			sectionScrollView.unloadImages();
			sectionScrollView.rows.removeAllElements();
		}
		
		if (screenId == 14) {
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
		for (WorkerThread t : bgTasks)
			if (t.getContextId() == contextId)
				sum++;
		return sum;
	}

	/**
	 * Cancels all bg tasks that were alive. Image fetching tasks with context ID 0 are only canceled on app exit.
	 */
	private void cancelAllBgTasks(boolean isAppExit) {
		synchronized (bgTasks) {
			// Walks backwards so the list can shrink during the loop without skipping elements.
			for (int i = bgTasks.size() - 1; i >= 0; i--) {
				WorkerThread t = bgTasks.get(i);
				t.cancel();
				t.setPriority(Thread.MIN_PRIORITY);
				t.interrupt();
			}
		}

		ImageLoadingTask.cancelTasksFor(-1);

		synchronized (this.imageTasks) {
			for (int i = this.imageTasks.size() - 1; i >= 0; i--) {
				ImageLoadingTask t = this.imageTasks.get(i);
				// Image tasks with context ID 0 survive a non-exit cancel; everything is canceled
				// on exit.
				if (t.getContextId() != 0 || isAppExit) {
					t.cancel(true);
					this.imageTasks.remove(t);
				}
			}
		}
		// for the App exit we should clear the substitute lists
		if (isAppExit) {
			// Outside exit the threads remove themselves at the end of run(), so the list is only
			// force-cleared here.
			synchronized (bgTasks) {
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
		// For context -1, follow-up image tasks are not checked.
		if (contextID != -1) {
			ImageLoadingTask.checkFollowupTasks(false);
		}
	}

	public void reloadPressed(View view) {
		Message msg = eventHandler.obtainMessage();
		msg.arg1 = 4;
		eventHandler.sendMessage(msg);
	}

	public void mujDenikPressed(View _null) {
		if (IS_OFFLINE_MODE)
			alertNoConnection();
		else {
			final int landID = dataManager.getSelectedRegion();
			final int ortID = dataManager.getSelectedDenik();
			
			EasyTracker easyTracker = EasyTracker.getTracker();
			easyTracker.trackPageView("/MeinOrt");

			// With no region or denik selected, the user is sent to the denik selection (screen
			// 13). 0 is pushed to the history, so back leads to the main screen whatever screen
			// was shown.
			if (landID == -1 || ortID == -1) {
				// no region selected yet, ask user to choose one
				this.denikSelectionAction = "b";
				fillDenikSelectionTable(false);
				ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
				viewFlipper.setOutAnimation(instance, R.anim.push_left_out);
				viewFlipper.setInAnimation(instance, R.anim.push_left_in);
				viewFlipper.setDisplayedChild(13);
				screenHistory.add(Integer.valueOf(0));
			} else {
				clearOrtPage();

				ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
				// Here the current screen is pushed, so back returns to where the user came from.
				screenHistory.add(Integer.valueOf(viewFlipper.getDisplayedChild()));
				viewFlipper.setOutAnimation(instance, R.anim.push_left_out);
				viewFlipper.setInAnimation(instance, R.anim.push_left_in);
				viewFlipper.setDisplayedChild(5);
				
				final String ortName = dataManager.getNameForDenik(landID, ortID);
				this.updateOrtNewsTitle(ortName);

				// Context ID 5 matches the Mein Ort screen, so leaving that screen cancels this
				// load.
				WorkerThread t = new WorkerThread(5) {
					@Override
					public void doWork() {
						sleep250();
						if (!isCanceled()) {
							try {
								String LAND = dataManager.getLands().get(landID);
								String URL;
								if (ortID == -564) 
									URL = dataManager.getLandUrl(LAND);
								else
									URL = dataManager.getLandOrts(LAND).get(ortID+1);
								final JSONObject ortData = JSONParserparseObj(URL);
								final JSONObject weatherData = dataManager.getPnpWeatherFor(ortName);
								final JSONArray days = ensureWeatherImages(weatherData);
								
								// The indicator is hidden whether or not the result is used.
								hideWorkIndicator();
								// The table is filled only if the task was not canceled in the
								// meantime and the ort data was parsed.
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
				// As a daemon thread it does not keep the JVM alive.
				t.setDaemon(true);
				t.start();
				showWorkIndicator();
			}
		}
	}
}
