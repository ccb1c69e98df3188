/*
 * Handles the low-battery broadcast by asking the widget to play its low-battery animation once
 * and then setting the widget's battery-low warning image. A separate helper can launch the
 * shocked full-screen animation as a new task.
 */
package com.alravia.dm2widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LowBatteryReceiver extends BroadcastReceiver
{


	@Override
	public void onReceive(Context context, Intent intent)
	{	
		Log.i("LowBatteryReceiver", "Low Battery Received");
		intent.getIntExtra("level", -1);       
		this.startLowBatteryWidgetAnimation(context);

	}

	private void startAnimationActivity (Context context){
		Intent i = new Intent(context.getApplicationContext(),FrameAnimationActivityShocked.class);
		// The start comes from a receiver's application context, not an activity, so the new-task
		// flag is needed.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(i);
	}
	
	private void startLowBatteryWidgetAnimation (Context context){
		Intent intent = new Intent();
		// Requests the low-battery animation to play once, since loop is false, and then switches
		// the widget to the battery-low warning image.
		intent.setAction("com.alravia.dm2widget.EVENT_START_MINION_ANIMATION");
		intent.putExtra("com.alravia.dm2widget.EXTRA_ANIMATION_START", true);
		intent.putExtra("com.alravia.dm2widget.EXTRA_ANIMATION_LOOP", false);
		intent.putExtra("com.alravia.dm2widget.EXTRA_ANIMATION_NR", UpdateWidgetBitmapService.ANIMATION_LOW_BATTERY);
		context.sendBroadcast(intent);
		MyWidgetProvider.setWarningImage(context, R.drawable.dm2_warning_battery_low);
		
	}


}
