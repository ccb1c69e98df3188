package com.alravia.dm2widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class FrameAnimationActivityShocked extends Activity {

	public static int frame = 0; // frame counter
	Timer timer; 
	byte[][] framesByteArrays; // here the frames are stored in byte arrays as png files
	Bitmap[] bitmaps;
	ImageView imageView; //ImageView for drawing the bitmaps

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_animation);


		findViewById(R.id.wrapper).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		createFrameByteArrays(120, "02_Shocked/"); //create byte array of each animation frame

		imageView = (ImageView) findViewById(R.id.imageView1);
		startAnimation();
	}


	@Override
	protected void onPause() {
		// Cancels the timer and finishes the activity once it is paused.
		if (timer != null)
			timer.cancel();
		finish();
		super.onPause();
	}

	//start animation
	private void startAnimation() {

		TimerTask animTask = new TimerTask() {

			@Override
			public void run() {
				// This plays once. Ticks 1 to 119 show indexes 1 to 119, and the 120th tick (about
				// 4.76 s) wraps to 0 and cancels, so index 0 is never displayed.
				frame = (frame+1)%framesByteArrays.length;
								
				// play once: stop when the counter wraps, otherwise post image on UI with specific frame
				if (frame == 0){
					// Cancelling from inside the task stops later runs, and the last posted frame
					// stays on screen.
					timer.cancel();
				} else {

					imageView.post(new Runnable() {
						
						@Override
						public void run() {					
							imageView.setImageBitmap(arrayToBitmap(framesByteArrays[frame]));
						}
					});	
				}
			}
		};

		frame = 0;
		timer =  new Timer();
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
		int speedDev= 1;
		String nameSufix = ".png.png"; // sprite names: prefix + frame number + .png.png
		framesByteArrays = new byte[nrOfFrames/speedDev][];
		for (int i = 0; i < framesByteArrays.length;i++){
			// File numbers start at 1 and carry a double extension: i=0 loads
			// "02_Shocked/001.png.png".
			int k = i*speedDev+1;
			framesByteArrays[i] = loadLocalBytes(this, spritePrefix + String.format("%03d", k) + nameSufix);		
		}

	}

	// Read and return the entire contents of the specified file.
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
