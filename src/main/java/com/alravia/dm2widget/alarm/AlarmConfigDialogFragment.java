/*
 * Dialog that edits the single alarm the widget uses. It loads the first stored row, taking its
 * hour, minute and id, or shows the current time and keeps id at -1 when the table is empty. OK
 * saves through the adapter, restarts the clock update service and dismisses the dialog. Cancel
 * only dismisses. The adapter opened in onCreateView is closed by whichever of onCancel or
 * onDismiss runs first.
 */
package com.alravia.dm2widget.alarm;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alravia.dm2widget.MyWidgetProvider;
import com.alravia.dm2widget.R;

import java.util.Calendar;
import java.util.Date;

public class AlarmConfigDialogFragment extends DialogFragment {

	AlarmDbAdapter dbHelper;
	/**
	 * -1 until a stored row is found; saveAlarm then inserts instead of updating.
	 */
	long id = -1;
	TimePicker timePicker;
	
	public static AlarmConfigDialogFragment newInstance() {
		return new AlarmConfigDialogFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_alarm_config_dialog,
				container, false);

		Dialog dialog = getDialog();
		// The title bar is removed and the window background made transparent, so only the
		// inflated layout is visible.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/GothamHTF-Bold.otf");
		((TextView) v.findViewById(R.id.textView1)).setTypeface(tf);
		
		
		timePicker = (TimePicker) v.findViewById(R.id.timePicker1);
		// The picker uses 24-hour view only when the system TIME_12_24 setting is exactly "24";
		// any other value, including null, gives 12-hour view.
		boolean is24HourFormat = "24".equals(Settings.System.getString(getActivity().getContentResolver(), Settings.System.TIME_12_24));
		timePicker.setIs24HourView(is24HourFormat);

		dbHelper = new AlarmDbAdapter(getActivity());
		dbHelper.open();
		
		{
			// only the first stored alarm is edited here
			Cursor cursor = dbHelper.fetchAllAlarms();
			// moveToFirst returns false on an empty table, which sends control to the current-time
			// branch.
			if(cursor.moveToFirst()){
				if(cursor != null && cursor.getCount() > 0){
					int hours = cursor.getInt(cursor.getColumnIndexOrThrow(AlarmDbAdapter.KEY_HOURS));
					int minutes = cursor.getInt(cursor.getColumnIndexOrThrow(AlarmDbAdapter.KEY_MINUTES));
					// The row id is read as an int and widened to long for updateAlarm.
					id = cursor.getInt(cursor.getColumnIndexOrThrow(AlarmDbAdapter.KEY_ROWID));
					timePicker.setCurrentHour(hours);
					timePicker.setCurrentMinute(minutes);
				}
			} else {
				setCurrentTime(timePicker);
			}
			// The cursor is closed once its one row has been read.
			cursor.close();
		}
		
		v.findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAlarm();
				dismiss();
			}
		});
		
		v.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		return v;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling a dialog is normally followed by dismissal, so both callbacks can run.
		// Nulling dbHelper after the close lets the second one skip it.
		if(dbHelper != null){
			dbHelper.close();
			dbHelper = null;
		}
		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if(dbHelper != null){
			dbHelper.close();
			dbHelper = null;
		}
		super.onDismiss(dialog);
	}
	
	private void setCurrentTime(TimePicker timePicker) {
		Date date = new Date();
		timePicker.setCurrentHour(date.getHours());
		timePicker.setCurrentMinute(date.getMinutes());
	}
	
	/**
	 * The first save inserts a row, and later openings then find it as the first row and update
	 * it, so the dialog keeps editing one alarm.
	 */
	private void saveAlarm(){
		int hh = timePicker.getCurrentHour();
		int mm = timePicker.getCurrentMinute();
		boolean isActive = true;

		Log.d("time picker", "time = " + hh + ":" + mm);

		// Unlike AlarmConfigActivity, this save does not write the KEY_ALARMS_ENABLED preference.
		if(id == -1){
			dbHelper.createAlarm(hh, mm, isActive);
		} else {			
			dbHelper.updateAlarm(id , hh, mm, isActive);		
		}
		
		MyWidgetProvider.restartClockUpdateService(getActivity().getApplicationContext());
	}


	/**
	 * Same daily schedule as in AlarmConfigActivity: the current time is cut to UTC midnight, the
	 * zone and DST offsets are subtracted, and hh:mm is added. For example, at UTC+2 with no DST,
	 * 6:00 gives 21,600,000 - 7,200,000 = 14,400,000 ms, which is 04:00 UTC, or 06:00 local,
	 * repeated every INTERVAL_DAY.
	 */
	private void setAlarmManegerAlarm(int hh, int mm) {
		Intent intent = new Intent(getActivity().getApplicationContext(), AlarmActivityLauncherService.class);
		PendingIntent pintent = PendingIntent.getService(getActivity().getApplicationContext(), 0, intent, 0);

		AlarmManager alarm = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		Calendar cal = Calendar.getInstance();
		long time = Calendar.getInstance().getTimeInMillis() / (24*60*60*1000) * (24*60*60*1000) ;
		time = time - cal.get(Calendar.ZONE_OFFSET) - cal.get(Calendar.DST_OFFSET);
		time = time + hh * 60l * 60l * 1000l + mm * 60l * 1000l;
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, pintent); 
	}

}
