/*
 * Full-screen ringing screen shown over the lock screen. onResume starts a looping sound, and
 * onPause stops it and starts the snooze service, so leaving the screen makes it come back. OK
 * stops the sound and the snooze service, then plays a video and finishes when the video ends or
 * is touched. Snooze stops the sound and restarts the snooze timer. The flags snoozeStarted and ok
 * carry state between the buttons and the lifecycle callbacks.
 */
package com.alravia.dm2widget.alarm;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.alravia.dm2widget.R;

public class AlarmActivity extends Activity {

	VideoView mVideoView;

	View wrapper;
	Runnable delayedStopCallback = new Runnable() {
        public void run() {
        	stopBeedoo();
        };
    };
    Runnable delayedPlayCallback = new Runnable() {
        public void run() {
        	playBeedoo();
        };
    };
	private Handler handler;
		
	/**
	 * snoozeStarted stops onPause from restarting a snooze the Snooze button already set; ok marks
	 * the alarm as dismissed so later lifecycle calls neither ring nor snooze.
	 */
	boolean snoozeStarted = false;
	boolean ok = false;
	MediaPlayer mp = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e("Alarm avtivity", "onCreate");
		super.onCreate(savedInstanceState);
		
		// Keeps the screen lit for as long as the alarm is ringing or the video is playing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// show the alarm over the lock screen and wake the device
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		setContentView(R.layout.alarm_activity_and_video);
		
		wrapper = findViewById(R.id.wrapper);
		
		findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelSnooze();
				wrapper.removeCallbacks(delayedStopCallback);
				stopBeedoo();
				ok = true;
				launchVideoAnimation();
			}
		});

		findViewById(R.id.buttonSnooze).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopBeedoo();
				snooze();
			}
		});
		
		findViewById(R.id.imageView2).setVisibility(View.INVISIBLE);
		
		 //Creates an instance of the VideoView and loads the video to be displayed.
        mVideoView = (VideoView) findViewById(R.id.v_video);
        // Builds an android.resource URI from the package name and raw resource id so VideoView
        // can read the bundled video.
        Uri videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.bello2);
        mVideoView.setVideoURI(videoUri);
	}
	
	
	/**
	 * Creates a fresh MediaPlayer on each call and stores it in mp, where stopBeedoo can find and
	 * release it.
	 */
	private void playBeedoo(){
		mp = MediaPlayer.create(this, R.raw.bidooo);

		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		mp.setLooping(true);
		mp.start();
	}

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		Log.e("Alarm avtivity", "onResume");
		// Once OK is pressed the alarm is over: coming back while the video plays rings nothing.
		if(ok) return;
		
		// Clearing snoozeStarted on each resume means leaving the screen again while it rings arms
		// a new snooze.
		snoozeStarted = false;
		ok = false;
		playBeedoo();
		findViewById(R.id.imageView2).setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onPause() {
		Log.e("Alarm avtivity", "onPause");
		super.onPause();
		stopBeedoo();
		// The check skips the snooze when Snooze was already pressed, because snooze() would
		// restart the timer, or when OK ended the alarm.
		if(!snoozeStarted && !ok){
			snooze();
		}
	}
	
	@Override
	protected void onDestroy() {
		Log.e("Alarm avtivity", "onDestroy");
		super.onDestroy();
	}
	
	/**
	 * The null check and reset make repeated calls from OK, Snooze and onPause harmless.
	 */
	private void stopBeedoo(){
		if(mp != null){
			mp.pause();
			mp.stop();
			mp.release();
			mp=null;
		}
	}
	
	private void cancelSnooze(){
		Log.i("Alarm avtivity", "cancelSnooze");
		Intent i1 = new Intent(getApplicationContext(), AlarmActivityLauncherSnoozeService.class);		
		stopService(i1);
	}
	
	private void snooze() {
		Log.i("Alarm avtivity", "snooze");
		// Stopping the service first runs its onDestroy, which removes any pending launch, so only
		// one delayed launch is ever queued.
		cancelSnooze();

		Intent i1 = new Intent(getApplicationContext(), AlarmActivityLauncherSnoozeService.class);		
		startService(i1);
		snoozeStarted = true;
	}
	
	
	private void launchVideoAnimation() {
        // The ok flag set before this call keeps onResume from ringing again while the video
        // plays.
        mVideoView = (VideoView) findViewById(R.id.v_video);
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				mediaPlayer.stop();
				AlarmActivity.this.finish();
			}
		});
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				AlarmActivity.this.finish();
				return true;
			}
		});
        mVideoView.setVisibility(View.VISIBLE);
        findViewById(R.id.imageView2).setVisibility(View.INVISIBLE);
        findViewById(R.id.wrapperButtons).setVisibility(View.INVISIBLE);
        mVideoView.start();
	}
	
}
