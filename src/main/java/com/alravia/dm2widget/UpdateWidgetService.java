/*
 * Pushes a series of image frames to every widget id passed in the starting intent, sending one
 * RemoteViews update per widget per frame, pausing 50 ms between frames and then stopping itself.
 * Each update also attaches a click handler that broadcasts an update request for the same ids to
 * MyWidgetProvider, so tapping the image sends the provider a fresh update. The frame index lives
 * in a static counter, so a later start continues from where the previous pass ended.
 */
package com.alravia.dm2widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Random;

public class UpdateWidgetService extends Service {
	private static final String LOG = "Widget Example";
	
	private int[] frameIds = { };
	
	/**
	 * Static, so the frame position carries over between service instances in the same process; it
	 * indexes frameIds and is wrapped after each frame.
	 */
	private static int frameNr = 0;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(LOG, "Called");
        
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        
        ComponentName thisWidget = new ComponentName(getApplicationContext(), MyWidgetProvider.class);
        
        // This count comes straight from the widget manager and is only logged beside the intent's
        // count; the updates below go to the ids taken from the intent.
        int[] allWidgetIds2 = appWidgetManager.getAppWidgetIds(thisWidget);
        Log.w(LOG, "From Intent" + String.valueOf(allWidgetIds.length));
        Log.w(LOG, "Direct" + String.valueOf(allWidgetIds2.length));

        for (int i = 0 ; i < frameIds.length; i++) {
        	
            for (int widgetId : allWidgetIds) {
            	int number = (new Random().nextInt(100));
            	
				RemoteViews remoteViews = new RemoteViews(this.getApplicationContext().getPackageName(), R.layout.widget_layout3);
            	
                Log.w("WidgetExample", String.valueOf(number));
                
                remoteViews.setImageViewResource(R.id.imageView1, frameIds[frameNr]);
                
                // Register an onClickListener
                Intent clickIntent = new Intent(this.getApplicationContext(), MyWidgetProvider.class);

                clickIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces
                // its extras, so every widget's click carries the latest id list.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.imageView1, pendingIntent);
                
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
            
            // Wraps the index to the start of the list, e.g. with three frames it steps 0, 1, 2,
            // 0.
            frameNr = (frameNr+1) % frameIds.length;
            
            try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        stopSelf();

        super.onStart(intent, startId);
    }
}
