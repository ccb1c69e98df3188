package com.alravia.dm2widget.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alravia.dm2widget.Host;
import com.alravia.dm2widget.MyWidgetProvider;
import com.alravia.dm2widget.R;
import com.alravia.dm2widget.SettingsActivity;
import com.alravia.dm2widget.SettingsMainActivity;
import com.alravia.dm2widget.WeatherUpdateService;
import com.alravia.standin.StandInServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaceSearchTest {
    private StandInServer standIn;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        standIn = StandInServer.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** Lets the search's background work and its result on the main thread run. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void settingsScreenSearchesAndSavesTheChosenPlace() throws Exception {
        prefs.edit().putBoolean("widgetIstalled", true).putBoolean("weatherLocationReceiveFromGPS", false).commit();
        Host.battery(80, 0);
        ActivityController<SettingsMainActivity> controller = Robolectric.buildActivity(SettingsMainActivity.class).setup();
        Activity settings = controller.get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.locationSearchFragmentFrame).getVisibility());
        EditText field = settings.findViewById(R.id.editText1);
        LinearLayout results = settings.findViewById(R.id.searchResults);

        settings.findViewById(R.id.buttonSearch).performClick();
        assertEquals(settings.getString(R.string.enter_city), ShadowToast.getTextOfLatestToast());

        field.setText("xyz");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        await(() -> results.getVisibility() == View.VISIBLE);
        assertEquals(settings.getString(R.string.no_results), ((TextView) results.getChildAt(0)).getText().toString());

        field.setText("par");
        settings.findViewById(R.id.buttonSearch).performClick();
        await(() -> results.getVisibility() == View.VISIBLE && results.getChildCount() == 3);
        View first = results.getChildAt(0);
        assertEquals("Paris, France", ((TextView) first.findViewById(R.id.textView1)).getText().toString());
        assertEquals("Paramaribo, Suriname", ((TextView) results.getChildAt(2).findViewById(R.id.textView1)).getText().toString());

        first.performClick();
        assertEquals("Paris", prefs.getString("KEY_WEATHER_LOCATION_CITY_MANUAL", null));
        assertEquals("zmw:00000.1.07156", prefs.getString("KEY_WEATHER_LOCATION_MANUAL", null));
        assertFalse(prefs.getBoolean("weatherLocationReceiveFromGPS", true));
        assertEquals("Paris", ((TextView) settings.findViewById(R.id.locationLabel)).getText().toString());
        assertEquals(View.GONE, results.getVisibility());

        // the screen closes while a search runs: its answer finds no screen and is dropped
        field.setText("par");
        settings.findViewById(R.id.buttonSearch).performClick();
        controller.pause().stop().destroy();
        await(field::isEnabled);
    }

    @Test
    public void selectLocationScreenSearchesByNameOrFix() throws Exception {
        WeatherSelectLocationActivity screen = Robolectric.buildActivity(WeatherSelectLocationActivity.class).setup().get();
        EditText field = screen.findViewById(R.id.editText1);
        ListView list = screen.findViewById(R.id.listView1);

        screen.findViewById(R.id.buttonSearch).performClick();
        assertEquals(screen.getString(R.string.enter_city), ShadowToast.getTextOfLatestToast());

        Host.location(51.4, -0.2);
        screen.findViewById(R.id.buttonGPS).performClick();
        assertEquals("51.4,-0.2", field.getText().toString());
        await(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("London, United Kingdom", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        assertEquals("51.5074, -0.1278", ((TextView) row.findViewById(R.id.textView2)).getText().toString());

        field.setText("madr");
        screen.findViewById(R.id.buttonSearch).performClick();
        await(() -> list.getAdapter().getCount() == 1 && ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.textView1)).getText().toString().startsWith("Madrid"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Madrid", prefs.getString("weatherLocationCity", null));
        assertEquals("Spain", prefs.getString("weatherLocationCountry", null));
        assertEquals("40.4168,-3.7038", prefs.getString("weatherLocationLatitudeLongitude", null));
        assertFalse(prefs.getBoolean("weatherLocationReceiveFromGPS", true));
        assertTrue(screen.isFinishing());

        Host host = new Host();
        Host.battery(80, 0);
        MyWidgetProvider.restartWeatherUpdateService(RuntimeEnvironment.getApplication());
        host.runUntilStopped(WeatherUpdateService.class);
        host.stopAll();
        assertEquals("26", prefs.getString("weatherTempCurrentC", null));
        assertEquals("Clear", prefs.getString("weatherDesc", null));
    }

    @Test
    public void weatherPreferencesScreen() {
        prefs.edit().putString("weatherLocationCity", "Oslo").putString("weatherLocationCountry", "Norway")
                .putString("weather_refresh_list_preference", "6").commit();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Oslo, Norway", screen.findPreference("location").getSummary().toString());
        assertEquals("6", screen.findPreference("weather_refresh_list_preference").getSummary().toString());

        screen.findPreference("refreshWeather").performClick(screen.getPreferenceScreen());
        assertEquals("Refreshed", ShadowToast.getTextOfLatestToast());
        assertEquals(WeatherUpdateService.class.getName(), startedServiceAfterStop());

        Preference refresh = screen.findPreference("weather_refresh_list_preference");
        assertTrue(refresh.getOnPreferenceChangeListener().onPreferenceChange(refresh, "12"));
        assertEquals(WeatherUpdateService.class.getName(), startedServiceAfterStop());
        assertEquals("12", refresh.getSummary().toString());

        screen.findPreference("location").performClick(screen.getPreferenceScreen());
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WeatherSelectLocationActivity.class.getName(), opened.getComponent().getClassName());
    }

    private static String startedServiceAfterStop() {
        assertEquals(WeatherUpdateService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName();
    }
}
