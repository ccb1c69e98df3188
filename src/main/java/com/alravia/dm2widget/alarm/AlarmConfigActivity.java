/*
 * Edit screen for one stored alarm. With an "_id" extra it loads that row into a 24-hour picker;
 * without one it starts at the current time and hides Delete. OK creates or updates the row,
 * stores the enabled switch under KEY_ALARMS_ENABLED in the default SharedPreferences, and
 * restarts the widget's clock update service. The adapter opened in onCreate is closed in
 * onDestroy.
 */
package com.alravia.dm2widget.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Switch;
import android.widget.TimePicker;

import com.alravia.dm2widget.MyWidgetProvider;
import com.alravia.dm2widget.R;

import java.util.Calendar;
import java.util.Date;

public class AlarmConfigActivity extends Activity {

	AlarmDbAdapter dbHelper;
	/**
	 * -1 means a new alarm: saveAlarm then inserts a row, and any other value updates that row id.
	 */
	long id = -1;
	TimePicker timePicker;
	Switch alarmsEnabled;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.alarm_config_activity);
		
		
		timePicker = (TimePicker) findViewById(R.id.timePicker1);
		timePicker.setIs24HourView(true);

		dbHelper = new AlarmDbAdapter(this);
		dbHelper.open();
		
		Bundle bundle = getIntent().getExtras();
		if(bundle == null){
			findViewById(R.id.buttonDelete).setVisibility(View.GONE);
			setCurrentTime(timePicker);
		} else {
			// A bundle without "_id" gives -1, which matches no row, so the picker keeps its
			// default time and saving inserts.
			id = bundle.getLong("_id", -1);
			Cursor cursor = dbHelper.fetchAlarmById(id);
			// Only a non-empty cursor, already positioned on its first row by fetchAlarmById, is
			// read.
			if(cursor != null && cursor.getCount() > 0){
				int hours = cursor.getInt(cursor.getColumnIndexOrThrow(AlarmDbAdapter.KEY_HOURS));
				int minutes = cursor.getInt(cursor.getColumnIndexOrThrow(AlarmDbAdapter.KEY_MINUTES));
				timePicker.setCurrentHour(hours);
				timePicker.setCurrentMinute(minutes);
			}
			cursor.close();
		}
		
		findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAlarm();
				finish();
			}
		});
		
		findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dbHelper.deleteAlarm(id);
				// Restarting the update service after the delete lets it pick up the changed alarm
				// table.
				MyWidgetProvider.restartClockUpdateService(getApplicationContext());
				finish();
			}
		});
		
		alarmsEnabled = (Switch) findViewById(R.id.alarmsEnabled);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Alarms are reported as disabled until a save stores the switch.
		alarmsEnabled.setChecked(sharedPrefs.getBoolean("KEY_ALARMS_ENABLED", false));

		Typeface.createFromAsset(getApplicationContext().getAssets(),
				"ufonts.com_educational.ttf");
	}
	
	@Override
	protected void onDestroy() {
		dbHelper.close();
		super.onDestroy();
	}
	
	/**
	 * Date's hour and minute getters read local time, so the picker starts at the device's clock
	 * time.
	 */
	private void setCurrentTime(TimePicker timePicker) {
		Date date = new Date();
		timePicker.setCurrentHour(date.getHours());
		timePicker.setCurrentMinute(date.getMinutes());
	}
	
	private void saveAlarm(){
		int hh = timePicker.getCurrentHour();
		int mm = timePicker.getCurrentMinute();
		// Every save marks the alarm active and, through the adapter, resets its launched time to
		// 0.
		boolean isActive = true;

		Log.d("time picker", "time = " + hh + ":" + mm);

		if(id == -1){
			dbHelper.createAlarm(hh, mm, isActive);
		} else {			
			dbHelper.updateAlarm(id , hh, mm, isActive);		
		}
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// commit writes synchronously, so the service restarted next reads the new flag.
		editor.putBoolean("KEY_ALARMS_ENABLED", alarmsEnabled.isChecked());
		editor.commit();
		
		MyWidgetProvider.restartClockUpdateService(getApplicationContext());
	}


	/**
	 * Schedules a daily repeating RTC_WAKEUP start of AlarmActivityLauncherService at hh:mm local
	 * time. The current time is cut to UTC midnight, the zone and DST offsets are subtracted, and
	 * hh:mm is added. For example, at UTC+1 with no DST, 7:30 gives 27,000,000 - 3,600,000 =
	 * 23,400,000 ms after UTC midnight, which is 06:30 UTC, or 07:30 local.
	 */
	private void setAlarmManegerAlarm(int hh, int mm) {
		Intent intent = new Intent(getApplicationContext(), AlarmActivityLauncherService.class);
		PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);

		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Calendar cal = Calendar.getInstance();
		// Integer division by 86,400,000 ms drops the time of day, leaving the last UTC midnight.
		long time = Calendar.getInstance().getTimeInMillis() / (24*60*60*1000) * (24*60*60*1000) ;
		time = time - cal.get(Calendar.ZONE_OFFSET) - cal.get(Calendar.DST_OFFSET);
		time = time + hh * 60l * 60l * 1000l + mm * 60l * 1000l;
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, pintent); 
	}

}
