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

public class FrameAnimationActivityBumper extends Activity {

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

		// Loads 120 frames numbered from 60 with 3 digits: i=0 gives "01_05Bumper/060.png" and
		// i=119 gives "01_05Bumper/179.png".
		createFrameByteArrays(120, "01_05Bumper/"); //create byte array of each animation frame

		imageView = (ImageView) findViewById(R.id.imageView1);
		startAnimation();
	}


	@Override
	protected void onPause() {
		// Cancels the timer and finishes, so the animation never continues in the background.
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
				// The first tick shows index 1, and index 0 appears only on the next pass.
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
		// 120 frames at 40 ms loop every 4.8 s.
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
		String nameSufix = ".png"; // sprite names: prefix + frame number + .png
		framesByteArrays = new byte[nrOfFrames/speedDev][];
		for (int i = 0; i < framesByteArrays.length;i++){
			// The +60 offset skips the first 60 files in the folder. nrOfFrames must not go past
			// the last numbered file.
			int k = i*speedDev + 60;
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
