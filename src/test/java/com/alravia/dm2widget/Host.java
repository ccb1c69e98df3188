/*
 * The static helpers reach the Robolectric application, its widget manager, its preferences and
 * the main looper. Each instance keeps an insertion-ordered map from service class name to
 * ServiceController. runServices drains the queued stop and start requests, creates or reuses
 * controllers and delivers start commands. It then idles the main looper, destroys services that
 * stopped themselves, and mirrors the map into ActivityManager's running services. Tests call
 * runServices or runUntilStopped after any action that starts services, and stopAll at the end.
 */
package com.alravia.dm2widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's and the device's part that Robolectric leaves out: the sticky battery broadcast, a
 * home screen that holds the widget, and running the services the app starts and stops.
 */
public final class Host {
    /**
     * An entry means the service was created and not yet destroyed; insertion order fixes the
     * order used by stopAll and publishRunning.
     */
    final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void battery(int percent, int plugged) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, percent);
        // The scale is fixed at 100, so percent is the level directly; plugged 0 means running on
        // battery.
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Sent sticky, so a later registerReceiver for this action gets it back at once, as on a
        // device.
        app().sendStickyBroadcast(battery);
    }

    /** A location fix from the GPS provider. */
    public static void location(double latitude, double longitude) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        android.location.LocationManager manager = (android.location.LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled as well, since GPSTracker asks only enabled providers for their
        // last known fix.
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
    }

    /** What the device knows of the app's raw media, so MediaPlayer can open it. */
    public static void media(int... rawIds) {
        for (int id : rawIds) {
            // Each raw resource is registered under its android.resource URI with a 500 ms
            // duration and no preparation delay. An unregistered source makes the shadow player
            // fail in setDataSource.
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                    org.robolectric.shadows.util.DataSource.toDataSource("android.resource://" + app().getPackageName() + "/" + id),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
        }
    }

    public static android.content.SharedPreferences prefs() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(app());
    }

    static AppWidgetManager widgets() {
        return AppWidgetManager.getInstance(app());
    }

    /** Puts one widget on the home screen; the host calls the provider's onUpdate. */
    static int placeWidget() {
        // widget_layout3 is the initial layout given to the widget; createWidget returns the new
        // widget's id.
        return shadowOf(widgets()).createWidget(MyWidgetProvider.class, R.layout.widget_layout3);
    }

    static View widgetView(int widgetId) {
        return shadowOf(widgets()).getViewFor(widgetId);
    }

    public static void idle() {
        // Runs every task posted to the main looper, including broadcasts sent and location
        // updates delivered there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The animation numbers the app has broadcast, in order. */
    public static List<Integer> animationsSent() {
        List<Integer> numbers = new ArrayList<>();
        // getBroadcastIntents keeps every broadcast since the test began, so numbers from earlier
        // actions are included.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (UpdateWidgetBitmapService.EVENT_START_MINION_ANIMATION.equals(intent.getAction())) {
                // -1 marks a matching broadcast that carried no number.
                numbers.add(intent.getIntExtra(UpdateWidgetBitmapService.EXTRA_ANIMATION_NR, -1));
            }
        }
        return numbers;
    }

    /** The last animation number broadcast, -1 when none was. */
    public static int lastAnimation() {
        List<Integer> numbers = animationsSent();
        return numbers.isEmpty() ? -1 : numbers.get(numbers.size() - 1);
    }

    /** The next service start asked for: its class, or its action when it names none; null when none is left. */
    public static String nextService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    /** All service starts asked for since the last call, as nextService names them. */
    public static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Each nextService call takes one start off the queue, so services listed here are no
        // longer seen by runServices.
        for (String name = nextService(); name != null; name = nextService()) {
            names.add(name);
        }
        return names;
    }

    /** The next activity start asked for: its class, else its address, else its action. */
    public static String nextStarted() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName()
                : intent.getData() != null ? intent.getDataString() : intent.getAction();
    }

    /** The drawable resource an image view shows. */
    public static int drawableOf(android.widget.ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Taps a view and lets the broadcast it sends reach its receiver. */
    static void click(View view) {
        view.performClick();
        idle();
    }

    /** Stops, starts and runs the services the app asked for, until none is asked for. */
    List<String> runServices() {
        List<String> started = new ArrayList<>();
        // At most 20 rounds, so services that keep starting each other cannot loop forever; a
        // round that starts nothing ends early.
        for (int round = 0; round < 20; round++) {
            // a restart asks for a stop, then a start: take both as they stand, stops first
            List<Intent> stops = new ArrayList<>();
            List<Intent> starts = new ArrayList<>();
            Intent intent;
            // Both queues are drained before anything runs, so starts issued while this round is
            // handled wait for the next round.
            while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
                stops.add(intent);
            }
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                starts.add(intent);
            }
            for (Intent stop : stops) {
                stop(stop.getComponent().getClassName());
            }
            boolean any = false;
            for (Intent start : starts) {
                // Starts that name only an action are skipped, although they have already been
                // taken off the queue.
                if (start.getComponent() == null) {
                    continue;
                }
                String name = start.getComponent().getClassName();
                ServiceController<? extends Service> controller = running.get(name);
                // A service already created only receives another start command, so onCreate runs
                // once, as it would for a second startService on a device.
                if (controller == null) {
                    controller = Robolectric.buildService(serviceClass(name), start).create();
                    running.put(name, controller);
                }
                // Every command carries flags 0 and startId 1.
                controller.withIntent(start).startCommand(0, 1);
                started.add(name);
                any = true;
            }
            // Posted work runs first, then services that called stopSelf are destroyed and the
            // running list is republished.
            idle();
            reapStopped();
            publishRunning();
            if (!any) {
                break;
            }
        }
        return started;
    }

    /** Runs the services until the given one has stopped itself (its work is on its own thread). */
    public void runUntilStopped(Class<? extends Service> service) throws InterruptedException {
        // Waits up to 250 times 20 ms, about 5 s plus the rounds' own time. It returns quietly if
        // the service still runs, so callers check that themselves.
        runServices();
        for (int i = 0; i < 250 && running.containsKey(service.getName()); i++) {
            Thread.sleep(20);
            runServices();
        }
    }

    /** Ends the services that stopped themselves. */
    void reapStopped() {
        // Iterates over a copy of the keys because stop removes entries from the map.
        for (String name : new ArrayList<>(running.keySet())) {
            // isStoppedBySelf turns true once the service calls stopSelf, which it may do from its
            // worker thread.
            if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                stop(name);
            }
        }
    }

    public void stopAll() {
        for (String name : new ArrayList<>(running.keySet())) {
            stop(name);
        }
    }

    private void stop(String name) {
        // Unknown names are ignored, so stopping a service never created here does nothing.
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** What ActivityManager.getRunningServices reports. */
    private void publishRunning() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new android.content.ComponentName(app(), name);
            infos.add(info);
        }
        // Replaces the whole list each time, so a destroyed service drops out of
        // getRunningServices.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws a laid-out view over a background colour into a PNG file. */
    static void savePng(View view, int background, String path) throws IOException {
        // The view must be laid out first, since a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        view.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void layout(View view, int widthDp, int heightDp) {
        // Sizes are given in dp and converted with the display density: at density 2, 337 dp
        // becomes 674 px, and the cast drops any fraction.
        float density = app().getResources().getDisplayMetrics().density;
        int width = View.MeasureSpec.makeMeasureSpec((int) (widthDp * density), View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec((int) (heightDp * density), View.MeasureSpec.EXACTLY);
        view.measure(width, height);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
