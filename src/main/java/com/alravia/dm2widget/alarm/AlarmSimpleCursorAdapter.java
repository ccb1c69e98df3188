/*
 * Pads a one-digit value to two digits, but only when the target view is textView2.
 */
package com.alravia.dm2widget.alarm;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.alravia.dm2widget.R;

/**
 * Binds the alarm rows' columns to the row's text views, the minutes with two digits.
 */
public class AlarmSimpleCursorAdapter extends SimpleCursorAdapter {

	public AlarmSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}

	@Override
	public void setViewText(TextView v, String text) {
		// Only a one-character value shown in textView2 is changed: "5" becomes "05", while "12"
		// and values bound to other views pass through unchanged.
		if (v.getId() == R.id.textView2 && text.length() == 1) {
			text = "0" + text;
		}
		super.setViewText(v, text);
	}
}
