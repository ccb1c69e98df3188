/*
 * Shows a title-less dialog listing refresh-rate choices from two parallel string arrays, one of
 * names to display and one of values to store. onCreateView inflates the layout, sets the title
 * font and calls setOptions. setOptions builds one row per name, marks the row whose value matches
 * the saved preference, and tags each row with its value. Clicking a row selects it, writes its
 * tag to the weather_refresh_list_preference setting and dismisses the dialog. Both the building
 * code and the click handlers use the choiceViews array to track the rows.
 */
package com.alravia.dm2widget.weather;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alravia.dm2widget.R;

public class RefreshRateDialogFragment extends DialogFragment {

	public static RefreshRateDialogFragment newInstance() {
		RefreshRateDialogFragment frag = new RefreshRateDialogFragment();
		return frag;
	}

	/**
	 * One row per name, in array order; setOptions fills it and each row's click handler walks it
	 * to move the selection.
	 */
	View[] choiceViews;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_refresh_rate, container,
				false);

		// Drops the title bar and makes the window background transparent, so only the inflated
		// layout is visible.
		Dialog dialog = getDialog();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/GothamHTF-Medium.otf");

		TextView tv = (TextView) v.findViewById(R.id.textView1);
		tv.setTypeface(tf);

		setOptions(v, inflater);
		return v;
	}

	private void setOptions(View v, LayoutInflater inflater) {
		Context context = getActivity();

		String[] items = getResources().getStringArray(
				R.array.weather_refresh_names);
		String[] values = getResources().getStringArray(
				R.array.weather_refresh_values);

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String savedVal = sharedPrefs.getString("weather_refresh_list_preference", null);
		
		// Used when no stored value matches or none is stored, which selects the last name. With
		// three names and no saved value, selected is 2. If a value appears twice, the later match
		// wins.
		int selected = items.length - 1;
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(savedVal))
				selected = i;
		}

		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/GothamHTF-Book.otf");

		choiceViews = new View[items.length];

		LinearLayout layout = (LinearLayout) v.findViewById(R.id.options);
		
		// values[i] is read for every name, so values needs at least as many entries as items.
		for (int i = 0; i < items.length; i++) {
			View view = inflater.inflate(R.layout.refresh_rate_option, null);
			view.setSelected(i == selected);
			TextView t = (TextView) view.findViewById(R.id.textView1);
			t.setTypeface(tf);
			t.setText(items[i]);
			// The tag holds the value to store; the click handler compares and saves tags, not
			// display text.
			view.setTag(values[i]);
			layout.addView(view);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marks as selected every row whose tag equals the clicked row's tag, so
					// duplicate values would light up several rows.
					for (int i = 0; i < choiceViews.length; i++) {
						choiceViews[i].setSelected(v.getTag().equals(
								choiceViews[i].getTag()));
					}

					
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putString("weather_refresh_list_preference", (String)v.getTag());
					// commit writes synchronously, so the new rate is stored before dismiss closes
					// the dialog.
					editor.commit();
					
					dismiss();
				}
			});
			choiceViews[i] = view;
		}
	};
}
