/*
 * Android Service that plays frame-by-frame PNG animations on every instance of the home-screen
 * widget. A broadcast carrying EVENT_START_MINION_ANIMATION and its extras picks an animation. The
 * inner receiver loads that animation's asset frames as encoded bytes, starts one of three
 * Timer-driven players, and may play a matching sound. Each player decodes a frame about every 33
 * ms on the Timer thread and pushes it through RemoteViews to all widget ids. When a run ends, the
 * player cancels its timer, clears the static canRun flag and has MyWidgetProvider redraw the
 * static view; stopping or low memory clears canRun too.
 */
package com.alravia.dm2widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateWidgetBitmapService extends Service {
	public static final String EVENT_START_MINION_ANIMATION = "com.alravia.dm2widget.EVENT_START_MINION_ANIMATION";
	public static final String EXTRA_ANIMATION_START = "com.alravia.dm2widget.EXTRA_ANIMATION_START";
	public static final String EXTRA_ANIMATION_LOOP = "com.alravia.dm2widget.EXTRA_ANIMATION_LOOP";
	public static final String EXTRA_ANIMATION_NR = "com.alravia.dm2widget.EXTRA_ANIMATION_NR";
	public static final String EXTRA_BUBBLE_TEXT = "com.alravia.dm2widget.EXTRA_BUBBLE_TEXT";
	
	public final static int ANIMATION_NONE = 0;
	public final static int ANIMATION_WAITING = 1;
	public final static int ANIMATION_LOW_BATTERY = 2;
	public final static int ANIMATION_CHARGING = 3;
	public final static int ANIMATION_SOCIAL_WAITING = 4;
	public final static int ANIMATION_SUNNY = 5;
	public final static int ANIMATION_YES = 6;
	public final static int ANIMATION_WEATHER_SCARF = 7;
	public final static int ANIMATION_WEATHER_ICECREAM = 8;
	public final static int ANIMATION_WEATHER_UMBRELLA = 9;
	public final static int ANIMATION_WEATHER_CLOUDY = 10;
	public final static int ANIMATION_WEATHER_FOGGY = 11;
	public final static int ANIMATION_WEATHER_THUNDER = 12;
	public final static int ANIMATION_WEATHER_THUNDER2 = 13;
	public final static int ANIMATION_LICK_AND_STICK = 14;
	
	private static final String LOG = "UpdateWidgetBitmapService";
	/**
	 * 33 ms per frame gives roughly 1000 / 33 ≈ 30 frames per second.
	 */
	private static final long FREQUENCY = 33;// frame interval in ms
	
	Context context;
	AppWidgetManager appWidgetManager;
	/**
	 * Read once in onCreate and read again on every start broadcast, so widgets added after the
	 * service started still get frames.
	 */
	int[] allWidgetIds;
	
	/**
	 * Frames stay PNG-encoded and are decoded only when shown, so the whole animation's pixels are
	 * never in memory at once. The array is kept between runs so the same animation can restart
	 * without reloading.
	 */
	byte[][] framesByteArrays;
	Timer timer;
	/**
	 * Written by both the receiver (reset to 0) and the Timer thread (advanced each tick).
	 */
	int frame = 0;
	private static int frameNr = 0;
	/**
	 * By the time a player starts, the receiver has already turned a loop request into repeatCount
	 * and set this back to false.
	 */
	boolean isLoopAnimation = false;
	
	private long lastUpdate;
	
	
	MinionAnimationReceiver maReceiverStart;
	UserPresentReceiver userPresentReceiver;
	
	/**
	 * Static and public, so it is shared by every instance. The frame loaders check it between
	 * files and the timer tasks check it on each tick.
	 */
	public static boolean canRun = false;
	
	private int[] frameIds = {};
	private int testAnimationIndex = 0;

	/**
	 * Extra full passes that startAnimation and startPingPongAnimation allow before stopping;
	 * startSunnyAnimation never reads it.
	 */
	private int repeatCount = 0;
	/**
	 * Names the animation whose frames are currently in framesByteArrays. The receiver compares
	 * against it to skip reloading.
	 */
	private int currenAnimationNr = ANIMATION_NONE;
	
	private String bubbleText = null;
	
	@Override
	public void onCreate() {
		Log.i(LOG, "onCreate");
		// The receivers registered here live only as long as the service, which removes them in
		// onDestroy.
		context = this;
		appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
		allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		registerReceivers();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(LOG, "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		Log.i(LOG, "onDestroy");
		
		// canRun is cleared before the cancel, so a tick already running on the Timer thread draws
		// nothing more.
		canRun = false;
		if (timer != null) {
			timer.cancel();
		}
		
		unregisterReceivers();
		
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		Log.i(LOG, "onLowMemory");
		canRun = false;
		if (timer != null) {
			timer.cancel();
		}
		
		// Resetting this forces the next start to reload frames, since framesByteArrays is dropped
		// just below.
		currenAnimationNr = ANIMATION_NONE;
		
		framesByteArrays = null;
		super.onLowMemory();
	}

	private void invokeUpdateWidgetView() {
		// Returns control to the provider, passing the number of the animation that just finished.
		MyWidgetProvider.updateWeatherView(context, false, false, currenAnimationNr);
	}
	
	private void startAnimation() {
		
		TimerTask animTask = new TimerTask() {
			@Override
			public void run() {
				if (canRun) {
					// The frame advances before it is drawn, so the first pass shows frames 1..n-1
					// and frame 0 appears only on repeats. With 120 frames, no loop and
					// repeatCount 0, the run shows 119 frames (about 3.9 s) and stops on the wrap
					// to 0. With repeatCount 4, each wrap draws frame 0 and decrements the count,
					// so the run stops at the fifth wrap.
					frame = (frame + 1) % framesByteArrays.length;
					
					if (frame == 0 && !isLoopAnimation && repeatCount <= 0) {
						timer.cancel();
						canRun = false;
						invokeUpdateWidgetView();
					} else {
						if (frame == 0) {
							repeatCount--;
						}
						Bitmap bitmap = arrayToBitmap(framesByteArrays[frame]);
						if (bitmap != null) {
							for (int widgetId : allWidgetIds) {
								RemoteViews remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_layout3);
								remoteViews.setImageViewBitmap(R.id.imageView1, bitmap);
								appWidgetManager.updateAppWidget(widgetId, remoteViews);
							}
						}
					}
				}
			}
		};
		
		// Cancelling the previous timer keeps two tasks from advancing the shared frame index at
		// the same time.
		if (timer != null) {
			timer.cancel();
		}
		
		updateBubble();
		
		lastUpdate = System.currentTimeMillis();
		frame = 0;
		// The small image view is made visible before the first tick, because the tick only sets
		// its bitmap.
		for (int widgetId : allWidgetIds) {
			RemoteViews remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_layout3);
			remoteViews.setViewVisibility(R.id.imageView1, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.imageViewWide, View.INVISIBLE);
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
		timer = new Timer();
		timer.schedule(animTask, 0, FREQUENCY);
	}
	
	private void startSunnyAnimation() {
		
		TimerTask animTask = new TimerTask() {
			@Override
			public void run() {
				if (canRun) {
					// Here the frame is drawn before it advances. The first tick switches the
					// widget to the wide view and shows frame 0.
					if (frame == 0) {
						Bitmap bitmap = arrayToBitmap(framesByteArrays[frame]);
						for (int widgetId : allWidgetIds) {
							RemoteViews remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_layout3);
							remoteViews.setViewVisibility(R.id.imageView1, View.INVISIBLE);
							remoteViews.setViewVisibility(R.id.imageViewWide, View.VISIBLE);
							if (bitmap != null) {
								remoteViews.setImageViewBitmap(R.id.imageViewWide, bitmap);
							}
							appWidgetManager.updateAppWidget(widgetId, remoteViews);
						}
					} else if (frame == framesByteArrays.length - 1 && !isLoopAnimation) {
						Bitmap bitmap = arrayToBitmap(framesByteArrays[frame]);
						for (int widgetId : allWidgetIds) {
							RemoteViews remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_layout3);
							if (bitmap != null) {
								remoteViews.setImageViewBitmap(R.id.imageViewWide, bitmap);
							}
							appWidgetManager.updateAppWidget(widgetId, remoteViews);
						}
						
						timer.cancel();
						canRun = false;
						invokeUpdateWidgetView();
						
					} else {
						Bitmap bitmap = arrayToBitmap(framesByteArrays[frame]);
						for (int widgetId : allWidgetIds) {
							RemoteViews remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_layout3);
							if (bitmap != null) {
								remoteViews.setImageViewBitmap(R.id.imageViewWide, bitmap);
							}
							appWidgetManager.updateAppWidget(widgetId, remoteViews);
						}
					}
					
					// The index wraps after the last frame, but the run has already stopped by
					// then.
					frame = (frame + 1) % framesByteArrays.length;
				}
			}
		};
		
		if (timer != null) {
			timer.cancel();
		}
		
		updateBubble();
		
		lastUpdate = System.currentTimeMillis();
		frame = 0;
		
		timer = new Timer();
		timer.schedule(animTask, 0, FREQUENCY);
	}
	
	private void startPingPongAnimation() {
		
		TimerTask animTask = new TimerTask() {
			// Each new task starts moving forward, because direction is a field of the task, not
			// of the service.
			int direction = 1;
			@Override
			public void run() {
				if (canRun) {
					// Adding the length before % keeps the result non-negative, since Java's %
					// keeps the sign of a negative dividend.
					frame = (frame + direction + framesByteArrays.length) % framesByteArrays.length;
					
					if (frame == 0 && !isLoopAnimation && repeatCount <= 0) {
						timer.cancel();
						canRun = false;
						invokeUpdateWidgetView();
					} else {
						// Trace with 4 frames: the task shows 1,2,3, then wraps to 0. It jumps to
						// index 2 and turns back, showing 2,1, and at 0 turns forward again. Each
						// turn uses up one repeat.
						if (frame == 0) {
							if (direction > 0) {
								frame = framesByteArrays.length - 2;
							}
							repeatCount--;
							direction = -direction;
						}
						Bitmap bitmap = arrayToBitmap(framesByteArrays[frame]);
						if (bitmap != null) {
							for (int widgetId : allWidgetIds) {
								RemoteViews remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_layout3);
								remoteViews.setImageViewBitmap(R.id.imageView1, bitmap);
								appWidgetManager.updateAppWidget(widgetId, remoteViews);
							}
						}
					}
				}
			}
		};
		
		if (timer != null) {
			timer.cancel();
		}
		
		updateBubble();
		
		lastUpdate = System.currentTimeMillis();
		frame = 0;
		for (int widgetId : allWidgetIds) {
			RemoteViews remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_layout3);
			remoteViews.setViewVisibility(R.id.imageView1, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.imageViewWide, View.INVISIBLE);
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
		timer = new Timer();
		timer.schedule(animTask, 0, FREQUENCY);
	}
	
	private void updateBubble() {
	}
		
	private void createFrameByteArrays(int max, String prefix) {
		int step = 1;
		String suffix = ".png";
		
		framesByteArrays = new byte[max / step][];
		// If canRun is cleared while loading, the loop stops early and leaves later slots null.
		for (int i = 0; canRun && i < framesByteArrays.length; i++) {
			// Frame numbers start at 60 and are zero-padded to three digits: max 3 with prefix
			// "X/" loads X/060.png, X/061.png and X/062.png.
			int k = i * step + 60;
			framesByteArrays[i] = loadLocalBytes(this, prefix + 
					String.format("%03d", k) + suffix);
		}
	}
	
	private void createFrameByteArrays(int minFrame, int maxFrame, String prefix, String suffix) {
		// The range is inclusive. 1..120 gives 120 frames, DN_001.png to DN_120.png, and 7..117
		// gives 111 frames.
		int max = maxFrame - minFrame + 1;
		int step = 1;
		framesByteArrays = new byte[max / step][];
		for (int i = 0; canRun && i < framesByteArrays.length; i++) {
			int k = i * step + minFrame;
			String path = prefix + String.format("%03d", k) + suffix;
			framesByteArrays[i] = loadLocalBytes(this, path);
		}
		
		//if only one frame is provided for animation - set it for 2 items
		if (framesByteArrays.length == 1) {
			byte[] temp = framesByteArrays[0];
			framesByteArrays = new byte[2][];
			framesByteArrays[0] = temp;
			framesByteArrays[1] = temp;
		}
	}
	
	private static byte[] loadLocalBytes(Context context, String path) {
		try {
			InputStream is = context.getAssets().open(path);
			// The buffer is sized from available() and filled by a single read. The method either
			// returns that buffer or throws.
			int size = is.available();
			// Read the entire asset into a local byte buffer.
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			return buffer;
		} catch (IOException ex) {
			// A missing or unreadable asset reaches the caller as an unchecked exception, not as a
			// null.
			throw new RuntimeException(ex);
		}
	}
	
	private Bitmap arrayToBitmap(byte[] array) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// ARGB_4444 stores 2 bytes per pixel against 4 for ARGB_8888. That halves the memory of
		// each bitmap decoded on every tick.
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		options.inDither = true;
		
	    // A null slot, left when loading stopped early, or bytes that cannot be decoded give null,
	    // and the players then skip that update.
	    return array != null ? BitmapFactory.decodeByteArray(array, 0, array.length, options) : null;
	  }
	
	private void registerReceivers() {
		maReceiverStart = new MinionAnimationReceiver();
		registerReceiver(maReceiverStart, new IntentFilter(EVENT_START_MINION_ANIMATION));
		
		userPresentReceiver = new UserPresentReceiver();
		registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
	}
	
	private void unregisterReceivers() {
		if (maReceiverStart != null) {
			unregisterReceiver(maReceiverStart);
		}
		if (userPresentReceiver != null) {
			unregisterReceiver(userPresentReceiver);
		}
	}
	
	/** Refreshes the widget when the user unlocks the device. */
	class UserPresentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The static view is redrawn first, and then the animation for the current weather is
			// started again.
			MyWidgetProvider.updateWeatherView(getApplicationContext());
			MyWidgetProvider.startCurrentWeatherAnimation(getApplicationContext());
		}
	}
	
	class MinionAnimationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context _context, Intent intent) {
			Log.i("MinionAnimationReceiver", "onReceive");
			
			// Widget ids are read again on each broadcast, so widgets added since onCreate also
			// receive frames.
			appWidgetManager = AppWidgetManager.getInstance(_context.getApplicationContext());
			ComponentName thisWidget = new ComponentName(_context, MyWidgetProvider.class);
			allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			
			Bundle extras = intent.getExtras();
			// No extras, or a start flag that is false, counts as a stop request.
			if (extras != null && extras.getBoolean(EXTRA_ANIMATION_START, false)) {
				stopMinionAnimation();
				
				// This must be set before loading, because the frame loaders stop as soon as
				// canRun is false.
				canRun = true;
				
				bubbleText = extras.getString(EXTRA_BUBBLE_TEXT);
				Log.i("MinionAnimationReceiver", "bubbleText=" + bubbleText);
				
				isLoopAnimation = extras.getBoolean(EXTRA_ANIMATION_LOOP, false);
				// If the intent carries no number, the waiting animation is used.
				int animationNr = extras.getInt(EXTRA_ANIMATION_NR, ANIMATION_WAITING);
				repeatCount = 0;
				if (animationNr == ANIMATION_YES) {
					repeatCount = 2;
				}
				
				Log.i("MinionAnimationReceiver", "animationNr=" + animationNr);
				
				// When the same animation is requested again, its loaded frames are reused and no
				// assets are read.
				if (animationNr != currenAnimationNr) {
					switch (animationNr) {
					case ANIMATION_WAITING:
						createFrameByteArrays(1, 120, "DontKnow_Frames/DN_", ".png");
						break;
					case ANIMATION_LOW_BATTERY:
						createFrameByteArrays(1, 120, "02_Shocked2/SH_", ".png");
						break;
					case ANIMATION_SUNNY:
						createFrameByteArrays(1, 21, "06_logofill_mod/LF_", ".png");
						break;
					case ANIMATION_WEATHER_SCARF:
						createFrameByteArrays(1, 91, "07scarfNoShadow/SC_", ".png");
						break;
					case ANIMATION_WEATHER_ICECREAM:
						createFrameByteArrays(1, 120, "08icecreamNoShadow/IC_", ".png");
						break;
					case ANIMATION_WEATHER_UMBRELLA:
						createFrameByteArrays(1, 120, "09umbrellaNoShadow/UM_", ".png");
						break;
					case ANIMATION_WEATHER_CLOUDY:
						createFrameByteArrays(2, 2, "oneFrameAnims/cloudy", ".png");
						break;
					case ANIMATION_WEATHER_FOGGY:
						createFrameByteArrays(2, 2, "oneFrameAnims/foggy", ".png");
						break;
					case ANIMATION_WEATHER_THUNDER:
						createFrameByteArrays(2, 2, "oneFrameAnims/thunder", ".png");
						break;
					case ANIMATION_WEATHER_THUNDER2:
						createFrameByteArrays(7, 117, "thunder/DM2_thunder0", ".png");
						break;
					case ANIMATION_LICK_AND_STICK:
						createFrameByteArrays(121, 360, "lick_and_stick/lick", ".png");
						break;
						
					// An unhandled number clears canRun. Nothing plays, and currenAnimationNr
					// below becomes ANIMATION_NONE.
					default:
						Log.e(LOG, "Default animation !!!");
						canRun = false;
						break;
					}
					
					// canRun can also have been cleared by another thread while frames loaded, for
					// example by onDestroy. In that case the partly filled frames are not recorded
					// as current.
					if (canRun) {
						currenAnimationNr = animationNr;
					} else {
						currenAnimationNr = ANIMATION_NONE;
					}
				}
				
				// A loop request becomes four extra passes, so startAnimation shows five passes in
				// all. Clearing the flag stops any player from looping forever.
				if (isLoopAnimation) {
					isLoopAnimation = false;//set false to limit that this can start only once
					repeatCount = 4;//repeat animation 5 times
				}
				
				if (canRun) {
					System.gc();
					
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(_context.getApplicationContext());
					boolean isSoundOn = sharedPrefs.getBoolean("KEY_SOUND_ON", true);
					AudioManager audioManager = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)); 
			
					// Outside normal ringer mode, sound also needs KEY_SOUND_SILENT_ON. Both
					// preferences default to true.
					if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
						isSoundOn = isSoundOn && sharedPrefs.getBoolean("KEY_SOUND_SILENT_ON", true); 
					}
					
					// This set must match the one in getAnimationImageId, since these animations
					// draw into the wide view. The range covers numbers 7 to 12, so THUNDER2 (13)
					// goes to startAnimation.
					if (currenAnimationNr == ANIMATION_SUNNY ||
							currenAnimationNr == ANIMATION_LOW_BATTERY ||
							currenAnimationNr == ANIMATION_WAITING ||
							currenAnimationNr == ANIMATION_LICK_AND_STICK ||
							(currenAnimationNr >= ANIMATION_WEATHER_SCARF && currenAnimationNr <= ANIMATION_WEATHER_THUNDER)) {
						startSunnyAnimation();
					} else if (currenAnimationNr == ANIMATION_YES) {
						startPingPongAnimation();
					} else {
						startAnimation();
					}
					
					
					if (isSoundOn) {
						if (currenAnimationNr == ANIMATION_WEATHER_SCARF) {
							playSound(R.raw.scarf);
						} else if (currenAnimationNr == ANIMATION_WEATHER_UMBRELLA) {
							playSound(R.raw.umbrella);
						} else if (currenAnimationNr == ANIMATION_WEATHER_ICECREAM) {
							playSound(R.raw.icecream);
						} else if (currenAnimationNr == ANIMATION_WAITING) {
							playSound(R.raw.idontknow2, 0);
						} else if (currenAnimationNr == ANIMATION_LOW_BATTERY) {
							playSound(R.raw.shocked2);
						} else if (currenAnimationNr == ANIMATION_WEATHER_THUNDER2) {
							playSound(R.raw.thunderstorm);
						} else if (currenAnimationNr == ANIMATION_SUNNY) {
							playSound(R.raw.logofill);
						} else if (currenAnimationNr == ANIMATION_LICK_AND_STICK) {
							playSound(R.raw.lick_and_stick);
						} else {
							playSound(0);
						}
					}
				}
				
				
			} else {
				stopMinionAnimation();
			}
		}
	}
	
	private void stopMinionAnimation() {
		// currenAnimationNr is left as it is, so the loaded frames can be reused. The widget keeps
		// whatever frame was drawn last.
		canRun = false;
		if (timer != null) {
			timer.cancel();
		}
	}
	
	private static String getLastFrameFileName(int animationNr) {
		// Null means there is no last frame. That holds for NONE, CHARGING, SOCIAL_WAITING, YES,
		// LICK_AND_STICK and any other number.
		String fileName = null;
		
		switch (animationNr) {
		case ANIMATION_WAITING:
			// For multi-frame animations these names match the last index of the range the
			// receiver loads, such as DN_120 for 1..120. Keep the two in step.
			fileName = "DontKnow_Frames/DN_120.png";
			break;
		case ANIMATION_LOW_BATTERY:
			fileName = "02_Shocked2/SH_120.png";
			break;
		case ANIMATION_SUNNY:
			fileName = "06_logofill_mod/LF_021.png";
			break;
			
		case ANIMATION_WEATHER_SCARF:
			fileName = "07scarfNoShadow/SC_091.png";
			break;
		case ANIMATION_WEATHER_ICECREAM:
			fileName = "08icecreamNoShadow/IC_120.png";
			break;
		case ANIMATION_WEATHER_UMBRELLA:
			fileName = "09umbrellaNoShadow/UM_120.png";
			break;

		case ANIMATION_WEATHER_CLOUDY:
			fileName = "oneFrameAnims/cloudy2.png";
			break;
		case ANIMATION_WEATHER_FOGGY:
			fileName = "oneFrameAnims/foggy2.png";
			break;
		case ANIMATION_WEATHER_THUNDER:
			fileName = "oneFrameAnims/thunder2.png";
			break;
		case ANIMATION_WEATHER_THUNDER2:
			fileName = "thunder/DM2_thunder0117.png";
			break;
		}
		return fileName;
	}
	
	public static int getAnimationImageId(int animationNr) {
		int resId = R.id.imageView1;
		// Must list the same animations that the receiver routes to startSunnyAnimation, because
		// those draw into imageViewWide.
		if (animationNr == ANIMATION_SUNNY || animationNr == ANIMATION_LOW_BATTERY || animationNr == ANIMATION_WAITING || animationNr == ANIMATION_LICK_AND_STICK || (animationNr >= ANIMATION_WEATHER_SCARF && animationNr <= ANIMATION_WEATHER_THUNDER)) {
			resId = R.id.imageViewWide;
		}
		return resId;
	}
	
	public static Bitmap getLastFrameBitmap(Context context, int animationNr) {
		Bitmap bitmap = null;
		String fileName = getLastFrameFileName(animationNr);
		if (fileName != null) {
			byte[] array = loadLocalBytes(context, fileName);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Full ARGB_8888 quality is used because this image is decoded once, not on every
			// tick.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    options.inDither = true;
			// loadLocalBytes throws rather than returning null, so a missing asset fails before
			// this check.
			if (array != null) {
				bitmap = BitmapFactory.decodeByteArray(array, 0, array.length, options);
			}
		}
		return bitmap;
	}
	
	private void playSound(int rawResourceId) {
		playSound(rawResourceId, 0);
	}
	
	private void playSound(int rawResourceId, int delay) {
        SoundPlayer sp = SoundPlayer.getInstance();
        // Playback goes through the shared SoundPlayer with the application context, so it is not
        // tied to this service's context.
        sp.playSound(getApplicationContext(), rawResourceId, delay);
	}
}
