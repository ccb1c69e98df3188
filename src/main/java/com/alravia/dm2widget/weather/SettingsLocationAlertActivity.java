/*
 * Shows an alert that GPS is not enabled and offers three ways out. Settings opens the system
 * location source settings. Set manually stores the widgetIstalled flag and opens
 * SettingsMainActivity in a new task. Cancelling just closes the activity, and each of the three
 * paths finishes it. The dialog is built once in onCreate, dismissed in onPause and shown again in
 * onResume.
 */
package com.alravia.dm2widget.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.alravia.dm2widget.SettingsMainActivity;

public class SettingsLocationAlertActivity extends Activity {

	/**
	 * Set to this activity in onCreate; the listeners cast it back to Activity to finish it.
	 */
	Context mContext;
	AlertDialog myAlertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mContext = this;

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

		alertDialog.setTitle("Weather location settings");

		alertDialog
				.setMessage("GPS is not enabled. Do you want to go to settings menu?");

		alertDialog.setPositiveButton("Settings",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						mContext.startActivity(intent);
						((Activity) mContext).finish();
					}
				});

		alertDialog.setNeutralButton("Set manually",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						
						SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
						SharedPreferences.Editor editor = sharedPrefs.edit();
						editor.putBoolean("widgetIstalled", true);
						editor.commit();
						
						Intent i = new Intent(
								mContext.getApplicationContext(),
								SettingsMainActivity.class);
						// Starts the main settings screen in a new task, and this activity
						// finishes straight after.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(i);
						((Activity) mContext).finish();
					}
				});

		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				((Activity) mContext).finish();
			}
		});

		// show() returns the dialog it displays, which is kept so onPause and onResume can hide
		// and reshow it.
		myAlertDialog = alertDialog.show();

	}

	@Override
	protected void onPause() {
		// Closes the dialog when the activity leaves the foreground, so its window does not
		// outlive the activity; onResume shows it again.
		if(myAlertDialog!=null)
			myAlertDialog.dismiss();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Relies on onCreate having set myAlertDialog, which the lifecycle guarantees by calling
		// onCreate before onResume.
		myAlertDialog.show();
	}
}
