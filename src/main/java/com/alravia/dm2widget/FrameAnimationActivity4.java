package com.alravia.dm2widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class FrameAnimationActivity4 extends Activity {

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


		// Builds 150 slots from 50 asset files because k = i%50, so the sequence plays three times
		// per loop. For example, i=57 loads "anim_test/anim_test__0007.png".
		createFrameByteArrays(150, "anim_test/anim_test__"); //create byte array of each animation frame

		imageView = (ImageView) findViewById(R.id.imageView1);
		startAnimation();
	}


	@Override
	protected void onPause() {
		// Stops the timer thread, then ends the activity so the animation never resumes after it
		// leaves the foreground.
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
				// frame is static, so every instance of this class shares it. The first tick shows
				// index 1, and index 0 appears only after the counter wraps.
				frame = (frame+1)%framesByteArrays.length;

				// post image on UI with specific frame
				imageView.post(new Runnable() {

					@Override
					public void run() {
						// Reads frame when the UI thread runs this, which may be later than the
						// tick that posted it. Each frame is decoded again on every display.
						imageView.setImageBitmap(arrayToBitmap(framesByteArrays[frame]));
					}
				});

			}
		};

		frame = 0;
		timer =  new Timer();
		// A 40 ms period gives 1000/40 = 25 ticks a second, so 150 frames loop every 6 s.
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
		String nameSufix = ".png"; // sprite names: prefix + frame number + .png
		framesByteArrays = new byte[nrOfFrames][];
		for (int i = 0; i < framesByteArrays.length;i++){
			
			int k = i%50;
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
			// A missing or unreadable asset becomes an unchecked exception, which aborts onCreate.
			throw new RuntimeException(e);
		}
	}

}
