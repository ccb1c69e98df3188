/*
 * Robolectric tests that place the widget, press its buttons and fire its broadcast receivers,
 * then read back the bitmaps and drawable ids on its views, the preferences written, the services,
 * alarms and activities started, and the animation numbers sent. Every test works through Host's
 * static helpers. Weather is seeded as preference strings before the widget or view is drawn, so
 * the order is weather, place or redraw, then read. Views are fetched again after each redraw,
 * because a redraw replaces the drawn view and a view held from before would show stale content.
 */
package com.alravia.dm2widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.alravia.dm2widget.facebook.FBUpdateService;
import com.alravia.dm2widget.twitter.TwitterUpdateService;
import com.alravia.dm2widget.view.TypefaceUtil;
import com.alravia.dm2widget.weather.SettingsLocationAlertActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyWidgetProviderTest {

    @Before
    public void setUp() {
        // Battery 80 keeps every test off the low-battery path; batteryAndPowerReceivers shows
        // that battery(10, 0) counts as low and battery(10, 1) does not. The two static fields are
        // reset so that a value left by an earlier test cannot change what is drawn.
        Host.battery(80, 0);
        MyWidgetProvider.renderIsRefreshing = false;
        MyWidgetProvider.notificationBubbleMode = MyWidgetProvider.BUBBLE_TEXT_INFO;
    }

    /**
     * Writes the fields the weather view reads, with a fixed description, city and a Fahrenheit
     * low and high of 60 and 80. No Celsius low or high is written, which
     * weatherViewFollowsTheSavedUnitAndNight relies on. commit is synchronous, so the values are
     * in place before the next draw.
     */
    private static void weather(String icon, String tempC, String tempF) {
        Host.prefs().edit().putString("weatherIconUrl", icon).putString("weatherDesc", "Sunny")
                .putString("weatherTempCurrentC", tempC).putString("weatherTempCurrentF", tempF)
                .putString("weatherTempMinF", "60").putString("weatherTempMaxF", "80")
                .putString("weatherLocationCity", "Paris").commit();
    }

    /**
     * The casts assume an ImageView holding a BitmapDrawable; any other drawable fails with
     * ClassCastException instead of an assertion message.
     */
    private static Bitmap bitmapOf(View widget, int id) {
        return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap();
    }

    /**
     * Returns a resource id, so it is compared with R.drawable constants rather than with pixels.
     */
    private static int drawableOf(View widget, int id) {
        return Host.drawableOf(widget.findViewById(id));
    }

    @Test
    public void placingTheWidgetDrawsTheWeatherAndStartsItsParts() {
        weather("sunny", "25", "77");
        // The returned id is the handle for every later widgetView call; each test places its own
        // widget.
        int id = Host.placeWidget();
        View widget = Host.widgetView(id);

        Bitmap icon = bitmapOf(widget, R.id.imageWeatherIcon);
        // the sunny placeholder is a yellow disc in the upper middle
        assertEquals(0xFFFFC61A, icon.getPixel(icon.getWidth() / 2, icon.getHeight() * 40 / 108));
        Bitmap weather = bitmapOf(widget, R.id.imageWeather);
        // Shifting right by 24 with >>> keeps only the alpha byte. A value of 0 means the overlay
        // is fully transparent for a day icon, against 0xCC for the night icon in the next test.
        assertEquals(0, weather.getPixel(1, 1) >>> 24);
        assertEquals(R.drawable.minions_title_home, drawableOf(widget, R.id.imageViewWarning));
        assertTrue(Host.prefs().getBoolean("widgetIstalled", false));

        // The list holds class names for component intents and the action string for the
        // registration intent, hence the mixed entries checked below.
        List<String> services = Host.startedServices();
        assertTrue(services.toString(), services.contains(UpdateClockService.class.getName()));
        assertTrue(services.contains(UpdateWidgetBitmapService.class.getName()));
        assertTrue(services.contains("com.google.android.c2dm.intent.REGISTER"));
        // The alarm's PendingIntent is unwrapped through two shadows to reach the intent it was
        // built from, whose component must be RefresherService.
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(RefresherService.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        // sunny at 25 C: the ice-cream animation
        assertEquals(8, Host.lastAnimation());
    }

    @Test
    public void weatherViewFollowsTheSavedUnitAndNight() {
        // The nt_clear icon is what makes this a night drawing, giving the 0xCC alpha checked
        // below.
        weather("nt_clear", "20", "68");
        int id = Host.placeWidget();
        Bitmap night = bitmapOf(Host.widgetView(id), R.id.imageWeather);
        assertEquals(0xCC, night.getPixel(1, 1) >>> 24);

        // Removing weatherTempMinC makes sure the Celsius drawing has no low, while the helper
        // always gives Fahrenheit a low of 60 and a high of 80.
        Host.prefs().edit().putString("weather_degree_units_preference", "C").remove("weatherTempMinC").commit();
        MyWidgetProvider.updateWeatherView(Host.app());
        Bitmap celsius = bitmapOf(Host.widgetView(id), R.id.imageWeather);
        Host.prefs().edit().putString("weather_degree_units_preference", "F").commit();
        MyWidgetProvider.updateWeatherView(Host.app());
        Bitmap fahrenheit = bitmapOf(Host.widgetView(id), R.id.imageWeather);
        // only the Fahrenheit values hold a low and a high: the two drawings differ
        assertFalse(celsius.sameAs(fahrenheit));
    }

    @Test
    public void clockTextDrawsWhatItHasWhenAPartIsMissing() {
        TypefaceUtil text = new TypefaceUtil(Host.app(), "fonts/GothamHTF-Book.otf");
        // A null time with a unit string must still give a bitmap of positive width; below, a time
        // with a null unit must draw at least one pixel onto a blank 200 by 80 canvas.
        assertTrue(text.getShadowClockBitmap(null, "°F", 40, 0xFF000000, 0, 0, 7, 7, 7, 7, 7, 1f).getWidth() > 0);
        Bitmap drawn = Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888);
        text.renderShadowClockBitmap(new Canvas(drawn), 0, 0, false, "6:04", null, 40, 0xFF000000, 0, 0, 7, 7, 7, 7, 7, 1f);
        assertFalse(drawn.sameAs(Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void widgetButtonsOpenSettingsAndRefresh() {
        weather("rain", "15", "59");
        int id = Host.placeWidget();
        View widget = Host.widgetView(id);
        Host.startedServices();

        Host.click(widget.findViewById(R.id.goToSettings));
        assertEquals(SettingsMainActivity.class.getName(), Host.nextStarted());
        // settingsButton is pressed only after alarms are enabled and the view redrawn, so the
        // test reaches SettingsMainActivity through both buttons.
        Host.prefs().edit().putBoolean("KEY_ALARMS_ENABLED", true).commit();
        MyWidgetProvider.updateWeatherView(Host.app());
        widget = Host.widgetView(id);
        Host.click(widget.findViewById(R.id.settingsButton));
        assertEquals(SettingsMainActivity.class.getName(), Host.nextStarted());

        // One refresh click must switch the widget to its updating state and start the weather,
        // clock, Twitter and Facebook services together.
        Host.click(widget.findViewById(R.id.refresh));
        widget = Host.widgetView(id);
        assertEquals(R.drawable.dm2_warning_widget_updating, drawableOf(widget, R.id.imageViewWarning));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.refresh).getVisibility());
        List<String> services = Host.startedServices();
        assertTrue(services.toString(), services.containsAll(List.of(WeatherUpdateService.class.getName(),
                UpdateClockService.class.getName(), TwitterUpdateService.class.getName(), FBUpdateService.class.getName())));
    }

    @Test
    public void characterAndTestButtonStartAnimations() {
        int id = Host.placeWidget();
        View widget = Host.widgetView(id);

        // The animation is chosen from the weather saved at click time, not at placement. Rain at
        // 15 C gives 9 and sunny at 5 C gives 7, against 8 for sunny at 25 C in the first test.
        weather("rain", "15", "59");
        Host.click(widget.findViewById(R.id.minionClick));
        assertEquals(9, Host.lastAnimation());
        weather("sunny", "5", "41");
        Host.click(widget.findViewById(R.id.minionClick));
        assertEquals(7, Host.lastAnimation());

        // animNr is static, so it is reset to make the cycle start at its beginning. The eighth
        // click sends 8 again, which shows the cycle has seven steps and wraps around.
        MyWidgetProvider.animNr = 0;
        // Sends made before this point are skipped by taking the sublist from this index.
        int before = Host.animationsSent().size();
        for (int i = 0; i < 8; i++) {
            Host.click(widget.findViewById(R.id.testButton));
        }
        assertEquals(List.of(8, 7, 9, 13, 14, 1, 2, 8), Host.animationsSent().subList(before, before + 8));
    }

    @Test
    public void batteryAndPowerReceivers() {
        weather("fog", "15", "59");
        int id = Host.placeWidget();

        Host.battery(10, 0);
        assertTrue(MyWidgetProvider.isLowBattery(Host.app()));
        // The receiver is called directly with the battery-low action; it must send animation 2
        // and switch the warning image to the battery-low drawable.
        new LowBatteryReceiver().onReceive(Host.app(), new Intent(Intent.ACTION_BATTERY_LOW));
        assertEquals(2, Host.lastAnimation());
        assertEquals(R.drawable.dm2_warning_battery_low, drawableOf(Host.widgetView(id), R.id.imageViewWarning));

        Host.battery(10, 1);
        assertFalse(MyWidgetProvider.isLowBattery(Host.app()));
        // Unlike the low-battery case, this broadcast goes through the application, so it also
        // tests that the power receiver is registered. After it runs, animation 1 is sent and the
        // home title replaces the battery warning.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED).setPackage(Host.app().getPackageName()));
        Host.idle();
        assertEquals(1, Host.lastAnimation());
        assertEquals(R.drawable.minions_title_home, drawableOf(Host.widgetView(id), R.id.imageViewWarning));
    }

    @Test
    public void restartSetsTheLocationFromTheFixOrAsksForIt() {
        // With preferences cleared and no location fix, the restart receiver saves no coordinates
        // and opens the location alert instead.
        Host.prefs().edit().clear().commit();
        new OnRestartReciever().onReceive(Host.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(Host.prefs().getString("weatherLocationLatitudeLongitude", null));
        assertEquals(SettingsLocationAlertActivity.class.getName(),
                Host.nextStarted());

        // With a fix, the coordinates are saved as "latitude,longitude" with no space, for example
        // "51.5,-0.12", and no activity is started.
        Host.location(51.5, -0.12);
        new OnRestartReciever().onReceive(Host.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("51.5,-0.12", Host.prefs().getString("weatherLocationLatitudeLongitude", null));
        assertNull(Host.nextStarted());
    }
}
