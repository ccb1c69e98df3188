/*
 * Runs RefresherService and UpdateClockService under Robolectric. The first test seeds last-update
 * times, a refresh rate and the Facebook switch, then checks which services the refresher starts.
 * The second test changes the weather description and checks that the clock service redraws the
 * widget's weather bitmap. host is an instance because runServices and stopAll are called on it,
 * unlike the static helpers.
 */
package com.alravia.dm2widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RefresherServiceTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.battery(80, 0);
    }

    @Test
    public void startsWhatIsNotRunningAndWhatIsDue() {
        // With the rate preference at "3", a weather update four hours old counts as due, while
        // Twitter, updated now, does not. Facebook is switched off, so neither social service may
        // start.
        Host.prefs().edit().putString("weather_refresh_list_preference", "3")
                .putLong("KEY_LAST_UPDATE_WEATHER", System.currentTimeMillis() - 4 * 3600 * 1000L)
                .putLong("KEY_LAST_UPDATE_TWITTER", System.currentTimeMillis())
                .putBoolean("KEY_SOCIAL_FB_ACTIVE", false).commit();
        Host.app().startService(new android.content.Intent(Host.app(), RefresherService.class));
        // The returned names include RefresherService itself, as well as everything it started.
        List<String> started = host.runServices();
        assertTrue(started.toString(), started.containsAll(List.of(RefresherService.class.getName(),
                UpdateWidgetBitmapService.class.getName(), UpdateClockService.class.getName(),
                WeatherUpdateService.class.getName())));
        assertFalse(started.toString(), started.contains("com.alravia.dm2widget.twitter.TwitterUpdateService"));
        assertFalse(started.contains("com.alravia.dm2widget.facebook.FBUpdateService"));

        // the weather was just updated and the other services run: nothing more is started
        Host.prefs().edit().putLong("KEY_LAST_UPDATE_WEATHER", System.currentTimeMillis()).commit();
        Host.app().startService(new android.content.Intent(Host.app(), RefresherService.class));
        assertEquals(List.of(RefresherService.class.getName()), host.runServices());
        // Ends the services this host ran, so that none are left running after the test.
        host.stopAll();
    }

    @Test
    public void clockServiceRedrawsTheWidget() throws Exception {
        int id = Host.placeWidget();
        ImageView weather = Host.widgetView(id).findViewById(R.id.imageWeather);
        Bitmap before = ((BitmapDrawable) weather.getDrawable()).getBitmap();
        // A different description must change the weather drawing, which gives the redraw
        // something to detect.
        Host.prefs().edit().putString("weatherDesc", "Thunderstorm").commit();

        // The service is only created, never started; creation alone must lead to a redraw.
        ServiceController<UpdateClockService> clock = Robolectric.buildService(UpdateClockService.class).create();
        Bitmap after = before;
        // The redraw arrives without any call from the test, so the loop polls up to 100 times at
        // 20 ms, about two seconds. It stops as soon as a different bitmap object appears,
        // compared by reference.
        for (int i = 0; i < 100 && after == before; i++) {
            Thread.sleep(20);
            after = ((BitmapDrawable) ((ImageView) Host.widgetView(id).findViewById(R.id.imageWeather)).getDrawable()).getBitmap();
        }
        clock.destroy();
        // sameAs compares pixels, so a new bitmap drawn with the old picture would still fail.
        assertFalse(before.sameAs(after));
    }
}
