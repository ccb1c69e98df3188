/*
 * Fetches current weather for either the device's GPS position or a manually stored location, then
 * hands the result to the widget. onCreate sets up the contexts and the GPS tracker, reads the
 * refresh interval from default preferences and schedules timerTask, which relies on those fields
 * being set first. The task calls loadWeatherData, which builds the URL through WeatherCom,
 * downloads it with downloadFeed and parses it with WeatherCom.parseFeed into static fields. On
 * success saveLastWeatherData writes those fields back to preferences and MyWidgetProvider starts
 * an animation; on failure it shows a warning image. The class also holds a JSON parser for a
 * data/current_condition feed layout, a tab-separated asset loader for condition codes and a
 * lookup from icon symbol names to animations.
 */
package com.alravia.dm2widget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alravia.dm2widget.weather.GPSTracker;
import com.alravia.dm2widget.weather.WeatherCom;
import com.alravia.dm2widget.weather.WeatherConditions;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.StringTokenizer;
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

public class WeatherUpdateService extends Service {

	private static final String LOG = "WeatherUpdateService";
	/**
	 * Maps condition code strings to day icon names; it is filled by createIconParams and stays
	 * empty if the asset has no data rows.
	 */
	HashMap iconHashMap;
    int[] ccCodes;
    String[] ccDayIconNames;
    

    /**
     * context is the application context and mContext the service itself; both are assigned in
     * onCreate before the timer is scheduled.
     */
    Context context;
    Context mContext;
    private static final String TEMP_UNKNOWN = "?";
    private static final String ICON_UNKNOWN = "ic_launcher";
	public boolean isRunning;
	/**
	 * These statics are shared by every instance in the process, so values from one fetch remain
	 * visible to later ones until overwritten.
	 */
	static String temperatures = TEMP_UNKNOWN;
	static String weatherCode = ICON_UNKNOWN;
	static String temperatureCurrentC = "";
	static String temperatureCurrentF = "";
    static int weatherIconResId = 0;
    
	static String weatherDesc = "";
	static String weatherIconUrl = null;
	
	
	/**
	 * Set in loadWeatherData: true only when the unit preference is exactly "C", and false for the
	 * default "F" or any other value.
	 */
	boolean celsius = false;
	
	
	static String loadedLocation = "";
	static String temperatureMinC = "";
	static String temperatureMaxC = "";
	static String temperatureMinF = "";
	static String temperatureMaxF = "";
	
	Timer timer;
	GPSTracker gps;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		Log.i(LOG, "WeatherUpdateService onStart");
		context = getApplicationContext();
		mContext = this;
		gps = new GPSTracker(mContext);
		
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The preference holds hours as text and falls back to "24" when unset.
        String refString = sharedPrefs.getString("weather_refresh_list_preference", "24");
        
