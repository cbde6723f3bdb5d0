/*
 * Thin static wrappers over android.util.Log that write error and info lines under one shared tag;
 * the throwable-only error logs its string form as message.
 */
package de.tortador.newsapp;

import android.util.Log;

/**
 * Logging helpers, all under IDebugSwitch.LOG_TAG.
 */
public class AppLog {

	public static void error(Throwable e) {
		Log.e(IDebugSwitch.LOG_TAG, String.valueOf(e), e);
	}

	public static void error(String message) {
		Log.e(IDebugSwitch.LOG_TAG, message);
	}

	public static void error(String message, Throwable e) {
		Log.e(IDebugSwitch.LOG_TAG, message, e);
	}

	public static void info(String message) {
		Log.i(IDebugSwitch.LOG_TAG, message);
	}
}
