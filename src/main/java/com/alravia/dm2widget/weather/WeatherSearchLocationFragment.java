/*
 * Lets the user search for a weather location by name and pick one of the matches, saving the
 * choice in the default shared preferences. The Enter key and the search image both call search(),
 * which rejects blank input with a toast and otherwise starts launchSearching. That AsyncTask
 * clears the old rows, asks WeatherCom for matches on a worker thread, stores them in vector, and
 * has fillResults build one row per match through MyListAdapter.getView. Tapping a built row runs
 * OnResultClickListener, which saves the city and its zmw value and shows the city in
 * locationLabel. updateSavedLocation, run from onResume, reads the same city key back to restore
 * the label.
 */
package com.alravia.dm2widget.weather;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alravia.dm2widget.R;

import java.util.Vector;

public class WeatherSearchLocationFragment extends Fragment {
	/**
	 * One listener instance is shared by every result row; it finds which match was tapped from
	 * the row's Integer tag.
	 */
	OnResultClickListener onResultClickListener;

	MyListAdapter listAdapter;
	/**
	 * Holds the latest search result and stays null until the first search finishes. The adapter,
	 * both click handlers and fillResults all read it.
	 */
	Vector<WeatherLocation> vector;
	WeatherCom weatherCom;
	private View progressBar;
	private EditText editText;
	private ImageView button;
	TextView locationLabel;

	LinearLayout searchResultsLayout;
	ListView listView;
	LayoutInflater inflater;
	Context context;
	int mNum;

