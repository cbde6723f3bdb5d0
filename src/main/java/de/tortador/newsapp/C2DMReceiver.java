/*
 * Receives C2DM broadcasts and dispatches them by action. Registration callbacks update the stored
 * registration state, and received messages become notifications that open MainActivity on the
 * given article. Both paths put a wake lock into the shared wl field, acquire it, and release and
 * null it in a finally block. Any exception in onReceive is logged, not rethrown.
 */
package de.tortador.newsapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;

import com.google.android.c2dm.C2DMessaging;

import de.elvedex.app.R;

public class C2DMReceiver extends BroadcastReceiver implements IDebugSwitch {

	private static final String RECEIVE_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_UNREGISTERED = "unregistered";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// A null action throws here and is logged by the catch below. Actions other than these
			// two are ignored.
			if (intent.getAction().equals(REGISTRATION_CALLBACK_INTENT)) {
				handleRegistration(context, intent);
			} else if (intent.getAction().equals(RECEIVE_INTENT)) {
				showNotification(intent, context);
			}
		} catch (Exception e) {
			AppLog.error("onReceive", e);
		}
	}

	/**
	 * Both handlers share this field. Each one assigns it, acquires it and clears it again before
	 * returning.
	 */
	private PowerManager.WakeLock wl;
	private static final String WAKELOCK_KEY = "de.tortador.newsapp";

	/** Register Response from Registration service */
	private void handleRegistration(final Context context, Intent intent) {
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(EXTRA_ERROR);
		String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);

		// set last retry date to now
		C2DMessaging.setPrefLong(context, Constants.KEY_C2DM_REG_RESPONSE, System.currentTimeMillis());

		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
			wl.acquire();

			if (unregistered != null) {
				C2DMessaging.clearRegistrationId(context);
				MainActivity.onRegistrationIDChanged();
				C2DMessaging.setBackoff(context, 15000L);
				C2DMessaging.setRegError(context, "");
				C2DMessaging.setNextRetry(context,0);
				try {
					// The inner try keeps a failure here, such as a null MainActivity.instance,
					// from escaping this handler.
					MainActivity.instance.c2dm_nextRetry = 0;
				} catch (Exception e) {}

			} else if (error != null) {

				MainActivity.onC2DMRegistrationError(error, context);

			} else {
				C2DMessaging.setRegistrationId(context, registrationId);
				MainActivity.onRegistrationIDChanged();
				C2DMessaging.setBackoff(context, 15000L);
				C2DMessaging.setRegError(context, "");
				C2DMessaging.setNextRetry(context,0);
				try {
					MainActivity.instance.c2dm_nextRetry = 0;
				} catch (Exception e) {
				}
			}
		} finally {
			try {
				// If newWakeLock failed, wl is null or not held, so release throws and the
				// exception is ignored.
				wl.release();				
			} catch (Exception e) {}
			wl = null;
		}

	}

	/**
	 * Builds the notification from the "title" and article-id extras. The article id, parsed as an
	 * int, serves as both the PendingIntent request code and the notification id, so a second push
	 * for the same article replaces the first. A missing or non-numeric id makes parseInt throw,
	 * which is logged, and no notification is shown.
	 */
	private void showNotification(Intent intent, Context con) {
		try {			

			PowerManager pm = (PowerManager) con.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, WAKELOCK_KEY);
			wl.acquire();
			
			String message = intent.getStringExtra("title");
			String description = "";
			String appID = intent.getStringExtra(Constants.extra_article_id);

			long when = System.currentTimeMillis();
			NotificationManager mNotificationManager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);

			CharSequence notiText = message;
			CharSequence contentTitle = message;
			CharSequence contentText = description;
			Notification notif;
			PendingIntent contentIntent;
			// silent is always false here, so the vibration, light and sound setup below always
			// runs.
			boolean silent = false;
			notif = new Notification(R.drawable.icon, notiText, when);
			if (!silent) {
				// vibrate
				notif.vibrate = new long[] { 100, 1000 };
				// light
				notif.ledARGB = 0xFF0000FF;
				// The LED blinks on and off for 500 ms each, in the opaque blue set on the line
				// above.
				notif.ledOnMS = 500;
				notif.ledOffMS = 500;

				notif.flags |= Notification.FLAG_SHOW_LIGHTS;
				Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				notif.sound = uri;
				notif.audioStreamType = AudioManager.STREAM_NOTIFICATION;	
			}


			notif.flags |= Notification.FLAG_AUTO_CANCEL;

			// Add as notification
			Intent invokeActivity = new Intent();
			invokeActivity.setClassName("de.tortador.newsapp","de.tortador.newsapp.MainActivity");
			invokeActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
					Intent.FLAG_ACTIVITY_SINGLE_TOP | 
					Intent.FLAG_ACTIVITY_NEW_TASK);		        	
			invokeActivity.putExtra(Constants.extra_article_id, appID);			
			int requestCode = Integer.parseInt(appID) ;
			// FLAG_ONE_SHOT lets this PendingIntent be sent only once.
			contentIntent = PendingIntent.getActivity(con, requestCode, invokeActivity, PendingIntent.FLAG_ONE_SHOT);				
			notif.setLatestEventInfo(con, contentTitle, contentText, contentIntent);

			mNotificationManager.notify(requestCode, notif);

		} catch (Exception e) {
			AppLog.error("C2DMReceiver", e);
		} finally {
			try {
				wl.release();				
			} catch (Exception e) {}
			wl = null;
		}
	}

}
