/*
 * Downloads a JSON array of tweets from the feed backend, stores it and refreshes the widget list.
 * onCreate starts a Timer whose task runs at once. The task fetches the body, and if it is not
 * empty, wraps it as {"statuses": ...} and upserts each status through TwitterDbAdapter. It then
 * records the update time and tells every MyWidgetProvider instance that twitterListView changed.
 * The task ends with stopSelf, and onDestroy cancels the timer.
 */
package com.alravia.dm2widget.twitter;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alravia.dm2widget.MyWidgetProvider;
import com.alravia.dm2widget.R;
import com.alravia.dm2widget.RefresherService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TwitterUpdateService extends Service {

	Timer timer;
	Context context;
	public static final String LOG = "TwitterUpdateService";
	/**
	 * Timer period in milliseconds: 1000 * 60 * 60 = 3,600,000.
	 */
	private static final long REFRESH = 1000 * 60 * 60; // 1 hour
	/**
	 * Preference key under which saveMaxId stores the feed's max_id.
	 */
	public static final String PREFS_KEY_MAX_ID = "PREFS_KEY_MAX_ID";

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		// The field is kept so the timer task, which runs on the timer's own thread, can reach
		// preferences and the database.
		context = this;
		// Fire the timer
		timer = new Timer();
		// A delay of 0 makes the first download start at once.
		timer.schedule(timerTask, 0, REFRESH);
		super.onCreate();
	}

	// Downloads the tweets, stores them and refreshes the widget
	TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			long lastId = prefs.getLong(PREFS_KEY_MAX_ID, 0);
			String url = "http://feed-backend.example/feeds/twitter.php";
			String tweets  = downloadFeed(url);
			// An empty string means the download failed or returned nothing. In that case the
			// database, the last-update time and the widget are all left alone.
			if (!tweets.isEmpty()) {
				parseFeed(tweets);
				RefresherService.saveLastUpdateTime(context, "KEY_LAST_UPDATE_TWITTER");
				notifyWidget();
			}
			stopSelf();
		}
	};

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the response body joined line by line, or an empty string when the status is not 200
	 * or any IOException is thrown. ClientProtocolException is an IOException but is caught first.
	 * It can only come from execute, before anything is appended.
	 */
	private static String downloadFeed(String uri) {
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(uri);
		try {
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						content));
				String line;
				while ((line = reader.readLine()) != null) {
					// readLine drops the line breaks, which the JSON parsing does not need.
					builder.append(line);
				}
				reader.close();
			} else {
				Log.e("json", "Failed to download file");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// A body cut off by the error is not returned.
			builder.setLength(0);
		}
		// This is reached on every path, because both exception types are caught above.
		client.getConnectionManager().shutdown();
		return builder.toString();
	}

	private void parseFeed(String response) {
		Log.d(LOG, "parseFeed");
		// The backend sends a bare array. Wrapping it makes nextValue return a JSONObject with the
		// array under "statuses".
		response = "{\"statuses\":"+response+"}";
		JSONTokener json = new JSONTokener(response);
		TwitterDbAdapter dbHelper = new TwitterDbAdapter(this.context);
		try {
			dbHelper.open();
			try {
				// Malformed JSON throws JSONException here. It is caught below, and the database
				// is still closed afterwards.
				Object obj = json.nextValue();
				if (obj instanceof JSONObject) {
					JSONObject twitterStatus = (JSONObject) obj;
					long maxId = twitterStatus.optLong("max_id");
					Log.d(LOG, "maxId="+maxId);
					JSONArray statuses = twitterStatus.optJSONArray("statuses");
					int len = 0;
					if (statuses != null)
						len = statuses.length();
					String created_at;
					long id;
					String text;
					if (len > 0) {
						for (int i = 0; i < len; i++) {
							JSONObject twitterFeed = statuses.optJSONObject(i);
							if (twitterFeed != null) {
								created_at = twitterFeed.optString("created_at");
								id = 0;
								try {
									// A missing or non-numeric id_str leaves id at 0, and the id>0
									// check then skips that status.
									id = Long.parseLong(twitterFeed.optString("id_str"));
								} catch (NumberFormatException e) {
									// ignore
								}
								text = twitterFeed.optString("text");
								if (id>0) {
									// Update first, insert only if no row changed. A tweet already
									// stored gets its text and date overwritten, and an unseen id
									// gets a new row, so repeated downloads never duplicate a
									// tweet.
									if (dbHelper.updateTweet(id, text, created_at) == 0) {
										long r =dbHelper.createTweet(id, text, created_at); 
										Log.d(LOG, "createTweet="+r);
									}
								}
							}
						}
						// Reached only when the array has at least one element.
						saveMaxId(maxId);
					}
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			// If open() throws SQLException, this close is skipped and the error is only printed.
			dbHelper.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void saveMaxId(long maxId) {
		Log.d(LOG, "saveMaxId = "+maxId);
		// A maxId of zero or below leaves the stored value unchanged.
		if (maxId > 0) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(PREFS_KEY_MAX_ID, maxId);
			editor.commit();
		}
	}

	private void notifyWidget() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
		ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
		// Covers every placed instance of MyWidgetProvider. Each one's factory then gets
		// onDataSetChanged and reloads from the database.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		appWidgetManager.notifyAppWidgetViewDataChanged(allWidgetIds,
				R.id.twitterListView);
	}
}
