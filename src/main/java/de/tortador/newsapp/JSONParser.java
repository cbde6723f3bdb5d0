package de.tortador.newsapp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a URL through DataManager.executeHttpRequest and parses the answer as JSON.
 */
public class JSONParser {

	/**
	 * Returns null when the request or the parse fails.
	 */
	public static JSONObject parseObj(String url, String enc) {
		try {
			String s = DataManager.executeHttpRequest(url, enc);
			return s == null ? null : new JSONObject(s);
		} catch (JSONException e) {
			AppLog.error("parseObj " + url, e);
			return null;
		}
	}

	public static JSONArray parseThrows(String url) throws JSONException {
		String s = DataManager.executeHttpRequest(url, null);
		if (s == null) {
			throw new JSONException("no answer from " + url);
		}
		return new JSONArray(s);
	}
}
