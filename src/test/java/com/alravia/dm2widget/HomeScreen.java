/*
 * Drives the app end to end in a single test. It sets up a battery level, a GPS fix at fixed
 * coordinates and the StandInServer, then places the widget and pumps its services. It fires the
 * next scheduled alarm and keeps pumping for a fixed time before rendering. The launcher part
 * follows the chain of started activities until one starts nothing, and renders that last one.
 */
package com.alravia.dm2widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.alravia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: plays the host's part. Puts the widget on a home screen, lets the app's services
 * run, writes the widget as shown to target/home-screen.png, then opens the launcher activity,
 * follows it to the screen the app asks for and writes that to target/launcher.png.
 * Run with: mvn -q test -Dtest=HomeScreen
 */
@RunWith(StandInRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {

    @Test
    public void show() throws Exception {
        StandInServer standIn = StandInServer.start();
        Host host = new Host();
        Host.battery(80, 0);
        // The fix is set before the widget is placed, so a location lookup during setup finds an
        // enabled provider with a last known position.
        Host.location(48.8566, 2.3522);
        int widgetId = Host.placeWidget();
        host.runServices();

        // the alarm the app set for RefresherService comes due
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        // Only the earliest scheduled alarm is fired, and only once; if none is set, the test
        // carries on.
        ShadowAlarmManager.ScheduledAlarm due = shadowOf(alarms).getNextScheduledAlarm();
        if (due != null) {
            due.operation.send();
        }
        // Services work on their own threads, so the main looper and service queues are pumped
        // every 200 ms for 8 s, about 40 rounds, giving downloads time to arrive.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            host.runServices();
            Thread.sleep(200);
        }

        View widget = Host.widgetView(widgetId);
        // The widget is laid out at 337 by 355 dp, scaled by the display density. A view never
        // laid out has width and height 0, which Bitmap.createBitmap rejects.
        Host.layout(widget, 337, 355);
        Host.savePng(widget, Color.rgb(0x5B, 0x8F, 0xB9), "target/home-screen.png");
        System.out.println("widget: target/home-screen.png");

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(Host.app(), InstructionActivity.class.getName());
        Activity shown = Robolectric.buildActivity(InstructionActivity.class, launch).setup().get();
        Intent next;
        // Each activity started by the shown one is built and set up in turn; the loop ends at the
        // first activity that starts none.
        while ((next = shadowOf(shown).getNextStartedActivity()) != null) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(cls, next).setup().get();
        }
        // Lets work posted during the last activity's setup run before its window is drawn.
        Host.idle();
        View screen = shown.getWindow().getDecorView();
        Host.savePng(screen, Color.WHITE, "target/launcher.png");
        System.out.println("launcher: target/launcher.png (" + shown.getClass().getSimpleName() + ")");
        // Services are destroyed before the server stops, so no fetch is left talking to it.
        host.stopAll();
        standIn.stop();
    }
}
