package com.alravia.dm2widget.alarm;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alravia.dm2widget.R;

/**
 * Lists stored alarms. Tapping a row opens AlarmConfigActivity with that row's "_id"; the add
 * button opens it without one.
 */
public class AlarmManagerActivity extends Activity {

	private AlarmDbAdapter dbHelper;
	ListView listView;
	private AlarmSimpleCursorAdapter dataAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.alarm_manager_activity);
		this.findViewById(R.id.buttonAddAlarm).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						addAlarmClick();
					}
				});
		listView = (ListView) this.findViewById(R.id.listView1);

		// open the database helper
		dbHelper = new AlarmDbAdapter(AlarmManagerActivity.this);
		// The database is opened once here and stays open for the activity's lifetime, because
		// showListView queries it on every resume; onDestroy closes it.
		dbHelper.open();
		showListView();
	}

	@Override
	protected void onResume() {
		// The adapter is rebuilt on every resume, so alarms added or changed in
		// AlarmConfigActivity show up on return.
		showListView();
		super.onResume();
	}

	private void showListView() {

		// The cursor of the list being replaced is closed.
		if (dataAdapter != null) {
			dataAdapter.getCursor().close();
		}
		Cursor cursor = dbHelper.fetchAllAlarms();
		
		// These names must match columns returned by fetchAllAlarms. Each one maps by position to
		// the view id in "to".
		String[] from = new String[] { "hours",
				"minutes" };
		
		int[] to = new int[] {
				R.id.textView1,R.id.textView2
		    };

		dataAdapter = new AlarmSimpleCursorAdapter(
				this, R.layout.alarm_list_item,
				cursor,    
				from,
				to,
				0
			);

		// Assign adapter to ListView
		listView.setAdapter(dataAdapter);
		listView = (ListView) this.findViewById(R.id.listView1);
		// Define the on-click listener for the list items
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position,
					long id) {
				Cursor item = (Cursor) l.getItemAtPosition(position);
				
				item.getInt(item.getColumnIndexOrThrow("hours"));
				item.getInt(item.getColumnIndexOrThrow("minutes"));
				
		        Intent i = new Intent(getApplicationContext(), AlarmConfigActivity.class);
		        i.putExtra("_id", item.getLong(item.getColumnIndexOrThrow("_id")));
		        startActivity(i);                

			}
		});
	}

	@Override
	protected void onDestroy() {
		dataAdapter.getCursor().close();
		dbHelper.close();
		super.onDestroy();
	}

	private void addAlarmClick() {
		// With no "_id" extra, the config screen starts without an existing row.
		Intent i = new Intent(this, AlarmConfigActivity.class);
		startActivity(i);
	}

}
