/*
 * Reacts to broadcasts by checking the action, and for a power-connected event only, asks
 * MyWidgetProvider to start the current weather animation. The private helpers each build an
 * EVENT_START_MINION_ANIMATION broadcast with a start flag, a non-looping flag, an animation
 * number and in some cases bubble text. Two of them also swap the widget's warning image
 * afterwards.
 */
package com.alravia.dm2widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class PlugInControlReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) { 
    String action = intent.getAction();
    Log.i("PlugInControlReceiver", "Received " + action);
    // Any other action is only logged.
    if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
        MyWidgetProvider.startCurrentWeatherAnimation(context);
    }
  }
  
  private void startAnimationActivity(Context c) {
    Intent ai = new Intent(c.getApplicationContext(), FrameAnimationActivityShocked.class);
    // Starting an activity from the application context, which is not an activity, needs
    // FLAG_ACTIVITY_NEW_TASK or Android rejects the start.
    ai.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    c.getApplicationContext().startActivity(ai);
  }
  
  private void startLowBatteryWidgetAnimation(Context c) {
    Intent intent = new Intent();
    intent.setAction("com.alravia.dm2widget.EVENT_START_MINION_ANIMATION");
    intent.putExtra("com.alravia.dm2widget.EXTRA_ANIMATION_START", true);
    intent.putExtra("com.alravia.dm2widget.EXTRA_ANIMATION_LOOP", false);
    // The low-battery animation plays once, because EXTRA_ANIMATION_LOOP is false.
    intent.putExtra("com.alravia.dm2widget.EXTRA_ANIMATION_NR", UpdateWidgetBitmapService.ANIMATION_LOW_BATTERY);
    c.sendBroadcast(intent);
    
    // Along with the animation, the widget's warning image changes to the battery-low drawable.
    MyWidgetProvider.setWarningImage(c, R.drawable.dm2_warning_battery_low);
  }
  
  private void startWaitingWidgetAnimation(Context c) {
    Intent intent = new Intent();
    intent.setAction("com.alravia.dm2widget.EVENT_START_MINION_ANIMATION");
    intent.putExtra("com.alravia.dm2widget.EXTRA_ANIMATION_START", true);
    intent.putExtra("com.alravia.dm2widget.EXTRA_ANIMATION_LOOP", false);
    intent.putExtra("com.alravia.dm2widget.EXTRA_ANIMATION_NR", UpdateWidgetBitmapService.ANIMATION_SUNNY);
    // The bubble shows the stored weather description, paired with the sunny animation whatever
    // the weather is.
    intent.putExtra("com.alravia.dm2widget.EXTRA_BUBBLE_TEXT", MyWidgetProvider.getWeatherDescription(c));
    c.sendBroadcast(intent);
  }
  
  private void startCurrentWeatherAnimation(Context c) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
    
    Intent intent = new Intent();
    intent.setAction("com.alravia.dm2widget.EVENT_START_MINION_ANIMATION");
    intent.putExtra("com.alravia.dm2widget.EXTRA_ANIMATION_START", true);
    intent.putExtra("com.alravia.dm2widget.EXTRA_ANIMATION_LOOP", false);
    
    // A missing icon name falls back to an empty string and a missing description to "Bello!", so
    // getMinionWeatherDesc always gets non-null input.
    String weatherIconName = sharedPrefs.getString(SettingsActivity.KEY_WEATHER_ICON_NAME, "");
    String weatherDesc = sharedPrefs.getString(SettingsActivity.KEY_WEATHER_DESC, "Bello!");
    
    MinionInfo minionInfo = WeatherUpdateService.getMinionWeatherDesc(weatherIconName, weatherDesc);
    
    intent.putExtra("com.alravia.dm2widget.EXTRA_ANIMATION_NR", minionInfo.animationNr);
    intent.putExtra("com.alravia.dm2widget.EXTRA_BUBBLE_TEXT", minionInfo.bubbleText);
    
    c.getApplicationContext().sendBroadcast(intent);
    
    // Here the warning image resets to the home title drawable, replacing any battery warning.
    MyWidgetProvider.setWarningImage(c, R.drawable.minions_title_home);
  }
}
