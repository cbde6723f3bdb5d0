/*
 * Log tag, version string and debug flags shared by the classes that implement this interface.
 * Interface fields are implicitly public, static and final, so every flag here is a compile-time
 * constant, including the ones without an explicit final.
 */
package de.tortador.newsapp;

/**
 * the IDebugSwitch is used to "pre-define" DEBUG switches for each activity 
 */
public interface IDebugSwitch {
	
	public static String LOG_TAG = "de.tortador.newsapp"; 

	public static boolean DEBUG_SIMU_PUSH = false;
	public static boolean DEBUG_TEST_RELEASE = false;	
	public static boolean DEBUG_FILL_EMAIL = false;
	public static boolean DEBUG_SIMU_ASK = false;
	public static boolean DEBUG_NOCACHE_IMGs = false;
	public static boolean DEBUG_test_galaxy3fix = false;
	
	public static final boolean DEBUG = false;	
	public static final boolean VERBOSE = false;
	public static boolean VERBOSE_IMG_SIZES = false;
	

	public static long DEBUG_SIMU_PUSH_delay = 2000;

	
	public static String APPVER = "1.0";
}
