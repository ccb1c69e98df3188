package com.alravia.dm2widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.alravia.dm2widget.weather.WeatherCom;
import com.alravia.standin.StandInServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherUpdateServiceTest {
    private final Host host = new Host();
    private StandInServer standIn;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        standIn = StandInServer.start();
        Host.battery(80, 0);
        widgetId = Host.placeWidget();
    }

    @After
    public void tearDown() {
        host.stopAll();
        if (standIn != null) {
            standIn.stop();
        }
    }

    /** Starts the update as the app does and waits until it has stopped itself. */
    private void update() throws InterruptedException {
        MyWidgetProvider.renderIsRefreshing = true;
        MyWidgetProvider.restartWeatherUpdateService(Host.app());
        host.runUntilStopped(WeatherUpdateService.class);
    }

    private int iconColour() {
        View widget = Host.widgetView(widgetId);
        Bitmap icon = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.imageWeatherIcon)).getDrawable()).getBitmap();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() * 40 / 108);
    }

    @Test
    public void gpsFixGivesTheNearestPlacesWeather() throws Exception {
        Host.location(40.41, -3.70);
        update();
        SharedPreferences prefs = Host.prefs();
        assertEquals("26", prefs.getString("weatherTempCurrentC", null));
        assertEquals("79", prefs.getString("weatherTempCurrentF", null));
        assertEquals("17", prefs.getString("weatherTempMinC", null));
        assertEquals("86", prefs.getString("weatherTempMaxF", null));
        assertEquals("Clear", prefs.getString("weatherDesc", null));
        assertEquals("clear", prefs.getString("weatherIconUrl", null));
        assertEquals("Madrid", prefs.getString("weatherLocationCity", null));
        assertTrue(prefs.getLong("KEY_LAST_UPDATE_WEATHER", 0) > 0);
        assertFalse(MyWidgetProvider.renderIsRefreshing);
        assertEquals(0xFFFFC61A, iconColour());
        assertEquals(8, Host.lastAnimation());
    }

    @Test
    public void manualPlaceIsUsedWithGpsOffAndAFailureKeepsTheWeather() throws Exception {
        Host.prefs().edit().putBoolean("weatherLocationReceiveFromGPS", false)
                .putString("KEY_WEATHER_LOCATION_MANUAL", "zmw:00000.1.03772")
                .putString("KEY_WEATHER_LOCATION_CITY_MANUAL", "London").commit();
        update();
        SharedPreferences prefs = Host.prefs();
        assertEquals("11", prefs.getString("weatherTempCurrentC", null));
        assertEquals("52", prefs.getString("weatherTempCurrentF", null));
        assertEquals("rain", prefs.getString("weatherIconUrl", null));
        assertEquals(0xFF2F80D1, iconColour());
        assertEquals(9, Host.lastAnimation());

        standIn.stop();
        standIn = null;
        MyWidgetProvider.setWarningImage(Host.app(), R.drawable.dm2_warning_widget_updating);
        long updated = prefs.getLong("KEY_LAST_UPDATE_WEATHER", 0);
        update();
        assertEquals("11", prefs.getString("weatherTempCurrentC", null));
        assertEquals(updated, prefs.getLong("KEY_LAST_UPDATE_WEATHER", 0));
        assertEquals(R.drawable.minions_title_home, shadowOf(((ImageView) Host.widgetView(widgetId)
                .findViewById(R.id.imageViewWarning)).getDrawable()).getCreatedFromResId());
        assertFalse(MyWidgetProvider.renderIsRefreshing);
    }

    @Test
    public void characterFollowsTheWeatherAndTemperature() {
        assertEquals(8, WeatherCom.getMinionWeatherDesc("sunny", "", 25).animationNr);
        assertEquals(1, WeatherCom.getMinionWeatherDesc("sunny", "", 15).animationNr);
        assertEquals(7, WeatherCom.getMinionWeatherDesc("sunny", "", 5).animationNr);
        assertEquals(9, WeatherCom.getMinionWeatherDesc("nt_rain", "", 5).animationNr);
        assertEquals(13, WeatherCom.getMinionWeatherDesc("tstorms", "", 5).animationNr);
        assertEquals(8, WeatherCom.getMinionWeatherDesc("mostlycloudy", "", 30).animationNr);
        assertEquals(1, WeatherCom.getMinionWeatherDesc("cloudy", "", Integer.MAX_VALUE).animationNr);
        assertEquals(1, WeatherCom.getMinionWeatherDesc("unknown", "Bello!", Integer.MAX_VALUE).animationNr);
        assertEquals("Bello!", WeatherCom.getMinionWeatherDesc(null, "Bello!").bubbleText);
    }
}
