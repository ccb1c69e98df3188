package com.alravia.dm2widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateWidgetBitmapServiceTest {
    private ServiceController<UpdateWidgetBitmapService> service;
    private int widgetId;

    @Before
    public void setUp() {
        Host.battery(80, 0);
        Host.media(R.raw.idontknow2, R.raw.shocked2, R.raw.logofill, R.raw.scarf, R.raw.icecream,
                R.raw.umbrella, R.raw.thunderstorm, R.raw.lick_and_stick);
        widgetId = Host.placeWidget();
        service = Robolectric.buildService(UpdateWidgetBitmapService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private void start(int animation) {
        Intent intent = new Intent(UpdateWidgetBitmapService.EVENT_START_MINION_ANIMATION);
        intent.putExtra(UpdateWidgetBitmapService.EXTRA_ANIMATION_START, true);
        intent.putExtra(UpdateWidgetBitmapService.EXTRA_ANIMATION_NR, animation);
        Host.app().sendBroadcast(intent);
        Host.idle();
    }

    /** The middle pixel of the frame shown in the view, once it differs from {@code before}. */
    private int shownColour(int viewId, int before) throws InterruptedException {
        ImageView view = Host.widgetView(widgetId).findViewById(viewId);
        int colour = before;
        for (int i = 0; i < 100 && colour == before; i++) {
            Thread.sleep(20);
            if (view.getDrawable() instanceof BitmapDrawable) {
                Bitmap frame = ((BitmapDrawable) view.getDrawable()).getBitmap();
                colour = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
            }
        }
        return colour;
    }

    /** The sound started, or null. */
    private static DataSource soundPlayed() {
        Host.idle();
        android.media.MediaPlayer player = SoundPlayer.getInstance().mediaPlayer;
        return player == null || !player.isPlaying() ? null : shadowOf(player).getDataSource();
    }

    private static DataSource raw(int id) {
        return DataSource.toDataSource("android.resource://" + Host.app().getPackageName() + "/" + id);
    }

    @Test
    public void eachAnimationLoadsItsFramesShowsThemAndPlaysItsSound() throws Exception {
        int[][] cases = { // number, frames, view, sound
            {1, 120, R.id.imageViewWide, R.raw.idontknow2}, {2, 120, R.id.imageViewWide, R.raw.shocked2},
            {5, 21, R.id.imageViewWide, R.raw.logofill}, {7, 91, R.id.imageViewWide, R.raw.scarf},
            {8, 120, R.id.imageViewWide, R.raw.icecream}, {9, 120, R.id.imageViewWide, R.raw.umbrella},
            {10, 2, R.id.imageViewWide, 0}, {11, 2, R.id.imageViewWide, 0}, {12, 2, R.id.imageViewWide, 0},
            {13, 111, R.id.imageView1, R.raw.thunderstorm}, {14, 240, R.id.imageViewWide, R.raw.lick_and_stick}};
        int previousColour = 0;
        for (int[] c : cases) {
            SoundPlayer.getInstance().mediaPlayer = null;
            start(c[0]);
            assertEquals("frames of " + c[0], c[1], service.get().framesByteArrays.length);
            int colour = shownColour(c[2], previousColour);
            assertTrue("animation " + c[0] + " shows its own colour", colour >>> 24 != 0 && colour != previousColour);
            previousColour = colour;
            assertEquals("sound of " + c[0], c[3] == 0 ? null : raw(c[3]), soundPlayed());
        }
    }

    @Test
    public void soundFollowsTheSettingsAndSilentMode() {
        AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        Host.prefs().edit().putBoolean("KEY_SOUND_ON", false).commit();
        SoundPlayer.getInstance().mediaPlayer = null;
        start(7);
        assertNull(soundPlayed());

        Host.prefs().edit().putBoolean("KEY_SOUND_ON", true).putBoolean("KEY_SOUND_SILENT_ON", false).commit();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        start(8);
        assertNull(soundPlayed());
        Host.prefs().edit().putBoolean("KEY_SOUND_SILENT_ON", true).commit();
        start(9);
        assertEquals(raw(R.raw.umbrella), soundPlayed());
        // the next sound releases the player before it
        android.media.MediaPlayer umbrella = SoundPlayer.getInstance().mediaPlayer;
        start(8);
        assertEquals(raw(R.raw.icecream), soundPlayed());
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(umbrella).getState());
    }

    @Test
    public void anUnknownNumberStopsAndTheEndShowsTheLastFrame() throws Exception {
        start(3);
        assertFalse(UpdateWidgetBitmapService.canRun);

        start(5);
        for (int i = 0; i < 200 && UpdateWidgetBitmapService.canRun; i++) {
            Thread.sleep(20);
        }
        assertFalse(UpdateWidgetBitmapService.canRun);
        View widget = Host.widgetView(widgetId);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.imageViewWide).getVisibility());
        Bitmap last = UpdateWidgetBitmapService.getLastFrameBitmap(Host.app(), 5);
        assertEquals(last.getPixel(80, 45), shownColour(R.id.imageViewWide, 0));
    }
}
