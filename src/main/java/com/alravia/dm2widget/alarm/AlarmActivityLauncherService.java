/*
 * Started service that at once brings up AlarmActivity in a new task and then stops itself.
 */
package com.alravia.dm2widget.alarm;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/*
 * Launch Video Activity
 */
public class AlarmActivityLauncherService extends Service {
	  
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		Log.d("AlarmActivityLauncherService", "AlarmActivityLauncherService.onStart");
		startVideoScreenSaverNow();
		stopSelf();
		super.onStart(intent, startId);
	}
	
	private void startVideoScreenSaverNow(){
		Log.i("AlarmActivityLauncherService", "start FrameAnimationActivityAlarm");
		Intent i1 = new Intent();
		i1.setAction(Intent.ACTION_MAIN);
		// NEW_TASK is needed to start an activity from a service context. CLEAR_TASK removes any
		// existing task, so a fresh AlarmActivity with ok false is created.
		i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		ComponentName cn = new ComponentName(getApplicationContext(), AlarmActivity.class);
		i1.setComponent(cn);
		startActivity(i1);
	}


}
