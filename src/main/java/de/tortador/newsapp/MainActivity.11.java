package de.tortador.newsapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.c2dm.C2DMessaging;
import cz.galrirex.denik.MainScrollView;
import cz.galrirex.denik.PageWeatherControl;
import cz.galrirex.denik.ViewFlipper;

import de.elvedex.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements Runnable, Constants, IDebugSwitch {
	public static MainActivity instance;
	public DataManager dataManager;
	private String denikSelectionAction;
	public static boolean IS_OFFLINE_MODE;
	
	private MainScrollView mainScrollView;
	public boolean appLoadingDone;

	ViewFlipper main_viewflipper;

	boolean isInFront;
	private List<WorkerThread> bgTasks = new ArrayList<WorkerThread>();

	private ArrayList<Integer> screenHistory = new ArrayList<Integer>(); // previously
																			// shown
																			// screen
																			// ids
																			// -
																			// for
																			// Back
																			// button.

	private static String CACHE_DIR_nolastSlash;

	private View[] ortWeatherCells;

	private JSONArray ensureWeatherImages(JSONObject ortWeatherWJ) throws JSONException {
		// Only the array under the first key of the object is used. Each index up to the number of
		// cells asks for its four icons, and only the night icon passes true.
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

	protected void applyCacheSize(final int cacheSize) {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					long currentLen = computeUsedCacheSize();
					// cacheSize is in megabytes. For example, with cacheSize 5 the limit is
					// 5242880 bytes, so 6000000 bytes in use means at least 757120 bytes are
					// deleted.
					if (currentLen > cacheSize * 1024 * 1024 && currentLen > 0) {
						// we must delete something - delete the oldest file
						// first
						long toDeleteBytes = currentLen - cacheSize * 1024 * 1024;
						File cacheDir = new File(CACHE_DIR_nolastSlash);
						ArrayList<File> content = new ArrayList<File>();
						content.addAll(Arrays.asList(cacheDir.listFiles()));
						// Deletes the file with the smallest lastModified each round, so the
						// oldest files go first. The last file deleted can overshoot the target.
						// The loop ends early once no regular file is left.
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
					cc.error(e);
				}
			}
		};
		// A daemon thread does not keep the process alive, so trimming may stop part way through.
		t.setDaemon(true);
		t.start();
	}

	protected long computeUsedCacheSize() {
		// Counts only regular files directly in the cache directory. With no writable SD card the
		// result is 0, so applyCacheSize then deletes nothing.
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

	private PageWeatherControl ortWeatherControl;

	public void weatherCellClicked(View target) {
		ortWeatherControl.clickToNextCell();
	}

	String c2mdRegId;
	long c2md_nextRetry;

	public void registerForC2DM() {

		long lastReqTime = C2DMessaging.getPrefLong(this, "c2dm_reg_requested");
		// A registration request older than 15 minutes counts as stale, so the back-off restarts
		// at 15 seconds.
		if (lastReqTime > 0 && (System.currentTimeMillis() - lastReqTime) > 15 * 60 * 1000) {
			C2DMessaging.setBackoff(this, 15000); // old error - reset
		}

		long nextRetry = C2DMessaging.getNextRetry(this);
		// Within a pending back-off window only the retry time is recorded and nothing is sent. A
		// second request within 10 seconds of the last one is pushed 15 seconds later instead.
		if (nextRetry > 0 && System.currentTimeMillis() <= nextRetry) {
			// we have already sent a request and got an error, register later
			c2md_nextRetry = nextRetry;
		} else if (lastReqTime > 0 && (System.currentTimeMillis() - lastReqTime) < 10 * 1000) {
			// we have already sent a request just a few seconds before
			// - do nothing now - respond later
			c2md_nextRetry = System.currentTimeMillis() + 15 * 1000;
			C2DMessaging.setNextRetry(MainActivity.this, c2md_nextRetry);
		} else {

			boolean isFirstReg = lastReqTime == 0;
			// A first registration also clears any earlier error, retry time and back-off before
			// sending. A repeat only updates the request stamp and resends.
			if (isFirstReg) {
				C2DMessaging.setRegError(MainActivity.this, "");
				C2DMessaging.setNextRetry(this, 0);
				C2DMessaging.setBackoff(this, 15000);
				// now send the register request
				C2DMessaging.setPrefLong(this, "c2dm_reg_requested", System.currentTimeMillis());
				C2DMessaging.setPrefLong(this, "c2dm_reg_resp", 0);
				Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
				registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0)); // boilerplate
				registrationIntent.putExtra("sender", "YOUR_C2DM_SENDER_ID");
				startService(registrationIntent);

			} else {
				C2DMessaging.setPrefLong(this, "c2dm_reg_requested", System.currentTimeMillis());
				C2DMessaging.setPrefLong(this, "c2dm_reg_resp", 0);
				Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
				registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0)); // boilerplate
				registrationIntent.putExtra("sender", "YOUR_C2DM_SENDER_ID");
				startService(registrationIntent);
			}

		}
	}

	public static void onRegistrationIDChanged() {
		if (instance != null) {
			instance.c2mdRegId = C2DMessaging.getRegistrationId(instance);
			if (instance.c2mdRegId != null && instance.c2mdRegId.length() != 0) {
				C2DMessaging.clearRegistrationIdChanged(instance);
				// Push is registered with the server once, automatically. The flag is cleared both
				// in memory and in the stored property, so later ID changes do not register again.
				if (instance.autoRegisterPush) {
					instance.dataManager.pnpRegisterPush(instance.getPushToken());
					instance.autoRegisterPush = false;
					instance.dataManager.setBooleanProp("autoRegisterPush", false);
				}
			} else {
				// An empty or missing registration id is stored as null, so getPushToken returns
				// null until a new id arrives.
				instance.c2mdRegId = null;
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
        
        // Only SERVICE_NOT_AVAILABLE is retried, and each failure doubles the wait: 15000, then
        // 30000, then 60000 ms. Any other error clears the retry time and resets the back-off to
        // 15 seconds.
        if ("SERVICE_NOT_AVAILABLE".equals(error)) {
        	
			// schedule another retry
        	C2DMessaging.setNextRetry(c, System.currentTimeMillis() + backoffTimeMs);
			// double the back-off
			C2DMessaging.setBackoff(c, backoffTimeMs * 2);

        } else {
        	
        	C2DMessaging.setNextRetry(c, 0);
        	C2DMessaging.setBackoff(c, 15000);

        }

        // Mirrors the stored retry time into the running activity, if there is one.
        if (MainActivity.instance != null) {
        	
        	if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				// schedule another retry
				MainActivity.instance.c2md_nextRetry = System.currentTimeMillis() + backoffTimeMs;
        	} else {	
        		MainActivity.instance.c2md_nextRetry = 0;
        	}
        	
        }

    }	

	public String getPushToken() {
		return c2mdRegId;
	}
	
	private Dialog rateDialog;

	public void showRateDialog() {
		Dialog dlg = new Dialog(this, R.style.custom_dialog);
		dlg.setCancelable(true);

		LayoutInflater factory = getLayoutInflater();
		View dlg0 = factory.inflate(R.layout.rate_dialog, null, false);
		dlg.setContentView(dlg0);
		rateDialog = dlg;
		dlg.show();

	}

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

	public void clicked_button_rateapp_later(View button) {
		try {
			// Resetting the start counter makes the rate dialog come back after ten more starts.
			getPreferences(Context.MODE_PRIVATE).edit().putInt("AppStarts", 0).commit();
			rateDialog.dismiss();
			rateDialog = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clicked_button_rateapp_nothanks(View button) {
		try {
			rateDialog.dismiss();
			rateDialog = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Dialog aboDialog;

	public void showAboDialog() {
		Dialog dlg = new Dialog(this, R.style.custom_dialog);
		dlg.setCancelable(true);

		LayoutInflater factory = getLayoutInflater();
		View dlg0 = factory.inflate(R.layout.abo_dialog, null, false);
		dlg.setContentView(dlg0);
		aboDialog = dlg;
		dlg.show();

	}

	public void abo_go1(View button) {
		try {
			aboDialog.dismiss();
			aboDialog = null;
			// Only this button turns off the subscription reminder before opening the premium
			// page. abo_go2 opens the same page but leaves the reminder on.
			getPreferences(Context.MODE_PRIVATE).edit().putBoolean("aboRemind", false).commit();
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppEnv.URL_PREMIUM));
			startActivity(browserIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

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

	public void abo_go3(View button) {
		try {
			aboDialog.dismiss();
			aboDialog = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class EventHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// arg1 selects the action: 0 ends the splash screen, 1 collapses a row, 2 and 3 expand
			// a row with a normal or an instant animation, and 4 reloads in the background.
			switch (msg.arg1) {
			case 0:
				if (instance != null) {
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
										// A push article id in the launch intent takes priority.
										// The return skips both the region prompt and the
										// app-start count for this start.
										if (!IS_OFFLINE_MODE && (getIntent().getStringExtra("article_id") != null)) {
											int id = Integer.parseInt(getIntent().getStringExtra("article_id"));
											showArticleFromPush(id);
											return;
										}
									} catch (Exception e) {
										cc.error( e );
									}

									if (!IS_OFFLINE_MODE && (dataManager.getSelectedRegion() == -1 || dataManager.getSelectedDenik() == -1)) { 
										DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												switch (which) {
												case DialogInterface.BUTTON_POSITIVE:
													dialog.dismiss();
													fillDenikSelectionTable(false);
													denikSelectionAction = "b";
													ViewFlipper vf = (ViewFlipper) findViewById(R.id.main_viewflipper);
													vf.setOutAnimation(instance, R.anim.push_left_out);
													vf.setInAnimation(instance, R.anim.push_left_in);
													// The selection table is filled before its child is
													// shown. Pushing 0 onto the history lets Back return
													// to screen 0 from here.
													vf.setDisplayedChild(13);
													screenHistory.add(Integer.valueOf(0));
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
										// The counter counts up to 10 and then stops being saved,
										// so the rate dialog appears only on the 10th start.
										// "Later" resets it to 0, so the dialog appears again ten
										// starts after that.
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
			case 1: {
				View collapsingView = (View) msg.obj;
				Animation colAnim = AnimationUtils.loadAnimation(instance, R.anim.row_select);
				collapsingView.startAnimation(colAnim);
				// The row-select animation starts before the view is set to GONE.
				collapsingView.setVisibility(View.GONE);
			}
				break;
			case 2: {
				View collapsingView = (View) msg.obj;
				collapsingView.setVisibility(View.VISIBLE);
				Animation colAnim = AnimationUtils.loadAnimation(instance, R.anim.row_deselect);
				collapsingView.startAnimation(colAnim);
			}
				break;
			case 3: {
				View collapsingView = (View) msg.obj;
				collapsingView.setVisibility(View.VISIBLE);
				Animation colAnim = AnimationUtils.loadAnimation(instance, R.anim.row_deselect_instant);
				collapsingView.startAnimation(colAnim);
			}
				break;
			case 4: {
				// reload everything in the background, falling back to offline mode
				Thread t = new Thread() {
					@Override
					public void run() {
						try {
							// Without wifi, any connection preference other than "any" forces
							// offline mode and stops here, before any network use.
							if (!wifiAvailable()) {
								String value = dataManager.getUserConnectionPreferences();
								if (!"any".equals(value)) {
									IS_OFFLINE_MODE = true;
									alertNoConnection();
									hideWorkIndicator();
									return;
								}
								IS_OFFLINE_MODE = false;
							}
							// Without a valid web configuration the app always falls back to
							// offline mode, whatever the connection state.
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
							cc.error("reload", e);
							if (Tools.isNoNetworkException(e)) {
								IS_OFFLINE_MODE = true;
								alertNoConnection();
							}
						}
						// Reached on every path except the early return above, which hides the
						// indicator itself.
						hideWorkIndicator();
					}
				};
				t.setDaemon(true);
				t.start();
				// The indicator is shown after the worker starts. The worker only hides it once
				// its network checks have finished.
				showWorkIndicator();
			}
				break;
			}
		}
	}

	enum KinoFilterChange {
		none, film, kino
	}
	
	public abstract class WorkerThread extends Thread {
		private int contextId;
		private boolean canceled;

		@Override
		public final void run() {
			// run is final so that the task is always listed in bgTasks while doWork runs. A
			// Throwable is logged, and the task is still removed afterwards.
			bgTasks.add(this);
			try {
				// A task cancelled before it starts never calls doWork. After that, cancel only
				// sets the flag, so doWork must poll isCanceled itself.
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

		protected abstract void doWork();

		public boolean isCanceled() {
			return canceled;
		}

		public void cancel() {
			canceled = true;
		}

		public int getContextId() {
			return contextId;
		}

	}


	class SpinnerFilmAdapter extends ArrayAdapter<String> {
		public List<String> objs;

		public SpinnerFilmAdapter(Context paramContext, List<String> objects) {
			super(paramContext, R.layout.spinneritem, R.id.spinner_text, objects);
			objs = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View w = super.getView(position, convertView, parent);
			// Tags each row with its position as a string, so the index can be read back from the
			// view.
			w.setTag("" + position);
			return w;
		}

	}

	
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

	private static class CacheObj {
		public Object value;
		public long stamp;

		public CacheObj(Object value, long stamp) {
			this.value = value;
			this.stamp = stamp;
		}

	}

}
