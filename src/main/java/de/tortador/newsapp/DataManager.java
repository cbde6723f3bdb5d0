/*
 * Loads and holds the app's data: a main-page JSON feed split into titled sections, an XML web
 * config that defines districts and their places, cinema listings, weather, search, images and
 * saved articles. Network reads go through MainActivity's cached parsers or plain URL and HTTP
 * client calls, and most failures are logged and turned into null or empty results. The place
 * catalogue lives in two flat string arrays plus static name and id maps, all filled by
 * parseConfig_orts, and the district and place lookups walk those arrays. User selections
 * (district, place, font size, cinema, push regions) are kept in fields and mirrored to the
 * activity's private SharedPreferences. initWebConfig has to run before the place lookups, and
 * updateMainNews before the other update methods.
 */
package de.tortador.newsapp;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import de.elvedex.app.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXParseException;

/**
 * An application specific class which manages data connections
 */
public class DataManager implements IDebugSwitch {
	
	/**
	 * Writes the in-memory selection indexes, font size and push flags back in one commit; the
	 * cinema id and the place id are not part of this write, because their own setters persist
	 * them.
	 */
	public void savePrefs() {
		SharedPreferences settings = context.getPreferences(Context.MODE_PRIVATE);
		  SharedPreferences.Editor editor = settings.edit();
		  editor.putInt(PREFKEY_SELECTED_REGION, selectedRegion);
		  editor.putInt(PREFKEY_SELECTED_DENIK, selectedDenik);
		  editor.putInt(PREFKEY_FONT_SIZE, selectedFontSize);
		  editor.putBoolean(PREFKEY_WAS_ASKED_PUSH, wasAskedPush);
		  editor.putBoolean(PREFKEY_PUSH, pushEnabledInUI);
		  editor.commit();
	}
	
	/**
	 * One section of the main page: display metadata from the feed's "properties" object and its
	 * article objects from the "content" array, in feed order.
	 */
	public static class Item {
		String icon,title,bgcolor,expUrl;
		Bitmap iconImg;
		boolean expandable;
		List<JSONObject> data;
		
		public JSONObject get(int i) {
			return data.get(i);
		}
		
		public int size() {
			return data.size();
		}
		
		/**
		 * All four meta keys are required; a missing one throws JSONException out of this
		 * constructor and so out of parseNewJsonFormat.
		 */
		public Item(JSONObject meta,JSONArray data) throws JSONException {
			//input file is always from "properties" + "content" 
			this.data=array2list(data);
			//meta
			icon=meta.getString("icon");
			title=meta.getString("title");
			bgcolor=meta.getString("bgcolor");
			expUrl=meta.getString("expandable");
			
			
	            // The "expandable" value is either a boolean literal, taken as is with no URL, or
	            // any other string, which makes the section expandable and keeps that string in
	            // expUrl; so "false" gives a fixed section and a URL gives external expansion.
	            if("false".equalsIgnoreCase(expUrl) || "true".equalsIgnoreCase(expUrl)) {
	            	expandable=Boolean.parseBoolean(expUrl);
	            	expUrl=null;
	            } else {
	            	expandable=true;
	            }
	            
	            
			// An empty icon name means no icon. Bitmaps are shared through the static icons map,
			// so each name is loaded once per process; a load that throws is logged and not
			// stored, so the next Item with that name tries again.
			if(!"".equals(icon)) {
		            iconImg=icons.get(icon);
		            if(iconImg==null) {
		            try {
		            	iconImg=MainActivity.getImage(icon,true,false);
		            	icons.put(icon,iconImg);
		            } catch(Exception e) {
		            	AppLog.error("icon load",e);
		            }
		            }
			}
		}
	}
	
	
	/**
	 * Test hook called before downloads: when MainActivity.DEBUG_SIMULATE_ERRS is set it throws on
	 * about half of the calls so the callers' error paths run; otherwise it does nothing.
	 */
	public static void fail() throws UnknownHostException {
		if(MainActivity.DEBUG_SIMULATE_ERRS && Math.random()<=0.5) {
			throw new UnknownHostException("fake error");
		}
	}
	
	
	public static final String CONFIG_KEY_Weitere="Weitere";
	public static final String CONFIG_KEY_Banner="Banner";
	public static final String CONFIG_KEY_Weitereheight="Weitereheight";
	public static final String CONFIG_KEY_Bannerheight="Bannerheight";
	public static final String CONFIG_KEY_Datenschutz="Datenschutz";
	public static final String CONFIG_KEY_Impressum="Impressum";
	
	
	public static String _LINK_PNP_MAINPAGE_NEWFORMAT=AppEnv.URL_START;
	
	/**
	 * Extern means the section expands by loading the URL given in its "expandable" value; intern
	 * means that value was a plain true. A section whose value was false is neither.
	 */
	public boolean isSectionExpandableExtern(Item t) {
		return t.expandable && t.expUrl!=null;
	}
	
	public boolean isSectionExpandableIntern(Item t) {
		return t.expandable && t.expUrl==null;
	}
		
	
	/**
	 * Titles of main-page sections handled by dedicated accessors; every other section title
	 * counts as a regional section in updateRegionTopNews and getNonspecialSectionNames.
	 */
	static String[] Response_special={
		"TopMeldungen",
		"Top5Slider",
		"Fotostrecken",
		"Blitzlicht"
	};

	public static final String BLITZLICHT_NAME="Blitzlicht";
	
	static final String JSONKEY_LINK="link",JSONKEY_LINKSHARE="linkShare";
	
	public static final String ENCODING="iso8859-1";
	public static String EMPTY_STR="";
	
	/**
	 * Image size suffixes per screen density, indexed by the IMG_* constants. A null entry means
	 * no size is added: getImageURL then uses the default image URL and getImageURLFromImageURL
	 * leaves the URL as it is.
	 */
	private static final String[] HDPI_IMAGES={
		null,"135x105","200x150","112x90"
	},
	MDPI_IMAGES={
		"320x220","90x70","133x100","75x60"
	},
	LDPI_IMAGES={
		"240x165","68x53","100x75","56x45"
	};

	/**
	 * Chosen in the constructor from the display density; static, so getImageURL throws a
	 * NullPointerException if it runs before any DataManager was created.
	 */
	public static String[] IMAGE_SIZES=null;
	
	
	private MainActivity context;
	
	private String _selDenikName;
	
	/**
	 * Two section name prefixes, matched case-insensitively, map to bundled icons; any other
	 * section uses the bitmap downloaded for the Item, and null means no icon.
	 */
	Drawable getSectionIcon(Item t, String section) {
		Resources res=context.getResources();
		int x=0;
		if(section.toLowerCase().startsWith("regioevent")) {
			x=R.drawable.ico_regio;
		} else if(section.toLowerCase().startsWith("heimatsport")) {
			x=R.drawable.ico_heimat;
		}

		if(x!=0) {
			return res.getDrawable(x);
		} else if(t.iconImg!=null){
			return new BitmapDrawable(t.iconImg);
		}		
		return null;
	}

	
	/**
	 * Only the bgcolor value green has a drawable; every other value returns null.
	 */
	Drawable getSectionBG(Item t, String section) {
		Resources res=context.getResources();
		int x=0;
		if("green".equals(t.bgcolor)) {
			x=R.drawable.rowheadergreen2;
		}

		if(x!=0) {
			return res.getDrawable(x);
		}		
		return null;
	}
	
	/**
	 * Section icon bitmaps keyed by icon name, shared by all Item instances for the life of the
	 * process and never cleared.
	 */
	static HashMap<String, Bitmap> icons=new HashMap<String, Bitmap>();