        Log.d(LOG, "refString=" + refString);
        try {
        	// Converts hours to milliseconds, e.g. "24" gives 24*60*60*1000 = 86,400,000 ms and
        	// "3" gives 10,800,000 ms; any non-numeric text drops to the 24-hour value in the
        	// catch.
        	REFRESH_FREQUENCY = Long.parseLong(refString)*60*60*1000;
        } catch(NumberFormatException nfe) {
        	REFRESH_FREQUENCY = 24*60*60*1000; // default to 24 hours
        }

		
		timer = new Timer();
		// A delay of 0 runs the first fetch at once on the Timer's own thread. Because the task
		// ends with stopSelf and onDestroy cancels the timer, the repeat period only comes into
		// play if the service is still alive when the next run is due.
		timer.schedule(timerTask, 0, REFRESH_FREQUENCY);
	}

	/**
	 * Field initialisers run at construction, before onCreate, and onCreate reassigns this on both
	 * the parse and the fallback path, so this starting value is replaced before the timer is
	 * scheduled.
	 */
	private long REFRESH_FREQUENCY = 15000;
	
	
	/**
	 * Built when the service is constructed but only reads context and mContext when run, by which
	 * time onCreate has set them.
	 */
	TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			Log.i(LOG, "timerTask");
      		// Only a successful load saves the values and records the KEY_LAST_UPDATE_WEATHER
      		// time; a failure leaves the saved data untouched and shows the warning drawable.
      		if (loadWeatherData()) {
      			saveLastWeatherData();
     			RefresherService.saveLastUpdateTime(context, "KEY_LAST_UPDATE_WEATHER");
     			Log.i(LOG, "startCurrentWeatherAnimation");
      			MyWidgetProvider.startCurrentWeatherAnimation(mContext);
      		}
      		else {
      			MyWidgetProvider.setWarningImage(context, R.drawable.minions_title_home);
      		}
            // Cleared on both paths, so the provider's refreshing flag ends whether or not the
            // fetch worked.
            MyWidgetProvider.renderIsRefreshing = false;
     		stopSelf();
		}
		
	};
	
	@Override
	public void onDestroy() {
		Log.i(LOG, "WeatherUpdateService onDestroy");
		isRunning = false;
		// Guards the cancel in case the timer was never created; cancelling stops any further
		// scheduled runs.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		Log.i(LOG, "WeatherUpdateService onLowMemory");
		super.onLowMemory();
	}
	
	/**
	 * Holds the most recent downloaded body; it is overwritten on each load.
	 */
	String feed = null;

    /** 
     * @return true if successful, false otherwise
     */
    private boolean loadWeatherData() {
    	boolean ret = true;
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	    // Defaults to true, so GPS is used unless the user has switched it off.
	    boolean gpsPrefered = sharedPrefs.getBoolean("weatherLocationReceiveFromGPS", true);
	    
	    
    	if (gpsPrefered) {
    		// Asks the tracker for a fresh fix before canGetLocation and the coordinates are read.
    		gps.getLocation();
            // check if GPS enabled 
            if(gps.canGetLocation()){
                 
                double latitude = gps.getLatitude();
                double longitude = gps.getLongitude();
                // Sent as "lat,lon", e.g. 48.1 and 11.5 give "48.1,11.5".
                weatherLocation = latitude+","+longitude;
                Log.i("loadWeatherData", "GPS!!!!  " + weatherLocation);
            }
            else {
            	// A null location skips the download entirely and makes the method return false.
            	weatherLocation = null;
            }
    		
    	}
    	else {
    		weatherLocation = sharedPrefs.getString("KEY_WEATHER_LOCATION_MANUAL", null);
    		if (weatherLocation != null) {
    			// The manual city is read only when a manual location exists; otherwise
    			// weatherCity keeps its previous value.
    			weatherCity = sharedPrefs.getString("KEY_WEATHER_LOCATION_CITY_MANUAL", null);
    		}
    	}
    	
    	if (weatherLocation != null) {
			String url = WeatherCom.getWeatherUrl(context, weatherLocation);
	
	        // The statics are first reloaded from the values saved by saveLastWeatherData; on a
	        // failed download or parse they keep these saved values, while a successful parse
	        // replaces them.
	        temperatureMinC = sharedPrefs.getString("weatherTempMinC", "");
	        temperatureMaxC = sharedPrefs.getString("weatherTempMaxC", "");
	        temperatureCurrentC = sharedPrefs.getString("weatherTempCurrentC", "");

	        temperatureMinF = sharedPrefs.getString("weatherTempMinF", "");
	        temperatureMaxF = sharedPrefs.getString("weatherTempMaxF", "");
	        temperatureCurrentF = sharedPrefs.getString("weatherTempCurrentF", "");

	        weatherCode = sharedPrefs.getString("weatherCode", ICON_UNKNOWN);
	        weatherDesc = sharedPrefs.getString("weatherDesc", "");
	        weatherIconUrl = sharedPrefs.getString("weatherIconUrl", "");
	        celsius = "C".equals(sharedPrefs.getString("weather_degree_units_preference", "F"));
	        
	        if (weatherIconUrl != null) {
	        	// The id is resolved from the stored name here, and again from the fresh icon name
	        	// parsed below. getIdentifier returns 0 when no drawable has that name.
	        	weatherIconResId = getResources().getIdentifier(weatherIconUrl, "drawable", getPackageName());
	        }
	        
	
	        Log.d(LOG, "URL=" + url);
	        Log.d(LOG, "temps=" + temperatureMinC + ", " + temperatureMaxC + ", " + temperatureCurrentC + ", " + weatherCode);
	
	        feed = downloadFeed(url);    	
	        Log.d(LOG, "feed downloaded " + feed +  " " + weatherLocation);
	
	        // downloadFeed returns an empty string rather than null on a non-200 status or an I/O
	        // error, so the length test is what catches a failed download.
	        if ((feed == null) || (feed.length() <= 0)) {
	        	ret = false;
	        }
	        else {
			    WeatherConditions weatherConditions = WeatherCom.parseFeed(feed);
			    Log.i("weatherConditions", "weatherConditions=" + weatherConditions);
			    
			    // WeatherCom.parseFeed returning null marks the feed as unusable, and the stored
			    // values above stay as loaded.
			    if (weatherConditions == null) {
			    	ret = false;
			    }
			    else {
			    	temperatureCurrentC = weatherConditions.tempCurrentC;
			    	temperatureMinC = weatherConditions.tempMinC;
			    	temperatureMaxC = weatherConditions.tempMaxC;
			    	
			    	temperatureCurrentF = weatherConditions.tempCurrentF;
			    	temperatureMinF = weatherConditions.tempMinF;
			    	temperatureMaxF = weatherConditions.tempMaxF;
			    	
			    	weatherDesc = weatherConditions.description;
			    	weatherIconUrl = weatherConditions.iconName;
			    	// A null icon name yields 0 instead of calling getIdentifier.
			    	weatherIconResId = weatherIconUrl != null ? getResources().getIdentifier(weatherIconUrl, "drawable", getPackageName()) : 0;
			    	// Only GPS mode takes the city from the feed and stores it under
			    	// weatherLocationCity; manual mode keeps the city read from preferences.
			    	if (gpsPrefered) {
			    		weatherCity = weatherConditions.city;
				        SharedPreferences.Editor editor = sharedPrefs.edit();
				    	editor.putString("weatherLocationCity", weatherCity);
				    	editor.commit();
			    	}
			    }
	        }
    	}
    	else {
    		ret = false;
    	}
    	
    	
    	return ret;
    }
    
    /**
     * Writes the keys that loadWeatherData reads back at its start, plus weatherIconId; commit
     * writes synchronously on the calling thread.
     */
    private void saveLastWeatherData() {
        Log.d(LOG, "temps to save=" + temperatureMinC + ", " + temperatureMaxC + ", " + temperatureCurrentC + ", " + weatherCode);
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	
    	editor.putString("weatherTempMinF", temperatureMinF);
    	editor.putString("weatherTempMaxF", temperatureMaxF);
    	editor.putString("weatherTempCurrentF", temperatureCurrentF);

    	editor.putString("weatherTempMinC", temperatureMinC);
    	editor.putString("weatherTempMaxC", temperatureMaxC);
    	editor.putString("weatherTempCurrentC", temperatureCurrentC);
    	editor.putString("weatherCode", weatherCode);
    	editor.putInt("weatherIconId", weatherIconResId);
    	editor.putString("weatherDesc", weatherDesc);
    	editor.putString("weatherIconUrl", weatherIconUrl);
    	editor.commit();
    }
	
    /**
     * Starts empty but loadWeatherData assigns it on every path before it is tested.
     */
    String weatherLocation="";
    String weatherCity = "";
    


	int testCount = 0;
        /**
         * Walks a JSON object with a "data" member, reading current_condition, nearest_area,
         * request and weather arrays in turn and writing the results into the static fields and
         * the weatherLocationCity preference.
         */
        private void parseFeed(String feed) {
        	Log.d(LOG, "parseFeed");
        	
    	// nextValue returns a JSONObject only when the text starts with an object; any other
    	// top-level value skips all parsing.
    	JSONTokener tokener = new JSONTokener(feed);
    	try {
    		
    		Object o = tokener.nextValue();
    		if (o instanceof JSONObject) { 
    			JSONObject jsonObject = (JSONObject) o;
    			JSONObject data = jsonObject.optJSONObject("data");
    			Log.i("json", "data=" + data.names());
    			
    			JSONArray currentConditions = data.optJSONArray("current_condition");
    			if (currentConditions != null) {
    				JSONObject queryObject = currentConditions.optJSONObject(0);
    				
    		        // The current reading comes from temp_C or temp_F depending on celsius and is
    		        // stored in temperatureCurrentC in both cases.
    		        if (celsius) {
    		        	temperatureCurrentC = queryObject.getString("temp_C");
    		        }
    		        else {
    		        	temperatureCurrentC = queryObject.getString("temp_F");
    		        }
    		        
    				Log.d("json", "loaded location="+temperatureCurrentC);

    		        weatherCode = queryObject.optString("weatherCode");
    		        
    		        JSONArray jsDesc = queryObject.optJSONArray("weatherDesc");
    		        JSONObject descObj = jsDesc.optJSONObject(0);
    		        weatherDesc = descObj.getString("value");
    		        Log.d("json", "current weather conditions="+weatherDesc);
    		        
    		        
    		        JSONArray jsIconUrl = queryObject.optJSONArray("weatherIconUrl");
    		        JSONObject weatherIconUrlObj = jsIconUrl.optJSONObject(0);
    		        weatherIconUrl = weatherIconUrlObj.getString("value");
    		        try {
        		        // Strips the path and the last four characters, e.g.
        		        // ".../wsymbol_0001_sunny.png" becomes "wsymbol_0001_sunny"; a value like
        		        // "abc" with no slash gives an end index of -1, which throws and sets the
        		        // name to null.
        		        weatherIconUrl = weatherIconUrl.substring(weatherIconUrl.lastIndexOf('/')+1, weatherIconUrl.length()-4);
    		        }
    		        catch (IndexOutOfBoundsException ioobe) {
    		        	weatherIconUrl = null;
    		        }
    		        Log.d("json", "current weatherIconUrl="+weatherIconUrl);
    		        
    		        
    			}
    			
    			JSONArray requestArea = data.optJSONArray("nearest_area");
    			if (requestArea != null) {
    				JSONObject queryObject = requestArea.optJSONObject(0);
    				if (queryObject != null) {
	    				JSONArray areaArr = queryObject.optJSONArray("areaName");
	    				JSONObject areaObj = areaArr.optJSONObject(0);
	    				weatherCity = areaObj.getString("value");
	    				// The city is written to preferences immediately, separately from
	    				// saveLastWeatherData.
	    				if (weatherCity != null) {
				        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					    	editor.putString("weatherLocationCity", weatherCity);
					    	editor.commit();
	    				}
    				}
    			}

    			
    			
    			JSONArray request = data.optJSONArray("request");
    			if (request != null) {
    				JSONObject queryObj = request.optJSONObject(0);
    				loadedLocation = queryObj.getString("query");
    				Log.d("json", "loaded location="+loadedLocation);
    			}

    			
    			
    			JSONArray weather = data.optJSONArray("weather");
    			if (weather != null) {
    		        
    				JSONObject weatherObj = weather.optJSONObject(0);
    				Log.i("json", "weather=" + (weatherObj != null ? weatherObj.names() : null));

    				// Integer.MIN_VALUE marks a missing value; optInt returns it when the key is
    				// absent or not numeric.
    				int tempMin = Integer.MIN_VALUE;
    				int tempMax = Integer.MIN_VALUE;
    				if (weatherObj != null) {
    			        if (celsius) {
    				        tempMin = weatherObj.optInt("mintempC", Integer.MIN_VALUE);
    				        tempMax = weatherObj.optInt("maxtempC", Integer.MIN_VALUE);
    			        }
    			        else {
    				        tempMin = weatherObj.optInt("mintempF", Integer.MIN_VALUE);
    				        tempMax = weatherObj.optInt("maxtempF", Integer.MIN_VALUE);
    			        }
    				}
    		        // Both bounds must be present, e.g. min 3 and max 12 give "3/12"; if either is
    		        // missing the text becomes "?".
    		        if (tempMin != Integer.MIN_VALUE && tempMax != Integer.MIN_VALUE) {
    		        	temperatures = "" + tempMin + "/" + tempMax;
    		        	temperatureMinC = "" + tempMin;
    		        	temperatureMaxC = "" + tempMax;
    		            
    		        }
    		        else {
    		        	temperatures = TEMP_UNKNOWN;
    		        }
    			}
    			
    			Log.i("json", "data=" + data.names());
    		}
    	}
    	catch (JSONException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Reads a whole asset into a string by sizing the buffer from available() and reading once;
     * any IOException yields null. toString decodes with the platform default charset.
     */
    private String loadTestFeed(String filename) {
        String ret = null;
        
        try {
            InputStream    is;
            AssetManager     assetManager = context.getResources().getAssets();
            is = assetManager.open(filename);
            int    size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            ByteArrayOutputStream    os = new ByteArrayOutputStream();
            os.write(buffer);
            os.close();
            is.close();
            ret = os.toString();
        }
        catch (IOException e) {   
        }

        return ret;
    }

    /**
     * Issues a GET and, only for status 200, concatenates the body lines; readLine drops line
     * breaks, so the lines are joined without separators. Any other status or an I/O error leaves
     * the builder empty, and the connection manager is shut down after every call.
     */
    private static String downloadFeed(String location) {
        StringBuilder builder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(location);

        try {
          HttpResponse response = client.execute(httpGet);
          StatusLine statusLine = response.getStatusLine();
          int statusCode = statusLine.getStatusCode();
          if (statusCode == 200) {
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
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
        client.getConnectionManager().shutdown();
        return builder.toString();
      }
    
    /**
     * Splits the asset on tabs and newlines into rows of four tokens, skipping the first row as a
     * header; e.g. 12 tokens give 3 rows, so 2 data rows. For each row the first token is the code
     * and the third the day icon name. With no data rows the map stays empty.
     */
    private void createIconParams() {
        Log.e("createIconParams", "createIconParams");
        iconHashMap = new HashMap();
        String icons = loadTestFeed("wwoConditionCodes.txt");

        // Parse file
        StringTokenizer strTok = new StringTokenizer(icons,"\t\n");
        int numTokens = strTok.countTokens();
        int iCnt = numTokens / 4;
        
        // first row is the header
        iCnt--;
        
        Log.e("createIconParams", "count = " + iCnt);

        if (iCnt > 0) {
            ccCodes = new int[iCnt];
            ccDayIconNames = new String[iCnt];

            strTok.nextToken(); strTok.nextToken(); strTok.nextToken(); strTok.nextToken();

            for(int i=0;i<iCnt;i++)
            {
                String ccCode = strTok.nextToken();
                strTok.nextToken();
                String ccDayIconName = strTok.nextToken();
                strTok.nextToken();
                
                iconHashMap.put(ccCode, ccDayIconName);
            }
        }   
        
    }

    /**
     * Both overloads delegate to WeatherCom, with or without a Celsius temperature.
     */
    public static MinionInfo getMinionWeatherDesc(String iconUrlName, String defaultName, int tempC) {
    	return WeatherCom.getMinionWeatherDesc(iconUrlName, defaultName, tempC);
    }
    
    public static MinionInfo getMinionWeatherDesc(String iconUrlName, String defaultName) {
    	return WeatherCom.getMinionWeatherDesc(iconUrlName, defaultName);
    }
	
    public static MinionInfo getMinionWeatherDescOld(String iconUrlName, String defaultName) {
    	// Each element joins several icon codes with +, so one string holds a whole group, and
    	// index i lines up with minionStrings[i] and minionAnimation[i]; e.g.
    	// "0002_sunny_intervals" falls in index 4, giving ANIMATION_LICK_AND_STICK.
    	String[] conditionsStrings = {
    			"0001_sunny" +
    			"0005_hazy_sun",
    			"0009_light_rain_showers"+
    			"0010_heavy_rain_showers"+
    			"0013_sleet_showers"+
    			"0014_light_hail_showers"+
    			"0015_heavy_hail_showers"+
    			"0017_cloudy_with_light_rain"+
    			"0018_cloudy_with_heavy_rain"+
    			"0021_cloudy_with_sleet"+
    			"0025_light_rain_showers_night"+
    			"0026_heavy_rain_showers_night"+
    			"0029_sleet_showers_night"+
    			"0033_cloudy_with_light_rain_night"+
    			"0034_cloudy_with_heavy_rain_night"+
    			"0022_cloudy_with_light_hail" +
    			"0023_cloudy_with_heavy_hail" +
    			"0030_light_hail_showers_night" +
    			"0037_cloudy_with_sleet_night" + 
    			"0031_heavy_hail_showers_night" + 
    			"0038_cloudy_with_light_hail_night",
    			"0011_light_snow_showers" +
    			"0012_heavy_snow_showers" +
    			"0019_cloudy_with_light_snow" +
    			"0020_cloudy_with_heavy_snow" +
    			"0027_light_snow_showers_night" +
    			"0028_heavy_snow_showers_night" +
    			"0035_cloudy_with_light_snow_night" +
    			"0036_cloudy_with_heavy_snow_night",
    			"0004_black_low_cloud"+
    			"0006_mist"+
    			"0007_fog",
    			"0002_sunny_intervals"+
    			"0003_white_cloud",
    			"0008_clear_sky_night",
    			"0016_thundery_showers" +
    			"0024_thunderstorms" +
    			"0032_thundery_showers_night" +
   		    	"0040_thunderstorms_night"};
		String[] minionStrings = {
    			"", 
    			"", 
    			"", 
    			"", 
    			"",
    			"Animation to change", 
    			""
    			};
		int[] minionAnimation = {
    			UpdateWidgetBitmapService.ANIMATION_WEATHER_ICECREAM,
    			UpdateWidgetBitmapService.ANIMATION_WEATHER_UMBRELLA,
    			UpdateWidgetBitmapService.ANIMATION_WEATHER_SCARF,
    			UpdateWidgetBitmapService.ANIMATION_WAITING,
    			UpdateWidgetBitmapService.ANIMATION_LICK_AND_STICK,
    			UpdateWidgetBitmapService.ANIMATION_LICK_AND_STICK,
    			UpdateWidgetBitmapService.ANIMATION_WEATHER_THUNDER2
    			}; 
    	
    	String desc = defaultName;
    	int minionAnim = UpdateWidgetBitmapService.ANIMATION_WAITING;
    	
        // Names without the "wsymbol_" prefix, or with no matching code, keep defaultName and
        // the waiting animation. For "wsymbol_0007_fog", "0007_fog" matches entry 3, which gives
        // the waiting animation.
        if (iconUrlName.startsWith("wsymbol_")) {
            String iconNr = iconUrlName.substring("wsymbol_".length());
            
            boolean found = false;
            // contains is a substring test and the loop stops at the first match, so a short
            // fragment such as "sunny" matches index 0.
            for (int i = 0 ; !found && i < conditionsStrings.length; i++) {
            	if (conditionsStrings[i].contains(iconNr)) {
            		found = true;
            		desc = minionStrings[i];
            		minionAnim = minionAnimation[i];
            	}
            }
        }
        
        return new MinionInfo(desc, minionAnim);
    }
    
	/**
	 * Broadcasts EVENT_START_MINION_ANIMATION with start true, loop false, the animation number
	 * and the bubble text; any receiver registered for that action handles it.
	 */
	private void startWeatherAnimation(MinionInfo minionInfo) {
		
	    Intent myFilteredResponse = new Intent();
	    myFilteredResponse.setAction("com.alravia.dm2widget.EVENT_START_MINION_ANIMATION");
	    myFilteredResponse.putExtra("com.alravia.dm2widget.EXTRA_ANIMATION_START", true);
	    myFilteredResponse.putExtra("com.alravia.dm2widget.EXTRA_ANIMATION_LOOP", false);
	    myFilteredResponse.putExtra("com.alravia.dm2widget.EXTRA_ANIMATION_NR", minionInfo.animationNr);
	    myFilteredResponse.putExtra("com.alravia.dm2widget.EXTRA_BUBBLE_TEXT", minionInfo.bubbleText);
	    context.sendBroadcast(myFilteredResponse);
	}
}
