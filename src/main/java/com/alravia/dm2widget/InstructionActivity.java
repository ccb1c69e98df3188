/*
 * Runs the first-launch walkthrough: a swipeable pager with one page per string in the instruction
 * array, and a row of dots that marks the current page. onCreate sends two broadcasts, then builds
 * the dots and sizes every per-page array from the number of strings. MyPagerAdapter inflates each
 * page when the ViewPager asks for it, and after each pager update it turns on the dot for the
 * current item. If the "widgetIstalled" preference is already true, onResume skips the walkthrough
 * and opens SettingsMainActivity instead.
 */
package com.alravia.dm2widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InstructionActivity extends Activity{

	private Context context;
	/**
	 * Starts at 1, but onCreate replaces it with the number of instruction strings; getCount, the
	 * dot loop and the bounds checks all rely on that value.
	 */
	private int NUM_PAGER_VIEWS = 1;
	public ImageView[] dotImages;
	private ImageView homeButton;
	LinearLayout[] layouts;

	private MyPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private String[] instructionTexts;

	/**
	 * Page images, indexed by pager position in instantiateItem, so page 0 shows the first image.
	 */
	private int[] images = new int[]{
			R.drawable.dm2_inst_s1_img,
			R.drawable.dm2_inst_s2_img,
			R.drawable.dm2_inst_s3_img,
			R.drawable.dm2_inst_s4_img,
			R.drawable.dm2_inst_s5_img
	};

	public TextView[] textViews;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;

		// Before the layout is set, a main/home-category intent is broadcast, followed by the
		// widget receiver action.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		sendBroadcast(intent);         

		//Update widget
		sendBroadcast(new Intent("com.alravia.dm2widget.ACTION_WIDGET_RECEIVER"));


		setContentView(R.layout.activity_instruction);

		instructionTexts = getResources().getStringArray(R.array.instruction_pages);
		// dotImages, textViews and layouts all take this length, so index i in each belongs to
		// page i.
		NUM_PAGER_VIEWS = instructionTexts.length;
		dotImages = new ImageView[NUM_PAGER_VIEWS];
		textViews = new TextView[NUM_PAGER_VIEWS];
		
		//Add dots to the correct amount of pages
		LinearLayout layout = (LinearLayout)findViewById(R.id.dots);
		final Display display = getWindowManager().getDefaultDisplay();
		// Padding scales with the screen size: a 720 px wide display gives a textPadding of 72,
		// with 24 above the text.
		final int textPadding = display.getWidth()/10;
		final int phoneHeight = display.getHeight();
		final int topSpace = 23*phoneHeight/960;
		

		layouts = new LinearLayout[NUM_PAGER_VIEWS];


		Log.i("PAGER", "num = " + NUM_PAGER_VIEWS);
		for(int i = 0; i < NUM_PAGER_VIEWS; i++){

			Log.i("PAGER", "layout " +i+ "="+layouts[i]);

			dotImages[i] = new ImageView(context);
			dotImages[i].setImageResource(R.drawable.dm2_inst_dotoff);
			// Dot spacing is 0.9% of the screen height, so a 1000 px tall screen puts 9 px on each
			// side of a dot.
			final int dotSpace = 9*phoneHeight/1000;
			dotImages[i].setPadding(dotSpace, 0, dotSpace, 0);
			dotImages[i].setAdjustViewBounds(true);
			// Dots are added in page order and all start in the off state.
			layout.addView(dotImages[i]);
			
			textViews[i] = new TextView(context);
			textViews[i].setTextColor(0xff00615a);		
			textViews[i].setPadding(textPadding, textPadding/3, textPadding, 0);
			textViews[i].setText(instructionTexts[i]);
		}//for i

		pagerAdapter = new MyPagerAdapter();
		viewPager = (ViewPager) findViewById(R.id.pager);

		viewPager.setAdapter(pagerAdapter);
		// Opens on the first page, so finishUpdate lights dot 0 first.
		viewPager.setCurrentItem(0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// The preference defaults to false, so the walkthrough shows unless the flag has been
		// stored.
		boolean widgetIstalled = prefs.getBoolean("widgetIstalled", false);
		//Jump directly to settingsActivity at start if Widget is installed.
		if (widgetIstalled){			
			startActivity(new Intent(getApplicationContext(), SettingsMainActivity.class));
			// Finishing means Back from the settings screen does not return to the walkthrough.
			finish();
		}

	}

	private class MyPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		/**
		 * The ViewPager calls this after it changes pages; all dots are reset and only the current
		 * item's dot is turned on.
		 */
		@Override
		public void finishUpdate(View arg0) {
			//setting the correct dot
			int pos = viewPager.getCurrentItem();
			if (pos < NUM_PAGER_VIEWS){
				clearDots();
				dotImages[pos].setImageResource(R.drawable.dm2_inst_doton);
			}

		}

		@Override
		public int getCount() {
			return NUM_PAGER_VIEWS;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			
			View layout = null;
			Log.i("PAGER", "NUM_PAGER_VIEWS = "+ NUM_PAGER_VIEWS + " " + position );
			 // A position at or past the page count adds nothing and returns null.
			 if (position < NUM_PAGER_VIEWS){
				LayoutInflater inflater = (LayoutInflater) collection.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 // Inflated with no parent; the page is attached to the pager further down with
				 // addView at index 0.
				 layout = inflater.inflate(R.layout.instruction_page1, null);
				
				Log.i("PAGER", "layout " +position+ "="+layout);
				((TextView)layout.findViewById(R.id.textView1)).setText("Step " + (position+1) + ".");
				((TextView)layout.findViewById(R.id.textView2)).setText(instructionTexts[position]);
				((ImageView)layout.findViewById(R.id.imageView1)).setImageResource(images[position]);

				// Only the last page shows imageView2, and tapping it finishes the walkthrough.
				if (position == NUM_PAGER_VIEWS-1){
					ImageView im = (ImageView)layout.findViewById(R.id.imageView2);
					im.setVisibility(View.VISIBLE);

					im.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}
					});
				}

				((ViewPager) collection).addView(layout, 0);
			} //ifposition

			
			return layout;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so a page matches its key only by
			// identity.
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, and restoreState ignores what it is given.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

	}//mypagerwadapter


	/**
	 * Sets every dot to the off image; finishUpdate calls this before it turns one dot on.
	 */
	private void clearDots(){
		for (int i = 0; i < NUM_PAGER_VIEWS; i++){
			dotImages[i].setImageResource(R.drawable.dm2_inst_dotoff);
		}
	}



}
