/*
 * Fetches weather data over HTTP and turns the JSON into app objects. downloadFeed returns a URL's
 * body as one string. loadSearchLocation builds an autocomplete query, downloads it and passes the
 * text to parseSearchFeed, which produces WeatherLocation entries. getWeatherUrl builds the
 * conditions-and-forecast URL, and parseFeed maps that response onto a WeatherConditions. The two
 * getMinionWeatherDesc overloads map an icon name to a MinionInfo, and one of them also adjusts
 * the animation by temperature.
 */
package com.alravia.dm2widget.weather;

import android.content.Context;
import android.util.Log;

import com.alravia.dm2widget.MinionInfo;
import com.alravia.dm2widget.R;
import com.alravia.dm2widget.UpdateWidgetBitmapService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Vector;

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

public class WeatherCom {
	Context context;

	public WeatherCom(Context context) {
		this.context = context;
	}

	/**
	 * Returns the response body with its line breaks removed, because readLine drops them and
	 * lines are appended directly. A non-200 status or a caught failure yields whatever was read
	 * so far, which is an empty string if nothing was read.
	 */
	static String downloadFeed(String uri) {
		StringBuilder builder = new StringBuilder();

		HttpClient client = new DefaultHttpClient();

		HttpGet httpGet = new HttpGet(uri);
		try {
			HttpResponse response = client.execute(httpGet);

			StatusLine statusLine = response.getStatusLine();

			int statusCode = statusLine.getStatusCode();

			// Only a 200 response is read; any other status is logged and leaves the builder
			// empty.
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();

				InputStream content = entity.getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));

				String line;

