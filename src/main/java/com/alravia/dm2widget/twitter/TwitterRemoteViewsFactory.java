/*
 * Supplies rows for the Twitter widget list from the tweets stored by TwitterDbAdapter. loadTweets
 * copies every stored row into the tweets vector, newest id first, when the factory is built and
 * again on each data-set change. getCount exposes at most one row, so only the newest tweet
 * appears. getViewAt draws its text with a bundled font into a bitmap, sets the shared
 * MyWidgetProvider.renderShadowTwitter flag, and attaches the tweet id for clicks.
 */
package com.alravia.dm2widget.twitter;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.alravia.dm2widget.MyWidgetProvider;
import com.alravia.dm2widget.R;

import java.util.Vector;

public class TwitterRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context context = null;
	/**
	 * Read from the intent extra; it is INVALID_APPWIDGET_ID when the extra is absent.
	 */
	private int appWidgetId; 

	Vector<Tweet> tweets;
	/**
	 * Loaded from assets on the first getViewAt call and reused for every later row.
	 */
	Typeface tf;
	TextView textView;
	
	public TwitterRemoteViewsFactory(Context context, Intent intent) {
		this.context = context;
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		loadTweets();
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDataSetChanged() {
		Log.i("TwitterRemoteViewsFactory", "onDataSetChanged");
		loadTweets();
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public int getCount() {
		// With 12 stored tweets this returns 1, and with an empty table it returns 0.
		return tweets == null ? 0 : Math.min(1, tweets.size());
	}

	// Renders the tweet text into a bitmap so the custom font can be shown in the widget
	@Override
	public RemoteViews getViewAt(int position) {
		Log.i("FBRemoteViewFactory", "getViewAt "+position);
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.list_item_feed_image);
		Tweet tweet = tweets.elementAt(position);
		if (tweet != null) {

			int imageWidth = 260;
			// The 260 dp width is converted to pixels for the screen density, for example 520 px
			// at density 2.0.
			int imagePixWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					imageWidth, context.getResources().getDisplayMetrics());

			if (tf == null) {
				tf = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/GothamHTF-Book.otf");
			}

			textView = new TextView(context.getApplicationContext());
			textView.setTypeface(tf);
			textView.setText(tweet.text);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			textView.setTextColor(0xFF333333);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					imagePixWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
	        textView.setLayoutParams(params);

	        // render immediate
	        int widthSpec = View.MeasureSpec.makeMeasureSpec(imagePixWidth, View.MeasureSpec.EXACTLY);
	        // An UNSPECIFIED height lets the text wrap to as many lines as it needs at the fixed
	        // width. The measured height then sets the bitmap height.
	        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	        textView.measure(widthSpec, heightSpec);
	        int imagePixHeight = textView.getMeasuredHeight();

	        // The view needs a size before its drawing cache can be built.
	        textView.layout(0, 0, imagePixWidth, imagePixHeight);
	        textView.setDrawingCacheEnabled(true);
	        // Dropping the old cache first makes buildDrawingCache capture the text just set.
	        textView.destroyDrawingCache();
	        textView.buildDrawingCache();
	        // This static flag is true when the text wraps to five or more lines, for example a
	        // long tweet that takes six lines at 260 dp.
	        MyWidgetProvider.renderShadowTwitter = textView.getLineCount() >= 5;
	
	        // ARGB_4444 keeps an alpha channel at two bytes per pixel, so the area around the text
	        // stays transparent.
	        Bitmap bitmap = Bitmap.createBitmap(imagePixWidth, imagePixHeight, Bitmap.Config.ARGB_4444);
	        Canvas canvas = new Canvas(bitmap);
	        Paint myPaint = new Paint();
	        myPaint.setColor(0xFF333333);
	        canvas.drawBitmap(textView.getDrawingCache(), 0, 0, myPaint);
			
			row.setImageViewBitmap(R.id.textImageView, bitmap);

			Bundle extras = new Bundle();
			// A click on listItem delivers this tweet's id as EXTRA_TWEET_ID.
			extras.putLong(MyWidgetProvider.EXTRA_TWEET_ID, tweet.id);
			Intent fillInIntent = new Intent();
			fillInIntent.putExtras(extras);		
			row.setOnClickFillInIntent(R.id.listItem, fillInIntent);
		}
		return row;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the host use its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, which matches hasStableIds returning false.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Opens its own adapter and closes both the cursor and the adapter before it returns, so no
	 * database handle stays open between refreshes. Columns 0, 1 and 2 follow the projection of
	 * fetchAllTweets: id, text, created_at.
	 */
	private void loadTweets() {
		TwitterDbAdapter dbHelper = new TwitterDbAdapter(context);
		dbHelper.open();
		Cursor cursor = dbHelper.fetchAllTweets();
		tweets = new Vector<Tweet>();

		int len = cursor.getCount();

		// The count check is needed because the do-while body would otherwise read a row from an
		// empty cursor.
		if (len > 0) {
			cursor.moveToFirst();
			do {
				Tweet tweet;
				long id = cursor.getLong(0);
				String text = cursor.getString(1);
				String date =  cursor.getString(2);
				tweet = new Tweet(id, text, date);
				tweets.add(tweet);
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.close();
	}
}
