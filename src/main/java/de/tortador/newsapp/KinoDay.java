package de.tortador.newsapp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One day of the cinema programme: its label (e.g. "Mo,24.12.") and the showings on it.
 */
public class KinoDay {
	public String date;
	public List<JSONObject> films = new ArrayList<JSONObject>();
}
