package com.alravia.dm2widget.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.VideoView;

import com.alravia.dm2widget.Host;
import com.alravia.dm2widget.R;
import com.alravia.dm2widget.UpdateClockService;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private SharedPreferences prefs;
    private AlarmDbAdapter db;

    @Before
    public void setUp() {
        prefs = Host.prefs();
        db = new AlarmDbAdapter(RuntimeEnvironment.getApplication()).open();
        Host.media(R.raw.bidooo, R.raw.bello2);
    }

    private static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void alarmListOpensTheEditorThatCreatesUpdatesAndDeletes() {
        long first = db.createAlarm(6, 5, true);
        ActivityController<AlarmManagerActivity> manager = Robolectric.buildActivity(AlarmManagerActivity.class).setup();
        ListView list = manager.get().findViewById(R.id.listView1);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("6", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        assertEquals("05", ((TextView) row.findViewById(R.id.textView2)).getText().toString());

        list.performItemClick(row, 0, first);
        Intent edit = nextActivity();
        assertEquals(first, edit.getLongExtra("_id", -1));
        manager.get().findViewById(R.id.buttonAddAlarm).performClick();
        Intent add = nextActivity();
        assertEquals(AlarmConfigActivity.class.getName(), add.getComponent().getClassName());
        assertFalse(add.hasExtra("_id"));

        // a new alarm: no delete button, OK stores it with the switch
        Activity config = Robolectric.buildActivity(AlarmConfigActivity.class, add).setup().get();
        assertEquals(View.GONE, config.findViewById(R.id.buttonDelete).getVisibility());
        TimePicker picker = config.findViewById(R.id.timePicker1);
        picker.setCurrentHour(21);
        picker.setCurrentMinute(5);
        ((Switch) config.findViewById(R.id.alarmsEnabled)).setChecked(true);
        config.findViewById(R.id.buttonOK).performClick();
        assertTrue(config.isFinishing());
        assertTrue(prefs.getBoolean("KEY_ALARMS_ENABLED", false));
        assertEquals(2, db.fetchAllAlarms().getCount());
        assertEquals(UpdateClockService.class.getName(), Host.nextService());

        // the listed one: shown, updated, then deleted
        config = Robolectric.buildActivity(AlarmConfigActivity.class, edit).setup().get();
        picker = config.findViewById(R.id.timePicker1);
        assertEquals(6, (int) picker.getCurrentHour());
        picker.setCurrentHour(7);
        config.findViewById(R.id.buttonOK).performClick();
        Cursor c = db.fetchAlarmById(first);
        assertEquals(7, c.getInt(c.getColumnIndexOrThrow("hours")));
        config = Robolectric.buildActivity(AlarmConfigActivity.class, edit).setup().get();
        assertEquals(View.VISIBLE, config.findViewById(R.id.buttonDelete).getVisibility());
        config.findViewById(R.id.buttonDelete).performClick();
        assertEquals(0, db.fetchAlarmById(first).getCount());
        assertEquals(1, db.fetchAllAlarms().getCount());
    }

    @Test
    public void clockTickFiresTheAlarmOnceAndOpensTheAlarmScreen() throws Exception {
        if (Calendar.getInstance().get(Calendar.SECOND) >= 57) {
            Thread.sleep(4000); // keep the alarm and the first tick in one minute
        }
        Calendar now = Calendar.getInstance();
        db.createAlarm(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
        prefs.edit().putBoolean("KEY_ALARMS_ENABLED", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        ServiceController<UpdateClockService> clock = Robolectric.buildService(UpdateClockService.class).create();
        String started = null;
        for (int i = 0; i < 150 && started == null; i++) {
            Thread.sleep(20);
            started = Host.nextService();
        }
        clock.destroy();
        assertEquals(AlarmActivityLauncherService.class.getName(), started);
        Cursor c = db.fetchAllAlarms();
        assertTrue(c.getLong(c.getColumnIndexOrThrow("launched")) > System.currentTimeMillis() - 60000);

        Robolectric.buildService(AlarmActivityLauncherService.class).create().startCommand(0, 1);
        assertEquals(AlarmActivity.class.getName(), nextActivity().getComponent().getClassName());

        // within two minutes the stamped alarm does not fire again
        clock = Robolectric.buildService(UpdateClockService.class).create();
        Thread.sleep(1500);
        clock.destroy();
        assertNull(Host.nextService());
    }

    @Test
    public void alarmScreenLoopsItsSoundUntilOkOrSnoozes() {
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class).setup();
        AlarmActivity alarm = controller.get();
        MediaPlayer sound = alarm.mp;
        assertTrue(sound.isPlaying());
        assertTrue(sound.isLooping());

        alarm.findViewById(R.id.buttonSnooze).performClick();
        assertFalse(shadowOf(sound).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(AlarmActivityLauncherSnoozeService.class.getName(), Host.nextService());
        ServiceController<AlarmActivityLauncherSnoozeService> snooze =
                Robolectric.buildService(AlarmActivityLauncherSnoozeService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(nextActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(AlarmActivity.class.getName(), nextActivity().getComponent().getClassName());
        snooze.destroy();

        // leaving without OK snoozes too
        controller.resume();
        controller.pause();
        assertEquals(AlarmActivityLauncherSnoozeService.class.getName(), Host.nextService());

        controller.resume();
        assertTrue(alarm.mp.isPlaying());
        alarm.findViewById(R.id.buttonOK).performClick();
        assertNull(alarm.mp);
        assertEquals(AlarmActivityLauncherSnoozeService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        VideoView video = alarm.findViewById(R.id.v_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals("android.resource://com.alravia.dm2widget/" + R.raw.bello2, shadowOf(video).getVideoURIString());
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        controller.pause();
        assertNull(Host.nextService());
        // the screen comes back on while the video plays: no ring, and its end snoozes nothing
        controller.resume();
        assertNull(alarm.mp);
        controller.pause();
        assertNull(Host.nextService());
    }

    @Test
    public void videoScreenPlaysTheGivenVideoAndCloses() {
        Activity video = Robolectric.buildActivity(PlayVideoActivity.class).setup().get();
        VideoView view = video.findViewById(R.id.v_video);
        assertEquals("android.resource://com.alravia.dm2widget/" + R.raw.bello2, shadowOf(view).getVideoURIString());
        shadowOf(view).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertTrue(video.isFinishing());

        Intent other = new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class).putExtra("video", R.raw.lick_and_stick);
        video = Robolectric.buildActivity(PlayVideoActivity.class, other).setup().get();
        assertEquals("android.resource://com.alravia.dm2widget/" + R.raw.lick_and_stick,
                shadowOf((VideoView) video.findViewById(R.id.v_video)).getVideoURIString());
        assertFalse(video.isFinishing());

        other.putExtra("video", -1);
        assertTrue(Robolectric.buildActivity(PlayVideoActivity.class, other).setup().get().isFinishing());
    }
}
