/*
 * A list screen for choosing a film or a cinema. Intent action "F" lists
 * MainActivity.instance.filmNamesList, and any other action lists kinoNamesList. Each row view is
 * tagged with its position. itemPressed reads that tag, subtracts one, stores the result in
 * filterFilm or filterKino, and finishes with RESULT_OK.
 */
package de.tortador.newsapp;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvedex.app.R;

import java.util.List;

public class FilmListActivity extends ListActivity {

	List<String> objs;
	boolean films;

	public void itemPressed(View v) {
		if (films) {
			// Subtracting one from the tag turns position 0 into -1 and position 3 into 2.
			MainActivity.instance.filterFilm = Integer.parseInt(v.getTag().toString()) - 1;
		} else {
			MainActivity.instance.filterKino = Integer.parseInt(v.getTag().toString()) - 1;
		}
		setResult(RESULT_OK);
		finish();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getIntent().getAction().equals("F")) {
			setListAdapter(new SpinnerFilmAdapter(this, MainActivity.instance.filmNamesList));
			films = true;
		} else {
			setListAdapter(new SpinnerFilmAdapter(this, MainActivity.instance.kinoNamesList));
		}
	}

	class SpinnerFilmAdapter extends ArrayAdapter<String> {

		public SpinnerFilmAdapter(Context context, List<String> objects) {
			super(context, R.layout.spinneritem, R.id.spinner_text, objects);
			// The adapter writes its list into the enclosing activity's objs field.
			objs = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			// The position tag set here is what itemPressed parses.
			v.setTag("" + position);
			return v;
		}
	}
}
