/*
 * Background service that ticks once a second on a Timer thread and refreshes the widget only when
 * the formatted minute or date changes. On each such change it checks the alarms loaded from the
 * database at creation. When an alarm matches and alarms are enabled in preferences, it records
 * the launch time and starts the alarm launcher service. The alarm list is read only in onCreate,
 * so later database edits take effect when the service is created again.
 */
package com.alravia.dm2widget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alravia.dm2widget.alarm.Alarm;
import com.alravia.dm2widget.alarm.AlarmActivityLauncherService;
import com.alravia.dm2widget.alarm.AlarmDbAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class UpdateClockService extends Service {
	Context context;
	Timer timer;
	
	/**
	 * Last values passed to the widget, compared on every tick to detect a new minute or day.
	 */
	String strTimeOld;
	String strDateOld;
	
	Vector<Alarm> alarms;
	
	TimerTask timerTask = new TimerTask() {
		
		@Override
		public void run() {
			updateWeatherView();
		}
	};

	@Override
	public void onCreate() {
		context = getApplicationContext();
		alarms = loadAlarms();
		timer = new Timer();
		// First run immediately, then every 1000 ms. The task runs on the Timer's own thread, not
		// the main thread.
		timer.schedule(timerTask, 0, 1000);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if(timer!=null){
			timer.cancel();
		}
		super.onDestroy();
	}
	
	private void updateWeatherView(){
	    Date dt = new Date();
	    SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm");
	    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d");
	    SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
	    String strTime = timeFormat.format(dt);
	    String strDate = dateFormat.format(dt);
	    dayFormat.format(dt);
	    // Consecutive ticks within one minute give the same "H:mm" text, for example 7:05 from
	    // 7:05:00 to 7:05:59. The widget update and the alarm check therefore run once per minute,
	    // or when the date text changes.
	    if((strTime!=null && !strTime.equals(strTimeOld)) || (strDate!=null && !strDate.equals(strDateOld))){
	    	strTimeOld = strTime;
	    	strDateOld = strDate;
	    	MyWidgetProvider.updateWeatherView(context);
	    	
	    	//Check alarms
		    SimpleDateFormat hhFormat = new SimpleDateFormat("H");
		    SimpleDateFormat mmFormat = new SimpleDateFormat("mm");
		    try{
		    	int hh = Integer.valueOf(hhFormat.format(dt));
		    	int mm = Integer.valueOf(mmFormat.format(dt));
		    	if(isTimeToAlarm(hh, mm)){
			        SharedPreferences widgetSettings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			        // A matching alarm fires only while KEY_ALARMS_ENABLED is true, the value
			        // saved by the settings screen.
			        if(widgetSettings.getBoolean("KEY_ALARMS_ENABLED", false)){
			        	//start alarm Activity
			        	startAlarmAnimation(dt.getHours(), dt.getMinutes());
			        }
		    	}
		    }catch(NumberFormatException e){}
	    }
	}

	/**
	 * Returns null, not an empty list, when the table has no rows; isTimeToAlarm accepts that.
	 */
	private Vector<Alarm> loadAlarms() {
		AlarmDbAdapter dbHelper = new AlarmDbAdapter(this);
		dbHelper.open();
		Cursor cursor = dbHelper.fetchAllAlarms();
		Vector<Alarm> alarms = null;
		if(cursor!=null && cursor.getCount()>0) {
			cursor.moveToFirst();
			alarms = new Vector<Alarm>();
			do{
				int hours=cursor.getInt(cursor.getColumnIndexOrThrow("hours"));
				int minutes=cursor.getInt(cursor.getColumnIndexOrThrow("minutes"));
				long launched=cursor.getLong(cursor.getColumnIndexOrThrow("launched"));
				alarms.add(new Alarm(hours, minutes, true, launched));
			}while(cursor.moveToNext());
		}
		cursor.close();
		dbHelper.close();
		return alarms;
	}
	
	private boolean isTimeToAlarm(int hours, int mins){
		boolean result = false;
		long currentTime = System.currentTimeMillis();
		if(alarms!=null){
			// Walks from the last alarm to the first and stops at the first one that reports a
			// match.
			for(int i=alarms.size();i>0 && !result; i--) {
				Alarm a = alarms.elementAt(i - 1);
				result=a.isTimeForAlarm(hours, mins, currentTime);
			}
		}
		return result;
	}
	
	private void startAlarmAnimation(int hours, int mins){
		Log.i("Alarm", "startAlarmAnimation "+hours+":"+mins);
		AlarmDbAdapter dbHelper = new AlarmDbAdapter(this);
		dbHelper.open();
		// Stores the launch time for the matching hour and minute before the launcher service is
		// started.
		dbHelper.updateAlarmLaunched(hours, mins, System.currentTimeMillis());
		dbHelper.close();
		
		Intent serviceIntent = new Intent(context, AlarmActivityLauncherService.class);
		context.startService(serviceIntent);
	}
}
