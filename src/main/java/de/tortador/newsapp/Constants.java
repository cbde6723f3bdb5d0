/*
 * Shared constant values: screen ids, image-view tag values, message codes, C2DM registration
 * error strings, preference keys and article styling. Classes implement this interface, as
 * DatabaseHelper does, to use the names unqualified. Interface fields are implicitly public,
 * static and final, so the values that refer to AppEnv are copied once, when this interface is
 * initialised.
 */
package de.tortador.newsapp;

public interface Constants {
	
	int SCREEN_MAIN = 0;
	int SCREEN_ARTICLE = 2;
	int SCREEN_SECTIONS = 3;
	int SCREEN_REGION = 4;
	int SCREEN_ORT = 5;
	int SCREEN_NEWS_HOME = 6;
	int SCREEN_GALERY = 7;
	int SCREEN_PHOTO = 11;
	int SCREEN_SETTINGS = 10;
	int SCREEN_HELP = 12;
	int SCREEN_SELECT_DENIK = 13;
	int SCREEN_SAVED = 14;
	int SCREEN_CONSETTINGS = 15;
	int SCREEN_SUCHEN = 16;
	int SCREEN_KINOVIEW = 17;
	int SCREEN_FILMDETAIL = 18;
	int SCREEN_pushregionselect=19;
	
	// tags
	String TAG_0 = "0";
	String TAG_1 = "1";

	int TABLE_ROW_HEIGHT = 80;
	int MEDIA_IMAGE_REQUEST_CODE = 0x2037;
	int MEDIA_IMAGE_CAPTURE_CODE = 0x7302;
	
	int MSG_TABLE_ROW_SELECT = 1;
	int MSG_TABLE_ROW_DESELECT = 2;
	int MSG_TABLE_ROW_DESELECT_INSTANT = 3;
	int MSG_RELOAD = 4;
	/**
	 * The loading-done code is 0, which does not clash with the table-row and reload codes 1 to 4.
	 */
	int MSG_APP_LOADING_DONE = 0;
	
	boolean CACHIN_ON_EXT_MEM_ENABLED = true;
	boolean CACHIN_ON_INTERNAL_MEM_ENABLED = false;
	
	// iww
	String IWW_TRACK_URL = AppEnv.URL_IVW;
	
	// registration error codes
	String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
	String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
	String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
	String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";
	String ERR_INVALID_SENDER = "INVALID_SENDER";
	String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
	
	// config
	String KEY_C2DM_NEXT_RETRY = "c2dm_retry";
	String KEY_C2DM_REG_ERR = "c2dm_reg_err";
	/**
	 * C2DMReceiver stores the time of every registration response under this key, whatever the
	 * outcome.
	 */
	String KEY_C2DM_REG_RESPONSE = "c2dm_reg_resp";
	String KEY_C2DM_REG_REQUESTED = "c2dm_reg_requested";
	String KEY_C2DM_UNREG_REQUESTED = "c2dm_unreg_requested";
	/**
	 * C2DMReceiver uses this key both to read the pushed article id and to pass it on to
	 * MainActivity.
	 */
	String extra_article_id = "article_id";
	
	String URL_HELP = AppEnv.URL_HELP;
	/**
	 * The CSS ends with a closing </style> tag and has no opening tag, so it has to follow an
	 * opening tag supplied elsewhere.
	 */
	String ARTICLE_STYLE = ".title {font-size: 20px;text-align: left;margin:15px 0px;font-weight:bold;color:#4676C0;}.perex {font-size: 15px;text-align: left;margin:15px 0px;font-weight:bold;}.image img {border: 0px}.image_title {color: #AAB3AF;font-size: 12px;font-weight: normal;margin-bottom: 8px;width: %@px;}.text {font-size: 14px;text-align: left;margin:0px 0px;}.author {font-size: 12px;text-align: right;margin-top: 4px;font-weight:bold;font-style: italic;}A:link {color:#4676C0;}body {-webkit-touch-callout: none;}</style>";
	
	static final int IMPLICIT_ORT = -564;
	static final Object TAG_HEADER_MEIN_ORT = "TAG_HEADER_MEIN_ORT";
}
