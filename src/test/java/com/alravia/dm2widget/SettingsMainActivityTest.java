/*
 * Builds SettingsMainActivity over preferences seeded by each test and checks the round trip
 * between its controls and those preferences. Values are read into the switches on resume and
 * written back on pause; when a weather setting has changed, pause also starts
 * WeatherUpdateService and sets renderIsRefreshing. Other tests press the banner and privacy
 * buttons and check the addresses opened, the refresh-rate and alarm dialogs added under the tag
 * "dialog", and the alarm rows read through AlarmDbAdapter. setUp marks the widget as installed,
 * because without it the screen forwards to InstructionActivity and finishes, as one test shows.
 */
package com.alravia.dm2widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TimePicker;

import com.alravia.dm2widget.alarm.AlarmConfigDialogFragment;
import com.alravia.dm2widget.alarm.AlarmDbAdapter;
import com.alravia.dm2widget.weather.RefreshRateDialogFragment;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsMainActivityTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Host.battery(80, 0);
        prefs = Host.prefs();
        // Needed by every test except withoutTheWidgetItOpensTheInstructions, which sets it back
        // to false.
        prefs.edit().putBoolean("widgetIstalled", true).commit();
    }

    private static Switch switchOf(Activity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void switchesLoadOnResumeAndSaveOnPause() {
        // Only some keys are seeded. The Facebook, location and sound switches show checked with
        // nothing saved for them, and the "C" unit shows as a checked temperature switch.
        prefs.edit().putBoolean("KEY_SOCIAL_TWITTER_ACTIVE", false).putString("weather_degree_units_preference", "C")
                .putBoolean("KEY_SOUND_SILENT_ON", false).putBoolean("KEY_ALARMS_ENABLED", true).commit();
        ActivityController<SettingsMainActivity> controller = Robolectric.buildActivity(SettingsMainActivity.class).setup();
        Activity a = controller.get();
        assertFalse(switchOf(a, R.id.twitterSwitch).isChecked());
        assertTrue(switchOf(a, R.id.facebookSwitch).isChecked());
        assertTrue(switchOf(a, R.id.temperatureSwitch).isChecked());
        assertTrue(switchOf(a, R.id.locationSwitch).isChecked());
        assertTrue(switchOf(a, R.id.soundSwitch).isChecked());
        assertFalse(switchOf(a, R.id.soundSilentSwitch).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.alarmIsActive)).isChecked());

        // Every switch is flipped, so pause must save the opposite of each value shown: Twitter
        // on, Facebook off, unit C to F, sound off, and silent mode on.
        for (int id : new int[] {R.id.twitterSwitch, R.id.facebookSwitch, R.id.temperatureSwitch,
                R.id.soundSwitch, R.id.soundSilentSwitch}) {
            switchOf(a, id).toggle();
        }
        ((CheckBox) a.findViewById(R.id.alarmIsActive)).setChecked(false);
        controller.pause();
        assertTrue(prefs.getBoolean("KEY_SOCIAL_TWITTER_ACTIVE", false));
        assertFalse(prefs.getBoolean("KEY_SOCIAL_FB_ACTIVE", true));
        assertEquals("F", prefs.getString("weather_degree_units_preference", null));
        assertFalse(prefs.getBoolean("KEY_SOUND_ON", true));
        assertTrue(prefs.getBoolean("KEY_SOUND_SILENT_ON", false));
        assertFalse(prefs.getBoolean("KEY_ALARMS_ENABLED", true));
    }

    @Test
    public void pauseRestartsTheWeatherOnlyWhenItsParametersChanged() {
        ActivityController<SettingsMainActivity> controller = Robolectric.buildActivity(SettingsMainActivity.class).setup();
        // Starts made by setup are cleared, so an unchanged pause must start no weather update and
        // leave renderIsRefreshing false.
        shadowOf(Host.app()).clearStartedServices();
        controller.pause();
        assertFalse(Host.startedServices().contains(WeatherUpdateService.class.getName()));
        assertFalse(MyWidgetProvider.renderIsRefreshing);

        controller.resume();
        // The rate changes between resume and pause, so pause finds it different from the value in
        // place when the screen resumed.
        prefs.edit().putString("weather_refresh_list_preference", "3").commit();
        controller.pause();
        assertTrue(Host.startedServices().contains(WeatherUpdateService.class.getName()));
        assertTrue(MyWidgetProvider.renderIsRefreshing);

        // GPS off with a manual place is a change too
        controller.resume();
        // A manual place is saved first. Turning the location switch off then saves
        // weatherLocationReceiveFromGPS as false, and pause counts that as a weather change.
        prefs.edit().putString("KEY_WEATHER_LOCATION_MANUAL", "zmw:1").commit();
        switchOf(controller.get(), R.id.locationSwitch).setChecked(false);
        controller.pause();
        assertFalse(prefs.getBoolean("weatherLocationReceiveFromGPS", true));
        assertTrue(Host.startedServices().contains(WeatherUpdateService.class.getName()));
        // Pause left this static flag set, so the test clears it for the other tests.
        MyWidgetProvider.renderIsRefreshing = false;
    }

    @Test
    public void switchesShowAndHideTheirRows() {
        Activity a = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.locationSearchFragmentFrame).getVisibility());
        // The location search frame is shown only while the location switch is off.
        switchOf(a, R.id.locationSwitch).setChecked(false);
        assertEquals(View.VISIBLE, a.findViewById(R.id.locationSearchFragmentFrame).getVisibility());

        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonSoundInSilentMode).getVisibility());
        // Turning sound off hides both the silent-mode button and its divider.
        switchOf(a, R.id.soundSwitch).setChecked(false);
        assertEquals(View.GONE, a.findViewById(R.id.buttonSoundInSilentMode).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.dividerSilent).getVisibility());
    }

    @Test
    public void bannerAndPrivacyOpenTheirAddresses() {
        Activity a = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        // With activity checks on, a start fails when no activity resolves the intent. At first
        // only the web store address resolves, so the banner opens that. Once the market-scheme
        // address resolves too, the banner opens it instead.
        shadowOf(Host.app()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.gameloft.android.ANMP.GloftDMHM")), browser);
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example/privacy/mobile-apps/")), browser);

        a.findViewById(R.id.banner).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.gameloft.android.ANMP.GloftDMHM", Host.nextStarted());
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.gameloft.android.ANMP.GloftDMHM")), browser);
        a.findViewById(R.id.banner).performClick();
        assertEquals("market://details?id=com.gameloft.android.ANMP.GloftDMHM", Host.nextStarted());

        // The privacy button opens its web page; the same browser entry resolves it.
        a.findViewById(R.id.buttonPrivacyPolicy).performClick();
        assertEquals("http://www.studio.example/privacy/mobile-apps/", Host.nextStarted());
    }

    @Test
    public void withoutTheWidgetItOpensTheInstructions() {
        prefs.edit().putBoolean("widgetIstalled", false).commit();
        Activity a = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        assertEquals(InstructionActivity.class.getName(), Host.nextStarted());
        assertTrue(a.isFinishing());
    }

    @Test
    public void refreshRateDialogSavesTheTappedRate() {
        // A saved rate of "6" must select the option at index 2 and leave the others unselected;
        // the dialog has one option per entry in weather_refresh_names.
        prefs.edit().putString("weather_refresh_list_preference", "6").commit();
        Activity a = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        a.findViewById(R.id.refreshSet).performClick();
        Host.idle();
        DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog instanceof RefreshRateDialogFragment);
        LinearLayout options = dialog.getView().findViewById(R.id.options);
        String[] names = a.getResources().getStringArray(R.array.weather_refresh_names);
        assertEquals(names.length, options.getChildCount());
        assertTrue(options.getChildAt(2).isSelected());
        assertFalse(options.getChildAt(4).isSelected());

        // Tapping the first option saves "1" and dismisses the dialog, so no fragment is left
        // under the tag.
        options.getChildAt(0).performClick();
        Host.idle();
        assertEquals("1", prefs.getString("weather_refresh_list_preference", null));
        assertNull(a.getFragmentManager().findFragmentByTag("dialog"));

        // With no saved rate, the last option is the one selected.
        prefs.edit().remove("weather_refresh_list_preference").commit();
        a.findViewById(R.id.refreshSet).performClick();
        Host.idle();
        options = ((DialogFragment) a.getFragmentManager().findFragmentByTag("dialog")).getView().findViewById(R.id.options);
        assertTrue(options.getChildAt(names.length - 1).isSelected());
    }

    @Test
    public void alarmDialogEditsTheFirstAlarmOrCreatesOne() {
        // With no alarm stored, the picker opens at the current hour, and Cancel stores nothing.
        Activity a = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        a.findViewById(R.id.alarmButtonSet).performClick();
        Host.idle();
        DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog instanceof AlarmConfigDialogFragment);
        TimePicker picker = dialog.getView().findViewById(R.id.timePicker1);
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), (int) picker.getCurrentHour());
        dialog.getView().findViewById(R.id.buttonCancel).performClick();
        Host.idle();
        assertEquals(0, alarmCount());

        a.findViewById(R.id.alarmButtonSet).performClick();
        Host.idle();
        dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag("dialog");
        picker = dialog.getView().findViewById(R.id.timePicker1);
        picker.setCurrentHour(7);
        picker.setCurrentMinute(15);
        // Earlier starts are cleared, so the first service started after OK must be
        // UpdateClockService.
        shadowOf(Host.app()).clearStartedServices();
        dialog.getView().findViewById(R.id.buttonOK).performClick();
        Host.idle();
        assertNull(a.getFragmentManager().findFragmentByTag("dialog"));
        assertEquals(UpdateClockService.class.getName(), Host.nextService());

        a.findViewById(R.id.alarmButtonSet).performClick();
        Host.idle();
        dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag("dialog");
        picker = dialog.getView().findViewById(R.id.timePicker1);
        // Reopening shows 7:15, so the dialog loads the stored alarm rather than the current time.
        assertEquals(7, (int) picker.getCurrentHour());
        assertEquals(15, (int) picker.getCurrentMinute());
        picker.setCurrentHour(8);
        dialog.getView().findViewById(R.id.buttonOK).performClick();
        Host.idle();
        // After a second OK the count stays at 1 and the stored hour is 8, so the existing alarm
        // was edited rather than a new one added.
        assertEquals(1, alarmCount());
        AlarmDbAdapter db = new AlarmDbAdapter(Host.app()).open();
        Cursor c = db.fetchAllAlarms();
        assertEquals(8, c.getInt(c.getColumnIndexOrThrow("hours")));
        db.close();
    }

    /**
     * Opens and closes its own adapter on each call, so the count reflects what is stored at that
     * moment.
     */
    private static int alarmCount() {
        AlarmDbAdapter db = new AlarmDbAdapter(Host.app()).open();
        int count = db.fetchAllAlarms().getCount();
        db.close();
        return count;
    }
}
