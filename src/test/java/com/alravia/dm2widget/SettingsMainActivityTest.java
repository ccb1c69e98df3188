package com.alravia.dm2widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsMainActivityTest {

    @Test
    public void pausingSavesTheTurnedSwitch() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("widgetIstalled", true).commit();
        Host.battery(80, 0);

        ActivityController<SettingsMainActivity> controller = Robolectric.buildActivity(SettingsMainActivity.class).setup();
        Switch twitter = controller.get().findViewById(R.id.twitterSwitch);
        assertTrue(twitter.isChecked());
        twitter.setChecked(false);
        controller.pause();

        assertFalse(prefs.getBoolean("KEY_SOCIAL_TWITTER_ACTIVE", true));
    }
}
