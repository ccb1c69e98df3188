/*
 * Delays the reopening of AlarmActivity. Each start posts a launch SNOOZE ms later, and stopping
 * the service removes that launch, which is how AlarmActivity cancels a snooze.
 */
package com.alravia.dm2widget.alarm;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

/*
 * Launch Video Activity after Snooze
 */
public class AlarmActivityLauncherSnoozeService extends Service {
	  
	/**
	 * 5000 ms, so a snoozed alarm rings again after five seconds.
	 */
	private static final long SNOOZE = 5000; 
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		Log.d("AlarmActivityLauncherService", "AlarmActivityLauncherService.onStart");
		// A second start without a stop in between posts a second launch; AlarmActivity avoids
		// this by stopping the service before it starts it.
		handler.postDelayed(delayedLaunch, SNOOZE);
		super.onStart(intent, startId);
	}
	
	@Override
	public void onDestroy() {
		Log.d("AlarmActivityLauncherService", "AlarmActivityLauncherService.onDestroy");
		handler.removeCallbacks(delayedLaunch);
		super.onDestroy();
	}
	
	/**
	 * The handler posts to the looper of the thread that creates the service.
	 */
	Handler handler = new Handler();
	Runnable delayedLaunch = new Runnable() {
		public void run() {
			startVideoScreenSaverNow();
			// After launching, the service stops itself; onDestroy then finds no callback left to
			// remove.
			stopSelf();
		}
	};
	
	private void startVideoScreenSaverNow(){
		Log.i("AlarmActivityLauncherService", "start FrameAnimationActivityAlarm");
		Intent i1 = new Intent();
		i1.setAction(Intent.ACTION_MAIN);
		i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		ComponentName cn = new ComponentName(getApplicationContext(), AlarmActivity.class);
		i1.setComponent(cn);
		startActivity(i1);
	}


}
