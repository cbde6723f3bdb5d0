package de.tortador.newsapp;

public class AppEnv {

	public static String URL_SGEN = "http://newsportal.example";
	public static String URL_SWWW = "http://www.newsportal.example";
	public static String OLD_HGEN = "http://oldnews.example/";
	public static String OLD_HWWW = "http://www.oldnews.example/";
	public static String URL_HGEN = "http://newsportal.example/";
	/**
	 * Derived from URL_SWWW by adding a trailing slash. It must stay below URL_SWWW, because a
	 * forward reference in a static initialiser does not compile.
	 */
	public static String URL_HWWW = URL_SWWW + "/";

	public static String NPINTERN = "np-intern/";
	public static String DATAPATH = "newsapp/pnpobb/_android/";
	
	public static String URL_START = URL_HWWW + NPINTERN + DATAPATH + "startseite.php";
	public static String URL_NEWS = URL_HWWW + NPINTERN + DATAPATH + "nachrichten.php"; 
	public static String URL_LKR = URL_HWWW + NPINTERN + DATAPATH + "lkr.php";
	public static String URL_ORT = URL_HWWW + NPINTERN + DATAPATH + "ort.php";
	public static String URL_ARTICLE = URL_HWWW + NPINTERN + DATAPATH + "artikel.php";
	public static String URL_ARTINFO = URL_HWWW + NPINTERN + DATAPATH + "getArticleInfo.php";
	public static String URL_PHOTOTR = URL_HWWW + NPINTERN + DATAPATH + "fotostrecke.php";
	public static String URL_SEARCH = URL_HWWW + NPINTERN + DATAPATH + "suche.php";
	public static String URL_CINEMA = URL_HWWW + NPINTERN + DATAPATH + "kino.php";
	public static String URL_WEATHER = URL_HWWW + NPINTERN + DATAPATH + "wetter.php";
	public static String URL_HELP = URL_HWWW + NPINTERN + DATAPATH + "help.php";
	public static String URL_IVW = URL_HWWW + NPINTERN + DATAPATH + "ivw.php";
	public static String URL_PUSH = URL_HWWW + NPINTERN + DATAPATH + "push.php";
	
	public static String URL_CONFIG = URL_HWWW + NPINTERN + DATAPATH + "config.xml";
	/**
	 * Each pair holds the same prefix in a double-slash and a single-slash form.
	 */
	public static String OLD_CHK_ONE = "http://pnp/";
	public static String OLD_CHK_TWO = "http:/pnp/";
	public static String NEW_CHK_ONE = "http://newsportal/";
	public static String NEW_CHK_TWO = "http:/newsportal/";
	
	// weather
	public static String URL_WEA_DAY = "http://media.oldnews.example/_em_daten/oldnews/_weather/weather_";
	public static String URL_WEA_NGH = "http://media.oldnews.example/_em_daten/oldnews/_weather/nweather_";
	
	// fotos
	public static String URL_EVO_ANY = OLD_HWWW + NPINTERN + "evoImg/imgFocus.php?m=";
	public static String URL_EVO_450 = OLD_HWWW + NPINTERN + "evoImg/imgFocus450.php?m=";

	public static String URL_PREMIUM = OLD_HWWW + "mobile/premium/?os=android";
}
