/*
 * Runs its whole job once per creation, then stops itself. It asks ActivityManager whether the
 * bitmap and clock update services are running and starts any that are not. It then triggers the
 * weather, Twitter and Facebook refreshes whose stored last-update time is older than the
 * configured interval. It draws the weather view directly when UpdateWidgetBitmapService.canRun is
 * false. The static saveLastUpdateTime writes the timestamps that the interval check reads.
 */
package com.alravia.dm2widget;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

public class RefresherService extends Service {
  private static final String LOG = "RefresherService";

  @Override
  public void onCreate() {
    super.onCreate();
    
    Context c = getApplicationContext();
    
    if (!isServiceRunning(UpdateWidgetBitmapService.class)) {
      MyWidgetProvider.startAnimationBitmapUpdateService(c);
    }
    
    if (!isServiceRunning(UpdateClockService.class)) {
      MyWidgetProvider.restartClockUpdateService(c);
    }
    
    updateWeatherIfNeeded();
    
    Log.i(LOG, "UpdateWidgetBitmapService.canRun=" + UpdateWidgetBitmapService.canRun);
    // When the animation service cannot run, the static weather view is drawn here instead;
    // exceptions are only printed, so stopSelf is still reached.
    if (!UpdateWidgetBitmapService.canRun) {
    	try {
				MyWidgetProvider.updateWeatherView(c, false, false, MyWidgetProvider.getCurrentWeatherAnimationNr(c));
			} catch (Exception e) {
				e.printStackTrace();
			}
    }  
    
    // All work is synchronous in onCreate, so the service ends immediately; onBind returns null,
    // so it cannot be bound.
    stopSelf();
  }
  
  @Override
  public IBinder onBind(Intent arg0) {
    return null;
  }
  
  /**
   * Matches by fully qualified class name; Integer.MAX_VALUE puts no cap on how many running
   * services are listed.
   */
  private boolean isServiceRunning(Class myClass) {
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (myClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }
  
  private boolean isTimeForUpdate(SharedPreferences sharedPrefs, String key, long refreshRate) {
    // A missing key reads as 0, so the first check after install is always due.
    long last = sharedPrefs.getLong(key, 0);
    // Example: last=1000 and refreshRate=3600000 make the update due once the clock passes 3601000
    // ms.
    return last+refreshRate < System.currentTimeMillis();
  }

  private void updateWeatherIfNeeded() {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    
    // The interval is stored as a string of hours: "6" gives 6*60*60*1000 = 21600000 ms, while a
    // non-numeric value keeps the 24-hour default of 86400000 ms.
    String refString = sharedPrefs.getString( SettingsActivity.KEY_WEATHER_REFRESH_FREQUENCY, "24");
    long refreshRate = 24*60*60*1000;
    try {
      refreshRate = Long.parseLong(refString) * 60*60*1000;
    } catch (NumberFormatException ex) {}
    
    if(isTimeForUpdate(sharedPrefs, SettingsActivity.KEY_LAST_UPDATE_WEATHER, refreshRate)) {
      MyWidgetProvider.restartWeatherUpdateService(getApplicationContext());
    }
    
    // Twitter and Facebook default to active and use the same interval as the weather refresh.
    boolean twitterActive = sharedPrefs.getBoolean(SettingsActivity.KEY_SOCIAL_TWITTER_ACTIVE, true);
    if(twitterActive && isTimeForUpdate(sharedPrefs, SettingsActivity.KEY_LAST_UPDATE_TWITTER, refreshRate)) {
      MyWidgetProvider.restartTwitterUpdateService(getApplicationContext());
    }
    
    boolean fbActive = sharedPrefs.getBoolean(SettingsActivity.KEY_SOCIAL_FB_ACTIVE, true);
    if(fbActive && isTimeForUpdate(sharedPrefs, SettingsActivity.KEY_LAST_UPDATE_FACEBOOK, refreshRate)) {
      MyWidgetProvider.restarFacebookUpdateService(getApplicationContext());
    }
  }

  public static void saveLastUpdateTime(Context c, String key) {
  	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putLong(key, System.currentTimeMillis());
    // commit writes synchronously, so the new timestamp is stored before this method returns.
    editor.commit();
  }
}
