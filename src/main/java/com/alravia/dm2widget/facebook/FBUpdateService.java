/*
 * Background service that downloads a page's RSS feed over HTTP, parses it with SAXXMLParser, and
 * stores the first item as a single FBWall row. It then asks every MyWidgetProvider widget to
 * reload its facebook list. The work runs on a Timer thread, scheduled at once and hourly after
 * that, but the task calls stopSelf at the end of each run, which leads onDestroy to cancel the
 * timer. The task reads the context field, which onCreate sets before scheduling it.
 */
package com.alravia.dm2widget.facebook;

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
import com.alravia.dm2widget.facebook.model.MinionsFeedModel;
import com.alravia.dm2widget.facebook.parser.SAXXMLParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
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

public class FBUpdateService extends Service {

	/** Prefs key for saving the max id across sessions. */
	public static final String PREFS_KEY_MAX_ID = "PREFS_KEY_MAX_ID";

	public static final String LOG = "FBUpdateService";
	Context context;

	Timer timer;
	/**
	 * Runs on the Timer's own thread, so the network and database work happen off the main thread.
	 */
	TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {
			String url = "https://www.facebook.com/feeds/page.php?format=rss20&id=116750598347194";
			String feed = downloadFeed(url);
			// A failed download or a feed with no items parses to an empty list: nothing is stored.
			List<MinionsFeedModel> items = SAXXMLParser.parse(feed);
			if (!items.isEmpty()) {

				// Only the first parsed item is stored; the parser's order decides which one that
				// is.
				MinionsFeedModel model = items.get(0);

				saveMinionsFeed(model);
				// Records the refresh time under the KEY_LAST_UPDATE_FACEBOOK key, and only when
				// an item was actually saved.
				RefresherService.saveLastUpdateTime(context, "KEY_LAST_UPDATE_FACEBOOK");
				notifyWidget();
			}

			// Ends the service after every attempt, whether or not anything was saved; onDestroy
			// then cancels the hourly repeat.
			stopSelf();
		}

	};

	/**
	 * 60 × 60 × 1000 = 3,600,000 ms, one hour.
	 */
	private static final long REFRESH = 60 * 60 * 1000;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		context = this;

		timer = new Timer();
		// A delay of 0 runs the first fetch straight away on the timer thread.
		timer.schedule(timerTask, 0L, REFRESH);

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (timer != null)
			timer.cancel();

		super.onDestroy();
	}

	/**
	 * Returns an empty string on a non-200 status or a caught exception; lines are joined with no
	 * separator, so "<a>\n<b>" becomes "<a><b>".
	 */
	private static String downloadFeed(String uri) {
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(uri);
		try {
			HttpResponse response = client.execute(get);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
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
		}
		// Runs after both the success and the caught-exception paths, so the client's connections
		// are released either way.
		client.getConnectionManager().shutdown();
		return builder.toString();
	}

	/**
	 * Expects a JSON object with an "entries" array and upserts each object element by its "id",
	 * updating a matching row or inserting when the update changed none; non-object elements are
	 * skipped.
	 */
	private void parseFeed(String json) {
		Log.d(LOG, "parseFeed");

		JSONTokener tk = new JSONTokener(json);

		FBDbAdapter dbHelper = new FBDbAdapter(context);
		try {
			dbHelper.open();

			try {
				Object obj = tk.nextValue();

				if (obj instanceof JSONObject) {
					JSONObject jobj = (JSONObject) obj;

					String updated = jobj.optString("updated");
					Log.d(LOG, "updated=" + updated);

					JSONArray results = jobj.optJSONArray("entries");

					int resLen = results.length();
					if (resLen > 0) {

						for (int i = 0; i < resLen; i++) {
							JSONObject item = results.optJSONObject(i);
							if (item != null) {
								String alternate = item.optString("alternate");
								String cur_id = item.optString("id");
								String published = item.optString("published");
								String text = item.optString("content");

								Log.d(LOG, "createFB wall entry=" + cur_id);

								if (dbHelper.updateEntry(cur_id, published,
										alternate, text) == 0) {
									dbHelper.createEntry(cur_id, published,
											alternate, text);
								}

							}
						}

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			dbHelper.close();
		} catch (SQLException e) {

			e.printStackTrace();
		}

	}

	private void saveMaxId(long id) {
		Log.d(LOG, "saveMaxId = " + id);
		// Ids of zero or below are not stored; commit writes the preference synchronously.
		if (id > 0) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putLong(PREFS_KEY_MAX_ID, id);
			prefsEditor.commit();
		}
	}

	private void notifyWidget() {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context.getApplicationContext());

		ComponentName thisWidget = new ComponentName(context,
				MyWidgetProvider.class);
		// Covers every placed instance of MyWidgetProvider; an empty array means there is nothing
		// to refresh.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,
				R.id.facebookListView);
	}

	private void saveMinionsFeed(MinionsFeedModel model) {
		FBDbAdapter dbHelper = new FBDbAdapter(context);
		try {
			dbHelper.open();

			String alternate = model.getLink();
			// A fixed id means that after the first insert, every later save updates that same
			// row, so this path keeps one entry in the table.
			String cur_id = "1337";
			// The date is stored as the decimal text of a long.
			String published = model.getDateLong() + "";
			String text = model.getDescription();

			Log.d(LOG, "createFB wall entry=" + cur_id+ " " + text);

			if (dbHelper.updateEntry(cur_id, published, alternate, text) == 0) {
				dbHelper.createEntry(cur_id, published, alternate, text);
			}

			dbHelper.close();
		} catch (SQLException e) {

			e.printStackTrace();
		}

	}

}
