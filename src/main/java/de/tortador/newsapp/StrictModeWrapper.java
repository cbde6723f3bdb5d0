package de.tortador.newsapp;

/**
 * Tells whether android.os.StrictMode exists on this platform.
 */
public class StrictModeWrapper {

	/**
	 * Throws where android.os.StrictMode is missing.
	 */
	public static void checkAvailable() throws ClassNotFoundException {
		Class.forName("android.os.StrictMode");
	}
}
