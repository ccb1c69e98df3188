/*
 * Drives a home-screen widget that shows a rendered clock and weather panel, two social feed lists
 * and an animated character image. The lifecycle callbacks start and stop the helper services and
 * a repeating refresher alarm. Button taps come back to this same class as broadcasts, and
 * onReceive routes them by action to their handlers. updateWeatherView reads weather and settings
 * values from the default SharedPreferences, draws the time, date, location and temperatures onto
 * a bitmap, and pushes it with button states and click handlers to every widget instance. Static
 * fields hold the state these calls share, such as the refreshing flag, the warning image, the
 * feed mode and the battery receivers, so that state lasts only as long as the process.
 */
package com.alravia.dm2widget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.alravia.dm2widget.facebook.FBListWidgetService;
import com.alravia.dm2widget.facebook.FBUpdateService;
import com.alravia.dm2widget.twitter.TwitterListWidgetService;
import com.alravia.dm2widget.twitter.TwitterUpdateService;
import com.alravia.dm2widget.view.TypefaceUtil;
import com.alravia.dm2widget.weather.GPSTracker;
import com.alravia.dm2widget.weather.SettingsLocationAlertActivity;
import com.alravia.minions.gcm.GcmRegister;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The public static helpers need no provider instance, because each takes a Context and acts on
 * every widget id of this provider through AppWidgetManager, using the single layout
 * widget_layout3.
 */
public class MyWidgetProvider extends AppWidgetProvider {

    /**
     * Custom broadcast actions that the widget's buttons send back to this provider. onReceive
     * compares the incoming action with each of them, so every value must stay distinct for both
     * the PendingIntent matching and the routing to work.
     */
    public static String ACTION_WIDGET_SETTINGS = "ActionReceiverSettings";
    public static String ACTION_WIDGET_ALARM_SETTINGS = "ActionReceiverSettingsAlarm";
    public static String ACTION_WIDGET_MINION = "ActionReceiverMINION";
    public static String ACTION_WIDGET_REFRESH = "ActionReceiverREFRESH";
    public static String ACTION_WIDGET_TEST_BUTTON = "ActionReceiverACTION_WIDGET_TEST_BUTTON";

    public static String ACTION_WIDGET_TWITTER_BUTTON = "ActionReceiverTWITTER";
    public static String ACTION_WIDGET_TWITTER_BUTTON_HIDE = "ACTION_WIDGET_TWITTER_BUTTON_HIDE";
    public static String ACTION_WIDGET_TWITTER_LIST_ITEM_CLICKED = "ActionReceiverTWITTER_LIST_ITEM_CLICKED";

    public static String ACTION_WIDGET_FB_BUTTON = "ActionReceiverACTION_WIDGET_FB_BUTTON";
    public static String ACTION_WIDGET_FB_BUTTON_HIDE = "ACTION_WIDGET_FB_BUTTON_HIDE";
    public static String ACTION_WIDGET_FB_LIST_ITEM_CLICKED = "ActionReceiverACTION_WIDGET_FB_LIST_ITEM_CLICKED";

    /**
     * Extra keys read in onReceive when a list row is clicked: the tweet id as a long, defaulting
     * to 0, and the post link as a string that may be null.
     */
    public static String EXTRA_TWEET_ID = "EXTRA_TWEET_ID";
    public static String EXTRA_FACEBOOK_ALTERNATE_LINK = "EXTRA_FACEBOOK_ALTERNATE_LINK";
    /**
     * Current content of the top panel, one of the BUBBLE_ constants. showTwitterFeed and
     * showFacebookFeed set it to their feed mode or back to BUBBLE_TEXT_INFO. Being static, it is
     * shared by all widget instances in the process.
     */
    public static int notificationBubbleMode = 0;
    static int i = 0;
    private static final String LOG = "MyWidgetProvider";

    /**
     * Values stored in notificationBubbleMode. The feed modes pair with viewFlipperTopPanel
     * children: 1 for the Twitter list, 2 for the Facebook list and 0 for the info text.
     */
    public final static int BUBBLE_TEXT_INFO = 0;
    public final static int BUBBLE_ONE_SOCIAL = 1;
    public final static int BUBBLE_TWITTER_FEED = 2;
    public final static int BUBBLE_FACEBOOK_FEED = 3;

    /**
     * Flags read by updateWeatherView on each redraw. The two shadow flags show the edge views
     * beside the feed buttons, and renderIsRefreshing swaps the refresh button for the progress
     * bar; setWarningImage is what sets renderIsRefreshing.
     */
    public static boolean renderShadowTwitter = false;
    public static boolean renderShadowFacebook = false;
    public static boolean renderIsRefreshing = false;
    public static boolean isNotificationVisible = false;

    /**
     * Index into the animation list that performTestButton cycles through; the modulo after each
     * press keeps it in 0..6.
     */
    public static int animNr = 0;

    /**
     * Text renderers, created lazily on the first updateWeatherView call and then reused for every
     * later redraw.
     */
    static TypefaceUtil typefaceUtil;
    static TypefaceUtil typefaceUtilLocation;
    /**
     * References to the last rendered bitmaps. updateWeatherView clears them before drawing new
     * ones, so the old pixels can be collected.
     */
    static Bitmap minionBitmap = null;
    static Bitmap renderedWeatherBitmap = null;
    /**
     * Drawable shown in imageViewWarning on every redraw. setWarningImage replaces it and prefers
     * the low-battery image whenever the battery is low.
     */
    private static int currentWarningImageId = R.drawable.minions_title_home;
    /**
     * Receivers registered by registerLowBatteryReceiver, kept so that onDisabled can unregister
     * the same objects.
     */
    private static LowBatteryReceiver lowBatteryReceiver;
    private static PlugInControlReceiver plugInControlReceiver;

    /**
     * Runs on each initial or periodic update. It schedules the refresher alarm, redraws all
     * widgets, restarts the clock and animation services, records that a widget exists, starts the
     * animation that fits the current weather and then calls GcmRegister's initialize.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
        Log.d(LOG, "onUpdate method called");
        startRefresherServiceAlarm(context);
        updateWeatherView(context);
        restartClockUpdateService(context);
        startAnimationBitmapUpdateService(context);
        saveWidgetInstalled(context, true);
        startCurrentWeatherAnimation(context);
        (new GcmRegister(context)).initialize();
    }

    /**
     * Convenience overload: looks up every widget id of this provider and re-registers the click
     * handlers on all of them.
     */
    public static void registerOnMinionClick(Context context){
        // Get all ids of this widget provider
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        registerOnMinionClick(context, appWidgetManager, allWidgetIds);
    }

    /**
     * Attaches every button action and both list adapters to remoteViews for one widget. Each
     * button gets a broadcast PendingIntent aimed at this provider with request code 0. These stay
     * separate PendingIntents because their actions differ, and Intent matching compares actions
     * but ignores extras.
     */
    private static void registerClickEvents(Context context, RemoteViews remoteViews, int widgetId){
        // Attach on-click listeners to the widget buttons
        Intent clickIntent = new Intent(context.getApplicationContext(), MyWidgetProvider.class);
        clickIntent.setAction(ACTION_WIDGET_SETTINGS);

        // With flags 0, an existing PendingIntent for an equal intent is returned unchanged; these
        // button intents carry no extras, so there is nothing in them to update.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                0, clickIntent, 0);

        remoteViews.setOnClickPendingIntent(R.id.goToSettings, pendingIntent);

        // Register an onClickListener
        clickIntent = new Intent(context.getApplicationContext(), MyWidgetProvider.class);
        clickIntent.setAction(ACTION_WIDGET_MINION);

        pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                0, clickIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.minionClick, pendingIntent);

