// Stand-in for the C2DM push client helper (com.google.android.c2dm.C2DMessaging): keeps the
// registration state of the push client in the app's SharedPreferences.
package com.google.android.c2dm;

import android.content.Context;
import android.content.SharedPreferences;

public class C2DMessaging {

	private static final String PREFS = "com.google.android.c2dm";
	private static final String KEY_REG_ID = "dm_registration";
	private static final String KEY_REG_ID_CHANGED = "dm_registration_changed";
	private static final String KEY_BACKOFF = "backoff";
	private static final String KEY_NEXT_RETRY = "c2dm_retry";
	private static final String KEY_REG_ERROR = "c2dm_reg_err";
	private static final long DEFAULT_BACKOFF = 30000;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	/** Stores a new id and marks it as changed when it differs from the stored one. */
	public static void setRegistrationId(Context context, String registrationId) {
		boolean changed = !getRegistrationId(context).equals(registrationId == null ? "" : registrationId);
		prefs(context).edit().putString(KEY_REG_ID, registrationId)
				.putBoolean(KEY_REG_ID_CHANGED, changed || getRegistrationIdChanged(context)).commit();
	}

	public static void clearRegistrationId(Context context) {
		setRegistrationId(context, "");
	}

	public static boolean getRegistrationIdChanged(Context context) {
		return prefs(context).getBoolean(KEY_REG_ID_CHANGED, false);
	}

	public static void clearRegistrationIdChanged(Context context) {
		prefs(context).edit().putBoolean(KEY_REG_ID_CHANGED, false).commit();
	}

	public static long getPrefLong(Context context, String key) {
		return prefs(context).getLong(key, 0);
	}

	public static void setPrefLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public static long getBackoff(Context context) {
		return prefs(context).getLong(KEY_BACKOFF, DEFAULT_BACKOFF);
	}

	public static void setBackoff(Context context, long backoff) {
		setPrefLong(context, KEY_BACKOFF, backoff);
	}

	public static long getNextRetry(Context context) {
		return getPrefLong(context, KEY_NEXT_RETRY);
	}

	public static void setNextRetry(Context context, long time) {
		setPrefLong(context, KEY_NEXT_RETRY, time);
	}

	public static void setRegError(Context context, String error) {
		prefs(context).edit().putString(KEY_REG_ERROR, error).commit();
	}
}