	/**
	 * Linear search for the first Item whose title equals the given one; null when none matches. A
	 * null list throws NullPointerException, which updateTopNews catches.
	 */
	public static Item find(List<Item> its,String title) {
		for (Item item : its) {
			if(title.equals(item.title)) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Each array element must hold a properties object and a content array; a missing one throws
	 * JSONException and no partial list is returned.
	 */
	public List<Item> parseNewJsonFormat(String url) throws JSONException {
		JSONArray arr=MainActivity.cachedParse(url);
		List<Item> data=new ArrayList<Item>();
		for(int i=0; i<arr.length(); i++) {
			JSONObject o=arr.getJSONObject(i);
			data.add(new Item(o.getJSONObject("properties"),o.getJSONArray("content")));
		}
		return data;
	}
	
	/**
	 * Static so the version check in the constructor runs once per process: currVersion stays 0
	 * until the first DataManager reads it. lastVersion is the code stored by the previous run, 0
	 * on a fresh install, and the current code is stored at once.
	 */
	static public int currVersion=0,lastVersion=0;

	
	public DataManager(MainActivity activity) {
		this.context=activity;
		
		SharedPreferences settings = MainActivity.instance.getPreferences(Activity.MODE_PRIVATE);
		
		if(currVersion==0) {
			try {
			    currVersion=context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			    lastVersion=settings.getInt("versionCode",lastVersion);
			    SharedPreferences.Editor editor=settings.edit();
		        editor.putInt("versionCode",currVersion);
		        editor.commit();
			} catch(Exception e) {
				
			}
		}
		
		// Defaults when nothing is saved: -1 for region and place means nothing selected, font
		// size 2, push off and not yet asked.
		selectedRegion=settings.getInt(PREFKEY_SELECTED_REGION, -1);
		selectedDenik=settings.getInt(PREFKEY_SELECTED_DENIK, -1);
		selectedCinemaID=settings.getString(PREFKEY_SELECTED_CINEMA_ID, EMPTY_STR);
		selectedFontSize=settings.getInt(PREFKEY_FONT_SIZE, 2);
		
		pushEnabledInUI=settings.getBoolean(PREFKEY_PUSH, false);
		wasAskedPush=settings.getBoolean(PREFKEY_WAS_ASKED_PUSH, false);
		
		// The saved place id lets parseConfig_orts recompute the region and place indexes after
		// the config is parsed.
		selectedOrtId=settings.getString(PREFKEY_SELECTED_ORT_ID, null);
		
		
		DisplayMetrics metrics = new DisplayMetrics();
		MainActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Density buckets other than high, medium and low, extra-high among them, fall back to the
		// high-density sizes.
		switch(metrics.densityDpi) {
			case DisplayMetrics.DENSITY_HIGH:
				IMAGE_SIZES=HDPI_IMAGES;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				IMAGE_SIZES=MDPI_IMAGES;
				break;
			case DisplayMetrics.DENSITY_LOW:
				IMAGE_SIZES=LDPI_IMAGES;
				break;
			default:
				IMAGE_SIZES=HDPI_IMAGES;
		}
		// The flag is only ever set, never cleared; a density of 1.5 (high) leaves it false, while
		// 2.0 sets it.
		if(metrics.density>=1.6) {
			IS_PIXEL_DOUBLE_DENSITY=true;
		}
	}
	
	public static boolean IS_PIXEL_DOUBLE_DENSITY=false;

	
	/**
	 * Per-instance cache of weather icons keyed by full URL; only successful downloads are stored,
	 * so a failed one is tried again on the next request.
	 */
	HashMap<String,Bitmap> weatherIconCache=new HashMap<String, Bitmap>();
	
	/**
	 * Day and night icons of the same code come from different base URLs and so get separate cache
	 * entries; for example code 3 with nacht true loads URL_WEA_NGH followed by 3.png.
	 */
	public Bitmap getPnpWeatherIcon(String code, boolean nacht) {
		Bitmap sub=null;
		String ivalUrl=AppEnv.URL_WEA_DAY+code+".png";
		if(nacht) {
			ivalUrl=AppEnv.URL_WEA_NGH+code+".png";
		}
		if(weatherIconCache.containsKey(ivalUrl)) {
			sub=weatherIconCache.get(ivalUrl);
		} else {
			sub=downloadImage(ivalUrl);
			if(sub!=null) {
				weatherIconCache.put(ivalUrl,sub);
			}
		}
		return sub;
	}
	
	
	static final String PNP_WEB_CONFIG=AppEnv.URL_CONFIG;
	static final String PNP_WEATHER_LINK=AppEnv.URL_WEATHER+"?plz=";
	/**
	 * Lookup maps filled by parseConfig_orts; static, so all instances share them, and they are
	 * only added to, so entries from an earlier config stay.
	 */
	static HashMap<String,String> ortIdByName=new HashMap<String,String>();
	static HashMap<String,String> ortNameById=new HashMap<String,String>();
	static HashMap<String,String> regNameByName=new HashMap<String,String>();
	static HashMap<String,String> ortPlzByName=new HashMap<String,String>();

	/**
	 * The region code is a place name looked up in ortPlzByName, which holds only places whose
	 * config entry had a plz attribute.
	 */
	public JSONObject getPnpWeatherFor(String regionCode) {
		String url=PNP_WEATHER_LINK+ortPlzByName.get(regionCode);
		JSONObject arr=null;
		if(url!=null) {
			arr=MainActivity.cachedParseObj(url);
		}
		return arr;
	}
	
	
	/**
	 * Indexes into IMAGE_SIZES for the four image uses.
	 */
	public static final int IMG_TOP_NEWS=0,IMG_ARTICLE_PREVIEW=1,IMG_GALLERY_PREVIEW=2,IMG_GALERY_THUMBNAIL=3;
	
	
	/**
	 * Text of each direct child element of the config root, keyed by element name, such as the
	 * CONFIG_KEY_* names; a later load overwrites earlier values.
	 */
	private HashMap<String,String> webConfig=new HashMap<String,String>();
	
	public String getWebConfigValue(String k) {
		return webConfig.get(k);
	}
	
	/**
	 * The district URL comes from getLandUrl, which returns the name itself for an unknown
	 * district, and that is then requested as the URL.
	 */
	public JSONObject getDataForLKR(String landName) {
		String url=getLandUrl(landName);
		JSONObject arr=null;
		if(url!=null) {
			arr=MainActivity.cachedParseObj(url);
		}
		return arr;	
	}
	/**
	 * Flat name/value pairs ending in two nulls, built from districts that have a code. Each
	 * district starts with its short name and its place count as a decimal string, then either its
	 * single place's name and URL, or its full name, its district URL and one name/URL pair per
	 * place; two places give short, "2", full, lkrUrl, p1, url1, p2, url2. The numeric count is
	 * how the walkers below tell a district header from a place.
	 */
	static String[] ortArray;
	/**
	 * Same layout as ortArray but built from every district, those without a code included.
	 */
	String[] ortArray_forPush;
	
	
	
	/**
	 * Returns district short names in config order; a position in this list is the region index
	 * used by selectedRegion and getNameForDenik. Throws while ortArray is still null, before any
	 * config was parsed.
	 */
	public List<String> getLands() {
		ArrayList<String> arr=new ArrayList<String>();
		for(int i=0; ortArray[i]!=null;i+=2) {
			String name=ortArray[i],data=ortArray[i+1];
			//chk if land or ort
			boolean isLand=isNumber(data);
			if(isLand) {
				arr.add(name);
			}
		}
		return arr;
	}
	
	
	/**
	 * Same as getLands over the push array, except that it returns null instead of throwing, for
	 * example before the config is loaded.
	 */
	public List<String> getLands4Push() {
		try {
			ArrayList<String> arr=new ArrayList<String>();
			for(int i=0; ortArray_forPush[i]!=null;i+=2) {
				String name=ortArray_forPush[i],data=ortArray_forPush[i+1];
				//chk if land or ort
				boolean isLand=isNumber(data);
				if(isLand) {
					arr.add(name);
				}
			}
			return arr;
		} catch(Exception e) {
			AppLog.error(e);
			return null;
		}
	}
	
	/**
	 * True only for strings Integer.parseInt accepts, such as the place counts; null, names and
	 * URLs give false.
	 */
	public boolean isNumber(String s) {
		boolean ok=false;
		try {
			Integer.parseInt(s);
			ok=true;
		} catch(Exception e) {
			//
		}
		return ok;
	}
	
	/**
	 * True when getLandOrts finds places for the name, which excludes single-place districts and
	 * unknown names.
	 */
	public boolean isLandLKR(String landName) {
		return !getLandOrts(landName).isEmpty();
	}
	
	/**
	 * Maps a district short name to the slot two after its header: the full district name, or for
	 * a single-place district the place's own name. An unknown name is returned unchanged.
	 */
	public String getLandName(String landName) {
		for(int i=0; ortArray[i]!=null;i+=2) {
			String name=ortArray[i],data=ortArray[i+1];
			//chk if land or ort
			
			boolean isLand=isNumber(data);
			
			if(isLand && landName.equals(name)) {
				landName=ortArray[i+2];
				break;
			}
		}
		return landName;
	}
	
	/**
	 * Same walk as getLandName but three slots on: the district URL, or the place URL for a
	 * single-place district; an unknown name comes back unchanged.
	 */
	public String getLandUrl(String landName) {
		for(int i=0; ortArray[i]!=null;i+=2) {
			String name=ortArray[i],data=ortArray[i+1];
			//chk if land or ort
			
			boolean isLand=isNumber(data);
			
			if(isLand && landName.equals(name)) {
				landName=ortArray[i+3];
				break;
			}
		}
		return landName;
	}
	
	/**
	 * Pairs of image file name and key, file first; keys include both short codes and full place
	 * names, so getOrtImage can match either form.
	 */
	String [] ortImageArr=new String [] {
			"pnpANA.png","anaank",
			"pnpANA.png","anbuang",
			"pnpANA.png","annant",
			"pnpANA.png","ang",
			"pnpBA.png","anba",
			"pnpDZ.png","dz",
			"pnpOZ.png","oz",
			"pnpPZ.png","pz",
			"pnpH.png","h",
			"pnpA.png","ff",
			"pnpA.png","fw",
			"pnpA.png","asta",
			"pnpA.png","ala",
			"pnpA.png","ugr",
			"pnpA.png","ge",
			"pnpA.png","cp",
			"pnpA.png","cs",
			"pnpGA.png","fg",
			"pnpVA.png","va",
			"pnpBB.png","bbr",
			"pnpBB.png","bbz",
			"pnpVBB.png","bbv",
			"pnpRA.png","ra",
			"pnpANA.png", "Altötting",
			"pnpANA.png", "Burgkirchen/Garching",
			"pnpANA.png", "Burgkirchen",
			"pnpANA.png", "Garching",
			"pnpANA.png", "Neuötting/Töging",
			"pnpANA.png", "Neuötting",
			"pnpANA.png", "Töging",
			"pnpBA.png", "Burghausen",
			"pnpDZ.png", "Deggendorf",
			"pnpOZ.png", "Osterhofen",
			"pnpPZ.png", "Plattling",
			"pnpH.png", "Dingolfing-Landau",
			"pnpH.png", "Landau",
			"pnpH.png", "Dingolfing",
			"pnpA.png", "Freyung",
			"pnpA.png", "Waldkirchen",
			"pnpA.png", "Passau Stadt",
			"pnpA.png", "Passau Land",
			"pnpA.png", "Hauzenberg",
			"pnpA.png", "Pocking/Bad Füssing/Bad Griesbach",
			"pnpA.png", "Pocking",
			"pnpA.png", "Bad Füssing",
			"pnpA.png", "Bad Griesbach",
			"pnpA.png", "Pfarrkirchen",
			"pnpA.png", "Simbach",
			"pnpGA.png", "Grafenau",
			"pnpVA.png", "Vilshofen",
			"pnpBB.png", "Regen",
			"pnpBB.png", "Zwiesel",
			"pnpVBB.png", "Viechtach",
			"pnpRA.png", "Eggenfelden"
	};
	
	/**
	 * Key to image file name, filled from ortImageArr on first use.
	 */
	HashMap<String,String> ortImgMap=new HashMap<String,String>();
	
	/**
	 * Synchronized so the lazy fill of ortImgMap runs once. The file name is lowercased and
	 * stripped of .png to give a resource field name, so pnpBA.png becomes pnpba, which is then
	 * searched by reflection on R.drawable; no key or no such field falls back to the pnpa
	 * drawable.
	 */
	synchronized public Drawable getOrtImage(String partialtext,String orginal) {
		if(ortImgMap.isEmpty()) {
			for(int i=0; i<ortImageArr.length; i+=2) {
				ortImgMap.put(ortImageArr[i+1],ortImageArr[i]);
			}
		}
		
		//use the first key as main key, the full name as fall back
		String partialImg=ortImgMap.get(partialtext);
		if(partialImg==null) {
			// Full names may come with spaced slashes, while the keys use a bare slash, as in the
			// combined place names of ortImageArr.
			partialImg=ortImgMap.get(orginal.replace(" / ","/"));
		}
		if(partialImg!=null) {
			partialImg=partialImg.toLowerCase().replace(".png","");
			
			//look up the drawable by its field name
			Field[] fields=R.drawable.class.getFields();
			for (Field field : fields) {
				if(field.getName().equals(partialImg)) {
					int resid = 0;
					try {
						resid = field.getInt(null);
						return context.getResources().getDrawable(resid);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} 
		}
		
		return context.getResources().getDrawable(R.drawable.pnpa);
	}
	
	
	
	/**
	 * Finds a place URL by place name. Headers are recognised by their numeric count; for a
	 * multi-place district the extra step passes over the district name/URL pair, so only places
	 * are compared. Trace on A,1,X,ux,B,2,Bn,ub,Y,uy,Z,uz looking for Y: i=0 is a header with
	 * count 1, i=2 is X, i=4 is a header with count 2 and jumps to i=8, where Y matches and uy is
	 * returned. Null when nothing matches.
	 */
	public String getOrtUrl(String landName) {
		for(int i=0; ortArray[i]!=null;i+=2) {
			String name=ortArray[i],data=ortArray[i+1];
			//chk if land or ort
			
			boolean isLand=isNumber(data);
			if(isLand) {
				//skip the district's own entry; a single-Ort district has none
				if(!"1".equals(data)) i+=2;
			} else {
				if(ortArray[i]!=null &&  ortArray[i].equals(landName)) {
					return ortArray[i+1];
				}
			}
			
		}
		return null;
	}
	
	/**
	 * Same walk as getOrtUrl, remembering the short name of the last header seen, so it returns
	 * the district that contains the named place, or null.
	 */
	public String getOrtLand(String landName) {
		String land=null;
		for(int i=0; ortArray[i]!=null;i+=2) {
			String name=ortArray[i],data=ortArray[i+1];
			//chk if land or ort
			
			boolean isLand=isNumber(data);
			if(isLand) {
				land=ortArray[i];
				if(!"1".equals(data)) i+=2;
			} else {
				if(ortArray[i]!=null && ortArray[i].equals(landName)) {
					return land;
				}
			}
			
		}
		return null;
	}
	
	/**
	 * Walks the push array: finds a header with a one-character count and the given short name,
	 * moves four slots past the header and the district name/URL pair, then collects name, URL,
	 * name, URL until the next header or the terminator. Place names sit at even indexes of the
	 * result, which is why a place index j is stored as j*2. A single-place district has no
	 * district pair, so the move lands past its only place and the list is empty.
	 */
	public List<String> getLandOrts(String landName) {
		int i=0;
		ArrayList<String> orts=new ArrayList<String>();
		for(;ortArray_forPush[i]!=null;i+=2) {
			if(ortArray_forPush[i]!=null && ortArray_forPush[i+1].length()==1 && ortArray_forPush[i].equals(landName)) {
				i+=4;
				for(;ortArray_forPush[i]!=null && ortArray_forPush[i+1].length()>1;i+=2) {
					orts.add(ortArray_forPush[i]);
					orts.add(ortArray_forPush[i+1]);
				}
				break;
				
			}
		}
		return orts;
	}
	
	/**
	 * Registers the device token with the push service. Regions come from the saved push list, or
	 * when that is empty from the id of the selected place; with neither, the request goes without
	 * regions. The result is true only when the response contains ok after its first character, so
	 * a null response, a failed request or a body starting with ok gives false.
	 */
	public boolean pnpRegisterPush(String deviceId) {

		String result=null;
		if(deviceId!=null) {
			String url=AppEnv.URL_PUSH+"?action=register&os=android&token="+deviceId;
			
			String s=null;
			List<String> orts=getPushRegionsIDS();
			
			//IF no regions in push customize dlg, search
			//turn em into orts
			if(orts.isEmpty()) {
				if(selectedDenik==-1 && this.selectedRegion==-1) {
					//nothing
				} else {
					s=getSelectedDenikName();
				}
			
				if(s!=null) {
					String id=getRegionID(s);
					if(id!=null) {
						orts.add(id);
					}
				}
				
			}
				
			if(orts.size()>0) {
				StringBuffer sb=new StringBuffer();
				sb.append("&regions=");
				// Regions are joined with "x", for example ids 12 and 34 give "&regions=12x34".
				// The last element is found by reference, not by equals.
				String last=orts.get(orts.size()-1);
				for(String id:orts) {
					sb.append(id);
					if(id!=last) {
						sb.append("x");
					}
				}
				url+=sb;
			}
			result=executeHttpRequest(url, "utf-8");
		}
		return result!=null && result.indexOf("ok")>0;
	}
	
	/**
	 * The response is ignored; a failed request is only logged by executeHttpRequest.
	 */
	public void pnpUnRegisterPush(String deviceId) {
		if(deviceId!=null) {
			executeHttpRequest(AppEnv.URL_PUSH+"?action=unregister&os=android&token="+deviceId,"utf-8");
		}
	}
	
	public void pnpResignPush(String deviceId) {
	}
	
	public void pnpActivatePush(String deviceId) {
	}
	
	/**
	 * Snapshot that selectedDenikValidAndChanged compares against later.
	 */
	public void rememberSelectedDenik() {
		_selDenikName=getSelectedDenikName();
	}
	
	//remember
	private Object _pushRegStr;
	/**
	 * Builds the same regions query suffix as pnpRegisterPush, or an empty string when there are
	 * no regions; the suffix is what rememberSelectedPush stores and pushRegionsChanged compares.
	 */
	private String constructPushRegStr() {
		String url="";
		
		//IF no regions in push customize dlg, search
		//turn em into orts
		String s=null;
		List<String> orts=getPushRegionsIDS();
		if(orts.isEmpty()) {
			if(selectedDenik==-1 && this.selectedRegion==-1) {
				//nothing
			} else {
				s=getSelectedDenikName();
			}
		
			if(s!=null) {
				String id=getRegionID(s);
				if(id!=null) {
					orts.add(id);
				}
			}
			
		}
			
		
		if(orts.size()>0) {
			StringBuffer sb=new StringBuffer();
			sb.append("&regions=");
			String last=orts.get(orts.size()-1);
			for(String id:orts) {
				sb.append(id);
				if(id!=last) {
					sb.append("x");
				}
			}
			url+=sb;
		}
		
		return url;
	}
	
	/**
	 * Sets a marker that no built suffix can equal, since those are empty or start with &regions=,
	 * so the next pushRegionsChanged returns true.
	 */
	public void clearRemPush() {
		_pushRegStr="_not_defined_";
	}
	
	public void rememberSelectedPush() {
		_pushRegStr=constructPushRegStr();
	}
	
	/**
	 * Rebuilds the suffix and compares it with the remembered one; an exception while building
	 * counts as changed, and so does a null remembered value before any remember call.
	 */
	public boolean pushRegionsChanged() {
		boolean b=true;
		try {
			String s=constructPushRegStr();
			if(s==null) {
				b=_pushRegStr!=null;
			} else {
				b=!s.equals(_pushRegStr);
			}
		} catch(Exception e) {
			//
		}
		return b;
	}
	
	/**
	 * True only when a snapshot exists, both indexes are set and the resolved place name differs
	 * from the snapshot.
	 */
	public boolean selectedDenikValidAndChanged() {
		boolean b=false;
		if(_selDenikName!=null && selectedDenik!=-1 && this.selectedRegion!=-1) {
			String s=getSelectedDenikName();
			if(s!=null && !s.equals(_selDenikName)) {
				b=true;
			}
		}
		return b;
	}

	/**
	 * Selection state restored in the constructor; region and denik are indexes into getLands and
	 * getLandOrts, -1 meaning none, and denik may also hold Constants.IMPLICIT_ORT.
	 */
	private String selectedCinemaID=EMPTY_STR;
	private int selectedRegion=-1;
	private int selectedDenik=-1;
	private int selectedFontSize=2;//medium
	public static final String PREFKEY_SELECTED_REGION="selectedRegion",
			PREFKEY_SELECTED_DENIK="selectedDenik", 
			PREFKEY_SELECTED_CINEMA_ID="selectedCinemaID",
			PREFKEY_FONT_SIZE="fontSize",
			PREFKEY_PUSH="push",
			PREFKEY_WAS_ASKED_PUSH="wasAskedPush",
			PREFKEY_SELECTED_ORT_ID="selectedOrtId";
	
	public String getSelectedCinemaID() {
		return selectedCinemaID;
	}
	/**
	 * Persists at once, independent of savePrefs; selectLastKino later maps this id back to a list
	 * position.
	 */
	public void setSelectedCinemaID(String selectedCinemaID) {
		this.selectedCinemaID = selectedCinemaID;

		SharedPreferences settings = MainActivity.instance.getPreferences(Activity.MODE_PRIVATE);
		Editor edit=settings.edit();
		edit.putString(PREFKEY_SELECTED_CINEMA_ID,selectedCinemaID);
		edit.commit();
	}
	
	private Object getPackageManager() {
		return null;
	}
	
	/**
	 * Uses the stored copy when the last successful download is under three days old and that copy
	 * parses to a valid config. Otherwise downloads the config, fills webConfig, parses places
	 * when a Regionen element exists, and only when the result is valid stores the bytes and the
	 * time. If the state is still not valid at the end, the stored copy is loaded whatever its
	 * age.
	 */
	public void initWebConfig() throws Exception {
		
		SharedPreferences settings = context.getPreferences(Activity.MODE_PRIVATE);
		long lastUpdateCached=settings.getLong(PREFKEY_LAST_CONF, 0);
		if((System.currentTimeMillis()-lastUpdateCached)<Tools.daysToMs(3)) {
			tryLoadChachedWebConfig();
			if(hasValidWebConfig()) {
				return;
			}
		}
		
		InputStream in=null;
		try {
			DocumentBuilderFactory builderFactory=DocumentBuilderFactory.newInstance();
			try {
				//do not resolve external entities
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch(Exception fe) {
			}
			DocumentBuilder dBuilder=builderFactory.newDocumentBuilder();
			
		    URL u=new URL(PNP_WEB_CONFIG);
		    in = u.openStream();
		    // The whole response is buffered so the same bytes can be parsed and then written to
		    // the cache file unchanged.
		    byte[] content=Tools.readStream(in, 2024);
		    
		    Document doc=dBuilder.parse(new ByteArrayInputStream(content));
		    
		    Element root=doc.getDocumentElement();

		    NodeList kinder=root.getChildNodes();
		    // Only direct children of the root go into webConfig; each value is the element's
		    // first text child, empty when there is none.
		    for (int i=0; i<kinder.getLength(); i++) {
		    	Node k= kinder.item(i);
		    	if(k instanceof Element) {
		    		Element ele=(Element)k;
		    		webConfig.put(ele.getNodeName(), getTextContent(ele));
		    	}
		    }
		    
		    Element regEl=Tools.getFirstElementByTagName(doc,"Regionen");
		    if(regEl!=null) {
		    	parseConfig_orts(doc);
		    	
		    	if(hasValidWebConfig()) {
		    		cacheWebconfig(content);
		    		settings.edit().putLong(PREFKEY_LAST_CONF, System.currentTimeMillis()).commit();
		    	}
		    	
		    }
		} catch(Exception e) {
			AppLog.error(e);
			if(e instanceof SAXParseException) {
				// Malformed XML is retried by calling the method again; the counter is per
				// instance and never reset, so at most three downloads are tried over the object's
				// life. Other exceptions are not retried.
				initWebConfigAttempts++;
				if(initWebConfigAttempts<3) {
					if(in!=null) {
						in.close();
					}
					initWebConfig();
				}
			} 
			
		} finally {
			// in is still null when opening the stream failed; the exception from close is
			// swallowed here.
			try {
				in.close();
			} catch(Exception e) {
			}
		}
		
		if(!hasValidWebConfig()) {
			tryLoadChachedWebConfig();
		}
	}
	
	/**
	 * Valid means both place arrays exist, the push array is not empty and both static maps hold
	 * entries; ortArray and the maps are static, so state parsed by another instance counts too.
	 */
	public boolean hasValidWebConfig() {
		return (ortArray!=null && ortArray_forPush!=null && ortArray_forPush.length>0 && this.regNameByName.size()>0 && ortIdByName.size()>0);
	}
	
	/**
	 * Same parse as initWebConfig, but from the private file webconf written by cacheWebconfig; a
	 * missing or broken file is only logged and the current state stays.
	 */
	private void tryLoadChachedWebConfig() {
		FileInputStream in=null;
		try {
			DocumentBuilderFactory builderFactory=DocumentBuilderFactory.newInstance();
			try {
				//do not resolve external entities
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch(Exception fe) {
			}
			DocumentBuilder dBuilder=builderFactory.newDocumentBuilder();
			
		    in=context.openFileInput("webconf");
		    
		    Document doc=dBuilder.parse(in);
		    
		    Element root=doc.getDocumentElement();

		    NodeList kinder=root.getChildNodes();
		    for (int i=0; i<kinder.getLength(); i++) {
		    	Node k= kinder.item(i);
		    	if(k instanceof Element) {
		    		Element ele=(Element)k;
		    		webConfig.put(ele.getNodeName(), getTextContent(ele));
		    	}
		    }
		    
		    Element regEl=Tools.getFirstElementByTagName(doc,"Regionen");
		    if(regEl!=null) {
		    	parseConfig_orts(doc);
		    	
		    }
			
		} catch(Exception e) {
			AppLog.error(e);
		} finally {
			try {
				in.close();
			} catch(Exception e) {
			}
		}
	}

	/**
	 * Writes the raw downloaded bytes, so the file holds exactly the config that passed
	 * hasValidWebConfig; errors are only logged.
	 */
	private void cacheWebconfig(byte[] content) {
		FileOutputStream bos=null;
		try{
		    bos =context.openFileOutput("webconf", Context.MODE_PRIVATE);
		    bos.write(content);
		}catch(Exception e){
			AppLog.error(e);
		}finally{
			try{bos.close();}catch(Exception e){}
		}
	}

	public static final String PREFKEY_LAST_CONF="lc";
	int initWebConfigAttempts=0;
		
	/**
	 * Turns the Regionen element into the two flat place arrays and the lookup maps. Every
	 * Landkreis element becomes a Landkreis with its Ort children; those with a non-empty code go
	 * to result and feed ortArray, all go to resultAll and feed ortArray_forPush. Postcodes are
	 * recorded only in the first pass. Finally a saved place id is turned back into region and
	 * place indexes within result.
	 */
	public void parseConfig_orts(Document doc) {
		Element regEl=Tools.getFirstElementByTagName(doc,"Regionen");
	    List<Element> landkreis=Tools.getElementByTagName(regEl,"Landkreis");
	    
	    List<Landkreis> result=new ArrayList<Landkreis>();
	    List<Landkreis> resultAll=new ArrayList<Landkreis>();
	    for (Element k : landkreis) {
	    	List<Element> orte=Tools.getElementByTagName(k,"Ort");
	    	ArrayList<Ort> rr=new ArrayList<Ort>();
	    	
	    	for (Element s : orte) {
	    		Ort o=new Ort(s.getAttribute("id"), s.getTextContent(), s.getAttribute("code"));
	    		if(s.hasAttribute("plz")) {
	    			o.plz=s.getAttribute("plz");
	    		}
	    		rr.add(o);
	    	}
	    	
	    	// Districts without a code are left out of ortArray and so out of getLands, but remain
	    	// in the push array and its lookups.
	    	if(k.hasAttribute("code") && k.getAttribute("code").length()>0) {
	    		result.add(new Landkreis(rr, k.getAttribute("name"), k.getAttribute("code"), k.getAttribute("shortName")));
	    	}
	    	resultAll.add(new Landkreis(rr, k.getAttribute("name"), k.getAttribute("code"), k.getAttribute("shortName")));
		    
	    }
	    
	    List<String> arr=new ArrayList<String>(100);
	    for (Landkreis k : result) {
	    	arr.add(k.shortname);
	    	arr.add(k.orten.size()+"");
	    	regNameByName.put(k.shortname, k.name);
	    	
			// A single-place district has no district row: its header is followed directly by the
			// place, so getLandName and getLandUrl return that place's name and URL.
			if(k.orten.size()==1) {
				Ort o=k.orten.get(0);
				arr.add(o.name);
				arr.add(AppEnv.URL_ORT+"?ort="+o.code);
				ortIdByName.put(o.name, o.id);
				ortNameById.put(o.id, o.name);
				if(o.plz!=null) {
					ortPlzByName.put(o.name,o.plz);
					}
				continue;
			}
	    	
	    	arr.add(k.name);
	    	arr.add(AppEnv.URL_LKR+"?lkr="+k.code);
	    	for (Ort o : k.orten) {
		    	arr.add(o.name);
		    	arr.add(AppEnv.URL_ORT+"?ort="+o.code);
		    	ortIdByName.put(o.name, o.id);
		    	ortNameById.put(o.id, o.name);
		    	if(o.plz!=null) {
		    	ortPlzByName.put(o.name,o.plz);
		    	}
		    }
	    }
	    
	    // Terminator pair: every walker loops while the name slot is non-null, and the pair keeps
	    // the length even so the value slot i+1 exists for each name slot.
	    for (int i = 0; i < 2; i++) {
	    arr.add(null);
			
		}
	    ortArray=arr.toArray(new String [arr.size()]);
	    
	    
	    //REGIONS NAME+IDS
	    arr.clear();
	    for (Landkreis k : resultAll) {
	    	arr.add(k.shortname);
	    	arr.add(k.orten.size()+"");
	    	regNameByName.put(k.shortname, k.name);
	    	
			if(k.orten.size()==1) {
				Ort o=k.orten.get(0);
				arr.add(o.name);
				arr.add(AppEnv.URL_ORT+"?ort="+o.code);
				ortIdByName.put(o.name, o.id);
				ortNameById.put(o.id, o.name);
				continue;
			}
	    	
	    	arr.add(k.name);
	    	arr.add(AppEnv.URL_LKR+"?lkr="+k.code);
	    	for (Ort o : k.orten) {
		    	arr.add(o.name);
		    	arr.add(AppEnv.URL_ORT+"?ort="+o.code);
		    	ortIdByName.put(o.name, o.id);
		    	ortNameById.put(o.id, o.name);
		    }
	    }
	    
	    for (int i = 0; i < 2; i++) {
	    arr.add(null);
			
		}
	    ortArray_forPush=arr.toArray(new String [arr.size()]);
	    
	    // i counts districts in result, the same order getLands reports, and j*2 points at the
	    // place's name in the getLandOrts list; the second place of a district, j=1, gives denik
	    // 2.
	    if(selectedOrtId!=null && selectedOrtId.length()>0) {
	    	for (int i=0; i<result.size(); i++) {
	    		Landkreis lk=result.get(i);
	    		for (int j=0; j<lk.orten.size(); j++) {
	    			Ort o=lk.orten.get(j);
	    			if(selectedOrtId.equals(o.id)) {
	    				if(lk.orten.size()==1) {
	    					// IMPLICIT_ORT marks a district with a single Ort. getNameForDenik then
	    					// resolves the name through getLandName instead of a denik index.
	    					selectedDenik=Constants.IMPLICIT_ORT;
	    				} else {
	    					selectedDenik=j*2;
	    				}
	    				selectedRegion=i;
	    				break;
	    			}
	    		}
			}
	    }
	}
	
	
	/**
	 * One district from the config: its places in document order, full name, code (possibly empty)
	 * and short name.
	 */
	public class Landkreis{
		ArrayList<Ort> orten = new ArrayList<Ort>();
		String name, code, shortname;
		
		public Landkreis(ArrayList<Ort> orten, String name, String code, String shortName) {
			this.orten = orten;
			this.name = name;
			this.code = code;
			this.shortname = shortName;
		}
		
	}
	
	/**
	 * One place: the id used for push and selection, the display name from the element text, the
	 * code for its URL and an optional plz.
	 */
	public class Ort{
		
		String name, id, code, plz;

		public Ort(String id, String name, String code) {
			this.id = id;
			this.name = name;
			this.code = code;
		}	
	}
	
	/**
	 * Returns the data of the element's first child when that child is a text node; an element
	 * with no children or another first child gives an empty string.
	 */
	private String getTextContent(Element ele) {
		String content="";
		try {
			Text t=(Text) ele.getChildNodes().item(0);
			content=t.getData();
		} catch(Exception e) {
			
		}
		return content;
	}
	
	public SharedPreferences getPreferences() {
		return MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
	}
	
	
	/**
	 * True once any connection choice was stored; until then getUserConnectionPreferences reports
	 * wifi.
	 */
	public boolean hasUserConnectionPreferences() {
		SharedPreferences prefs=getPreferences();
		return prefs.contains(KEY_ALLOW_CONNECTION_TYPE);
		
	}
	
	public String getUserConnectionPreferences() {
		SharedPreferences prefs=getPreferences();
		return prefs.getString(KEY_ALLOW_CONNECTION_TYPE, VALUE_CONNECTION_ONLY_WIFI);
	}
	
	public static final String KEY_ALLOW_CONNECTION_TYPE="connectionPreferences",VALUE_CONNECTION_ONLY_WIFI="wifi",VALUE_CONNECTION_ANY="any";
	
	
	/**
	 * Runs the updates in dependency order: the top-news and region lists are taken from the page
	 * loaded by updateMainNews. Each step is skipped once MainActivity.instance is null, and an
	 * exception from the first step stops the rest.
	 */
	public void updateAll() {
		try {
			if(MainActivity.instance!=null) {
				updateMainNews();
			}
			if(MainActivity.instance!=null) {
		        updateTopNews();
			}
			if(MainActivity.instance!=null) {
			updateRegionTopNews();
			}
		} catch(Exception e) {
			AppLog.error(e);
		}
	}
	private void log(String msg) {
	}

	public static final String _LINK_PNP_WELT=AppEnv.URL_NEWS,_LINK_PNP_SEARCH=AppEnv.URL_SEARCH+"?s=";

	
	public JSONObject getWeltData() {
		return MainActivity.cachedParseObj(_LINK_PNP_WELT);
	}
	
	/**
	 * Sections of the last loaded main page; null until updateMainNews succeeds.
	 */
	private List<Item> pnpMainPage;
	private Item mainNews=null,topNews=null;
	JSONObject mainBlitzNews;
	
	public JSONObject getMainBlitzNews() {
		return this.mainBlitzNews;
	}
	
	/**
	 * Reloads the main page, then derives the slider section and the first Blitzlicht article. A
	 * parse error of the page propagates and leaves the fields as they were; later errors are only
	 * logged. The Blitzlicht article's datum is copied into its own ressortBeschr key, changing
	 * the shared JSON object.
	 */
	public void updateMainNews() throws JSONException {		
		this.pnpMainPage=parseNewJsonFormat(_LINK_PNP_MAINPAGE_NEWFORMAT);
		try {
			if(pnpMainPage!=null) {
				mainNews=find(pnpMainPage, "Top5Slider");
			}
		} catch(Exception e) {
			AppLog.error(e);
		}
		
		try {
			mainBlitzNews=null;
			Item temp=null;
			if(this.pnpMainPage!=null) {
				for (Item item : this.pnpMainPage) {
					if(BLITZLICHT_NAME.equals(item.title)) {
						temp=item;
						break;
					}
				}
			}
			mainBlitzNews=null;
			if(temp!=null) {
				
				try {
					// An empty Blitzlicht section leaves mainBlitzNews null.
					mainBlitzNews=temp.data.get(0);
				} catch(Exception e) {
					
				}
				
				if(mainBlitzNews!=null) {
					mainBlitzNews.put("ressortBeschr", mainBlitzNews.get("datum"));
				}
				
			}
			
			
		} catch(Exception e) {
			AppLog.error(e);
		}
	}
	
	public void updateTopNews() {
		try {
			topNews=find(pnpMainPage,"TopMeldungen");
		} catch(Exception e) {
			AppLog.error(e);
		}
	}
	
	public Item getTopNews() {
		return topNews;
	}
	public Item getMainNews() {
		return mainNews;
	}
	
	private boolean isSpecialMainPageJSONKey(String s) {
		boolean fromSpecial=false;
		for(String x:Response_special) {
			if(x.equals(s)) {
				fromSpecial=true;
				break;
			}
		}
		return fromSpecial;
	}
	

	
	public String getRegionTopNewsCode(int i) {
		return pnpRegionTopNews.get(i).title;
	}

	public List<Item> getRegionTopNewsCodes() {
		return pnpRegionTopNews;
	}
	
	private List<Item> pnpRegionTopNews=new ArrayList<Item>();
	
	/**
	 * Keys in the object's iteration order, minus the special section names.
	 */
	public List<String> getNonspecialSectionNames(JSONObject obj) {
		ArrayList<String> secnames=new ArrayList<String>();
		@SuppressWarnings("unchecked")
		Iterator<String> keys=obj.keys();
		while (keys.hasNext()) {
			String akey=keys.next();
			if(!isSpecialMainPageJSONKey(akey)) {
				secnames.add(akey);
			}

		}
		return secnames;
	}
	
	/**
	 * Refills the same list object, so references obtained from getRegionTopNews see the new
	 * content; with no main page loaded the loop throws and the list stays empty.
	 */
	public void updateRegionTopNews() {
		
		try {
			pnpRegionTopNews.clear();
			for (Item item : this.pnpMainPage) {
				if(!isSpecialMainPageJSONKey(item.title)) {
					pnpRegionTopNews.add(item);
				}
			}
			
			
		} catch(Exception e) {
			AppLog.error("updateRegionTopNews", e);
		}
	}
	
	private static void info(String string) {
		AppLog.info(string);
	}

	public static JSONObject[] array2array(JSONArray a) throws JSONException {
		JSONObject[] x=new JSONObject[a.length()];
		for (int i=0; i<x.length; i++) {
			x[i]=a.getJSONObject(i);
		}
		return x;
	}
	

	public List<Item> getRegionTopNews() {
		return pnpRegionTopNews;
	}

	/**
	 * Downloads the picture of one slider article; a bad index, a missing picture key or a failed
	 * download gives null.
	 */
	public Bitmap getMainNewsPhoto(int position) {
		if(mainNews!=null) {
			if(position >=0 && position <mainNews.data.size()) {
				JSONObject obj=mainNews.get(position);
				try {
					fail();
					String photoURL=obj.getString("picture");
					return downloadImage(photoURL);
				} catch(Exception e) {
					//
				}
			}
		}
		return null;
	}
	/**
	 * Unlike getMainNewsPhoto this lets a missing section, a bad index or a missing key throw to
	 * the caller.
	 */
	public String getMainNewsPhotoUrl(int position) throws JSONException, NullPointerException, ArrayIndexOutOfBoundsException {
		return getImageURLFromImageURL(mainNews.get(position).getString("picture"),IMG_TOP_NEWS);
	}

	public int getMainNewsSize() {
		return mainNews!=null?mainNews.size():0;
	}

	public String getMainNewsText(int i) throws JSONException, NullPointerException, ArrayIndexOutOfBoundsException {
		return mainNews.get(i).getString("titel");
	}

	public String getMainNewsLinkShort(int i) {
		if(mainNews!=null && i>=0 && i < mainNews.size()) {
			JSONObject object=mainNews.get(i);
			try {
				return object.getString("link");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

	public String getMainNewsAttr(int i,String key) {
		if(mainNews!=null && i>=0 && i < mainNews.size()) {
			JSONObject object=mainNews.get(i);
			try {
				return object.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

	public String getMainNewsLink(int i) {
		return resolvePNPLink(getMainNewsLinkShort(i));
	}

	public JSONObject getMainNewsArticle(int i) {
		return mainNews!=null && i>=0 && i < mainNews.size()?mainNews.get(i) : null;
	}

	/**
	 * Parallel arrays: the name at index k is requested with the code at index k. A name not in
	 * the list gives index -1, and getWeltSectionNews then throws ArrayIndexOutOfBoundsException.
	 */
	String[] NewsSectionCodes={"welt","bay","pol","sp","wi","feu","comp","wiss"};
	String[] NewsSectionNames={"Deutschland & Welt","Bayern","Politik","Sport","Wirtschaft","Kultur & Panorama",
			"Computer & Internet","Wissenschaft"};

	public JSONArray getWeltSectionNews(String sectionName) {
		int index=Arrays.asList(NewsSectionNames).indexOf(sectionName);
		return MainActivity.cachedParse(_LINK_PNP_WELT+"?res="+NewsSectionCodes[index]);
	}

	public JSONObject getFilmDetail(String id) {
		return MainActivity.cachedParseObj(AppEnv.URL_CINEMA+"?f="+id);
	}
	/**
	 * Blocking GET with a new client per call, shut down afterwards; returns the body decoded with
	 * enc, or null when there is no entity or the request fails.
	 */
	public static String executeHttpRequest(String url,String enc) {
		String result=null;
		HttpClient httpclient=new DefaultHttpClient();
		HttpGet httpget=new HttpGet(url);
		try {
			HttpResponse response=httpclient.execute(httpget);
			HttpEntity entity=response.getEntity();
			if(entity!=null) {
				InputStream my_is=entity.getContent();
				result=Tools.readStreamAsString(my_is, 512,enc);
				my_is.close();
			}
		} catch (Exception e) {
			AppLog.error(e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}
	
	/**
	 * Groups showtimes by day: the key is DateTime up to its last comma, so Mo,03.07.,20:30 gives
	 * Mo,03.07.; a DateTime without a comma makes substring throw. All days are created first so
	 * each key exists before the second pass adds films; within a day films keep feed order.
	 */
	public TreeMap<String, KinoDay> getKino2(String kinoID, String filmID, int limit, int offset) throws JSONException {
		List<JSONObject> data=getKino(kinoID, filmID, limit, offset);
		if(data!=null) {
			ArrayList<String> daytimes=new ArrayList<String>();
			for (JSONObject o : data) {
				String datetime=o.getString("DateTime");
				String time=datetime.substring(0,datetime.lastIndexOf(','));
				if(!daytimes.contains(time)) {
					daytimes.add(time);
				}
			}
			
			// Keys are compared by the date after their first comma, parsed as dd.MM. with no
			// year. Days more than half a year apart lie on both sides of the turn of the year, so
			// 02.01. sorts after 30.12. Keys that fail to parse compare equal, and TreeMap keeps
			// only one of them.
			Comparator<String> c=new Comparator<String>() {
				@Override
				public int compare(String object1, String object2) {
					String date1=object1.substring(object1.indexOf(',')+1);
					String date2=object2.substring(object2.indexOf(',')+1);
					
					int i=0;
					try {
						Date day1=kinoSDF.parse(date1), day2=kinoSDF.parse(date2);
						i=day1.compareTo(day2);
						if(Math.abs(day1.getTime()-day2.getTime())>Tools.daysToMs(183)) {
							i=-i;
						}
						return i;
					} catch (ParseException e) {
						e.printStackTrace();
					}
					return 0;
				}
			};
			
			TreeMap<String, KinoDay> kinosek=new TreeMap<String, KinoDay>(c);
			 
			for (String d : daytimes) {
				KinoDay k=new KinoDay();
				k.date=d;
				kinosek.put(d, k);
			}
			
			for (JSONObject o : data) {
				String datetime=o.getString("DateTime");
				String time=datetime.substring(0,datetime.lastIndexOf(','));
				KinoDay z=kinosek.get(time);
				z.films.add(o);
			}
			return kinosek;
		}
		return null;
	}
	
	/**
	 * Blank ids count as absent. The query always asks for spielzeiten paged by skip and count,
	 * and adds whichever of the film and cinema filters are present.
	 */
	public List<JSONObject> getKino(String kinoID, String filmID, int limit, int offset) throws JSONException {
		
		if(empty(kinoID)) {
			kinoID=null;
		}
		if(empty(filmID)) {
			filmID=null;
		}
			
		String q=AppEnv.URL_CINEMA+"?l=spielzeiten&skip="+offset+"&count="+limit;

		if(filmID!=null && kinoID!=null) {
			q=AppEnv.URL_CINEMA+"?l=spielzeiten&f=$1&k=$2&skip="+offset+"&count="+limit;
			q=q.replace("$1", filmID);
			q=q.replace("$2", kinoID);
		} else if(filmID!=null) {
			q=AppEnv.URL_CINEMA+"?l=spielzeiten&f=$1&skip="+offset+"&count="+limit;
			q=q.replace("$1", filmID);
		} else if(kinoID!=null) {
			q=AppEnv.URL_CINEMA+"?l=spielzeiten&k=$2&skip="+offset+"&count="+limit;
			q=q.replace("$2", kinoID);
		}
		
		return array2list(MainActivity.cachedParseThrows(q));
	}
	
	
	/**
	 * Elements that are not JSON objects are skipped, so the list can be shorter than the array.
	 */
	public static List<JSONObject> array2list(JSONArray a) {
		ArrayList<JSONObject> list=new ArrayList<JSONObject>();
		for (int i=0; i<a.length(); i++) {
			try {
				list.add(a.getJSONObject(i));
			} catch (JSONException e) {
				
			}
		}
		return list;
	}

	private boolean empty(String s) {
		return s==null || s.trim().length()==0;
	}
	
	/**
	 * The pattern has no year, so parsed days fall in 1970; the comparator in getKino2 relies only
	 * on their order and distance.
	 */
	final SimpleDateFormat kinoSDF=new SimpleDateFormat("dd.MM.");
	
	/**
	 * Returns a new list on every call, but kinoList and its id lookup come from the first
	 * successful call only and are not refreshed. Each cinema needs an ID key, or the
	 * JSONException from getString reaches the caller.
	 */
	public List<JSONObject> getKinos() throws Exception {
		JSONArray array=MainActivity.cachedParse(AppEnv.URL_CINEMA+"?l=kinos");
		if(array!=null) {
			ArrayList<JSONObject> list=new ArrayList<JSONObject>();
			for (int i=0; i<array.length(); i++) {
				try {
					list.add(array.getJSONObject(i));
				} catch (JSONException e) {
					
				}
			}
			if(kinoList==null) {
				kinoList=new ArrayList<JSONObject>(list.size());
				kinoList.addAll(list);
				kinoListLookupById=new HashMap<String, JSONObject>();
				for (JSONObject o : kinoList) {
					kinoListLookupById.put(o.getString("ID"), o);
				}
			}
			return list;
		}
		return null;
	}
	
	/**
	 * Same caching rule as getKinos, applied to films.
	 */
	public List<JSONObject> getFilms() throws Exception {
		JSONArray array=MainActivity.cachedParse(AppEnv.URL_CINEMA+"?l=filme");
		if(array!=null) {
			ArrayList<JSONObject> list=new ArrayList<JSONObject>();
			for (int i=0; i<array.length(); i++) {
				try {
					list.add(array.getJSONObject(i));
				} catch (JSONException e) {
					
				}
			}
			if(filmList==null) {
				filmList=new ArrayList<JSONObject>(list.size());
				filmList.addAll(list);
				filmListLookupById=new HashMap<String, JSONObject>();
				for (JSONObject o : filmList) {
					filmListLookupById.put(o.getString("ID"), o);
				}
			}
			return list;
		}
		return null;
	}
	
	
	private HashMap<String,JSONObject> filmListLookupById;
	private HashMap<String,JSONObject> kinoListLookupById;
	
	public HashMap<String, JSONObject> getFilmListLookupById() {
		return filmListLookupById;
	}
	
	public HashMap<String, JSONObject> getKinoListLookupById() {
		return kinoListLookupById;
	}
	
	private ArrayList<JSONObject> filmList,kinoList; 
	
	public ArrayList<JSONObject> getFilmList() {
		return filmList;
	}
	
	public ArrayList<JSONObject> getKinoList() {
		return kinoList;
	}
	
	public JSONObject[] getSectionNews(int region,int denik,
			int ressort,int offset) {
		return null;
	}
	
	/**
	 * Null when the gallery has no picture array or an element is not an object.
	 */
	public JSONObject[] getGaleryPictureData(JSONObject gallery) {
		try {
			JSONArray j=gallery.getJSONArray("picture");
			if(j!=null) {
				JSONObject[] object =new JSONObject[j.length()];
				for(int i=0; i<j.length(); i++) {
					object[i]= j.getJSONObject(i);
				}
				return object;
			}
		} catch(JSONException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public JSONObject getGalery(String link) {
		try {
			fail();
			return MainActivity.cachedParseObj(link,ENCODING);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public Item getMainGalery() {
		return find(pnpMainPage,"Fotostrecken");
	}

	/**
	 * Resolves indexes to a display name: -1 in either gives the no-selection string, IMPLICIT_ORT
	 * gives the district's single place via getLandName, otherwise element denik of the
	 * getLandOrts list, which must be even to hit a name. Any error is logged and yields null.
	 */
	public String getNameForDenik(int region, int denik) {
		String name=null;
		try {
			if(region==-1 || denik==-1) {
				name=context.getString(R.string.no_denik_selected);
			} else if(denik==Constants.IMPLICIT_ORT) {
				name=getLandName(getLands().get(region));
			} else {
				// The region index counts the districts of getLands(), as in the IMPLICIT_ORT branch.
				List<String> a=getLands();
				if(a!=null) {
					String lk=a.get(region);
					if(lk!=null) {
						List<String> list=getLandOrts(lk);
						if(list!=null) {
							name=list.get(denik);
						}
					}
				}
			}
		} catch(Exception e) {
			AppLog.error(e);
		}
		return name;
	}
	
	/**
	 * Does one read of up to ten bytes; the array is always ten long and bytes not read stay zero.
	 * Null on any error.
	 */
	public byte[] peekBytes(String connecString) {
		byte[] b=null;
		   URLConnection myHarvester=null;
		   try {
			   URL url=new URL(connecString);
			   myHarvester=url.openConnection();
			   InputStream my_is=myHarvester.getInputStream();
			   b=new byte[10];
			   my_is.read(b);
			   my_is.close();
		   } catch (Exception e) {
			   b=null;
		   }
		   return b;
	}
	
	/**
	 * Appends os and version parameters, so link must already contain a query string. The body is
	 * decoded as ISO-8859-1 regardless of what the server declares; a failure returns the empty
	 * string, not null.
	 */
	public String getArticleData(String link) {

		try {
			URL u=new URL(link+"&os=android"+"&version="+APPVER);
			URLConnection conn=u.openConnection();
	        InputStream stream = conn.getInputStream();
	        ByteArrayOutputStream bos=new ByteArrayOutputStream();
	        int read=0;
	        byte[] buffer = new byte[1024];
	        int total=0;
	        try {
	            while ((read=stream.read(buffer)) > 0) {
	                bos.write(buffer, 0, read);
	                total+=read;
	            }
	        } finally {
	            stream.close();
	        }
	        bos.close();
	        byte[] data=bos.toByteArray();
	        return new String(data,ENCODING);
		} catch(Exception e) {
			Log.e(LOG_TAG,"Article download failed: "+e.toString());
		}
    
		return EMPTY_STR;
    }
	
	private int cacheSizeMB=-1;
	
	/**
	 * Read once from preferences with 20 as default, then kept in the field; 0 if reading fails.
	 */
	public int getCacheSize() {
		try {
			if(cacheSizeMB==-1) {
				cacheSizeMB = context.getPreferences(Context.MODE_PRIVATE).getInt("CacheSizeMB", 20);
			}
			return cacheSizeMB;
		} catch(Exception e) {
		}
		return 0;
	}
	
	/**
	 * Takes the text between the cmsid= marker and the character before the next >, then strips
	 * quotes and spaces. Trace: <gallery cmsid="42"/> cuts before the slash to "42" and strips it
	 * to 42. Null when the marker is missing or the value is empty; a marker with no later >
	 * throws.
	 */
	public String getGaleryId(String html) {
		String galid=null;
		int i=html.indexOf("<gallery cmsid=");
		int s=i+"<gallery cmsid=".length();
		if(i>=0) {
			int i2=html.indexOf('>', s);
			galid=html.substring(s,i2-1);
			galid=galid.replace("\"","").replace("'","").trim();
			if(galid==null || galid.length()==0) {
				galid=null;
			}
		}
		return galid;
	}
	
	public ArrayList<JSONObject> getSearch(String s) {
		ArrayList<JSONObject> r=new ArrayList<JSONObject>();
		try {
			// The term is URL-encoded as UTF-8; any error gives an empty list.
			JSONArray a=MainActivity.cachedParse(_LINK_PNP_SEARCH+URLEncoder.encode(s, "UTF-8"));
			for (int c = 0; c < a.length(); c++) {
				r.add(a.getJSONObject(c));
			}
		} catch(Exception e) {
			
		}
		return r;
	}
	
	/**
	 * Maps a place's display name to its id; only names from a parsed config are known.
	 */
	public String getRegionID(String ortFullName) {
		return ortIdByName.get(ortFullName);
	}
	
	public boolean wasAskedPush;
	
	/**
	 * Push regions are stored as a count under pregs and ids under preg0, preg1 and so on.
	 */
	private static final String PREFKEY_PREGS="pregs";
	public static final String PREFKEY_PREG_PREFIX="preg";
	/**
	 * Slots are numbered by position in a, so a name without an id removes its slot instead of
	 * shifting later ones; the stored count still includes it, and both readers skip empty slots.
	 */
	public void setPushRegions(List<String> a) {
		SharedPreferences prefs=getPreferences();
		
		SharedPreferences.Editor editor=prefs.edit();
		editor.putInt(PREFKEY_PREGS,a.size());
		
		int c2=0;
		for (String name : a) {
			String id=this.getRegionID(name);
			if(id==null) {
				AppLog.error("region id null: "+name);
				editor.remove(PREFKEY_PREG_PREFIX+c2++);
				continue;
			}
			editor.putString(PREFKEY_PREG_PREFIX+c2++, id);
		}
		editor.commit();
		
	}
	
	/**
	 * An id unknown to the current config becomes a null entry in the result.
	 */
	public List<String> getPushRegionsNames() {
		SharedPreferences prefs=getPreferences();
		
		ArrayList<String> aa=new ArrayList<String>();
		
		int co=prefs.getInt(PREFKEY_PREGS, 0);
		for (int i = 0; i < co; i++) {
			String id=prefs.getString(PREFKEY_PREG_PREFIX+i, EMPTY_STR);
			if(id.length()>0) {
				aa.add(getRegionFullNameById(id));
			}
		}
		return aa;
	}
	
	public List<String> getPushRegionsIDS() {
		SharedPreferences prefs=getPreferences();
		
		
		ArrayList<String> aa=new ArrayList<String>();
		
		int co=prefs.getInt(PREFKEY_PREGS, 0);
		for (int i = 0; i < co; i++) {
			String id=prefs.getString(PREFKEY_PREG_PREFIX+i, EMPTY_STR);
			if(id.length()>0) {
				aa.add(id);
			}
		}
		return aa;
	}
	

	private String getRegionFullNameById(String id) {
		return ortNameById.get(id);
	}

	private String selectedOrtId;

	public static final String LINK_SERVER=AppEnv.URL_SWWW;
	
	/**
	 * Stores the indexes and, when they resolve to a name, the matching place id; with no name
	 * nothing is persisted. A name without an id removes the stored id, so an old id no longer
	 * wins in getSelectedDenikName or parseConfig_orts.
	 */
	public void setSelectedDenik(int region,int denik) {
		this.selectedRegion=region;
		this.selectedDenik=denik;
		
		String name=getNameForDenik(selectedRegion, selectedDenik);
		if(name!=null) {
			String id=this.ortIdByName.get(name);
			selectedOrtId=id;
		
			SharedPreferences settings = MainActivity.instance.getPreferences(Activity.MODE_PRIVATE);
			Editor edit=settings.edit();
			if(id!=null) {
				edit.putString(PREFKEY_SELECTED_ORT_ID,id);
			} else {
				edit.remove(PREFKEY_SELECTED_ORT_ID);
			}
			edit.putInt(PREFKEY_SELECTED_REGION,selectedRegion);
			edit.putInt(PREFKEY_SELECTED_DENIK,selectedDenik);
			edit.commit();
		}
	}
	
	
	/**
	 * The place id names the place directly, independent of index order; the indexes are the
	 * fallback when there is no id or it is unknown.
	 */
	public String getSelectedDenikName() {
		if(selectedOrtId!=null && selectedOrtId.length()>0) {
			String neuort=ortNameById.get(selectedOrtId);
			if(neuort!=null) {
				return neuort;
			}
		}
		
		//takes by calculation
		return getNameForDenik(selectedRegion, selectedDenik);
	}
	
	public int getSelectedRegion() {
		return selectedRegion;
	}
	public int getSelectedDenik() {
		return selectedDenik;
	}
	public void setSelectedFontSize(int fontSize) {
		this.selectedFontSize=fontSize;
		SharedPreferences settings = MainActivity.instance.getPreferences(Activity.MODE_PRIVATE);
		Editor edit=settings.edit();
		edit.putInt(PREFKEY_FONT_SIZE,selectedFontSize);
		edit.commit();
	}
	public int getSelectedFontSize() {
		return selectedFontSize;
	}

	
	/**
	 * Null or empty strings leave the parameter unbound, which SQLite reads as NULL on a fresh or
	 * cleared statement; a reused statement keeps its previous value.
	 */
	public static void bindNullAware(SQLiteStatement statement,int index,String str) {
		if(str==null || str.length()==0) {
		} else {
			statement.bindString(index, str);
		}
	}
	
	
	private SQLiteDatabase db;

	
	/**
	 * Persists first, then updates the field.
	 */
	public void setAskedPush(boolean b) {
		SharedPreferences pp=getPreferences();
		SharedPreferences.Editor editor = pp.edit();
	    editor.putBoolean(PREFKEY_WAS_ASKED_PUSH,b);
	    editor.commit();
	    
	    wasAskedPush=b;
	}
	

	/* SAVED ARTICLES */
	
	public void saveArticle(JSONObject art, String data) {
		// Does nothing until setDatabase has run. All five keys are required and datum must match
		// dd.MM.yyyy HH:mm; its epoch milliseconds go to datum2 for sorting. On a constraint
		// conflict the existing row is replaced.
		if(db!=null) {
			try {
				String link=art.getString("link");
				String titel=art.getString("titel");
				String ressort=art.getString("ressortBeschr");
				String picture=art.getString("picture");
				String datum=art.getString("datum");
				long d2=sdf.parse(datum).getTime();
				
				db.beginTransaction();
				ContentValues cv=new ContentValues();
				cv.put("link", link);
				cv.put("titel", titel);
				cv.put("ressort", ressort);
				cv.put("picture", picture);
				cv.put("datum", datum);
				cv.put("data", data);
				cv.put("datum2", d2);
				
				db.insertWithOnConflict("ARTICLES", null, cv,SQLiteDatabase.CONFLICT_REPLACE);
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch(Exception e) {
				MainActivity.error("saveArticle",e);
			}
		}
	}

	final SimpleDateFormat sdf=new SimpleDateFormat("dd.MM.yyyy HH:mm");
	
	/**
	 * Newest first by datum2; ressort is returned under ressortBeschr, the key saveArticle read it
	 * from. Null on error, an empty list when nothing is saved.
	 */
	public List<JSONObject> getSavedArticleList() {
		Cursor c=null;
		try {
			ArrayList<JSONObject> array=new ArrayList<JSONObject>();
			c=db.rawQuery("SELECT link,titel,ressort,picture,datum FROM ARTICLES order by DATUM2 DESC", null);
			
			if (c.moveToFirst()) {
				do {
					JSONObject o=new JSONObject();
					o.put("link",c.getString(0));
					o.put("titel",c.getString(1));
					o.put("ressortBeschr",c.getString(2));
					o.put("picture",c.getString(3));
					o.put("datum",c.getString(4));
					array.add(o);
				} while(c.moveToNext());
			}
			
			return array;
		} catch(Exception e) {
			MainActivity.error("getSavedArticleList",e);
		} finally {
			try {c.close();} catch(Exception e) {};
		}
		
		return null;
	}
	
	public String getSavedArticleData(String link) {
		Cursor c=null;
		try {
			c=db.rawQuery("SELECT data FROM ARTICLES where link=?", new String[]{link});
			if(c.moveToFirst()) {
				String data=c.getString(0);
				return data;
			}
		} catch(Exception e) {
			MainActivity.error("getSavedArticleData",e);
		} finally {
			try {c.close();} catch(Exception e) {};
		}
		
		return null;
	}

	/**
	 * Existence check by link; any error, a missing database included, gives false.
	 */
	public boolean isArticleSaved(String link) {
		boolean ok=false;
		Cursor c=null;
		try {
			c=db.rawQuery("SELECT titel FROM ARTICLES WHERE link=?", new String[]{link});
			ok=c.moveToFirst();
		} catch(Exception e) {
			MainActivity.error("isArticleSaved",e);
		} finally {
			try {c.close();} catch(Exception e) {};
		}
		return ok;
	}
	
	/**
	 * Errors are swallowed; a link that is not saved deletes no rows.
	 */
	public void removeFromSaved(String link) {
		try {
			db.execSQL("DELETE from ARTICLES WHERE link=?", new String[]{link});
		} catch(Exception e) {
		}
	}
	
	/* SAVED ARTICLES  DONE */
	public Bitmap downloadImage(String fileUrl) {
		// Checks the MainActivity bitmap cache first; on a miss downloads, decodes and caches both
		// the bitmap and the raw bytes. Any Throwable, the simulated one from fail included, gives
		// null.
		try {
			fail();
				Bitmap result=null;
				if(MainActivity.cached(fileUrl)) {
					result=MainActivity.getCachedBitmap(fileUrl);
					if(result!=null) {
						return result;
					}
				}
				
		        URL myFileUrl =new URL(fileUrl);
		        try {
		            InputStream input = myFileUrl.openConnection().getInputStream();
		            byte[] data=Tools.readStream(input, 4024);
		            input.close();
		            result=BitmapFactory.decodeByteArray(data, 0, data.length);
		            MainActivity.cacheBitmap(fileUrl, result,data, true);
		            return result;
		        } catch(Throwable e) {
		            
		        }
		} catch(Throwable e) {
			
		}
		   
		return null;
	}
	
	public static String getServerURL() {
		return LINK_SERVER;
	}

	public void setDatabase(SQLiteDatabase mDatabase) {
		db=mDatabase;
	}
	
	public static List<JSONObject> array2list(JSONObject[] a) {
		return Arrays.asList(a);
	}
	public static String getFullLink(JSONObject article) throws JSONException {
		String link=article.getString(JSONKEY_LINK);
		return resolvePNPLink(link);
	}
	
	/**
	 * Prefers an explicit linkShare. Otherwise a link with one of the four known prefixes is
	 * rebased on URL_HWWW, keeping the rest; other links pass unchanged; no link key gives null.
	 */
	public static String getShareLink(JSONObject o) throws JSONException {
		String link;
		if(o.has(JSONKEY_LINKSHARE)) {
			link=o.getString(JSONKEY_LINKSHARE);
		} else if(o.has(JSONKEY_LINK)) {
			link=o.getString(JSONKEY_LINK);
			if(link.startsWith(AppEnv.OLD_CHK_ONE)) {
				link=AppEnv.URL_HWWW+link.substring(AppEnv.OLD_CHK_ONE.length());
			} else if(link.startsWith(AppEnv.OLD_CHK_TWO)) {
				link=AppEnv.URL_HWWW+link.substring(AppEnv.OLD_CHK_TWO.length());
			} else if(link.startsWith(AppEnv.NEW_CHK_ONE)) {
				link=AppEnv.URL_HWWW+link.substring(AppEnv.NEW_CHK_ONE.length());
			} else if(link.startsWith(AppEnv.NEW_CHK_TWO)) {
				link=AppEnv.URL_HWWW+link.substring(AppEnv.NEW_CHK_TWO.length());
			}
		} else {
			link=null;
		}
		return link;
	}
	
	/**
	 * A link with one of the four prefixes becomes an article URL with the remainder as id; other
	 * links pass unchanged. The checks run in order, so a link matching an earlier prefix is never
	 * tested against a later one.
	 */
	public static String resolvePNPLink(String link) {
		if(link==null) {
			return null;
		}
			if(link.startsWith(AppEnv.OLD_CHK_ONE)) {
				link=AppEnv.URL_ARTICLE+"?id="+link.substring(AppEnv.OLD_CHK_ONE.length());
			} else if(link.startsWith(AppEnv.OLD_CHK_TWO)) {
				link=AppEnv.URL_ARTICLE+"?id="+link.substring(AppEnv.OLD_CHK_TWO.length());
			} else if(link.startsWith(AppEnv.NEW_CHK_ONE)) {
				link=AppEnv.URL_ARTICLE+"?id="+link.substring(AppEnv.NEW_CHK_ONE.length());
			} else if(link.startsWith(AppEnv.NEW_CHK_TWO)) {
				link=AppEnv.URL_ARTICLE+"?id="+link.substring(AppEnv.NEW_CHK_TWO.length());
			}

		return link;
	}
	
	/**
	 * Strips either of two literal prefixes and returns the rest as the id; any other link, or
	 * null, gives null.
	 */
	public static String getArticleID(String link) {
		String key=null;
		if(link!=null) {
			if(link.startsWith("http://pnp/")) {
				key=link.substring("http://pnp/".length());
			} else if(link.startsWith("http:/pnp/")) {
				key=link.substring("http:/pnp/".length());
			}
		}
		return key;
	}
	
	/**
	 * size is one of the IMG_* indexes. With a null size entry the id goes onto the default URL,
	 * otherwise onto the sized URL with &s=; on a medium-density screen IMG_ARTICLE_PREVIEW adds
	 * &s=90x70.
	 */
	public static String getImageURL(String id,int size) {
		return IMAGE_SIZES[size] == null ? PNP_IMG_URL_DEF+id : PNP_IMG_URL+id+"&s="+IMAGE_SIZES[size];
	}
	/**
	 * Works on a full image URL: when a size exists, imgFocus450 becomes imgFocus and the size is
	 * appended, so low density with IMG_GALERY_THUMBNAIL adds &s=56x45; with no size the URL comes
	 * back unchanged.
	 */
	public static String getImageURLFromImageURL(String id,int size) {
		if(IMAGE_SIZES[size] != null) {
			id=id.replace("imgFocus450","imgFocus");
			id=id+"&s="+IMAGE_SIZES[size];
		}
		return id;
	}
	
	static final String PNP_IMG_URL=AppEnv.URL_EVO_ANY,PNP_IMG_URL_DEF=AppEnv.URL_EVO_450;

	public String getArticleLink(JSONObject obj)  {
		String link=null;
		try {
			link=resolvePNPLink(obj.getString(JSONKEY_LINK));
		} catch(JSONException e) {
			//
		}
		return link;
	}
	
	public String getArticleLinkShort(JSONObject obj)  {
		String link=null;
		try {
			link=obj.getString(JSONKEY_LINK);
		} catch(JSONException e) {
			//
		}
		return link;
	}

	public String getGalleryLink(String gaId) {
		return AppEnv.URL_ARTICLE+"?id="+gaId;
	}
	
	private boolean pushEnabledInUI;
	
	public void setPushEnabledInUI(boolean b) {
		this.pushEnabledInUI=b;
	}
	
	public boolean isPushEnabledInUI() {
		return this.pushEnabledInUI;
	}

	/**
	 * Maps the saved cinema id to its position in kinoList, or -1 when none is saved, it is
	 * unknown, or the list was never loaded, in which case the null lookup throws and is caught.
	 */
	public int selectLastKino() {
		try {
			if(selectedCinemaID.length()>0) {
				JSONObject o=kinoListLookupById.get(selectedCinemaID);
				if(o!=null) {
					return kinoList.indexOf(o);
				}
			}
		} catch(Exception e) {
			AppLog.error(e);
		}
		
		return -1;
	}
	
	public void setBooleanProp(String string, boolean b) {
		getPreferences().edit().putBoolean(string,b).commit();
	}
	
	public boolean getBooleanProp(String s) {
		return getPreferences().getBoolean(s,false);
	}

	/**
	 * Returns the Item's own title when one is given, otherwise the name passed in.
	 */
	public String getSectionNameByShortName(Item homepageItem,String name) {
		return homepageItem!=null?homepageItem.title:name;
	}

	/**
	 * Looks the short name up in regNameByName, giving the district's full name or null.
	 */
	public String getSectionNameByShortName4Push(Item homepageItem,String name) {
		return regNameByName.get(name);
	}

	
}
