/*
 * Shared sound player that keeps at most one MediaPlayer, releasing the previous one whenever a
 * new resource is loaded. Playback starts only once the seek to position 0 has completed. The
 * delayed variant posts the load through a Handler and cancels any load still pending, so only the
 * latest request plays.
 */
package com.alravia.dm2widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Handler;

public class SoundPlayer {
	MediaPlayer mediaPlayer;
	Handler handler;
	Runnable runnable;
	/**
	 * Created lazily on the first getInstance call. The constructor builds a Handler, so that
	 * first call must come from a thread that has a Looper.
	 */
	static SoundPlayer instance;
	
	public SoundPlayer() {
		handler = new Handler();
	}
	
	public static SoundPlayer getInstance(){
		if(instance==null){
			instance = new SoundPlayer();
		}
		return instance;
	}
	
	private class MyRunnable implements Runnable{
		int resid;
		Context context;
		
		public MyRunnable(Context context, int resid) {
			this.resid = resid;
			this.context = context;
		}

		@Override
		public void run() {
			if(resid!=0){
				// The player replaced here is released, so players don't pile up.
				if(mediaPlayer!=null){
					mediaPlayer.release();
				}
				mediaPlayer = MediaPlayer.create(context.getApplicationContext(), resid);
				if(mediaPlayer!=null){
					mediaPlayer.seekTo(0);
					mediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {
						@Override
						public void onSeekComplete(MediaPlayer mp) {
							mediaPlayer.start();
						}
					});
				}
			}
		}
	}
	
	public void playSound(Context context, int resid){
		// Any current playback is stopped first. With resid 0 the old player is then left stopped
		// and is not replaced.
		if(mediaPlayer!=null){
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
		}
		if(resid!=0){
			if(mediaPlayer!=null){
				mediaPlayer.release();
			}
			mediaPlayer = MediaPlayer.create(context.getApplicationContext(), resid);
			if(mediaPlayer!=null){
				mediaPlayer.seekTo(0);
				mediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						mediaPlayer.start();
					}
				});
			}
		}
	}
	
	public void playSound(Context context, int resid, int delay){
		if(mediaPlayer!=null){
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
		}
		// Removes the previous pending load, so only the latest call plays. For example, two calls
		// 100 ms apart, each with a 500 ms delay, play only the second sound.
		if(handler!=null && runnable!=null){
			handler.removeCallbacks(runnable);
		}
		runnable = new MyRunnable(context, resid);
		// The delay is in milliseconds and is measured from this call.
		handler.postDelayed(runnable, delay);
	}

}
