/*
 * Supplies the rows of a home-screen widget collection from the stored FBWall table. The
 * constructor and onDataSetChanged reload every row into entries through loadEntries, which opens,
 * reads and closes its own FBDbAdapter; getCount then exposes at most the first one. getViewAt
 * converts the entry's HTML content to plain text, lays it out in an offscreen TextView, and
 * rasterizes that view into the bitmap shown by the row. It also attaches the entry's alternate
 * link as a click extra and sets the static MyWidgetProvider.renderShadowFacebook flag from the
 * rendered line count.
 */
package com.alravia.dm2widget.facebook;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.alravia.dm2widget.MyWidgetProvider;
import com.alravia.dm2widget.R;

import java.util.Vector;

public class FBRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	private int appWidgetId;
	private Context context = null;

	/**
	 * Replaced by a new Vector on each loadEntries call rather than edited in place.
	 */
	Vector<FBEntry> entries;
	TextView textView;
	/**
	 * Loaded lazily on the first getViewAt and reused for later rows.
	 */
	Typeface tf;
	public FBRemoteViewsFactory(Context context, Intent intent) {
		this.context = context;
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		loadEntries();
	}
	@Override
	public int getCount() {
		// At most one row is shown: the first entry in fetchAllEntries order, which is the highest
		// published value.
		return entries == null ? 0 : Math.min(1, entries.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}
	
	public Bitmap buildUpdate(String time) {
		// Text is drawn centred at x=80, half the 160 px width, with its baseline at y=60 inside
		// the 84 px height; the font is loaded again on every call.
		Bitmap myBitmap = Bitmap.createBitmap(160, 84,
				Bitmap.Config.ARGB_4444);
		
		Canvas myCanvas = new Canvas(myBitmap);
		Paint paint = new Paint();
		Typeface clock = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
				"fonts/GothamHTF-Book.otf");
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setTypeface(clock);
		paint.setStyle(Style.FILL);
		paint.setColor(0xFF333333);
		paint.setTextSize(65);
		paint.setTextAlign(Align.CENTER);
		myCanvas.drawText(time, 80, 60, paint);
		return myBitmap;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		Log.i("FBRemoteViewFactory", "getViewAt " + position);

		RemoteViews row = new RemoteViews(context.getPackageName(),
				R.layout.list_item_feed_image);

		// getCount is at most 1, so position is 0 here.
		FBEntry entry = entries.elementAt(position);
		if (entry != null) {

			// 260 dp, converted to pixels below; at a density of 2.0 this becomes 520 px.
			int imageWidth = 130 * 2;

			int imagePixWidth = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, imageWidth, context
							.getResources().getDisplayMetrics());

			if (tf == null)
				tf = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
					"fonts/GothamHTF-Book.otf");
			
			
			 textView = new TextView(context.getApplicationContext());

			textView.setTypeface(tf);
			textView.setText(stripHtml(entry.content));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

			textView.setTextColor(0xFF333333);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					imagePixWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

			textView.setLayoutParams(params);
			// Exact width with unspecified height makes the TextView report the full height its
			// wrapped lines need, and that height sizes the bitmap.
			textView.measure(
					MeasureSpec.makeMeasureSpec(imagePixWidth,
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(
							0,
							MeasureSpec.UNSPECIFIED));

			
			
			int imagePixHeight = textView.getMeasuredHeight();
			// The view must be laid out before it can be drawn into its drawing cache.
			textView.layout(0, 0, imagePixWidth, imagePixHeight);
			textView.setDrawingCacheEnabled(true);
			// Destroying before building makes the cache reflect the current text and size, not an
			// earlier render.
			textView.destroyDrawingCache();
			textView.buildDrawingCache();
			
			// True when the wrapped text takes five or more lines at this width.
			MyWidgetProvider.renderShadowFacebook = textView.getLineCount()>=5;
			
			Bitmap bitmap = Bitmap.createBitmap(imagePixWidth, imagePixHeight,
					Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bitmap);

			Paint p = new Paint();

			p.setColor(0xFF333333);

			canvas.drawBitmap(textView.getDrawingCache(), 0, 0, p);

			row.setImageViewBitmap(R.id.textImageView, bitmap);

			// set url to open, when item clicked
			final Bundle extras = new Bundle();
			extras.putString(MyWidgetProvider.EXTRA_FACEBOOK_ALTERNATE_LINK, entry.alternate);
			final Intent fillInIntent = new Intent();
			fillInIntent.putExtras(extras);
			// The framework merges this fill-in intent into the collection's pending-intent
			// template when R.id.listItem is tapped, so the click carries this entry's link.
			row.setOnClickFillInIntent(R.id.listItem, fillInIntent);
		}

		return row;
	}
	
	
	public CharSequence stripHtml(String source){
		// toString drops the styling spans; U+00A0 from &nbsp; and U+FFFC placeholders left for
		// images become plain spaces, and trim removes surrounding whitespace, so
		// "<p>Hi&nbsp;there</p>" becomes "Hi there".
		return Html.fromHtml(source).toString()
				.replace('\u00A0', ' ')
				.replace('\uFFFC', ' ')
				.trim();
	} 

	@Override
	public int getViewTypeCount() {

		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onCreate() {

	}

	@Override
	public void onDataSetChanged() {
		Log.i("TwitterRemoteViewsFactory", "onDataSetChanged");
		// Runs when the collection is marked changed, for instance by
		// notifyAppWidgetViewDataChanged, so the next getViewAt shows the newest stored row.
		loadEntries();

	}

	@Override
	public void onDestroy() {

	}

	/**
	 * Builds a fresh list of every row. Column indexes follow fetchAllEntries' projection: id,
	 * published, alternate, content.
	 */
	private void loadEntries() {
		FBDbAdapter dbHelper = new FBDbAdapter(context);
		dbHelper.open();
		Cursor cursor = dbHelper.fetchAllEntries();
		entries = new Vector<FBEntry>();
		// An empty table skips the loop, since do/while would otherwise read a row that does not
		// exist.
		int len = cursor.getCount();
		if (len > 0) {
			cursor.moveToFirst();
			do {
				String id = cursor.getString(0);
				String published = cursor.getString(1);
				String alternate = cursor.getString(2);
				String text = cursor.getString(3);
              
                
				FBEntry entry = new FBEntry(id, published, alternate, text);
				entries.add(entry);

			} while (cursor.moveToNext());

		}
		// Closing the cursor and database here means entries holds copied strings and nothing
		// stays open after loading.
		cursor.close();
		dbHelper.close();

	}

	// Copies the pixels into an ARGB_8888 bitmap
	private Bitmap getTransparentBitmapCopy(Bitmap src) {
		final int width = src.getWidth();
		final int height = src.getHeight();
		int[] pixels = new int[width * height];
		// A stride equal to the width packs the rows back to back; a 520 by 300 bitmap needs
		// 156,000 ints.
		src.getPixels(pixels, 0, width, 0, 0, width, height);

		Bitmap b = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		b.setPixels(pixels, 0, width, 0, 0, width, height);
		return b;
	}
}
