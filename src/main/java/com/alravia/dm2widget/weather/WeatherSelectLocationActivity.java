/*
 * Lets the user search for a weather location through WorldWeatherOnline and pick one from a
 * ListView; tapping a match saves it and closes the activity. The search text is either typed or
 * filled in by the GPS button as "latitude,longitude" from GPSTracker. launchSearching disables
 * the inputs, fetches matches on a worker thread and stores them in vector. It then notifies
 * MyListAdapter, which draws one row per match, or a single no-results row when the result is
 * empty.
 */
package com.alravia.dm2widget.weather;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alravia.dm2widget.R;

import java.util.Vector;

public class WeatherSelectLocationActivity extends Activity {

	MyListAdapter listAdapter;
	/**
	 * Stays null until the first search finishes, so the list starts with no rows.
	 */
	Vector<WeatherLocation> vector;
	WorldWeatherOnline wwo;
	private View progressBar;
	private EditText editText;
	private Button button;
	private Button buttonGPS;
	/**
	 * A new tracker is created on each GPS button press and stopped again in the same handler.
	 */
	GPSTracker gps;

	ListView listView;
	LayoutInflater inflater;
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		setContentView(R.layout.weather_select_location_activity);
		inflater = getLayoutInflater();
		wwo = new WorldWeatherOnline(this);
		progressBar = findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);

		listAdapter = new MyListAdapter();
		listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// When the result is empty, the only row is the no-results row, and this size
				// check makes tapping it do nothing.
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
					// The manual location is stored as the coordinate pair "latitude,longitude",
					// and the manual city is stored as the full area name.
					editor.putString("KEY_WEATHER_LOCATION_MANUAL", location.latitude + "," + location.longitude);
					editor.putString("KEY_WEATHER_LOCATION_CITY_MANUAL", location.areaName);
					editor.commit();


					// Closes the activity once the choice has been committed.
					WeatherSelectLocationActivity.this.finish();
				}
			}
		});
		editText = (EditText) findViewById(R.id.editText1);

		button = (Button) findViewById(R.id.buttonSearch);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

		buttonGPS = (Button) findViewById(R.id.buttonGPS);
		buttonGPS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// create class object
				gps = new GPSTracker(WeatherSelectLocationActivity.this);

				// check if gps found location
				if (gps.canGetLocation()) {
					double latitude = gps.getLatitude();
					double longitude = gps.getLongitude();

					// For example, a latitude of 48.85 and a longitude of 2.35 become
					// "48.85,2.35", which is then searched as text.
					editText.setText(latitude + ","
							+ longitude);

				} else {
					// can't get location
					// GPS or Network is not enabled
					// Ask user to enable GPS/network in settings
					gps.showSettingsAlert();
				}

				gps.stopUsingGPS();
				search();
			}
		});
	}

	private void search() {
		String str = editText.getText().toString();
		str = str.trim();
		if (str.length() > 0) {
			// Only the emptiness test uses the trimmed text; the untrimmed field text is what gets
			// searched.
			launchSearching(editText.getText().toString());
		} else {
			Toast.makeText(getApplicationContext(), context.getResources()
					.getString(R.string.enter_city), Toast.LENGTH_LONG).show();
		}
	}

	private void launchSearching(String location) {
		AsyncTask<String, Void, Vector<WeatherLocation>> asyncTask = new AsyncTask<String, Void, Vector<WeatherLocation>>() {
			@Override
			protected void onPreExecute() {
				progressBar.setVisibility(View.VISIBLE);
				editText.setEnabled(false);
				button.setEnabled(false);
				// All three inputs stay disabled until onPostExecute re-enables them, so searches
				// do not overlap.
				buttonGPS.setEnabled(false);
			}

			@Override
			protected Vector<WeatherLocation> doInBackground(String... params) {
				// Runs on a worker thread; params[0] is the string passed to execute.
				return wwo.loadSearchLocation(params[0]);
			}

			@Override
			protected void onPostExecute(Vector<WeatherLocation> result) {
				progressBar.setVisibility(View.INVISIBLE);
				editText.setEnabled(true);
				button.setEnabled(true);
				buttonGPS.setEnabled(true);

				vector = result;
				// The ListView rebuilds its rows from the adapter after this notification.
				listAdapter.notifyDataSetChanged();
			}
		};
		asyncTask.execute(location);
	}

	private class MyListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// An empty result still has its one no-results row.
			return vector != null ? Math.max(1, vector.size()) : 0;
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
				// Uses the inflater stored in onCreate.
				convertView = inflater.inflate(
						R.layout.list_item_location, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.textView1);
			TextView tvLoc = (TextView) convertView
					.findViewById(R.id.textView2);

			// For an empty result wl stays null and the no-results branch below sets the text.
			WeatherLocation wl = vector.isEmpty() ? null : vector.elementAt(position);

			if (position == 0
					&& (vector == null || (vector != null && vector.isEmpty()))) {
				tv.setText(getResources().getString(
						R.string.no_results));
			} else {

				// A match shows "areaName, country" on the first line and "latitude, longitude" on
				// the second.
				tv.setText(wl.areaName + ", " + wl.country);
				tvLoc.setText(wl.latitude + ", " + wl.longitude);
			}
			return convertView;
		}

	}
}