	/**
	 * Create a new instance of this fragment, providing "num" as an
	 * argument.
	 */
	static WeatherSearchLocationFragment newInstance(int num) {
		// The "num" argument stored here is read back in onCreate.
		WeatherSearchLocationFragment f = new WeatherSearchLocationFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	/**
	 * When creating, retrieve this instance's number from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an arguments bundle mNum falls back to 1.
		mNum = getArguments() != null ? getArguments().getInt("num") : 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_location_search, container, false);
		// The application context is kept so that later callbacks can still reach preferences and
		// resources.
		context = this.getActivity().getApplicationContext();
		weatherCom = new WeatherCom(context);
		progressBar =  v.findViewById(R.id.progressBar1);
		// The spinner stays hidden until a search starts.
		progressBar.setVisibility(View.GONE);
		searchResultsLayout = (LinearLayout) v.findViewById(R.id.searchResults);

		onResultClickListener = new OnResultClickListener();
		listAdapter = new MyListAdapter();
		listView = (ListView) v.findViewById(R.id.listView1);
		listView.setAdapter(listAdapter);
		// A ListView item click saves the city, the country and a "latitude,longitude" string, and
		// turns off the GPS flag. Result rows built by fillResults use OnResultClickListener
		// instead, which writes the *_MANUAL keys.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (vector != null && vector.size() > 0) {
					WeatherLocation location = vector.elementAt(position);

					// set weather location to this location
					SharedPreferences sharedPrefs = PreferenceManager
							.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = sharedPrefs.edit();

					editor.putString("weatherLocationCity", location.areaName);
					editor.putString("weatherLocationCountry", location.country);
					editor.putString("weatherLocationLatitudeLongitude", location.latitude + ","
							+ location.longitude);
					editor.putBoolean("weatherLocationReceiveFromGPS", false);
					editor.commit();
				}
			}
		});
		editText = (EditText) v.findViewById(R.id.editText1);
		editText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean handled = false;
				// Enter produces both a key-down and a key-up event, so reacting only to
				// ACTION_DOWN starts one search per press. Returning true consumes the event so
				// the EditText does not also handle it.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER))
				{
					search();
					handled = true;
				}
				return handled;
			}
		});

		locationLabel = (TextView) v.findViewById(R.id.locationLabel);
		button = (ImageView) v.findViewById(R.id.buttonSearch);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

		Typeface tf = Typeface.createFromAsset(this.getActivity().getAssets(),
				"fonts/GothamHTF-Book.otf");

		locationLabel.setTypeface(tf);
		editText.setTypeface(tf);

		return v;
	}
	private class OnResultClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The tag is the row position that getView boxed as an Integer.
			int position = (Integer) v.getTag();
			// Checking size against position makes a tap on a row whose match is gone do nothing.
			if (vector != null && vector.size() > position) {
				WeatherLocation location = vector.elementAt(position);

				// set weather location to this location
				SharedPreferences sharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sharedPrefs.edit();

				// The city is the text before the first comma. For "Paris, France" the comma is at
				// index 5, giving "Paris". Without a comma the end index becomes the length, so
				// "Paris" is kept whole.
				int commaPosition = location.areaName.indexOf(',');

				if(commaPosition == -1) {
					commaPosition = location.areaName.length();
				}
				String city = location.areaName.substring(0,commaPosition);

				editor.putString("KEY_WEATHER_LOCATION_CITY_MANUAL", city);
				// The manual location is saved as "zmw:" followed by the match's zmw value.
				editor.putString("KEY_WEATHER_LOCATION_MANUAL", "zmw:"
						+ location.zmw);
				editor.putBoolean("weatherLocationReceiveFromGPS", false);
				editor.commit();

				// After saving, the result rows and the typed text are cleared, leaving only the
				// chosen city on the label.
				searchResultsLayout.removeAllViews();
				searchResultsLayout.setVisibility(View.GONE);
				editText.setText(null);
				locationLabel.setText(city);
				locationLabel.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Shows the saved manual city, or hides the label when that key has never been written, for
	 * example before any selection.
	 */
	public void updateSavedLocation() {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String location = sharedPrefs.getString("KEY_WEATHER_LOCATION_CITY_MANUAL", null);

		if (location != null) {
			locationLabel.setText(location);
			locationLabel.setVisibility(View.VISIBLE);
		}
		else {
			locationLabel.setVisibility(View.GONE);
		}
	}

	public void onResume() {
		updateSavedLocation();

		super.onResume();
	}

	private class MyListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count is zero until a search has produced a vector.
			return vector != null ? vector.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The row is inflated with a null parent because fillResults calls getView with a
				// null parent.
				inflater = getActivity().getLayoutInflater();
				convertView = inflater.inflate(
						R.layout.list_item_location, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.textView1);
			TextView tvLoc = (TextView) convertView
					.findViewById(R.id.textView2);

			WeatherLocation wl = vector.elementAt(position);

			if (position == 0
					&& (vector == null || (vector != null && vector.isEmpty()))) {
				tv.setText(getResources().getString(
						R.string.no_results));
			}
			else {
				tv.setText(wl.areaName);
				// The time zone value goes in the second text view, turned into a String by
				// concatenation.
				tvLoc.setText("" + wl.tz);
			}

			// The position tag is what OnResultClickListener reads to pick the match.
			convertView.setTag(position);
			convertView.setOnClickListener(onResultClickListener);

			return convertView;
		}

	}

	private void search() {
		String str = editText.getText().toString();
		str = str.trim();
		if (str.length() > 0) {
			// The trimmed copy is only used to test for emptiness; the text sent to the search
			// keeps any surrounding spaces.
			launchSearching(editText.getText().toString());
		} else {
			Toast.makeText(getActivity(), context.getResources()
					.getString(R.string.enter_city), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Adds one row per match and a 1-pixel grey divider between neighbouring rows, so n matches
	 * give 2n-1 child views; for example, 3 matches give 5. A null or empty result adds a single
	 * no-results layout instead.
	 */
	private void fillResults() {
		if (vector != null && vector.size() > 0)
            for (int i = 0; i < vector.size(); i++)
            {
		        searchResultsLayout.addView(listAdapter.getView(i, null, null));
			    if (i < vector.size() - 1)
			    {
				    View divider = new View(getActivity());
				    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
				    divider.setLayoutParams(params);
				    divider.setBackgroundColor(0xffaaaaaa);
				    searchResultsLayout.addView(divider);
			    }
            }
		else
        {
	        inflater = getActivity().getLayoutInflater();
	        View noResults = inflater.inflate(
			        R.layout.list_item_location_no_results, null);
		    searchResultsLayout.addView(noResults);
        }

		searchResultsLayout.setVisibility(View.VISIBLE);
		searchResultsLayout.postInvalidate();
	}

	private void launchSearching(String location) {
		AsyncTask<String, Void, Vector<WeatherLocation>> asyncTask = new AsyncTask<String, Void, Vector<WeatherLocation>>() {
			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the lookup. It disables input so that a second
				// search cannot start while one is running, and it empties the previous rows.
				progressBar.setVisibility(View.VISIBLE);
				editText.setEnabled(false);
				button.setEnabled(false);
				searchResultsLayout.removeAllViews();
				searchResultsLayout.setVisibility(View.GONE);
				if (vector != null) {
					vector.clear();
					listAdapter.notifyDataSetChanged();
				}
			}

			@Override
			protected Vector<WeatherLocation> doInBackground(String... params) {
				// Runs on a worker thread; params[0] is the string passed to execute.
				return weatherCom.loadSearchLocation(params[0]);
			}

			@Override
			protected void onPostExecute(Vector<WeatherLocation> result) {
				progressBar.setVisibility(View.INVISIBLE);
				editText.setEnabled(true);
				button.setEnabled(true);

				// The result replaces vector. fillResults then decides between the result rows and
				// the no-results layout, unless the fragment has left its screen meanwhile.
				vector = result;
				listAdapter.notifyDataSetChanged();
				// getActivity is null once the fragment is detached, and fillResults needs the
				// activity to inflate rows and create dividers.
				if (getActivity() != null) {
					fillResults();
				}
			}
		};
		asyncTask.execute(location);
	}

}