				try {
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Runs even when reading stops on an IOException, and closing the reader also
					// closes the entity stream.
					reader.close();
				}
			} else {
				Log.e("json", "Failed to download file " + uri);

			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs after both success and the caught exceptions, releasing the client's connections.
		client.getConnectionManager().shutdown();

		return builder.toString();
	}

	public static String loadWeatherJSON() {
		return null;
	}

	
	
	public Vector<WeatherLocation> loadSearchLocation(String location) {
		Vector<WeatherLocation> l = null;

		StringBuilder b = new StringBuilder();

		b.append("http://autocomplete.wunderground.com/aq?query=");
		// The search text is URL-encoded so that spaces and symbols survive in the query string.
		b.append(URLEncoder.encode(location));

		Log.d("loadSearchLocation", b.toString());

		// An empty download makes the tokener throw, so parseSearchFeed and this method then
		// return null.
		String json = this.downloadFeed(b.toString());

		l = this.parseSearchFeed(json);

		return l;
	}

	/**
	 * Returns an empty vector when the top level is not an object or has no RESULTS array. Returns
	 * null when the text is not valid JSON. Otherwise entries keep the feed's order.
	 */
	private Vector<WeatherLocation> parseSearchFeed(String feed) {
		JSONTokener tokener = new JSONTokener(feed);
		Vector<WeatherLocation> searchResults = new Vector<WeatherLocation>();
		try {
			Object o = tokener.nextValue();

			if (o instanceof JSONObject) {
				JSONObject main = (JSONObject) o;
				if (main != null) {

					JSONArray results = main.optJSONArray("RESULTS");
					if (results != null) {
						for (int i = 0; i < results.length(); i++) {
							JSONObject res = results.optJSONObject(i);
							String areaName = res.optString("name");
							String zmw = res.optString("zmw");
							String tz = res.optString("tz");
							// Skips entries whose tz is the literal MISSING; absent fields come
							// back from optString as empty strings.
							if (!"MISSING".equals(tz)) {
								// The constructor takes the time zone before zmw, which differs
								// from the order the fields are read in.
								WeatherLocation l = new WeatherLocation(
										areaName, tz, zmw);
								searchResults.add(l);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			searchResults = null;
		}
		return searchResults;
	}
	
	/**
	 * location is appended without encoding, between the API key from resources and ".json". For
	 * example, "abc" yields a URL ending in /conditions/forecast/q/abc.json.
	 */
	public static String getWeatherUrl(Context context, String location) {
		String s = "http://api.wunderground.com/api/";
		s += context.getResources().getString(R.string.weather_com_api_key);
		s += "/conditions/forecast/q/" + location + ".json";
		return s;
	}
	
	/**
	 * Sets only the fields whose JSON is present and leaves the rest null. Returns null only for
	 * invalid JSON; a top level that is not an object gives a WeatherConditions with every field
	 * null.
	 */
	public static WeatherConditions parseFeed(String feed) {
		
		WeatherConditions w = new WeatherConditions();

		JSONTokener tokener = new JSONTokener(feed);
		
		try {
			Object o = tokener.nextValue();

			if (o instanceof JSONObject) {
				JSONObject main = (JSONObject) o;
				if (main != null) {

					JSONObject currentObservation = main.optJSONObject("current_observation");
					if (currentObservation != null) {
						
						JSONObject displaylocation = currentObservation.optJSONObject("observation_location");
						if(displaylocation!=null) {
							
							w.city = displaylocation.optString("city");
							if(w.city!=null) {
								// Cuts the city at its first comma, so "Springfield, IL" becomes
								// "Springfield". A comma at index 0 is ignored because ix must be
								// positive.
								int ix = w.city.indexOf(',');
								if(ix>0)
									w.city = w.city.substring(0,ix);
							}
						}
						
						
						 // optInt gives 0 when the field is missing or not numeric, so a missing
						 // reading shows as "0" rather than null.
						 w.tempCurrentF = ""+currentObservation.optInt(
								"temp_f");
						 w.tempCurrentC = ""+currentObservation.optInt("temp_c");
						
						 w.description = currentObservation.optString("weather");
						 
						 String iconUrl = currentObservation.optString("icon_url");
						 
						 // Icon name is the file name of the icon URL without its extension
						 String iconName = null;
						 try {
							 // Removes the last four characters, which assumes a dot and a
							 // three-letter extension, so "icons/rain.gif" gives "rain". An empty
							 // or very short URL throws, which leaves iconName null.
							 iconName = iconUrl.substring(iconUrl.lastIndexOf('/') + 1, iconUrl.length() - 4);
						 }
						 catch(IndexOutOfBoundsException  e) {
						 }
						 w.iconName = iconName;
					}
					
					JSONObject forecast = main.optJSONObject("forecast");
					if (forecast != null) {
						JSONObject simpleforecast = forecast.optJSONObject("simpleforecast");
						if (simpleforecast != null) {
							JSONArray forecastday = simpleforecast.optJSONArray("forecastday");
							if(forecastday!=null) {
								// Only the first forecastday entry supplies the high and low, and
								// optString keeps them as text.
								JSONObject fd = forecastday.optJSONObject(0);
								if(fd!=null) {
									JSONObject high = fd.optJSONObject("high");
									if(high!=null) {
										w.tempMaxF = high.optString("fahrenheit");
										w.tempMaxC = high.optString("celsius");
									}
									JSONObject low = fd.optJSONObject("low");
									if(low!=null) {
										w.tempMinF = low.optString("fahrenheit"); 
										w.tempMinC = low.optString("celsius");
									}
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			w = null;
		}

		return w;
	}
	
	

	/**
	 * Temperature adjusts the animation. Below 10°C it becomes the scarf unless it is the umbrella
	 * or thunder. At 23°C or above, waiting becomes ice cream. In between, ice cream becomes
	 * waiting. Example: "sunny" maps to ice cream, but at 15°C it becomes waiting.
	 */
	public static MinionInfo getMinionWeatherDesc(String iconUrlName, String defaultName, int tempCelcius) {

		// Gets the base mapping first; the temperature rules below change only its animationNr,
		// never its name.
		MinionInfo m = getMinionWeatherDesc(iconUrlName, defaultName);
		
		// Integer.MAX_VALUE means no temperature is known
		if(tempCelcius!=Integer.MAX_VALUE) {
			// The edges work like this: 9 gives the scarf, 10 falls in the middle band, and 23
			// counts as warm.
			if(tempCelcius<10) {
				if(m.animationNr!=UpdateWidgetBitmapService.ANIMATION_WEATHER_UMBRELLA&&m.animationNr!=UpdateWidgetBitmapService.ANIMATION_WEATHER_THUNDER2)
					m.animationNr = UpdateWidgetBitmapService.ANIMATION_WEATHER_SCARF;
			} else if(tempCelcius>=23) {
				if(m.animationNr==UpdateWidgetBitmapService.ANIMATION_WAITING)
					m.animationNr = UpdateWidgetBitmapService.ANIMATION_WEATHER_ICECREAM;
			} else {
				if(m.animationNr==UpdateWidgetBitmapService.ANIMATION_WEATHER_ICECREAM)
					m.animationNr = UpdateWidgetBitmapService.ANIMATION_WAITING;
			}
		}
		
		return m;
	}
	
	
	/**
	 * Returns the name and animation of the first conditionsStrings row that contains the icon
	 * name, falling back to defaultName and the waiting animation.
	 */
	public static MinionInfo getMinionWeatherDesc(String iconUrlName, String defaultName) {

		String det = defaultName;
		
		// A null, empty or unmatched icon name keeps the waiting animation and the default name.
		int animationNr = UpdateWidgetBitmapService.ANIMATION_WAITING;
		
		// Each row is a list of icon names joined by semicolons and tested with contains, so a
		// fragment such as "sun" also matches row 0.
		String[] conditionsStrings = new String[] {
				"clear;mostlysunny;nt_mostlysunny;nt_sunny;sunny;nt_hazy;hazy",
				"chancerain;chancesleet;nt_chancerain;nt_chancesleet;nt_rain;nt_sleet;rain;sleet",
				"chanceflurries;chancesnow;flurries;nt_chanceflurries;nt_chancesnow;nt_flurries;nt_snow;snow",
				"fog;nt_fog;cloudy",
				"mostlycloudy;nt_clear;nt_cloudy;nt_mostlycloudy;nt_partlycloudy;nt_partlysunny;partlycloudy;partlysunny",
				"chancetstorms;nt_chancetstorms;nt_tstorms;tstorms"
		};
		
		// Indexed in step with conditionsStrings; on a match, the name is taken from here instead
		// of defaultName.
		String[] minionStringIds = new String[] {
				"",
				"",
				"",
				"",
				"",
				"",
				""
		};
		
		// Animation for each row; rows 3 and 4, the fog/cloudy row and the mostly-cloudy row, both
		// map to waiting.
		int[] minionAnimationIds = new int[] {
				UpdateWidgetBitmapService.ANIMATION_WEATHER_ICECREAM,
				UpdateWidgetBitmapService.ANIMATION_WEATHER_UMBRELLA,
				UpdateWidgetBitmapService.ANIMATION_WEATHER_SCARF,
				UpdateWidgetBitmapService.ANIMATION_WAITING,
				UpdateWidgetBitmapService.ANIMATION_WAITING,
				UpdateWidgetBitmapService.ANIMATION_WEATHER_THUNDER2,
		};
		
		

		if (iconUrlName != null && !"".equals(iconUrlName)) {
			boolean found = false;
			int i = 0;
			while (!found && i < conditionsStrings.length) {
				// This is a substring test and the first matching row wins. For example, "cloudy"
				// matches row 3, not row 4, and "nt_rain" matches row 1, giving the umbrella.
				if (conditionsStrings[i].contains(iconUrlName)) {
					det = minionStringIds[i];
					found = true;
					animationNr = minionAnimationIds[i];
				}
				i++;
			}
		}

		return new MinionInfo(det, animationNr);
	}
}
