/*
 * Preference screen for the widget, loaded from the weather_preferences XML, and the home of the
 * preference key constants that the services read. The refresh button restarts the weather update
 * service and shows a toast. Changing the refresh interval stores the new value, restarts that
 * service and redraws the interval summary. On every resume, the location and refresh-interval
 * summaries are rebuilt from the default shared preferences.
 */
package com.alravia.dm2widget;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

public class SettingsActivity extends PreferenceActivity {
    /**
     * Stored data is found by these string values, not by the constant names; some differ, such as
     * KEY_WEATHER_ICON_NAME mapping to "weatherIconUrl". Changing a value would strand anything
     * already saved under the old string.
     */
    public static final String PREFS_NAME           = "weatherData";
    public static final String KEY_WIDGET_ISTALLED  = "widgetIstalled";
    public static final String KEY_SOUND_ON         = "KEY_SOUND_ON";
    public static final String KEY_SOUND_SILENT_ON  = "KEY_SOUND_SILENT_ON";
    public static final String KEY_ALARMS_ENABLED   = "KEY_ALARMS_ENABLED";
    public static final String KEY_WEATHER_CODE     = "weatherCode";
    public static final String KEY_WEATHER_ICON_ID  = "weatherIconId";
    public static final String KEY_WEATHER_ICON_NAME= "weatherIconUrl";
    public static final String KEY_WEATHER_DESC     = "weatherDesc";
    public static final String KEY_WEATHER_LOCATION_CITY = "weatherLocationCity";
    public static final String KEY_WEATHER_LOCATION_COUNTRY = "weatherLocationCountry";
    public static final String KEY_WEATHER_LOCATION_LATLON = "weatherLocationLatitudeLongitude";
    public static final String KEY_WEATHER_LOCATION_LATLON_MANUAL = "KEY_WEATHER_LOCATION_MANUAL";
    public static final String KEY_WEATHER_LOCATION_CITY_MANUAL = "KEY_WEATHER_LOCATION_CITY_MANUAL";
    public static final String KEY_WEATHER_LOCATION_RECEIVE_FROM_GPS = "weatherLocationReceiveFromGPS";
    public static final String KEY_WEATHER_TEMP_MIN_C = "weatherTempMinC";
    public static final String KEY_WEATHER_TEMP_CURRENT_C = "weatherTempCurrentC";
    public static final String KEY_WEATHER_TEMP_MAX_C      = "weatherTempMaxC";
    public static final String KEY_WEATHER_TEMP_MIN_F = "weatherTempMinF";
    public static final String KEY_WEATHER_TEMP_CURRENT_F = "weatherTempCurrentF";
    public static final String KEY_WEATHER_TEMP_MAX_F      = "weatherTempMaxF";
    public static final String KEY_WEATHER_DEGREE_UNITS    = "weather_degree_units_preference";
    /**
     * This value matches the preference key looked up in onCreate and updateRefreshSummary, and
     * RefresherService parses the stored value as a count of hours.
     */
    public static final String KEY_WEATHER_REFRESH_FREQUENCY = "weather_refresh_list_preference";
    /**
     * These three keys hold epoch milliseconds written by RefresherService.saveLastUpdateTime and
     * compared against the refresh interval.
     */
    public static final String KEY_LAST_UPDATE_WEATHER = "KEY_LAST_UPDATE_WEATHER";
    public static final String KEY_LAST_UPDATE_TWITTER = "KEY_LAST_UPDATE_TWITTER";
    public static final String KEY_LAST_UPDATE_FACEBOOK = "KEY_LAST_UPDATE_FACEBOOK";
    public static final String KEY_SOCIAL_TWITTER_ACTIVE = "KEY_SOCIAL_TWITTER_ACTIVE";
    public static final String KEY_SOCIAL_FB_ACTIVE = "KEY_SOCIAL_FB_ACTIVE";
    
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before any findPreference call, because until the XML is loaded those
        // lookups find nothing.
        addPreferencesFromResource(R.xml.weather_preferences);
        
        // The XML must define a preference with the key "refreshWeather", or the listener call
        // below fails.
        Preference refreshButton = findPreference("refreshWeather");
        refreshButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				MyWidgetProvider.restartWeatherUpdateService(getApplicationContext());
				Toast.makeText(getApplicationContext(), "Refreshed", Toast.LENGTH_SHORT).show();
				// Returning true marks the click as handled.
				return true;
			}
		});
        
        Preference refreshList = findPreference("weather_refresh_list_preference");
        refreshList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Stored first, so the summary and the restarted service read the new interval.
				((ListPreference) preference).setValue((String) newValue);
				MyWidgetProvider.restartWeatherUpdateService(getApplicationContext());
		    updateRefreshSummary();
				// Returning true also lets the framework persist newValue, which setValue has
				// already stored.
				return true;
			}
		});
        
    }
    
    @Override
	protected void onPause() {
		super.onPause();
	}
		
	@Override
	protected void onResume() {
		super.onResume();
    // Summaries are rebuilt here rather than only once in onCreate, so location changes saved
    // while the screen was hidden appear on return.
    updateLocationSummary();
    updateRefreshSummary();
	}
	
  private void updateLocationSummary() {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    // With no stored location, the city comes from resources and the country is empty, so the
    // summary reads like "City, " with a trailing comma.
    String city = sharedPrefs.getString(SettingsActivity.KEY_WEATHER_LOCATION_CITY, getResources().getString(R.string.weather_default_city));
    String country = sharedPrefs.getString(SettingsActivity.KEY_WEATHER_LOCATION_COUNTRY, "");
    
    Preference locationPref = findPreference("location");
    locationPref.setSummary(city + ", " + country);
  }
  
  private void updateRefreshSummary() {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    // The fallback is index 3 of weather_refresh_names, so that array needs at least four entries;
    // a stored value is shown exactly as saved.
    String defValue = getResources().getStringArray(R.array.weather_refresh_names)[3];
    String sel = sharedPrefs.getString(SettingsActivity.KEY_WEATHER_REFRESH_FREQUENCY , defValue);
    
    Preference refreshPref = findPreference("weather_refresh_list_preference");
    refreshPref.setSummary(sel);
  }
  
  @Override
  protected void onDestroy() {
    Log.d("settings", "onDestroy");
    
    super.onDestroy();
  }
}
