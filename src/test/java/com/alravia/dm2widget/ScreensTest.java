/*
 * Builds single activities through Robolectric controllers and checks what they show and when they
 * finish: the instruction pager with its dots and closing image, three frame-animation screens,
 * the location alert dialog's buttons, and the alarm screen's ring, snooze and dismiss timing.
 * Screens that animate on their own are waited for with real sleeps and polling. The alarm
 * screen's delays are stepped with idleFor on the main looper, so its tests take no real time.
 */
package com.alravia.dm2widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alravia.dm2widget.weather.SettingsLocationAlertActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    @Before
    public void setUp() {
        Host.battery(80, 0);
    }

    @Test
    public void instructionsPageThroughAndCloseOnTheLastPage() {
        ActivityController<InstructionActivity> controller = Robolectric.buildActivity(InstructionActivity.class).setup();
        InstructionActivity a = controller.get();
        ViewPager pager = a.findViewById(R.id.pager);
        LinearLayout dots = a.findViewById(R.id.dots);
        String[] texts = a.getResources().getStringArray(R.array.instruction_pages);
        // Five pages and five dots must match the five texts and the five images checked below.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, dots.getChildCount());
        int[] images = {R.drawable.dm2_inst_s1_img, R.drawable.dm2_inst_s2_img, R.drawable.dm2_inst_s3_img,
                R.drawable.dm2_inst_s4_img, R.drawable.dm2_inst_s5_img};
        for (int page = 0; page < 5; page++) {
            // ViewPager keeps neighbouring pages as children in no fixed order, so each page is
            // found by its text rather than by child index.
            pager.setCurrentItem(page, false);
            Host.idle();
            View shown = pageShowing(pager, texts[page]);
            assertEquals(images[page], Host.drawableOf(shown.findViewById(R.id.imageView1)));
            for (int d = 0; d < 5; d++) {
                // Only the dot at the current page index uses the on drawable.
                assertEquals(d == page ? R.drawable.dm2_inst_doton : R.drawable.dm2_inst_dotoff, Host.drawableOf((ImageView) dots.getChildAt(d)));
            }
            // The closing image is visible only on the last page, index 4, and clicking it must
            // finish the activity.
            assertEquals(page == 4 ? View.VISIBLE : View.GONE, shown.findViewById(R.id.imageView2).getVisibility());
        }
        pageShowing(pager, texts[4]).findViewById(R.id.imageView2).performClick();
        assertTrue(a.isFinishing());

        // With widgetIstalled true, the instructions forward straight to SettingsMainActivity and
        // finish. Earlier starts are cleared so that nextStarted sees only that forward.
        Host.prefs().edit().putBoolean("widgetIstalled", true).commit();
        shadowOf(Host.app()).clearNextStartedActivities();
        ActivityController<InstructionActivity> again = Robolectric.buildActivity(InstructionActivity.class).setup();
        assertEquals(SettingsMainActivity.class.getName(), Host.nextStarted());
        assertTrue(again.get().isFinishing());
    }

    /**
     * Throws AssertionError, not a null return, so a missing page fails with the text it looked
     * for.
     */
    private static View pageShowing(ViewPager pager, String text) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (text.equals(((TextView) page.findViewById(R.id.textView2)).getText().toString())) {
                return page;
            }
        }
        throw new AssertionError("no page with " + text);
    }

    @Test
    public void animationScreensShowTheirFramesAndCloseOnATap() throws Exception {
        // Each screen is paired by index with the colour expected at pixel (80, 45) of its first
        // frame.
        Class<?>[] screens = {FrameAnimationActivity4.class, FrameAnimationActivityBumper.class, FrameAnimationActivityShocked.class};
        int[] colours = {0xFFE67E22, 0xFF16A085, 0xFFC0392B};
        for (int s = 0; s < screens.length; s++) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screens[s].asSubclass(Activity.class)).setup();
            Activity a = controller.get();
            ImageView image = a.findViewById(R.id.imageView1);
            // Polls up to 100 times at 20 ms for the first frame, idling the looper each time so
            // that posted work can set the drawable.
            for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
                Thread.sleep(20);
                Host.idle();
            }
            assertEquals(colours[s], ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(80, 45));
            a.findViewById(R.id.wrapper).performClick();
            assertTrue(a.isFinishing());
            // Each screen is taken down before the next is built, so that the three do not run at
            // once.
            controller.pause().stop().destroy();
        }
        // the shocked screen plays once: 120 frames at 40 ms, then its timer is cancelled
        Robolectric.buildActivity(FrameAnimationActivityShocked.class).setup();
        boolean wrapped = false;
        // A frame value of 0 only counts as a wrap after more than 10 polls, about 200 ms, so the
        // starting frame 0 is not taken for the end. At 40 ms a frame, 120 frames take 4.8 s, well
        // within the 500 polls of 20 ms. The later 300 ms sleep shows that the frame stays at 0
        // once playback has stopped.
        for (int i = 0; i < 500 && !wrapped; i++) {
            Thread.sleep(20);
            wrapped = FrameAnimationActivityShocked.frame == 0 && i > 10;
        }
        Thread.sleep(300);
        assertTrue(wrapped);
        assertEquals(0, FrameAnimationActivityShocked.frame);
    }

    @Test
    public void locationAlertButtons() {
        Activity a = Robolectric.buildActivity(SettingsLocationAlertActivity.class).setup().get();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button opens the system location settings and finishes the alert.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Host.nextStarted());
        assertTrue(a.isFinishing());

        a = Robolectric.buildActivity(SettingsLocationAlertActivity.class).setup().get();
        alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button marks the widget as installed, opens SettingsMainActivity and
        // finishes.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertTrue(Host.prefs().getBoolean("widgetIstalled", false));
        assertEquals(SettingsMainActivity.class.getName(), Host.nextStarted());
        assertTrue(a.isFinishing());

        a = Robolectric.buildActivity(SettingsLocationAlertActivity.class).setup().get();
        // Cancelling the dialog must finish the activity without destroying it.
        ShadowDialog.getLatestDialog().cancel();
        Host.idle();
        assertTrue(a.isFinishing());
        assertFalse(a.isDestroyed());
    }

    @Test
    public void frameAlarmScreenRingsAfterASecondAndSnoozesThirtySeconds() {
        Host.media(R.raw.bidooo);
        ActivityController<FrameAnimationActivityAlarm> controller = Robolectric.buildActivity(FrameAnimationActivityAlarm.class).setup();
        FrameAnimationActivityAlarm alarm = controller.get();
        // Nothing rings at setup. The first ring is due after 1000 ms of main-looper time, which
        // idleFor advances without real waiting.
        assertNull(alarm.mp);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertTrue(alarm.mp.isPlaying());

        // Snooze stops the ring and sets the next one 30 s away: at 29 s it is still silent, and
        // one more second brings the ring back.
        alarm.findViewById(R.id.buttonSnooze).performClick();
        assertNull(alarm.mp);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(29));
        assertNull(alarm.mp);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(alarm.mp.isPlaying());

        // OK stops the ring, opens PlayVideoActivity and finishes. The checks around destroy show
        // that state switched off by OK is switched back on only when the activity is destroyed.
        alarm.findViewById(R.id.buttonOK).performClick();
        assertNull(alarm.mp);
        assertEquals(com.alravia.dm2widget.alarm.PlayVideoActivity.class.getName(), Host.nextStarted());
        assertTrue(alarm.isFinishing());
        assertFalse(shadowOf(alarm.kl).isEnabled());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(alarm.kl).isEnabled());
        assertTrue(shadowOf(alarm.lock).isEnabled());

        // snooze before the first ring: the ring due after a second is dropped
        FrameAnimationActivityAlarm early = Robolectric.buildActivity(FrameAnimationActivityAlarm.class).setup().get();
        early.findViewById(R.id.buttonSnooze).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertNull(early.mp);

        FrameAnimationActivityAlarm back = Robolectric.buildActivity(FrameAnimationActivityAlarm.class).setup().get();
        // Back does the same as OK: it opens PlayVideoActivity and finishes.
        back.onBackPressed();
        assertEquals(com.alravia.dm2widget.alarm.PlayVideoActivity.class.getName(), Host.nextStarted());
        assertTrue(back.isFinishing());
    }
}
