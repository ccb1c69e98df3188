package com.alravia.dm2widget.alarm;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Binds the alarm rows' columns to the row's text views.
 */
public class AlarmSimpleCursorAdapter extends SimpleCursorAdapter {

	public AlarmSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}
}