        // Register an onClickListener
        clickIntent = new Intent(context.getApplicationContext(), MyWidgetProvider.class);
        clickIntent.setAction(ACTION_WIDGET_ALARM_SETTINGS);

        pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                0, clickIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.settingsButton, pendingIntent);


        // Register an onClickListener
        clickIntent = new Intent(context.getApplicationContext(), MyWidgetProvider.class);
        clickIntent.setAction(ACTION_WIDGET_TEST_BUTTON);

        pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                0, clickIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.testButton, pendingIntent);

        // Register an onClickListener
        clickIntent = new Intent(context.getApplicationContext(), MyWidgetProvider.class);
        clickIntent.setAction(ACTION_WIDGET_REFRESH);

        pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                0, clickIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.refresh, pendingIntent);

        // Register an onClickListener
        clickIntent = new Intent(context.getApplicationContext(), MyWidgetProvider.class);
        clickIntent.setAction(ACTION_WIDGET_TWITTER_BUTTON);

        pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                0, clickIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.twitterButton, pendingIntent);

        // Register an onClickListener OFF
        clickIntent = new Intent(context.getApplicationContext(), MyWidgetProvider.class);
        clickIntent.setAction(ACTION_WIDGET_TWITTER_BUTTON_HIDE);

        pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                0, clickIntent, 0);
        // Both the feed header and the "on" state of the button close the feed, so a tap on either
        // sends ACTION_WIDGET_TWITTER_BUTTON_HIDE.
        remoteViews.setOnClickPendingIntent(R.id.twitterTop, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.twitterButtonOn, pendingIntent);

        //
        // setup list widget
        //

        // First, register the list's intent service and let it know
        // the app widget's index.
        Intent intent = new Intent(context, TwitterListWidgetService.class);
        // The widget id travels to the list service as an extra, and setRemoteAdapter binds that
        // service to twitterListView for this widget.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        remoteViews.setRemoteAdapter(widgetId, R.id.twitterListView, intent);

        // Set the empty view.
        remoteViews.setEmptyView(R.id.twitterListView, R.id.empty_view);

        // Template for row clicks. Each row is expected to add EXTRA_TWEET_ID through a fill-in
        // intent, which onReceive reads under ACTION_WIDGET_TWITTER_LIST_ITEM_CLICKED.
        Intent toastIntent = new Intent(context, MyWidgetProvider.class);
        toastIntent.setAction(MyWidgetProvider.ACTION_WIDGET_TWITTER_LIST_ITEM_CLICKED);
        toastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        // Make the adapter intent unique per widget
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        // Request code, action and component are the same for every widget, so all widgets share
        // this one PendingIntent. FLAG_UPDATE_CURRENT overwrites its widget-id extra with the id
        // of the widget handled last.
        PendingIntent toastPendingIntent = PendingIntent
                .getBroadcast(context, 0, toastIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setPendingIntentTemplate(R.id.twitterListView,
                toastPendingIntent);

        //
        // Facebook set up
        //
        // Register an onClickListener
        Intent fbclickIntent = new Intent(context.getApplicationContext(), MyWidgetProvider.class);
        // The Facebook buttons mirror the Twitter ones: a show action on facebookButton, and a
        // hide action on both the header and facebookButtonOn.
        fbclickIntent.setAction(ACTION_WIDGET_FB_BUTTON);

        pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                0, fbclickIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.facebookButton, pendingIntent);

        // Register an onClickListener OFF
        fbclickIntent = new Intent(context.getApplicationContext(), MyWidgetProvider.class);
        fbclickIntent.setAction(ACTION_WIDGET_FB_BUTTON_HIDE);

        pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                0, fbclickIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.fb_top, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.facebookButtonOn, pendingIntent);

        //
        // setup list widget
        //

        // First, register the list's intent service and let it know
        // the app widget's index.
        Intent fbintent = new Intent(context, FBListWidgetService.class);
        // Same pattern as the Twitter list: the widget id goes in as an extra, the service becomes
        // the remote adapter of facebookListView, and fb_empty_view is shown while the list has no
        // rows.
        fbintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        remoteViews.setRemoteAdapter(widgetId, R.id.facebookListView, fbintent);

        // Set the empty view.
        remoteViews.setEmptyView(R.id.facebookListView, R.id.fb_empty_view);

        // Row clicks come back as ACTION_WIDGET_FB_LIST_ITEM_CLICKED. The row is expected to
        // supply EXTRA_FACEBOOK_ALTERNATE_LINK, which onReceive passes to showFacebookEntry.
        Intent fbtoastIntent = new Intent(context, MyWidgetProvider.class);
        fbtoastIntent.setAction(MyWidgetProvider.ACTION_WIDGET_FB_LIST_ITEM_CLICKED);
        fbtoastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        // Make the adapter intent unique per widget
        fbintent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        // Like the Twitter template, this is one PendingIntent shared by all widgets, and
        // FLAG_UPDATE_CURRENT rewrites its widget-id extra on each call.
        PendingIntent fbtoastPendingIntent = PendingIntent
                .getBroadcast(context, 0, fbtoastIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setPendingIntentTemplate(R.id.facebookListView,
                fbtoastPendingIntent);
    }

    /**
     * Applies the click handlers and list adapters with a full updateAppWidget call for each id.
     * An empty id array skips the loop, so nothing is sent when no widget is placed.
     */
    public static void registerOnMinionClick(Context context, AppWidgetManager appWidgetManager, int[] allWidgetIds) {

        RemoteViews remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(),
                R.layout.widget_layout3);

        for(int widgetId : allWidgetIds){
            registerClickEvents(context, remoteViews, widgetId);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

    }

    /**
     * Called when the first instance of this provider is added. Besides starting the services and
     * the alarm, it registers the battery receivers. Through setDefaultGPSLocation it also tries
     * to store a location if none is saved, which may open the location alert activity.
     */
    @Override
    public void onEnabled(Context context) {
        Log.w(LOG, "onEnabled");

        startAnimationBitmapUpdateService(context);
        setDefaultGPSLocation(context);
        updateWeatherView(context);
        restartClockUpdateService(context);
        registerLowBatteryReceiver(context);
        startRefresherServiceAlarm(context);

        super.onEnabled(context);
    }



    /**
     * Re-reads the ids still bound to this provider and stores the installed flag as true only
     * when more than one id is reported. For example, two reported ids store true, and one stores
     * false.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.w(LOG, "onDeleted");
        // Get all ids of this widget provider
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        saveWidgetInstalled(context, allWidgetIds != null && allWidgetIds.length > 1);

        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Answers from the live list of widget ids, not from the stored preference flag: true when at
     * least one id exists, false for null or an empty array.
     */
    public static boolean isWidgetInstalled(Context context){
        context = context.getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        return allWidgetIds != null && allWidgetIds.length > 0;
    }

    /**
     * Called when the last instance is removed. It cancels the refresher alarm, stops the services
     * and unregisters both battery receivers. The null check guards the unregister calls, because
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * Only lowBatteryReceiver is reset afterwards.
     */
    @Override
    public void onDisabled(Context context) {
        Log.w(LOG, "onDisabled");

        stopAllServices(context);
        if(lowBatteryReceiver != null){
            context.getApplicationContext().unregisterReceiver(lowBatteryReceiver);
            context.getApplicationContext().unregisterReceiver(plugInControlReceiver);
            lowBatteryReceiver = null;
        }
        super.onDisabled(context);
    }
    /**
     * Writes the flag synchronously with commit() under the key widgetIstalled. Any reader must
     * use that exact string.
     */
    private void saveWidgetInstalled(Context context, boolean widgetInstalled){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("widgetIstalled", widgetInstalled);
        editor.commit();
    }

    /**
     * Calls super first, so the standard widget broadcasts still reach onUpdate, onDeleted,
     * onEnabled, onDisabled and onAppWidgetOptionsChanged. The custom actions from
     * registerClickEvents are then matched one by one, and an action that matches none of them has
     * no further effect.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        super.onReceive(context, intent);
        String action = intent.getAction();
        Log.w(LOG, "onReceive" + action);

        // The settings button and the alarm settings button both open SettingsMainActivity.
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
        if(action.equals(ACTION_WIDGET_SETTINGS)) {
            Log.i("onReceive", ACTION_WIDGET_SETTINGS);
            Intent settingsIntent = new Intent(context.getApplicationContext(), SettingsMainActivity.class);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settingsIntent);
        }
        else if(action.equals(ACTION_WIDGET_ALARM_SETTINGS)) {
            Intent settingsIntent = new Intent(context.getApplicationContext(), SettingsMainActivity.class);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settingsIntent);
        }
        else if(action.equals(ACTION_WIDGET_MINION)) {
            Log.i("onReceive", ACTION_WIDGET_MINION);
            startCurrentWeatherAnimation(context.getApplicationContext());
        }
        else if(action.equals(ACTION_WIDGET_REFRESH)) {
            Log.i("onReceive", ACTION_WIDGET_REFRESH);
            performRefresh(context.getApplicationContext());
        }
        else if(action.equals(ACTION_WIDGET_TWITTER_BUTTON)) {
            Log.i("onReceive", ACTION_WIDGET_TWITTER_BUTTON);
            showTwitterFeed(context.getApplicationContext(), true);
        }

        else if (action.equals(ACTION_WIDGET_TWITTER_BUTTON_HIDE)) {
            showTwitterFeed(context.getApplicationContext(), false);
        }
        else if(action.equals(ACTION_WIDGET_TWITTER_LIST_ITEM_CLICKED)) {
            Log.i("onReceive", ACTION_WIDGET_TWITTER_LIST_ITEM_CLICKED);
            long tweetId = intent.getLongExtra(EXTRA_TWEET_ID, 0);
            showTweet(tweetId, context);
        }

        else if(action.equals(ACTION_WIDGET_FB_BUTTON)) {
            Log.i("onReceive", ACTION_WIDGET_FB_BUTTON);
            showFacebookFeed(context.getApplicationContext(), true);
        }

        else if(action.equals(ACTION_WIDGET_FB_BUTTON_HIDE)) {
            Log.i("onReceive", ACTION_WIDGET_FB_BUTTON);
            showFacebookFeed(context.getApplicationContext(), false);
        }

        else if(action.equals(ACTION_WIDGET_FB_LIST_ITEM_CLICKED)) {
            Log.i("onReceive", ACTION_WIDGET_FB_LIST_ITEM_CLICKED);
            String alternateLink = intent.getStringExtra(EXTRA_FACEBOOK_ALTERNATE_LINK);
            showFacebookEntry(alternateLink, context);
        }

        else if(action.equals(ACTION_WIDGET_TEST_BUTTON)) {
            performTestButton(context);
        }
    }

    /**
     * A resize or other option change redraws all widgets. The drawing itself uses fixed dp sizes
     * and does not read newOptions.
     */
    @Override
    @SuppressLint("NewApi")
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Log.w(LOG, "onAppWidgetOptionsChanged");
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateWeatherView(context);
    }

    /**
     * Stopping before starting means an instance that is already running is stopped and a new
     * start is requested, rather than only receiving another start command. performRefresh uses
     * this.
     */
    public static void restartWeatherUpdateService(Context context){
        Log.w(LOG, "restartWeatherUpdateService");

        Intent service = new Intent(context.getApplicationContext(), WeatherUpdateService.class);
        context.stopService(service);
        service = new Intent(context.getApplicationContext(), WeatherUpdateService.class);
        context.startService(service);
    }

    /**
     * Unlike the other restart helpers, it reuses one Intent for both stop and start; this gives
     * the same result, because only the target component is needed.
     */
    public static void startAnimationBitmapUpdateService(Context context){
        Log.i(LOG, "startAnimationBitmapUpdateService");

        Intent service = new Intent(context.getApplicationContext(), UpdateWidgetBitmapService.class);
        context.stopService(service);
        context.startService(service);
    }
    /**
     * Same stop-then-start restart for the clock service; onUpdate, onEnabled and performRefresh
     * call it.
     */
    public static void restartClockUpdateService(Context context){
        Log.w(LOG, "restartClockUpdateService");

        Intent service = new Intent(context.getApplicationContext(), UpdateClockService.class);
        context.stopService(service);
        service = new Intent(context.getApplicationContext(), UpdateClockService.class);
        context.startService(service);
    }

    /**
     * Counterpart to the start calls in onUpdate and onEnabled: it cancels the repeating alarm and
     * then stops the weather, clock and animation services.
     */
    private void stopAllServices(Context context){
        stopRefresherServiceAlarm(context);
        Intent service = new Intent(context.getApplicationContext(), WeatherUpdateService.class);
        context.stopService(service);
        Intent service2 = new Intent(context.getApplicationContext(), UpdateClockService.class);
        context.stopService(service2);


        Intent minionAnimationService = new Intent(context.getApplicationContext(), UpdateWidgetBitmapService.class);
        context.stopService(minionAnimationService);


    }

    /**
     * Plain redraw, with no warning-title reset and no animation frame.
     */
    public static void updateWeatherView(Context context) {
        Log.i(LOG, "updateWeatherView");
        updateWeatherView(context, false, false);
    }

    /**
     * Redraw without an animation frame; animationNr becomes ANIMATION_NONE.
     */
    public static void updateWeatherView(Context context, boolean animateTopPanel, boolean animateWarningTitle) {
        Log.i(LOG, "updateWeatherView " + animateTopPanel + " " + animateWarningTitle);
        updateWeatherView(context, animateTopPanel, animateWarningTitle, UpdateWidgetBitmapService.ANIMATION_NONE);
    }

    /**
     * Renders the clock and weather panel into a bitmap and pushes it, with button states and
     * click handlers, to every widget. The values come from the default SharedPreferences and the
     * time format from the system 12/24 setting. Every position and size is given in dp and
     * multiplied by the device density. When animationNr is not ANIMATION_NONE, the last frame of
     * that animation goes into the image view that UpdateWidgetBitmapService names.
     */
    public static void updateWeatherView(Context context, boolean animateTopPanel, boolean animateWarningTitle, int animationNr) {
        // Requests a collection before the large bitmaps below are allocated. On a density of 2,
        // the scaled icon alone is 674 x 430 pixels at 4 bytes each, about 1.16 MB.
        System.gc();
        Log.i(LOG, "updateWeatherView " + animateTopPanel + " " + animateWarningTitle + " " + animationNr);
        Context applicationContext = context.getApplicationContext();

        if(typefaceUtil == null){
            typefaceUtil = new TypefaceUtil(applicationContext, "fonts/GothamHTF-Book.otf");
        }
        if(typefaceUtilLocation == null){
            typefaceUtilLocation = new TypefaceUtil(applicationContext, "fonts/GothamHTF-Book.otf");
        }

        // get the text
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext.getApplicationContext());
        // The city shown depends on the location source: the GPS-derived city when
        // weatherLocationReceiveFromGPS is true (the default), otherwise the manually entered one.
        // Both fall back to a prompt string.
        String weatherLocation = "";
        if(sharedPrefs.getBoolean("weatherLocationReceiveFromGPS", true)){
            weatherLocation = sharedPrefs.getString("weatherLocationCity", "Set your location...");
        } else {
            weatherLocation = sharedPrefs.getString("KEY_WEATHER_LOCATION_CITY_MANUAL", "Set your location...");
        }

        String weatherTempMin;
        String weatherTempMax;
        String weatherTempCurrent;

        // The unit preference picks which stored set of temperatures to show, and any value other
        // than "F" selects the Celsius keys. The single-space default marks a missing value, which
        // the drawing code below checks for.
        String weatherTempUnit = sharedPrefs.getString("weather_degree_units_preference", "F");
        if("F".equals(weatherTempUnit)){
            weatherTempMin = sharedPrefs.getString("weatherTempMinF", " ");
            weatherTempMax = sharedPrefs.getString("weatherTempMaxF", " ");
            weatherTempCurrent = sharedPrefs.getString("weatherTempCurrentF", " ");
        }
        else{
            weatherTempMin = sharedPrefs.getString("weatherTempMinC", " ");
            weatherTempMax = sharedPrefs.getString("weatherTempMaxC", " ");
            weatherTempCurrent = sharedPrefs.getString("weatherTempCurrentC", " ");
        }
        String weatherDesc = sharedPrefs.getString("weatherDesc", " ");
        String weatherIconUrl = sharedPrefs.getString("weatherIconUrl", "");

        // Get an instance of AppWidgetManager
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(applicationContext.getApplicationContext());
        // TIME_12_24 may be "12", "24" or unset. Only an exact "12" switches to the 12-hour
        // pattern with a separate AM/PM marker, so 14:05 is drawn as "2:05" plus the marker; in
        // every other case it is drawn as "14:05".
        String strTimeFormat = Settings.System.getString(applicationContext.getContentResolver(), Settings.System.TIME_12_24);

        SimpleDateFormat sd = new SimpleDateFormat("H:mm");
        SimpleDateFormat sAmPm = null;
        SimpleDateFormat sDate = new SimpleDateFormat("MMM d");
        SimpleDateFormat sDay = new SimpleDateFormat("EEEE");
        String timeAmPm = "";


        Date dt = new Date();
        if("12".equals(strTimeFormat)){
            sd = new SimpleDateFormat("h:mm");
            sAmPm = new SimpleDateFormat("a");
            timeAmPm = sAmPm.format(dt);
        }


        String strTime = sd.format(dt);
        String strDate = sDate.format(dt);
        String strDay = sDay.format(dt);


        // Dropping the previous bitmaps lets them be collected before the new ones are decoded.
        if(minionBitmap != null){
            minionBitmap = null;
        }

        if(renderedWeatherBitmap != null){
            renderedWeatherBitmap = null;
        }

        Resources r = applicationContext.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        int resID; 

        // scale
        float pixSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
        // pixSize is the number of pixels per dp, e.g. 3.0 on a density of 3, where 337 dp becomes
        // 1011 pixels. The options ask for ARGB_8888 and a mutable result, which Canvas needs in
        // order to draw onto the decoded background.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = true;
        options.inMutable = true;

        Bitmap bitmapIcon = null;

        boolean isNight = false;
        // A non-empty icon code selects the drawable weather_icon_ followed by the code, scaled to
        // the panel size of 337 x 215 dp. A code starting with "nt" also selects the night
        // background and the night colours.
        if(weatherIconUrl != null && ! "".equals(weatherIconUrl)){
            isNight = weatherIconUrl.startsWith("nt");
            resID = applicationContext.getResources().getIdentifier("weather_icon_" + weatherIconUrl , "drawable", applicationContext.getPackageName());
            renderedWeatherBitmap = BitmapFactory.decodeResource(applicationContext.getResources(), resID, options);
            renderedWeatherBitmap = Bitmap.createScaledBitmap(renderedWeatherBitmap, (int)(pixSize * 337f), (int)(pixSize * 215f), true);

        } else {
             // Without an icon code, an empty ARGB_4444 bitmap of the same panel size is used as
             // the icon image.
             renderedWeatherBitmap = Bitmap.createBitmap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 337f, metrics), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215f, metrics), Bitmap.Config.ARGB_4444);
        }

        // The icon bitmap is kept apart for imageWeatherIcon, and the field is then reused for the
        // background that the text is drawn on.
        bitmapIcon = renderedWeatherBitmap;

        renderedWeatherBitmap = BitmapFactory.decodeResource(applicationContext.getResources(), isNight ? R.drawable.background_night : R.drawable.background_transparent, options);

        Canvas canvas = new Canvas(renderedWeatherBitmap);

        // Date text is 16 dp, and the shadow size is a quarter of that. On a density of 2 the text
        // is 32 px, so each shadow argument is 8 px.
        float textSizeDate = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, metrics);
        int shadowSize = (int) (textSizeDate / 4f);
        int noShadowSize = 0;

        float alpha = 1f;

        // shrink location and description text when both together are long
        float sizeModif = Math.min(28f / (float)(weatherLocation.length() + weatherDesc.length()), 1f);
        // sizeModif shrinks the location and description text once their combined length passes 28
        // characters: 13 + 13 = 26 keeps 1.0, while 20 + 20 = 40 gives 0.7 and turns 16 dp into
        // 11.2 dp. When both strings are empty, the length is 0 and the factor is pinned to 1.
        if((weatherLocation.length() + weatherDesc.length()) <= 0){
            sizeModif = 1f;
        }

        // Night uses a light text palette and day a darker one. colorGlow has a zero alpha byte,
        // so the glow colour is fully transparent.
        int colorInfo = isNight ? 0xffffffff : 0xff356184;
        int colorTempCurrent = isNight ?  0xffee4663 : 0xffec0681;
        int colorTempMinMax = isNight ? 0xffc1e8fb  : 0xff399ad5;
        int colorGlow = 0x00fbfbfb;

        // The clock is drawn left-aligned at (16, 66) dp, with the AM/PM marker, empty in 24-hour
        // mode, as its second text.
        typefaceUtil.renderShadowClockBitmap(canvas, pixSize * 16f, pixSize * 66f, false, strTime, timeAmPm, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, metrics), colorInfo, colorGlow, 0, 7, 7, 7, 7, 7, alpha);

        // The current temperature goes at x 319 dp with the flag set to true, paired with its unit
        // such as "°F". It is skipped while its stored value is still the single-space default.
        if(! " ".equals(weatherTempCurrent)){
            typefaceUtil.renderShadowClockBitmap(canvas, pixSize * 319f, pixSize * 66f, true, "" + weatherTempCurrent, "°" + weatherTempUnit, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, metrics), colorTempCurrent, colorGlow, 0, 7, 7, 7, 7, 7, alpha);
        }

        // Date, weekday and location stack down the left edge in 21 dp steps (111, 132 and 153
        // dp). The description is right-aligned to 319 dp on the location's row, and only these
        // last two use sizeModif.
        typefaceUtilLocation.renderShadowBitmap(canvas, pixSize * 16f, pixSize * 111f, TypefaceUtil.ALIGN_LEFT, strDate, textSizeDate, colorInfo, colorGlow, 0, shadowSize, shadowSize, shadowSize, shadowSize, shadowSize, alpha);
        typefaceUtilLocation.renderShadowBitmap(canvas, pixSize * 16f, pixSize * 132f, TypefaceUtil.ALIGN_LEFT, strDay, textSizeDate, colorInfo, colorGlow, 0, shadowSize, shadowSize, shadowSize, shadowSize, shadowSize, alpha);
        typefaceUtilLocation.renderShadowBitmap(canvas, pixSize * 16f, pixSize * 153f, TypefaceUtil.ALIGN_LEFT, weatherLocation, textSizeDate * sizeModif, colorInfo, colorGlow, 0, shadowSize, shadowSize, shadowSize, shadowSize, shadowSize, alpha);
        typefaceUtilLocation.renderShadowBitmap(canvas, pixSize * 319f, pixSize * 153f, TypefaceUtil.ALIGN_RIGHT, weatherDesc, textSizeDate * sizeModif, colorInfo, colorGlow, 0, shadowSize, shadowSize, shadowSize, shadowSize, shadowSize, alpha);

        // Min and max are drawn only when both are non-empty and not the single-space default,
        // around a divider image at (272, 110) dp: min lower left at (262, 125), max upper right
        // at (307, 105). The last argument drops from 0.9 to 0.6 for values longer than three
        // characters; "72" gets 0.9, while "-105" gets 0.6.
        if(weatherTempMin != null && weatherTempMin.length() > 0 && ! " ".equals(weatherTempMin) && weatherTempMax != null && weatherTempMax.length() > 0 && ! " ".equals(weatherTempMax)){
            Bitmap dotBitmap = BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.widget_temp_divider_minions, options);

            dotBitmap = Bitmap.createScaledBitmap(dotBitmap, (int)(pixSize * 24f), (int)(pixSize * 40f), true);
            canvas.drawBitmap(dotBitmap, pixSize * 272f, pixSize * 110f, null);
            typefaceUtilLocation.renderShadowBitmap(canvas, pixSize * 262f, pixSize * 125f, TypefaceUtil.ALIGN_CENTER, weatherTempMin + "° ", TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, metrics), colorTempMinMax, colorGlow, 0, noShadowSize, noShadowSize, noShadowSize, noShadowSize, noShadowSize, weatherTempMin.length() <= 3 ? 0.9f : 0.6f);
            typefaceUtilLocation.renderShadowBitmap(canvas, pixSize * 307f, pixSize * 105f, TypefaceUtil.ALIGN_CENTER, weatherTempMax + "° ", TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, metrics), colorTempMinMax, colorGlow, 0, noShadowSize, noShadowSize, noShadowSize, noShadowSize, noShadowSize,  weatherTempMax.length() <= 3 ? 0.9f : 0.6f);
        }

        // Social button visibility follows the settings switches, which both default to shown. The
        // alarm settings button stays hidden unless alarms are enabled.
        boolean twitterVisible = sharedPrefs.getBoolean("KEY_SOCIAL_TWITTER_ACTIVE", true);
        boolean facebookVisible = sharedPrefs.getBoolean("KEY_SOCIAL_FB_ACTIVE", true);
        boolean alarmsEnabled = sharedPrefs.getBoolean("KEY_ALARMS_ENABLED", false);

        int bitmapWidgetImageId = 0;

        // ANIMATION_NONE, the default of the shorter overloads, means no animation frame is set.
        if(animationNr != UpdateWidgetBitmapService.ANIMATION_NONE){
            // The service provides both the image view to use and the bitmap of the animation's
            // last frame. If minionBitmap is null, the loop below leaves both frame views
            // untouched.
            bitmapWidgetImageId = UpdateWidgetBitmapService.getAnimationImageId(animationNr);
            minionBitmap = UpdateWidgetBitmapService.getLastFrameBitmap(applicationContext, animationNr);
        }




        // Get all ids of this widget provider
        ComponentName thisWidget = new ComponentName(applicationContext, MyWidgetProvider.class);
        // One RemoteViews is built and reused for every widget id. Each pass records the same
        // content actions, plus the click handlers and list adapters for that id.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        RemoteViews remoteViews = new RemoteViews(applicationContext.getApplicationContext().getPackageName(),
                R.layout.widget_layout3);

        // Perform the update on every widget instance
        for(int widgetId :  allWidgetIds){
            remoteViews.setImageViewResource(R.id.imageViewWarning, currentWarningImageId);
            remoteViews.setImageViewBitmap(R.id.imageWeather, renderedWeatherBitmap);
            remoteViews.setImageViewBitmap(R.id.imageWeatherIcon, bitmapIcon);
            remoteViews.setViewVisibility(R.id.twitterButton, twitterVisible ? View.VISIBLE : View.GONE);
            remoteViews.setViewVisibility(R.id.facebookButton, facebookVisible ? View.VISIBLE : View.GONE);
            remoteViews.setViewVisibility(R.id.settingsButton, alarmsEnabled ? View.VISIBLE : View.GONE);

            remoteViews.setViewVisibility(R.id.edgeTwitter, renderShadowTwitter ? View.VISIBLE : View.GONE);
            remoteViews.setViewVisibility(R.id.edgeFacebook, renderShadowFacebook ? View.VISIBLE : View.GONE);
            remoteViews.setImageViewResource(R.id.imageViewWarning, currentWarningImageId);

            // The warning flipper is reset to its first child only when animateWarningTitle is
            // set, which setWarningImage requests on every change of the warning image.
            if(animateWarningTitle) remoteViews.setInt(R.id.viewFlipperWarning, "setDisplayedChild", 0);

            // While refreshing, the progress bar replaces the refresh button. INVISIBLE, unlike
            // GONE, keeps the button's space in the layout, so the other views do not shift.
            remoteViews.setViewVisibility(R.id.progressBar, renderIsRefreshing ? View.VISIBLE : View.GONE);
            remoteViews.setViewVisibility(R.id.refresh, renderIsRefreshing ? View.INVISIBLE : View.VISIBLE);

            // Click handlers and adapters are added again on every full update, so each redraw
            // leaves the buttons and lists working.
            registerClickEvents(applicationContext, remoteViews, widgetId);


            if(animationNr != UpdateWidgetBitmapService.ANIMATION_NONE && minionBitmap != null){
                remoteViews.setImageViewBitmap(bitmapWidgetImageId, minionBitmap);


                // Exactly one frame view is shown when the service names imageView1 or
                // imageViewWide, and the other is hidden. Any other id hides both.
                remoteViews.setViewVisibility(R.id.imageView1, bitmapWidgetImageId == R.id.imageView1 ? View.VISIBLE : View.GONE);
                remoteViews.setViewVisibility(R.id.imageViewWide, bitmapWidgetImageId == R.id.imageViewWide ? View.VISIBLE : View.GONE);
            }

            // A full update, so each widget takes the state recorded in remoteViews up to this
            // point.
            appWidgetManager.updateAppWidget(widgetId, remoteViews);

        }
    }



    /**
     * Registers the two battery receivers. Each call creates new receiver objects and overwrites
     * the stored references, so onDisabled knows only the most recent pair.
     */
    public static void registerLowBatteryReceiver(Context context) {
        Log.i(LOG, "registerLowBatteryReceiver");
        LowBatteryReceiver receiver = new LowBatteryReceiver();
        IntentFilter inf = new IntentFilter();
        inf.addAction(Intent.ACTION_BATTERY_LOW);

        // Receivers are registered on the application context, since a context handed to a
        // BroadcastReceiver may not register receivers. Each enable adds a pair, which onDisabled
        // removes, and both listen for ACTION_BATTERY_LOW.
        context.getApplicationContext().registerReceiver(receiver, inf);

        Log.i(LOG, " register additional PlugInControlReceiver");
        PlugInControlReceiver receiver2 = new PlugInControlReceiver();
        IntentFilter inf2 = new IntentFilter();
        inf2.addAction(Intent.ACTION_BATTERY_LOW);
        context.getApplicationContext().registerReceiver(receiver2, inf2);
        lowBatteryReceiver = receiver;
        plugInControlReceiver = receiver2;
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED broadcast, which registerReceiver returns without
     * registering anything when the receiver is null. The level is raw/scale, e.g. 14/100 = 0.14.
     * If either extra is missing, the level stays -1, which also counts as below 15%.
     */
    public static boolean isLowBattery(Context context){
        Intent intent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        double scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        double level = -1;
        if (rawlevel >= 0 && scale > 0) {
            level = rawlevel / scale;
        }

        // EXTRA_PLUGGED is 0 on battery power and positive when plugged in. If it is absent the
        // value is -1, which fails the plugged == 0 test below, so the battery is not reported as
        // low.
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // low only when below 15%, not charging and not plugged in
        boolean isBatteryLow = level < 0.15d && status != BatteryManager.BATTERY_STATUS_CHARGING && plugged == 0;

        Log.i(LOG, "isLowBatter rawlevel=" + rawlevel + " scale=" + scale + " level=" + level + " plugged=" + plugged +
                " status" + status);

        return isBatteryLow;
    }

    /**
     * Returns the bubble text that WeatherUpdateService derives from the stored icon code and
     * description. Here the description defaults to null, unlike the "Bello!" default used when
     * choosing an animation.
     */
    public static String getWeatherDescription(Context applicationContext){
        // get current bubble minion description
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext.getApplicationContext());
        String weatherDesc = sharedPrefs.getString("weatherDesc", null);
        String weatherIconUrl = sharedPrefs.getString("weatherIconUrl", "");
        return WeatherUpdateService.getMinionWeatherDesc(weatherIconUrl, weatherDesc).bubbleText;

    }

    /**
     * Shows or hides the Twitter list in the top panel of every widget. With isOn true, the
     * flipper moves to child 1, the plain Twitter button gives way to its "on" version if Twitter
     * is active, and the Facebook "on" button is hidden. With false, the flipper returns to child
     * 0 and both plain buttons follow their settings switches.
     */
    private void showTwitterFeed(Context context, boolean isOn){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean twitterVisible = sharedPrefs.getBoolean("KEY_SOCIAL_TWITTER_ACTIVE", true);
        boolean facebookVisible = sharedPrefs.getBoolean("KEY_SOCIAL_FB_ACTIVE", true);
        // Get all ids of this widget provider
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        notificationBubbleMode = isOn ? BUBBLE_TWITTER_FEED : BUBBLE_TEXT_INFO;
        // Perform the update on every widget instance
        for(int widgetId :  allWidgetIds){
            RemoteViews remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(),
                    R.layout.widget_layout3);

            remoteViews.setInt(R.id.viewFlipperTopPanel, "setDisplayedChild", isOn ? 1 : 0);
            remoteViews.setViewVisibility(R.id.twitterButton, isOn || ! twitterVisible ? View.GONE : View.VISIBLE);
            remoteViews.setViewVisibility(R.id.twitterButtonOn, (! isOn) || !twitterVisible ? View.GONE : View.VISIBLE);
            remoteViews.setViewVisibility(R.id.facebookButton, !facebookVisible ? View.GONE : View.VISIBLE);
            remoteViews.setViewVisibility(R.id.facebookButtonOn, View.GONE);

            // Partial, so the widget keeps its drawing, lists and click handlers.
            appWidgetManager.partiallyUpdateAppWidget(widgetId, remoteViews);
        }

        // Leaving the feed replays the weather animation, which also redraws every widget through
        // setWarningImage.
        if(!isOn){
            startCurrentWeatherAnimation(context);
        }
    }

    /**
     * Facebook counterpart of showTwitterFeed. It uses flipper child 2, hides the Twitter "on"
     * button and swaps the Facebook button for its "on" version while the feed is shown.
     */
    private void showFacebookFeed(Context context, boolean isOn){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean twitterVisible = sharedPrefs.getBoolean("KEY_SOCIAL_TWITTER_ACTIVE", true);
        boolean facebookVisible = sharedPrefs.getBoolean("KEY_SOCIAL_FB_ACTIVE", true);
        // Get all ids of this widget provider
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        notificationBubbleMode = isOn ? BUBBLE_FACEBOOK_FEED : BUBBLE_TEXT_INFO;
        // Perform the update on every widget instance
        for(int widgetId :  allWidgetIds){
            RemoteViews remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(),
                    R.layout.widget_layout3);

            remoteViews.setInt(R.id.viewFlipperTopPanel, "setDisplayedChild", isOn ? 2 : 0);
            remoteViews.setViewVisibility(R.id.twitterButton, twitterVisible ? View.VISIBLE : View.GONE);
            remoteViews.setViewVisibility(R.id.twitterButtonOn, View.GONE);
            remoteViews.setViewVisibility(R.id.facebookButton, isOn || ! facebookVisible ? View.GONE : View.VISIBLE);
            remoteViews.setViewVisibility(R.id.facebookButtonOn, (! isOn) || !facebookVisible ? View.GONE : View.VISIBLE);

            // A partial update, as in showTwitterFeed, so the rendered panel, lists and click
            // handlers stay in place.
            appWidgetManager.partiallyUpdateAppWidget(widgetId, remoteViews);
        }

        if(!isOn){
            startCurrentWeatherAnimation(context);
        }
    }

    /**
     * Toggles the mode between the Twitter feed and the info text, then does a full redraw. From
     * any other mode, such as the Facebook feed, it switches to the Twitter feed.
     * updateWeatherView does not set viewFlipperTopPanel.
     */
    private void showTwitterFeedOld(Context context){
        notificationBubbleMode = notificationBubbleMode == BUBBLE_TWITTER_FEED ? BUBBLE_TEXT_INFO : BUBBLE_TWITTER_FEED;
        updateWeatherView(context, true, false);
        if(notificationBubbleMode == BUBBLE_TEXT_INFO){
            startCurrentWeatherAnimation(context);
        }
    }

    /**
     * Toggles the Twitter mode like showTwitterFeedOld, but sets the flipper and swaps both button
     * drawables between their on and off images. Each widget gets a fresh RemoteViews, sent with a
     * full updateAppWidget call rather than a partial one.
     */
    private void showTwitterFeedToRemove(Context context){
        // Get all ids of this widget provider
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        notificationBubbleMode = notificationBubbleMode == BUBBLE_TWITTER_FEED ? BUBBLE_TEXT_INFO : BUBBLE_TWITTER_FEED;
        // Perform the update on every widget instance
        for(int widgetId :  allWidgetIds){
            RemoteViews remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(),
                    R.layout.widget_layout3);

            remoteViews.setInt(R.id.viewFlipperTopPanel, "setDisplayedChild", notificationBubbleMode == BUBBLE_TWITTER_FEED ? 1 : 0);

            remoteViews.setImageViewResource(R.id.twitterButton, notificationBubbleMode == BUBBLE_TWITTER_FEED ? R.drawable.dm2_twitteron : R.drawable.dm2_twitteroff);
            remoteViews.setImageViewResource(R.id.facebookButton, notificationBubbleMode == BUBBLE_FACEBOOK_FEED ? R.drawable.dm2_fbon : R.drawable.dm2_fboff);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

        if(notificationBubbleMode == BUBBLE_TEXT_INFO){
            startCurrentWeatherAnimation(context);
        }
    }

    /**
     * Toggles between the Facebook feed and the info text by mode alone, then redraws. From any
     * other mode it switches to the Facebook feed.
     */
    private void showFacebookFeed(Context context){
        notificationBubbleMode = notificationBubbleMode == BUBBLE_FACEBOOK_FEED ? BUBBLE_TEXT_INFO : BUBBLE_FACEBOOK_FEED;
        updateWeatherView(context, true, false);
        if(notificationBubbleMode == BUBBLE_TEXT_INFO){
            startCurrentWeatherAnimation(context);
        }
    }

    /**
     * Facebook counterpart of showTwitterFeedToRemove, using flipper child 2 for the feed.
     */
    private void showFacebookFeedToRemove(Context context){
        // Get all ids of this widget provider
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        notificationBubbleMode = notificationBubbleMode == BUBBLE_FACEBOOK_FEED ? BUBBLE_TEXT_INFO : BUBBLE_FACEBOOK_FEED;
        // Perform the update on every widget instance
        for(int widgetId :  allWidgetIds){
            RemoteViews remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(),
                    R.layout.widget_layout3);

            remoteViews.setInt(R.id.viewFlipperTopPanel, "setDisplayedChild", notificationBubbleMode == BUBBLE_FACEBOOK_FEED ? 2 : 0);

            remoteViews.setImageViewResource(R.id.twitterButton, notificationBubbleMode == BUBBLE_TWITTER_FEED ? R.drawable.dm2_twitteron : R.drawable.dm2_twitteroff);
            remoteViews.setImageViewResource(R.id.facebookButton, notificationBubbleMode == BUBBLE_FACEBOOK_FEED ? R.drawable.dm2_fbon : R.drawable.dm2_fboff);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

        if(notificationBubbleMode == BUBBLE_TEXT_INFO){
            startCurrentWeatherAnimation(context);
        }
    }

    /**
     * Stop-then-start restart of the Twitter update service; performRefresh calls it.
     */
    public static void restartTwitterUpdateService(Context context){
        Log.w(LOG, "restartWeatherUpdateService");

        Intent service = new Intent(context.getApplicationContext(), TwitterUpdateService.class);
        context.stopService(service);
        service = new Intent(context.getApplicationContext(), TwitterUpdateService.class);
        context.startService(service);
    }

    /**
     * Stop-then-start restart of the Facebook update service; performRefresh calls it.
     */
    public static void restarFacebookUpdateService(Context context){
        Log.w(LOG, "restartWeatherUpdateService");

        Intent service = new Intent(context.getApplicationContext(), FBUpdateService.class);
        context.stopService(service);
        service = new Intent(context.getApplicationContext(), FBUpdateService.class);
        context.startService(service);
    }


    /**
     * Opens the tweet's status page in any app that handles the web link. The id is appended as a
     * decimal number, so a missing id opens the page for status 0. If no app can handle the
     * intent, the exception is swallowed and nothing happens.
     */
    private void showTweet(long tweetId, Context context){
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://twitter.com/DespicableMe/status/" + tweetId));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try{
            context.startActivity(intent);
        }catch(ActivityNotFoundException e){

        }
    }

    /**
     * Opens a post link only when it parses with an http or https scheme, compared without regard
     * to case. Null links, links without a scheme and any other scheme are ignored.
     * CATEGORY_BROWSABLE limits handlers to activities that accept links opened from a browser.
     */
    private void showFacebookEntry(String link, Context context){
        if(link != null){
            Uri uri = Uri.parse(link);
            String scheme = uri.getScheme();
            if(scheme == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))){
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try{
                context.startActivity(intent);
            }catch(ActivityNotFoundException e){

            }
        }
    }

    /**
     * Stores a first location only when neither a coordinate pair nor a manual location is saved.
     * The pair is written as latitude, comma, longitude from the two doubles, e.g. "48.2,16.37".
     * If no location can be obtained, the location alert activity is opened instead. The tracker
     * is stopped on both paths.
     */
    public static void setDefaultGPSLocation(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String weatherLocationLatitudeLongitude = sharedPrefs.getString("weatherLocationLatitudeLongitude", null);
        String weatherLocationManual = sharedPrefs.getString("KEY_WEATHER_LOCATION_MANUAL", null);
        if((weatherLocationLatitudeLongitude == null && weatherLocationManual == null))
        {
            GPSTracker gps = new GPSTracker(context);
            if(gps.canGetLocation() ) {
                double latitude = gps.getLatitude();
                double longitude = gps.getLongitude();

                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("weatherLocationLatitudeLongitude", latitude + "," + longitude);
                editor.commit();
            }else{
                // can't get location
                // GPS or Network is not enabled
                // Ask user to enable GPS/network in settings
                Intent intent = new Intent(context.getApplicationContext(), SettingsLocationAlertActivity.class);
                // NEW_TASK is required because the application context is not an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(intent);
            }
            gps.stopUsingGPS();
        }
    }

    /**
     * Marks the widget as refreshing and shows the updating warning first, which redraws with the
     * progress bar visible. It then restarts the feed, weather and clock services and redraws
     * again. The flag clears when setWarningImage later gets a different image, as it does from
     * startCurrentWeatherAnimation.
     */
    public static void performRefresh(Context context) {
        renderIsRefreshing = true;
        setWarningImage(context, R.drawable.dm2_warning_widget_updating);
        MyWidgetProvider.restartTwitterUpdateService(context);
        MyWidgetProvider.restarFacebookUpdateService(context);
        MyWidgetProvider.restartWeatherUpdateService(context);
        MyWidgetProvider.restartClockUpdateService(context);
        MyWidgetProvider.updateWeatherView(context);
    }

    /**
     * Schedules RefresherService every 15 seconds (1000 * 15 ms), first run immediately.
     * RTC_WAKEUP makes the alarm fire even while the device sleeps.
     */
    public static void startRefresherServiceAlarm(Context context){
        Log.i(LOG, "startRefresherServiceAlarm");

        // Create an Intent that starts the RefresherService
        Intent updateServiceIntent = new Intent(context.getApplicationContext(), RefresherService.class);

        // Create a PendingIntent that holds the service intent
        PendingIntent updateServicePendingIntent = PendingIntent.getService(context.getApplicationContext(), 0, updateServiceIntent, 0);

        // Create an AlarmManager
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // Cancelling first removes any schedule made with an equal PendingIntent, so repeated
        // calls from onUpdate and onEnabled leave only one repeating alarm.
        am.cancel(updateServicePendingIntent);

        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000 * 15, updateServicePendingIntent);
    }

    /**
     * Builds a PendingIntent equal to the scheduled one (same service, request code 0, flags 0),
     * because cancel matches on that equality.
     */
    private void stopRefresherServiceAlarm(Context context){
        Log.i(LOG, "stopRefresherServiceAlarm");

        // Create an Intent that starts the RefresherService
        Intent updateServiceIntent = new Intent(context.getApplicationContext(), RefresherService.class);

        // Create a PendingIntent that holds the service intent
        PendingIntent updateServicePendingIntent = PendingIntent.getService(context.getApplicationContext(), 0, updateServiceIntent, 0);

        // Create an AlarmManager
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(updateServicePendingIntent);
    }
    /**
     * Test hook: broadcasts a non-looping start request for the next of seven animations. animNr
     * then wraps: after index 6, ++animNr gives 7, and 7 % 7 resets it to 0.
     */
    private void performTestButton(Context context){
        int[] animations = new int[] {UpdateWidgetBitmapService.ANIMATION_WEATHER_ICECREAM, UpdateWidgetBitmapService.ANIMATION_WEATHER_SCARF,
                UpdateWidgetBitmapService.ANIMATION_WEATHER_UMBRELLA, UpdateWidgetBitmapService.ANIMATION_WEATHER_THUNDER2,
                UpdateWidgetBitmapService.ANIMATION_LICK_AND_STICK, UpdateWidgetBitmapService.ANIMATION_WAITING, UpdateWidgetBitmapService.ANIMATION_LOW_BATTERY};
        // The broadcast has an action but no target component, so any receiver registered for
        // EVENT_START_MINION_ANIMATION can receive it.
        Intent intent = new Intent();
        intent.setAction("com.alravia.dm2widget.EVENT_START_MINION_ANIMATION");
        intent.putExtra("com.alravia.dm2widget.EXTRA_ANIMATION_START", true);
        intent.putExtra("com.alravia.dm2widget.EXTRA_ANIMATION_LOOP", false);
        intent.putExtra("com.alravia.dm2widget.EXTRA_ANIMATION_NR", animations[animNr]);
        context.sendBroadcast(intent);

        animNr = ++animNr % animations.length;
    }

    /**
     * Central setter for the warning image. renderIsRefreshing is true only for the updating
     * image, a low battery replaces any requested image with the battery warning, and every widget
     * is redrawn with the warning flipper reset.
     */
    public static void setWarningImage(Context context, int imageResID){
        MyWidgetProvider.renderIsRefreshing = imageResID == R.drawable.dm2_warning_widget_updating;
        MyWidgetProvider.currentWarningImageId = MyWidgetProvider.isLowBattery(context) ? R.drawable.dm2_warning_battery_low : imageResID;
        MyWidgetProvider.updateWeatherView(context.getApplicationContext(), false, true);

    }

    /**
     * Chooses the animation the same way startCurrentWeatherAnimation does, but only returns the
     * number, without a broadcast or a redraw. The temperature comes from the Celsius key whatever
     * the display unit. It stays Integer.MAX_VALUE when absent or not an integer: "21" parses to
     * 21, while "21.5" keeps MAX_VALUE.
     */
    public static int getCurrentWeatherAnimationNr(Context context){
        int animNr;
        if(MyWidgetProvider.isLowBattery(context)){
            animNr = UpdateWidgetBitmapService.ANIMATION_LOW_BATTERY;
        } else {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            String weatherIconUrl = sharedPrefs.getString("weatherIconUrl", "");
            String weatherDesc = sharedPrefs.getString("weatherDesc", "Bello!");
            String weatherTempCurrentC = sharedPrefs.getString("weatherTempCurrentC", null);
            Log.i(LOG, "startCurrentWeatherAnimation tempC=" + weatherTempCurrentC);

            int temp = Integer.MAX_VALUE;
            if(weatherTempCurrentC != null && weatherTempCurrentC != "") {
                try {
                    temp = Integer.parseInt(weatherTempCurrentC);
                } catch (NumberFormatException nfe) {
                }
            }
            Log.i(LOG, "startCurrentWeatherAnimation tempC=" + weatherTempCurrentC + " temp=" + temp);
            MinionInfo minionInfo =  WeatherUpdateService.getMinionWeatherDesc(weatherIconUrl, weatherDesc, temp);
            animNr = minionInfo.animationNr;
        }
        return animNr;
    }

    /**
     * Picks the animation for the current battery and weather state, then updates the warning
     * image, which redraws every widget. After that it broadcasts a non-looping start request for
     * that animation number.
     */
    public static void startCurrentWeatherAnimation(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        int animNr;
        Intent intent = new Intent();
        intent.setAction("com.alravia.dm2widget.EVENT_START_MINION_ANIMATION");
        intent.putExtra("com.alravia.dm2widget.EXTRA_ANIMATION_START", true);
        intent.putExtra("com.alravia.dm2widget.EXTRA_ANIMATION_LOOP", false);
        // On low battery, the low-battery animation and the battery warning are used regardless of
        // the weather. Otherwise the warning image goes back to the home title, which also clears
        // renderIsRefreshing.
        if(MyWidgetProvider.isLowBattery(context)){
            // With a low battery, the low-battery animation and the battery warning are used, and
            // the weather values are not read at all.
            animNr = UpdateWidgetBitmapService.ANIMATION_LOW_BATTERY;
            intent.putExtra("com.alravia.dm2widget.EXTRA_ANIMATION_NR", UpdateWidgetBitmapService.ANIMATION_LOW_BATTERY);
            setWarningImage(context, R.drawable.dm2_warning_battery_low);
        } else {
            String weatherIconUrl = sharedPrefs.getString("weatherIconUrl", "");
            String weatherDesc = sharedPrefs.getString("weatherDesc", "Bello!");
            String weatherTempCurrentC = sharedPrefs.getString("weatherTempCurrentC", null);
            Log.i(LOG, "startCurrentWeatherAnimation tempC=" + weatherTempCurrentC);

            int temp = Integer.MAX_VALUE;
            if(weatherTempCurrentC != null && weatherTempCurrentC != "") {
                try {
                    temp = Integer.parseInt(weatherTempCurrentC);
                } catch (NumberFormatException nfe) {
                }
            }
            Log.i(LOG, "startCurrentWeatherAnimation tempC=" + weatherTempCurrentC + " temp=" + temp);
            // The temperature parsing and the animation choice match getCurrentWeatherAnimationNr,
            // so both give the same number for the same stored values.
            animNr =  WeatherUpdateService.getMinionWeatherDesc(weatherIconUrl, weatherDesc, temp).animationNr;
            intent.putExtra("com.alravia.dm2widget.EXTRA_ANIMATION_NR", animNr);
            setWarningImage(context, R.drawable.minions_title_home);
        }

        // Sent through the application context after setWarningImage has already pushed the
        // redraw.
        context.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Changes the visibility of one view on every widget. Each update carries only this single
     * action in a fresh RemoteViews, sent with a full updateAppWidget call.
     */
    public static void setViewVisibility(Context context , int viewId, int visibility){
        // Get all ids of this widget provider
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // Perform the update on every widget instance
        for(int widgetId :  allWidgetIds){
            RemoteViews remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(),
                    R.layout.widget_layout3);

            remoteViews.setViewVisibility(viewId, visibility);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }


}
