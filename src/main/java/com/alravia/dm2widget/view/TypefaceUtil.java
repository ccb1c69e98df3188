/*
 * Renders text in one typeface, loaded once from the app's assets, either into new bitmaps or
 * straight onto a caller's canvas. Most methods build a fresh anti-aliased Paint with that
 * typeface, measure the text with getTextBounds, and size the bitmap from those bounds plus
 * shadow, padding and margins. They then draw a shadow pass first and the plain text over it, so
 * the text ends up on top. Variants differ in margins and shadow style, and some add extra parts:
 * a smaller colon for times, or a half-size string after the main text, with a ring in one
 * variant. The render methods repeat the layout of their bitmap counterparts but shift x for
 * alignment instead of allocating a bitmap. Only the Typeface is kept between calls, so calls do
 * not depend on each other.
 */
package com.alravia.dm2widget.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class TypefaceUtil {

	/**
	 * Alignment codes read only by renderShadowBitmap. Any other value, including ALIGN_LEFT,
	 * leaves x unchanged, so x is the left edge.
	 */
	public final static int ALIGN_LEFT = 0;
	public final static int ALIGN_RIGHT = 1;
	public final static int ALIGN_CENTER = 2;
	
	/**
	 * Set once by the constructor and applied to every measuring and drawing Paint, except the
	 * colon paint in getTimeBitmap.
	 */
	Typeface tf;

	public TypefaceUtil(Context context, String assedPath) {
		// The path is resolved against the application context's AssetManager, not against the
		// Context that was passed in.
		tf = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assedPath);
	}

	public Bitmap getBitmap(String text, float textSize) {

		// A hard-edged shadow: the same text is drawn shifted 5 px right and down in translucent
		// black (alpha 0x88), with no blur.
		final int shadow = 5;

		Rect bounds = new Rect();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		paint.setTypeface(tf);
		paint.setColor(0x88000000);
		// Bounds depend on size and typeface, so they must be measured after both are set.
		paint.getTextBounds(text, 0, text.length(), bounds);

		int width = bounds.width();
		// Height is at least textSize. For example, textSize 40 and bounds height 29 give 40.
		int height = (int)Math.max(textSize, bounds.height());

		// The extra 10 px of width and the 5 px of height leave room for the shifted shadow copy.
		// ARGB_4444 keeps an alpha channel, so the area outside the glyphs stays transparent.
		Bitmap bmp = Bitmap.createBitmap(width + 10, height + shadow, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bmp);

		// The shadow is drawn before the white text so the white text covers it. Both use
		// bounds.height() as the baseline, offset for the shadow.
		canvas.drawText(text, shadow, bounds.height() + shadow, paint);
		paint.setColor(0xffffffff);
		canvas.drawText(text, 0, bounds.height(), paint);

		return bmp;
	}

	public Bitmap getDayBitmap(String text, float textSize) {

		// A blurred shadow with radius 5 and offset (2, 2) in opaque black. The bitmap grows by 9
		// px in width and 7 px in height to hold it.
		final int shadowX = 2;
		final int shadowY = 2;
		final int shadowSize = 5;

		Rect bounds = new Rect();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		paint.setTypeface(tf);
		paint.setColor(0x88000000);
		paint.getTextBounds(text, 0, text.length(), bounds);

		int width = bounds.width();
		int height = (int)Math.max(textSize, bounds.height());

		Bitmap bmp = Bitmap.createBitmap(width + shadowSize + 4, height + shadowY + shadowSize, Bitmap.Config.ARGB_4444);
		// Copied before the colour changes, so the shadow pass keeps the translucent black and the
		// shadow layer never reaches the white pass.
		Paint paint2 = new Paint(paint);
		Canvas canvas = new Canvas(bmp);
		paint2.setShadowLayer(shadowSize, shadowX, shadowY, 0xFF000000);
		canvas.drawText(text, shadowX, bounds.height() + shadowY, paint2);
		paint.setColor(0xffffffff);
		canvas.drawText(text, 0, bounds.height(), paint);

		return bmp;
	}

	/**
	 * Caller-chosen colours, offset and blur radius. Width adds the offset twice plus the radius:
	 * bounds width 100, offset 3, size 4 gives 110.
	 */
	public Bitmap getShadowBitmap(String text, float textSize, int color, int shadowColor, int shadowOffset, int shadowSize) {

		final int shadowX = shadowOffset;
		final int shadowY = shadowOffset;

		Rect bounds = new Rect();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		paint.setTypeface(tf);
		paint.setColor(0x88000000);
		paint.getTextBounds(text, 0, text.length(), bounds);

		int width = bounds.width();
		int height = (int)Math.max(textSize, bounds.height());

		Bitmap bmp = Bitmap.createBitmap(width + shadowX * 2 + shadowSize, height + shadowY + shadowSize, Bitmap.Config.ARGB_4444);
		Paint paint2 = new Paint(paint);
		Canvas canvas = new Canvas(bmp);
		paint2.setShadowLayer(shadowSize, shadowX, shadowY, shadowColor);
		canvas.drawText(text, shadowX, bounds.height() + shadowY, paint2);
		paint.setColor(color);
		canvas.drawText(text, 0, bounds.height(), paint);

		return bmp;
	}

	public Bitmap getShadowBitmap(String text, float textSize, int color, int shadowColor, int shadowOffset, int shadowSize, int tightPaddingLeft, int tightPaddingRight, int tightPaddingTop, int tightPaddingBottom) {
		// Forwards with scaleH 1.0, so the glyphs are not stretched horizontally.
		return getShadowBitmap(text, textSize, color, shadowColor, shadowOffset, shadowSize, tightPaddingLeft, tightPaddingRight, tightPaddingTop, tightPaddingBottom, 1.0f);
	}

	public Bitmap getShadowBitmap(String text, float textSize, int color, int shadowColor, int shadowOffset, int shadowSize, int tightPaddingLeft, int tightPaddingRight, int tightPaddingTop, int tightPaddingBottom, float scaleH) {

		final int shadowX = shadowOffset;
		final int shadowY = shadowOffset;

		Rect bounds = new Rect();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		paint.setTypeface(tf);
		// Set before getTextBounds so the measured width includes the horizontal scale.
		paint.setTextScaleX(scaleH);
		paint.setColor(0x88000000);
		paint.getTextBounds(text, 0, text.length(), bounds);

		int width = bounds.width();
		// Height comes from textSize, not from the glyph bounds. The baseline sits at
		// tightPaddingTop + textSize, which leaves textSize * 0.25 plus the bottom padding below
		// it: textSize 40, top 2, bottom 3 gives 55.
		int height = (int)(textSize * 1.25 + tightPaddingTop + tightPaddingBottom);
		int sideMargin = (int)(textSize * 0.2f);

		// textSize 40 gives a sideMargin of 8 on each side. Bounds width 100 with paddings 2 and 2
		// then gives 100 + 2 + 2 + 8 + 8 = 120.
		Bitmap bmp = Bitmap.createBitmap(width + tightPaddingLeft + tightPaddingRight + sideMargin + sideMargin, height, Bitmap.Config.ARGB_4444);
		Paint paint2 = new Paint(paint);
		Canvas canvas = new Canvas(bmp);
		paint2.setShadowLayer(shadowSize, shadowX, shadowY, shadowColor);
		canvas.drawText(text, tightPaddingLeft + shadowX + sideMargin, tightPaddingTop + textSize + shadowY, paint2);
		paint.setColor(color);
		canvas.drawText(text, tightPaddingLeft + sideMargin, tightPaddingTop + textSize, paint);

		return bmp;
	}

	/**
	 * Lays text out like the 11-argument getShadowBitmap, but on the caller's canvas with (x, y)
	 * as the box's top-left corner. No bitmap is created.
	 */
	public void renderShadowBitmap(Canvas canvas, float x, float y, int align, String text, float textSize, int color, int shadowColor, int shadowOffset, int shadowSize, int tightPaddingLeft, int tightPaddingRight, int tightPaddingTop, int tightPaddingBottom, float scaleH) {

		final int shadowX = shadowOffset;
		final int shadowY = shadowOffset;

		Rect bounds = new Rect();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		paint.setTypeface(tf);
		paint.setTextScaleX(scaleH);
		paint.setColor(0x88000000);
		paint.getTextBounds(text, 0, text.length(), bounds);

		int width = bounds.width();
		int height = (int)(textSize * 1.25 + tightPaddingTop + tightPaddingBottom);
		int sideMargin = (int)(textSize * 0.2f);

		// Right alignment subtracts the full box width, so x becomes the right edge. Centre
		// alignment subtracts half of it, using integer division: a box of 121 shifts x by 60.
		if (align == ALIGN_RIGHT)
			x -= tightPaddingLeft + width + tightPaddingRight + sideMargin + sideMargin;
		else if (align == ALIGN_CENTER)
			x -= (tightPaddingLeft + width + tightPaddingRight + sideMargin + sideMargin) / 2;

		Paint paint2 = new Paint(paint);
		paint2.setShadowLayer(shadowSize, shadowX, shadowY, shadowColor);
		canvas.drawText(text, x + tightPaddingLeft + shadowX + sideMargin, y + tightPaddingTop + textSize + shadowY, paint2);
		paint.setColor(color);
		canvas.drawText(text, x + tightPaddingLeft + sideMargin, y + tightPaddingTop + textSize, paint);
	}
	
	/**
	 * Same layout as the 11-argument getShadowBitmap, but with half the side margin. textSize 40
	 * gives 4 px per side instead of 8.
	 */
	public Bitmap getShadowBitmapClock(String text, float textSize, int color, int shadowColor, int shadowOffset, int shadowSize, int tightPaddingLeft, int tightPaddingRight, int tightPaddingTop, int tightPaddingBottom, float scaleH) {

		final int shadowX = shadowOffset;
		final int shadowY = shadowOffset;

		Rect bounds = new Rect();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		paint.setTypeface(tf);
		paint.setTextScaleX(scaleH);
		paint.setColor(0x88000000);
		paint.getTextBounds(text, 0, text.length(), bounds);

		int width = bounds.width();
		int height = (int)(textSize * 1.25 + tightPaddingTop + tightPaddingBottom);
		int sideMargin = (int)(textSize * 0.1f);

		Bitmap bmp = Bitmap.createBitmap(width + tightPaddingLeft + tightPaddingRight + sideMargin + sideMargin, height, Bitmap.Config.ARGB_4444);
		Paint paint2 = new Paint(paint);
		Canvas canvas = new Canvas(bmp);
		paint2.setShadowLayer(shadowSize, shadowX, shadowY, shadowColor);
		canvas.drawText(text, tightPaddingLeft + shadowX + sideMargin, tightPaddingTop + textSize + shadowY, paint2);
		paint.setColor(color);
		canvas.drawText(text, tightPaddingLeft + sideMargin, tightPaddingTop + textSize, paint);

		return bmp;
	}
	
	/**
	 * Splits text at the first colonSymbol, draws the hours and minutes in the typeface, and draws
	 * the colon at 70% size in the default typeface. If colonSymbol does not appear, indexOf
	 * returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
	 */
	public Bitmap getTimeBitmap(String text, float textSize, char colonSymbol) {

		// Fixed pixel gaps. The colon starts 20 px after the hours, and the minutes start 60 px
		// after the hours plus colon width. Hours 60, colon 10 and minutes 70 give a width of 140,
		// and a final bitmap width of 140 + 10 + 80 = 230.
		float colonSpaceScale = 20f;
		final int shadowX = 0;
		final int shadowY = 0;

		int colonPos = text.indexOf(colonSymbol);

		String hours = text.substring(0, colonPos);
		// Everything after the colon plus one appended space, measured and drawn as one string.
		String mins = text.substring(colonPos + 1)+" ";
		String colon = colonSymbol + "";

		Rect boundsHours = new Rect();
		Rect boundsMin = new Rect();
		Rect boundsColon = new Rect();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		paint.setStyle(Paint.Style.FILL);
	    
		paint.setTextSize(textSize);
		paint.setTypeface(tf);
		paint.setColor(0xffffffff);
		paint.getTextBounds(hours, 0, hours.length(), boundsHours);
		paint.getTextBounds(mins, 0, mins.length(), boundsMin);
		paint.setStyle(Paint.Style.FILL);
		Paint colonPaint = new Paint(paint);
		
		// A null typeface makes the colon use the system default typeface rather than tf.
		colonPaint.setTypeface(null);
		colonPaint.setTextSize(textSize * 0.7f);

		colonPaint.getTextBounds(colon, 0, colon.length(), boundsColon);
		int width = boundsHours.width() + boundsColon.width() + boundsMin.width();
		// Only the hours' bounds take part, so the height is at least textSize.
		int height = (int)Math.max(textSize, boundsHours.height());

		int finalWidth = width + shadowX + 10 + (int)(colonSpaceScale * 4f); 
		int finalHeight = height + shadowY; 
		Bitmap bmp = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_4444);

		Paint colonPaintStroke = new Paint(colonPaint);
		Paint paintStroke = new Paint(paint);
		//colonPaintStroke
		colonPaintStroke.setStyle(Paint.Style.STROKE);
		colonPaintStroke.setColor(0xffffffff);
		colonPaintStroke.setStrokeWidth(8f);
		paintStroke.setColor(0xffffffff);
		paintStroke.setStrokeWidth(8f);
		paintStroke.setStyle(Paint.Style.STROKE);
		Canvas canvas = new Canvas(bmp);
		
		canvas.drawText(hours, 0, boundsHours.height() + shadowY, paint);
		// The baseline is raised by textSize * 0.1 (10 px at textSize 100), so the smaller colon
		// sits higher than a plain baseline would put it.
		canvas.drawText(colon, boundsHours.width() + colonSpaceScale + shadowX, boundsHours.height() + shadowY - textSize * 0.1f, colonPaint);
		canvas.drawText(mins, boundsHours.width() + boundsColon.width() + shadowX + colonSpaceScale * 3f, boundsHours.height() + shadowY, paint);

		return bmp;
	}

	/**
	 * Draws text1 at full size, then a ring and text2 at half size to its upper right. Each part
	 * is drawn twice: once shifted with the shadow layer, then again unshifted without it.
	 */
	public Bitmap getShadowTempBitmap(String text1, String text2, float textSize, int color, int shadowColor, int shadowOffset, int shadowSize, int tightPaddingLeft, int tightPaddingRight, int tightPaddingTop, int tightPaddingBottom, float scaleH) {

		final int shadowX = shadowOffset;
		final int shadowY = shadowOffset;

		Rect bounds1 = new Rect();
		Rect bounds2 = new Rect();
		float circleTrim = 4.5f;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		paint.setTypeface(tf);
		paint.setTextScaleX(scaleH);
		// Set before the copies, so paint2 and paint3 inherit it. The shadow pass therefore draws
		// the glyphs in the text colour at the offset position, with the blurred shadowColor
		// behind them.
		paint.setColor( color);
		paint.getTextBounds(text1, 0, text1.length(), bounds1);

		// textSize 45 gives a radius of 10 and, below, a stroke of 2. Width then adds 10 + 6 plus
		// the width of text2 to text1's width and the paddings.
		float circleRadius = (textSize / circleTrim);
		
		Paint paint2 = new Paint(paint);
		paint2.setTextSize(textSize/2f);
		paint2.getTextBounds(text2, 0, text2.length(), bounds2);

		float circleStroke = circleRadius / 5f;
		
		int width = (int)(bounds1.width() + tightPaddingLeft + tightPaddingRight + circleRadius + circleStroke * 3 + bounds2.width());
		int height = (int)(textSize * 1.25 + tightPaddingTop + tightPaddingBottom);

		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		Paint paint3 = new Paint(paint);
		Canvas canvas = new Canvas(bmp);
		paint3.setShadowLayer(shadowSize, shadowX, shadowY, shadowColor);
		canvas.drawText(text1, tightPaddingLeft  + shadowX, tightPaddingTop + textSize + shadowY, paint3);
		
		paint2.setShadowLayer(shadowSize, shadowX, shadowY, shadowColor);
		paint2.setStrokeWidth(circleStroke);
		paint2.setStyle(Paint.Style.STROKE);
		// The ring's drawn radius is circleRadius / 2. At textSize 45 the centre lies 45 / 2.65 +
		// 2, about 19 px, below the top padding, and about 10 px right of text1's width.
		canvas.drawCircle(tightPaddingLeft + bounds1.width() + circleRadius * 0.6f + circleStroke * 2 + shadowX, tightPaddingTop + textSize / 2.65f + circleStroke + shadowY, circleRadius / 2f, paint2);
		paint2.setStyle(Paint.Style.FILL);
		canvas.drawText(text2, tightPaddingLeft + bounds1.width() + circleRadius * 1.2f + circleStroke * 2 + shadowX, tightPaddingTop + textSize / 1.65f + circleStroke + shadowY, paint2);
		// The remaining ring and text2 passes, and the main-text pass, draw without a shadow
		// layer.
		paint2.clearShadowLayer();
		canvas.drawText(text1, tightPaddingLeft, tightPaddingTop + textSize, paint);
		
		paint2.setStrokeWidth((circleRadius / 5f));
		paint2.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(tightPaddingLeft + bounds1.width() + circleRadius * 0.6f + circleStroke * 2, tightPaddingTop + textSize / 2.65f + circleStroke , circleRadius / 2f, paint2);
		paint2.setStyle(Paint.Style.FILL);
		canvas.drawText(text2, tightPaddingLeft + bounds1.width() + circleRadius * 1.2f + circleStroke * 2, tightPaddingTop + textSize / 1.65f + circleStroke, paint2);

		return bmp;
	}
	
	/**
	 * Same layout as getShadowTempBitmap without the ring. circleRadius (textSize / 12) here only
	 * sets the gap before degreeText. Null or empty strings skip measuring, so their bounds stay
	 * zero-sized.
	 */
	public Bitmap getShadowClockBitmap(String text1, String degreeText, float textSize, int color, int shadowColor, int shadowOffset, int shadowSize, int tightPaddingLeft, int tightPaddingRight, int tightPaddingTop, int tightPaddingBottom, float scaleH) {

		final int shadowX = shadowOffset;
		final int shadowY = shadowOffset;

		Rect textBounds = new Rect();
		Rect degreeBounds = new Rect();
		
		float circleTrim = 12f;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		paint.setTypeface(tf);
		paint.setTextScaleX(scaleH);
		paint.setColor(color);
		
		if (text1 != null && text1.length() > 0)
			paint.getTextBounds(text1, 0, text1.length(), textBounds);

		float circleRadius = (textSize / circleTrim);
		
		Paint paint2 = new Paint(paint);
		paint2.setTextSize(textSize/2f);

		if (degreeText != null && degreeText.length() > 0)
			paint2.getTextBounds(degreeText, 0, degreeText.length(), degreeBounds);

		float circleStroke = circleRadius / 5f;
		
		int width = (int)(textBounds.width() + tightPaddingLeft + tightPaddingRight + circleRadius + circleStroke * 3 + degreeBounds.width());
		int height = (int)(textSize * 1.25 + tightPaddingTop + tightPaddingBottom);
		// Bitmap.createBitmap throws for a height of zero or less, which a textSize of 0 with no
		// padding would otherwise give.
		height = Math.max(1, height);

		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		Paint paint3 = new Paint(paint);
		Canvas canvas = new Canvas(bmp);
		// A missing text is drawn as nothing, as it was measured.
		if (text1 == null)
			text1 = "";
		if (degreeText == null)
			degreeText = "";
		paint3.setShadowLayer(shadowSize, shadowX, shadowY, shadowColor);
		canvas.drawText(text1, tightPaddingLeft  + shadowX, tightPaddingTop + textSize + shadowY, paint3);
		
		paint2.setShadowLayer(shadowSize, shadowX, shadowY, shadowColor);
		paint2.setStrokeWidth(circleStroke);
		paint2.setStyle(Paint.Style.STROKE);
		paint2.setStyle(Paint.Style.FILL);
		// At textSize 60, the radius is 5 and the stroke 1. degreeText then starts 6 + 2 = 8 px
		// after the main text, with its baseline about 60 / 1.65 + 1, or 37.4 px, below the top
		// padding.
		canvas.drawText(degreeText, tightPaddingLeft + textBounds.width() + circleRadius * 1.2f + circleStroke * 2 + shadowX, tightPaddingTop + textSize / 1.65f + circleStroke + shadowY, paint2);
		paint2.clearShadowLayer();
		canvas.drawText(text1, tightPaddingLeft, tightPaddingTop + textSize, paint);
		
		paint2.setStrokeWidth((circleRadius / 5f));
		paint2.setStyle(Paint.Style.STROKE);
		paint2.setStyle(Paint.Style.FILL);
		canvas.drawText(degreeText, tightPaddingLeft + textBounds.width() + circleRadius * 1.2f + circleStroke * 2, tightPaddingTop + textSize / 1.65f + circleStroke, paint2);

		return bmp;
	}
	
	/**
	 * The canvas form of getShadowClockBitmap. The box's top-left is (targetX, targetY), and the
	 * padding is added to every x and y.
	 */
	public void renderShadowClockBitmap(Canvas targetCanvas, float targetX, float targetY, boolean rightAligned, String text1, String degreeText, float textSize, int color, int shadowColor, int shadowOffset, int shadowSize, int tightPaddingLeft, int tightPaddingRight, int tightPaddingTop, int tightPaddingBottom, float scaleH) {

		final int shadowX = shadowOffset;
		final int shadowY = shadowOffset;

		Rect textBounds = new Rect();
		Rect degreeBounds = new Rect();
		
		float circleTrim = 12f;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		paint.setTypeface(tf);
		paint.setTextScaleX(scaleH);
		paint.setColor(color);
		
		if (text1 != null && text1.length() > 0)
			paint.getTextBounds(text1, 0, text1.length(), textBounds);

		float circleRadius = (textSize / circleTrim);
		
		Paint paint2 = new Paint(paint);
		paint2.setTextSize(textSize/2f);

		if (degreeText != null && degreeText.length() > 0)
			paint2.getTextBounds(degreeText, 0, degreeText.length(), degreeBounds);

		float circleStroke = circleRadius / 5f;
		
		int height = (int)(textSize * 1.25 + tightPaddingTop + tightPaddingBottom);
		height = Math.max(1, height);

		Paint paint3 = new Paint(paint);
		// When rightAligned, the full measured box width is subtracted so targetX becomes the
		// right edge. Null texts were not measured, so they count as zero width here.
		if (rightAligned)
			targetX -= textBounds.width() + tightPaddingLeft + tightPaddingRight + circleRadius + circleStroke * 3 + degreeBounds.width();

		// A missing text is drawn as nothing, as it was measured.
		if (text1 == null)
			text1 = "";
		if (degreeText == null)
			degreeText = "";
		paint3.setShadowLayer(shadowSize, shadowX, shadowY, shadowColor);
		targetCanvas.drawText(text1, tightPaddingLeft + targetX + shadowX, tightPaddingTop + targetY + textSize + shadowY, paint3);
		
		paint2.setShadowLayer(shadowSize, shadowX, shadowY, shadowColor);
		paint2.setStrokeWidth(circleStroke);
		paint2.setStyle(Paint.Style.STROKE);

		paint2.setStyle(Paint.Style.FILL);
		targetCanvas.drawText(degreeText, tightPaddingLeft + targetX + textBounds.width() + circleRadius * 1.2f + circleStroke * 2 + shadowX, tightPaddingTop + targetY + textSize / 1.65f  + shadowY + circleStroke, paint2);
		paint2.clearShadowLayer();
		// The unshadowed main text goes over its shadow pass, and the unshadowed degreeText
		// follows, so each plain copy is drawn after its shadowed one.
		targetCanvas.drawText(text1, tightPaddingLeft + targetX, tightPaddingTop + targetY + textSize, paint);
		
		paint2.setStrokeWidth((circleRadius / 5f));
		paint2.setStyle(Paint.Style.STROKE);
		paint2.setStyle(Paint.Style.FILL);
		targetCanvas.drawText(degreeText, tightPaddingLeft + targetX + textBounds.width() + circleRadius * 1.2f + circleStroke * 2, tightPaddingTop + targetY + textSize / 1.65f + circleStroke, paint2);
	}
}
