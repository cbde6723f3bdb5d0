/*
 * Adapts a map of cinema days to an expandable list, where each KinoDay becomes a group showing
 * its date label and each showing object in it becomes a child row with time, title and cinema.
 * The days are copied out of the map once, at construction, in the order its values iterate. Days
 * later added to or removed from the map are not seen, though the shared KinoDay objects are.
 */
package de.tortador.newsapp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import de.elvedex.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The cinema programme for the expandable list: one group a day, one child a showing. A child
 * row carries its showing as tag, and a tap on it calls MainActivity.filmRowPressed.
 */
public class KinoFilmAdapter extends BaseExpandableListAdapter {

	private final List<KinoDay> days;
	private final MainActivity activity;

	public KinoFilmAdapter(Map<String, KinoDay> days, MainActivity activity) {
		this.days = new ArrayList<KinoDay>(days.values());
		this.activity = activity;
	}

	public int getGroupCount() {
		return days.size();
	}

	public int getChildrenCount(int groupPosition) {
		return days.get(groupPosition).films.size();
	}

	public Object getGroup(int groupPosition) {
		return days.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return days.get(groupPosition).films.get(childPosition);
	}

	/**
	 * Ids are plain positions, so children of different days share ids, and hasStableIds returns
	 * false.
	 */
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, and only its text is replaced.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.kinodayrow, parent, false);
		}
		((TextView) convertView).setText(days.get(groupPosition).date);
		return convertView;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.kinofilmrow, parent, false);
		}
		JSONObject showing = days.get(groupPosition).films.get(childPosition);
		// The time is the part after the last comma of DateTime; e.g. "x,y,20:15" shows "20:15",
		// and with no comma lastIndexOf gives -1, so the whole string shows. optString gives ""
		// for a missing field, so nothing shows.
		String dateTime = showing.optString("DateTime");
		((TextView) convertView.findViewById(R.id.kinorow_time)).setText(dateTime.substring(dateTime.lastIndexOf(',') + 1));
		((TextView) convertView.findViewById(R.id.kinorow_title)).setText(showing.optString("FilmTitel"));
		((TextView) convertView.findViewById(R.id.kinorow_kino)).setText(showing.optString("KinoName") + ", " + showing.optString("KinoOrt"));
		// Setting the tag on every bind keeps a recycled row pointing at its current showing, not
		// at the one it showed before.
		convertView.setTag(showing);
		return convertView;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
