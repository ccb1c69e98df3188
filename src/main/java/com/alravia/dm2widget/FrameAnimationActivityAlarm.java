package com.alravia.dm2widget;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.alravia.dm2widget.alarm.PlayVideoActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class FrameAnimationActivityAlarm extends Activity {

	public static int frame = 0; // frame counter
	Timer timer; 
	byte[][] framesByteArrays; // here the frames are stored in byte arrays as png files
	Bitmap[] bitmaps;
	ImageView imageView; //ImageView for drawing the bitmaps

	PowerManager pm;
	PowerManager.WakeLock wl;
	KeyguardManager.KeyguardLock kl;
	KeyguardManager km;
	KeyguardManager.KeyguardLock lock;

	View wrapper;
	Runnable delayedStopCallback = new Runnable() {

		@Override
		public void run() {
			stopBeedoo();		
		}
	};

	Runnable delayedPlayCallback = new Runnable() {

		@Override
		public void run() {
			playBeedoo();		
		}
	};

	MediaPlayer mp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e("Alarm avtivity", "onCreate");
		super.onCreate(savedInstanceState);

		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		kl = km.newKeyguardLock("INFO");		
		wl = pm.newWakeLock(
				PowerManager.FULL_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP |
				PowerManager.ON_AFTER_RELEASE, 
				"INFO");		
		// acquired in onCreate and onResume but released once in onPause
		wl.setReferenceCounted(false);
		wl.acquire();
		kl.disableKeyguard();

		setContentView(R.layout.activity_alarm);

		wrapper = findViewById(R.id.wrapper);
		// Sound starts 1 s after creation, not immediately.
		wrapper.postDelayed(delayedPlayCallback, 1000);

		findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wrapper.removeCallbacks(delayedStopCallback);				
				stopBeedoo();
				startActivity(new Intent(getApplicationContext(), PlayVideoActivity.class));
				finish();
			}
		});

		findViewById(R.id.buttonSnooze).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopBeedoo();
				wrapper.removeCallbacks(delayedStopCallback);
				// Snooze silences the sound and re-arms playback after 30000 ms (30 s) on the same
				// view, in place of any play still pending, so onPause must remove it.
				wrapper.removeCallbacks(delayedPlayCallback);
				wrapper.postDelayed(delayedPlayCallback, 30000);
			}
		});

		KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Activity.KEYGUARD_SERVICE);
		lock = keyguardManager.newKeyguardLock("keyguard");
		lock.disableKeyguard();

	}

	private void playBeedoo() {
		// Every call makes a new player. stopBeedoo must run before another play, or the earlier
		// player is no longer reachable through mp.
		mp = MediaPlayer.create(FrameAnimationActivityAlarm.this, R.raw.bidooo);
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
		// Back ends on the video screen, the same as the OK button.
		startActivity(new Intent(getApplicationContext(), PlayVideoActivity.class));
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		wl.acquire();
		Log.e("Alarm avtivity", "onResume");
	}

	@Override
	protected void onPause() {		
		Log.e("Alarm avtivity", "onPause");
		// Leaving the foreground releases the wake lock, stops the sound and drops a pending
		// snoozed play, so nothing sounds after the screen is gone.
		super.onPause(); 
		wl.release();
		if (timer != null)
			timer.cancel();
		stopBeedoo();
		wrapper.removeCallbacks(delayedStopCallback);
		wrapper.removeCallbacks(delayedPlayCallback);
		finish();
	}

	@Override
	protected void onDestroy() {
		Log.e("Alarm avtivity", "onDestroy");
		// Repeats the removal from onPause in case a callback was posted after it.
		wrapper.removeCallbacks(delayedStopCallback);
		wrapper.removeCallbacks(delayedPlayCallback);
		// The lock screen comes back once the alarm screen is gone.
		kl.reenableKeyguard();
		lock.reenableKeyguard();
		super.onDestroy();
	}

	private void stopBeedoo() {
		if (mp!=null){
			// Setting mp to null makes a second stopBeedoo call do nothing. Both the OK and snooze
			// paths rely on this.
			mp.pause();
			mp.stop();
			mp.release();
			mp = null;
		}
	}

	//start animation
	private void startAnimation() {

		TimerTask animTask = new TimerTask() {

			@Override
			public void run() {
				frame = (frame+1)%framesByteArrays.length;

				// post image on UI with specific frame
				imageView.post(new Runnable() {

					@Override
					public void run() {
						imageView.setImageBitmap(arrayToBitmap(framesByteArrays[frame]));
					}
				});

			}
		};

		frame = 0;
		timer =  new Timer();
		// At 40 ms per tick, the frame rate is 25 per second.
		timer.schedule(animTask, 0 , 40); // 25fps
	}

	//make bitmap from byte array
	private Bitmap arrayToBitmap(byte[] array){
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_4444; // this is for speed, image quality
		options.inDither = true;
		bitmap = BitmapFactory.decodeByteArray(array, 0, array.length, options);
		return bitmap;
	}



	//This goes to a folder assets and add the frames makes byte arrays of them, makes life easier and faster(arrayToBitmap())
	private void createFrameByteArrays(int nrOfFrames, String spritePrefix){
		// 1 loads every file. With 2, 120 frames would give 60 slots loading 0000, 0002, 0004 and
		// so on.
		int speedDevisor = 1;
		String nameSufix = ".png"; // sprite names: prefix + frame number + .png
		framesByteArrays = new byte[nrOfFrames/speedDevisor][];
		for (int i = 0; i < framesByteArrays.length;i++){
			int k = i*speedDevisor;
			Log.d("create frames", String.format("%04d", k));
			framesByteArrays[i] = loadLocalBytes(this, spritePrefix + String.format("%04d", k) + nameSufix);		
		}

	}

	// Read and return the bytes of a file.
	private byte[] loadLocalBytes(Context context, String name) {
		try {
			InputStream in = context.getAssets().open(name);
			int size = in.available();
			byte[] buffer = new byte[size];
			in.read(buffer);
			in.close();
			return buffer;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
