/*
 * Builds a search URL from the query, fetches it with WeatherCom.downloadFeed and turns the JSON
 * answer into WeatherLocation entries. The answer is read as an object whose search_api.result
 * array holds one object per place. The area name and country come wrapped in arrays, while
 * latitude and longitude are plain fields.
 */
package com.alravia.dm2widget.weather;

import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Place search: a name, or "lat,lon", gives places with area name, country, latitude and
 * longitude. Returns null when the answer can't be read.
 */
public class WorldWeatherOnline {
	Context context;

	public WorldWeatherOnline(Context context) {
		this.context = context;
	}

	public Vector<WeatherLocation> loadSearchLocation(String location) {
		String url = "http://api.worldweatheronline.com/free/v1/search.ashx?format=json&q="
				+ URLEncoder.encode(location);
		Log.d("loadSearchLocation", url);
		return parseSearchFeed(WeatherCom.downloadFeed(url));
	}

	private static Vector<WeatherLocation> parseSearchFeed(String feed) {
		Vector<WeatherLocation> searchResults = new Vector<WeatherLocation>();
		try {
			Object o = new JSONTokener(feed).nextValue();
			// If the top-level value is not an object, or search_api or result is missing, the
			// result is an empty list rather than null. Only a JSON syntax error, or a result
			// element that is not an object, leads to null.
			JSONObject searchApi = o instanceof JSONObject ? ((JSONObject) o).optJSONObject("search_api") : null;
			JSONArray results = searchApi != null ? searchApi.optJSONArray("result") : null;
			for (int i = 0; results != null && i < results.length(); i++) {
				JSONObject res = results.getJSONObject(i);
				searchResults.add(new WeatherLocation(firstValue(res, "areaName"),
						firstValue(res, "country"), res.optString("latitude"),
						res.optString("longitude")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			searchResults = null;
		}
		return searchResults;
	}

	/** Reads fields given as [{"value": "..."}]. */
	private static String firstValue(JSONObject res, String name) {
		JSONArray values = res.optJSONArray(name);
		JSONObject first = values != null ? values.optJSONObject(0) : null;
		// An absent field, an empty array, or a first element without a value all give an empty
		// string, so a place is still listed with its coordinates.
		return first != null ? first.optString("value") : "";
	}
}
