/*
 * Plays a raw video resource full screen, turning the screen on and showing over the lock screen,
 * then closes itself when playback ends. The resource id comes from the launching intent's
 * VIDEO_KEY extra and falls back to R.raw.bello2; an id of -1 finishes the activity without
 * playing. The frame and wrapper views stay hidden until the player is prepared. The video view
 * swallows touches, so during playback the back key, routed through the media controller, is what
 * ends it early.
 */
package com.alravia.dm2widget.alarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.alravia.dm2widget.R;

/**
 * Minimal activity that plays a video from the raw resources.
 */
@SuppressLint("NewApi")
public class PlayVideoActivity extends Activity {
    /**
     * Intent extra key holding an int raw resource id; a value of -1 makes onCreate finish without
     * playing.
     */
    public final static String VIDEO_KEY = "video";

    private VideoView mVideoView;
    View wrapper;
    View frame;
    MediaController mediaController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	super.onCreate(savedInstanceState);
	Window window = this.getWindow();
	// With these flags the video can wake the screen and appear above the keyguard when the
	// activity starts while the device is locked.
	window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

	setContentView(R.layout.playvideo);
	mVideoView = (VideoView) findViewById(R.id.v_video);
	frame = findViewById(R.id.imageView1);
	// Both views start invisible and are revealed from onPrepared, so they never show before the
	// player is ready.
	frame.setVisibility(View.INVISIBLE);
	wrapper = findViewById(R.id.wrapper);
	wrapper.setVisibility(View.INVISIBLE);

	mediaController = new MediaController(this) {
	    @Override
	    public boolean dispatchKeyEvent(KeyEvent event) {
		// Back finishes the hosting activity, and the event is still passed on to the default
		// handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		    ((Activity) this.getContext()).finish();
		return super.dispatchKeyEvent(event);
	    }
	};

	mVideoView
		.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		    public void onPrepared(MediaPlayer mp) {
			frame.postDelayed(new Runnable() {
			    public void run() {
				frame.setVisibility(View.VISIBLE);
			        wrapper.setVisibility(View.VISIBLE);
			    }
			}, 150);

		    }
		});

	mVideoView
		.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		    @Override
		    public void onCompletion(MediaPlayer mp) {
			// Stopping and then finishing means the activity lasts for exactly one play of the
			// video.
			mp.stop();
			PlayVideoActivity.this.finish();
			   
		    }
		});
	// swallow touches so the media controller does not show
	mVideoView.setOnTouchListener(new OnTouchListener() {

	    @Override
	    public boolean onTouch(View view, MotionEvent event) {
		return true;
	    }
	});

	Bundle extras = getIntent().getExtras();
	// Used when the intent carries no extras at all; getInt also returns it when extras exist but
	// lack the key.
	int videoid = R.raw.bello2;
	if (extras != null)
	    videoid = extras.getInt(VIDEO_KEY, R.raw.bello2);

	if (videoid != -1) {
	    Uri video = Uri.parse("android.resource://" + getPackageName()
		    + "/" + videoid);

	    mVideoView.setVideoURI(video);
	    mediaController.setAnchorView(mVideoView);
	    mVideoView.setMediaController(mediaController);
	    mVideoView.start();
	} else {
	    this.finish();
	}

    }
}
