/*
 * Broadcast receiver that, for any intent it gets, uses the application context to reapply the
 * default GPS location, redraw the weather view with the current animation number, re-register the
 * low-battery receiver and restart the current weather animation.
 */
package com.alravia.dm2widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnRestartReciever extends BroadcastReceiver {
  
  @Override
  public void onReceive(Context context, Intent intent) {
    Log.i("OnRestartReciever", "Received " + intent);
    MyWidgetProvider.setDefaultGPSLocation(context.getApplicationContext());
    MyWidgetProvider.updateWeatherView(context.getApplicationContext(), false, false, MyWidgetProvider.getCurrentWeatherAnimationNr(context.getApplicationContext()));
    MyWidgetProvider.registerLowBatteryReceiver(context.getApplicationContext());
    MyWidgetProvider.startCurrentWeatherAnimation(context.getApplicationContext());
  }
}
