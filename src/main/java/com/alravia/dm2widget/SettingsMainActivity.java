/*
 * Settings screen that links the widget's controls to stored preferences, dialogs, store links and
 * analytics events. onResume reads the switch states from the default SharedPreferences and
 * snapshots the weather-related values. onPause writes the switches back, restarts the clock
 * update service, and compares the stored weather values with that snapshot. Depending on the
 * result, it either restarts the weather update or replays the current weather animation. If the
 * widget has not been flagged as installed, onResume sends the user to the instruction screen and
 * closes this one.
 */
package com.alravia.dm2widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.alravia.dm2widget.alarm.AlarmConfigActivity;
import com.alravia.dm2widget.alarm.AlarmConfigDialogFragment;
import com.alravia.dm2widget.alarm.AlarmDbAdapter;
import com.alravia.dm2widget.alarm.PlayVideoActivity;
import com.alravia.dm2widget.weather.RefreshRateDialogFragment;
import com.alravia.dm2widget.weather.WeatherSearchLocationFragment;

public class SettingsMainActivity extends Activity {
	Context context;

	/**
	 * Its checked state is persisted only by saveButtonStatus during onPause, under
	 * KEY_ALARMS_ENABLED.
	 */
	CheckBox alarmOnOff;
	
	LinearLayout locationFrame;
	/**
	 * Built in createAnimations and attached to locationFrame, so visibility changes of that
	 * layout's direct children animate.
	 */
	private LayoutTransition mTransitioner;
	
    private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker1;

    /**
     * Snapshot of the stored weather settings, filled by loadPreviousWeatherParams in onResume and
     * compared against the stored values in onPause.
     */
    String previousDegreeUnits;
    boolean previousGPSOn;
    String previousLatLonManual;
    String previousRefresh;

    /**
     * Package id appended to both store URIs in showMinionRush.
     */
    String minionRushAppName = "com.gameloft.android.ANMP.GloftDMHM";

	public static final String PREFS_NAME = "weatherData";
	
	public static final String KEY_WEATHER_LOCATION_COUNTRY = "weatherLocationCountry";
	public static final String KEY_WEATHER_LOCATION_CITY = "weatherLocationCity";
	public static final String KEY_WEATHER_CODE = "weatherCode";
	public static final String KEY_WEATHER_TEMP_CURRENT = "weatherTempCurrent";
	public static final String KEY_WEATHER_TEMP_MIN = "weatherTempMin";
	public static final String KEY_WEATHER_TEMP_MAX = "weatherTempMax";
	public static final String KEY_WEATHER_DESC = "weatherDesc";
	public static final String KEY_WEATHER_ICON_NAME = "weatherIconUrl";
	public static final String KEY_WEATHER_ICON_ID = "weatherIconId";
	/**
	 * The same key is also written as a string literal in saveButtonStatus and loadButtonStatus,
	 * so a rename must change all of them together.
	 */
	public static final String KEY_WEATHER_DEGREE_UNITS="weather_degree_units_preference";
	public static final String KEY_WEATHER_REFRESH_FREQUENCY="weather_refresh_list_preference";
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings2);
        
        context = this;
        findViewById(R.id.alarmButtonSet).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The alarm dialog and the refresh dialog share the fragment tag "dialog".
				DialogFragment newFragment = AlarmConfigDialogFragment.newInstance();
			    newFragment.show(getFragmentManager(), "dialog");
			}
		});

        alarmOnOff = (CheckBox)findViewById(R.id.alarmIsActive);
        alarmOnOff.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Restarts the clock service at once, before the new checkbox state has been
				// saved.
				MyWidgetProvider.restartClockUpdateService(getApplicationContext());
			}
		});
        
        findViewById(R.id.refreshSet).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				DialogFragment newFragment = RefreshRateDialogFragment.newInstance();
			    newFragment.show(getFragmentManager(), "dialog");
			}
		});
        
        final Switch locationSwitch = (Switch)findViewById(R.id.locationSwitch);
        locationSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked means the location comes from GPS, so the manual search frame is hidden;
				// unchecked shows it again.
				findViewById(R.id.locationSearchFragmentFrame).setVisibility(isChecked?View.GONE:View.VISIBLE);

				// Looked up on every toggle and used without a null check, so the layout must
				// contain this fragment.
				WeatherSearchLocationFragment fragment = (WeatherSearchLocationFragment)getFragmentManager().findFragmentById(R.id.locationFragment);
				fragment.updateSavedLocation();
			}
		});
              
        final Switch soundSwitch = (Switch)findViewById(R.id.soundSwitch);
        soundSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				findViewById(R.id.buttonSoundInSilentMode).setVisibility(isChecked?View.VISIBLE:View.GONE);
				findViewById(R.id.dividerSilent).setVisibility(isChecked?View.VISIBLE:View.GONE);
			}
		});

        setTextViewsTypeface();
        
        final View activityRootView = findViewById(R.id.settingsWrapper);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // When the root view is more than 100 px taller than the wrapper, the banner is
                // hidden. For example, root 1920 and wrapper 1100 gives 820, so the banner is
                // hidden; root 1920 and wrapper 1880 gives 40, so it is shown. This runs on every
                // global layout pass.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
				if (heightDiff > 100) {
					setBannerVisibility(false);
				} else {
					setBannerVisibility(true);
				}
            }
        });
        
        findViewById(R.id.banner).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMinionRush();
			}
		});
    	
        findViewById(R.id.buttonPrivacyPolicy).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrivacyPolicy();
			}
		});
        
        createAnimations();
        
        // Get the Google Analytics instance.
        mGaInstance = GoogleAnalytics.getInstance(this);
        mGaInstance.setDebug(false);
        mGaTracker1 = mGaInstance.getTracker( getResources().getString(R.string.ga_trackingId) );

        // Set the default tracker.
        mGaInstance.setDefaultTracker(mGaTracker1);
    }

    private void showMinionRush() {
    	// Logged before the store is opened, with a value of 0.
    	googleAnalyticsSendEvent("ui_action", "banner_press", "minion_rush_banner", 0L);
    	try {
    	    // The market: scheme is tried first; only when no activity can handle it does the http
    	    // store page open instead.
    	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + minionRushAppName)));
    	} catch (android.content.ActivityNotFoundException anfe) {
    	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + minionRushAppName)));
    	}
	}

	private void googleAnalyticsSendEvent(String category, String action, String label, Long value) {
        // Events are dropped without error while the tracker is null.
        if (mGaTracker1!=null) {
            mGaTracker1.sendEvent(category, action, label, value);
        }
	}

    /**
     * Send all events captured during the course of the application execution.
     */
	@Override
	protected void onStart() {
	    super.onStart();
	    // Pushes queued analytics hits; onPause dispatches again after the save.
	    GAServiceManager.getInstance().dispatch();		
	}
	
	@Override
	protected void onPause() {
		// Saving must come first: isPreviousWeatherParamsChanged reads the values just written and
		// compares them with the snapshot taken in onResume.
		saveButtonStatus();
		MyWidgetProvider.restartClockUpdateService(getApplicationContext());
		if(isPreviousWeatherParamsChanged()){
			// Shows the updating warning on the widget before the weather service restarts.
			MyWidgetProvider.setWarningImage(getApplicationContext(), R.drawable.dm2_warning_widget_updating);
			MyWidgetProvider.restartWeatherUpdateService(getApplicationContext());
		}else{
			MyWidgetProvider.startCurrentWeatherAnimation(getApplicationContext());
		}
		super.onPause();
	    GAServiceManager.getInstance().dispatch();		
	}

    @Override
    protected void onResume() {
    	super.onResume();
		loadButtonStatus();
		loadPreviousWeatherParams();

		SharedPreferences widgetSettings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// The key is read as spelled here. When it is absent or false, the instruction screen
		// replaces this activity.
		if(!widgetSettings.getBoolean("widgetIstalled", false)){
			startActivity(new Intent(getApplicationContext(), InstructionActivity.class));
			finish();
		}
	}

    @Override
    protected void onDestroy() {
		Log.d("settings", "onDestroy");

    	super.onDestroy();
    }
        
	/**
	 * Writes every switch into the default SharedPreferences in one commit; the temperature switch
	 * is stored as "C" when checked and "F" otherwise.
	 */
	private void saveButtonStatus() {
		SharedPreferences widgetSettings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = widgetSettings.edit();
        
        Switch locationSwitch = (Switch)findViewById(R.id.locationSwitch);
        if (locationSwitch.isChecked()) {
                editor.putBoolean("weatherLocationReceiveFromGPS", true);
        } else {
        	// With GPS off and no manual location saved yet, the GPS flag is left untouched. So
        	// switching GPS off without choosing a place keeps the old stored value, which
        	// defaults to true.
        	if (widgetSettings.getString("KEY_WEATHER_LOCATION_MANUAL", null) != null) {
        		editor.putBoolean("weatherLocationReceiveFromGPS", false);
        	}
        }
        editor.putBoolean("KEY_SOCIAL_TWITTER_ACTIVE",((Switch)findViewById(R.id.twitterSwitch)).isChecked());
        editor.putBoolean("KEY_SOCIAL_FB_ACTIVE", ((Switch)findViewById(R.id.facebookSwitch)).isChecked());
        editor.putString("weather_degree_units_preference", ((Switch)findViewById(R.id.temperatureSwitch)).isChecked() ? "C" : "F");
        editor.putBoolean("KEY_ALARMS_ENABLED", alarmOnOff.isChecked());
        editor.putBoolean("KEY_SOUND_ON", ((Switch)findViewById(R.id.soundSwitch)).isChecked());
        editor.putBoolean("KEY_SOUND_SILENT_ON", ((Switch)findViewById(R.id.soundSilentSwitch)).isChecked());
        editor.commit();
	}
	
	/**
	 * Defaults when a key is missing: the social, location, sound and silent-mode switches are on,
	 * the unit is "F", and alarms are off.
	 */
	private void loadButtonStatus() {
		SharedPreferences widgetSettings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		((Switch)findViewById(R.id.twitterSwitch)).setChecked(widgetSettings.getBoolean("KEY_SOCIAL_TWITTER_ACTIVE", true));
        ((Switch)findViewById(R.id.facebookSwitch)).setChecked(widgetSettings.getBoolean("KEY_SOCIAL_FB_ACTIVE", true));
        ((Switch)findViewById(R.id.temperatureSwitch)).setChecked("C".equals(widgetSettings.getString("weather_degree_units_preference", "F")));
        ((Switch)findViewById(R.id.locationSwitch)).setChecked(widgetSettings.getBoolean("weatherLocationReceiveFromGPS", true));
        ((Switch)findViewById(R.id.soundSwitch)).setChecked(widgetSettings.getBoolean("KEY_SOUND_ON", true));
        ((Switch)findViewById(R.id.soundSilentSwitch)).setChecked(widgetSettings.getBoolean("KEY_SOUND_SILENT_ON", true));
        
        // Switch.setChecked calls the listener only when the state actually changes, so the frame
        // visibility is set explicitly here as well, for the case where the loaded value equals
        // the current one.
        if (((Switch)findViewById(R.id.locationSwitch)).isChecked()) {
            findViewById(R.id.locationSearchFragmentFrame).setVisibility(View.GONE);
        } else {
        	findViewById(R.id.locationSearchFragmentFrame).setVisibility(View.VISIBLE);
        }
        
        // Repeats the sound listener's rule: the silent-mode row and its divider are shown only
        // while sound is on.
        boolean soundSwitchIsChecked=((Switch)findViewById(R.id.soundSwitch)).isChecked();
        findViewById(R.id.buttonSoundInSilentMode).setVisibility(soundSwitchIsChecked?View.VISIBLE:View.GONE);
        findViewById(R.id.dividerSilent).setVisibility(soundSwitchIsChecked?View.VISIBLE:View.GONE);

		alarmOnOff.setChecked(widgetSettings.getBoolean("KEY_ALARMS_ENABLED", false));
	}
		
	/**
	 * Returns -1 when the alarm table has no rows. Each call opens its own adapter and closes both
	 * the cursor and the adapter before returning.
	 */
	public static long getFirstAlarmId(Context context) {
		long id = -1;
		AlarmDbAdapter dbHelper = new AlarmDbAdapter(context);
		dbHelper.open();
		Cursor cursor = dbHelper.fetchAllAlarms();
		int count = cursor.getCount();
		if(count>0) {
			id=cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		}
		cursor.close();
		dbHelper.close();
		return id;
	}

	private void configureAlarm() {
		long id = getFirstAlarmId(this);
		Intent intent = new Intent(getApplicationContext(),AlarmConfigActivity.class);
		if(id!=-1)
			intent.putExtra("_id", id);
		startActivity(intent);
	}

	private String celsiusToFahrenheit(String tempString){
		String val="";
    	if(tempString!=null){
    		try{
    			int c = Integer.valueOf(tempString);
    			int f = c * 9 / 5 + 32;
    			val += f;
    		}catch(NumberFormatException e){}
    	}
    	return val;
	}
	
	private String fahrenheitToCelsius(String tempString){
		String val="";
    	if(tempString!=null){
    		try{
    			int f = Integer.valueOf(tempString);
    			int c = (f - 32) * 5 / 9;
    			val += c;
    		}catch(NumberFormatException e){}
    	}
    	return val;
	}
	
	/**
	 * Two asset fonts are used: the medium weight for the title and the book weight for the nine
	 * labels textView1 to textView9.
	 */
	private void setTextViewsTypeface() {
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/GothamHTF-Medium.otf");
		((TextView)findViewById(R.id.textViewTitle)).setTypeface(tf);
		tf = Typeface.createFromAsset(getAssets(), "fonts/GothamHTF-Book.otf");
		((TextView)findViewById(R.id.textView1)).setTypeface(tf);
		((TextView)findViewById(R.id.textView2)).setTypeface(tf);
		((TextView)findViewById(R.id.textView3)).setTypeface(tf);
		((TextView)findViewById(R.id.textView4)).setTypeface(tf);
		((TextView)findViewById(R.id.textView5)).setTypeface(tf);
		((TextView)findViewById(R.id.textView6)).setTypeface(tf);
		((TextView)findViewById(R.id.textView7)).setTypeface(tf);
		((TextView)findViewById(R.id.textView8)).setTypeface(tf);
		((TextView)findViewById(R.id.textView9)).setTypeface(tf);
	}

	public void setBannerVisibility(boolean show) {
		findViewById(R.id.banner).setVisibility(show?View.VISIBLE:View.GONE);
	}
	
  private void createAnimations() {
      
     locationFrame = (LinearLayout)findViewById(R.id.wrapper);

     mTransitioner = new LayoutTransition();
     // Zero stagger and zero start delay make siblings move together, without pause, when a child
     // appears or disappears.
     mTransitioner.setStagger(LayoutTransition.CHANGE_APPEARING, 0);
     mTransitioner.setStagger(LayoutTransition.CHANGE_DISAPPEARING, 0);
     mTransitioner.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
     mTransitioner.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);

     final PropertyValuesHolder pvhPivotY2 = PropertyValuesHolder.ofFloat("pivotY",  0);
     final PropertyValuesHolder pvhScaleY2 = PropertyValuesHolder.ofFloat("scaleY", 0f, 1f); 
     final ObjectAnimator animIn = ObjectAnimator
             .ofPropertyValuesHolder(this, pvhPivotY2, pvhScaleY2).
             setDuration(mTransitioner.getDuration(LayoutTransition.CHANGE_APPEARING));
     mTransitioner.setAnimator(LayoutTransition.APPEARING, animIn);
     
     animIn.addListener(new AnimatorListenerAdapter() {

         @Override
         public void onAnimationEnd(final Animator anim) {
             final View target = (View)((ObjectAnimator)anim).getTarget();
         }
     });

     final PropertyValuesHolder pvhPivotY = PropertyValuesHolder.ofFloat("pivotY",  0);
     final PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0);
     final ObjectAnimator animOut = ObjectAnimator
             .ofPropertyValuesHolder(this, pvhPivotY, pvhScaleY)
             .setDuration(mTransitioner.getDuration(LayoutTransition.CHANGE_APPEARING));
     mTransitioner.setAnimator(LayoutTransition.DISAPPEARING, animOut);
     animOut.addListener(new AnimatorListenerAdapter() {

         @Override
         public void onAnimationEnd(final Animator anim) {
             final View target = (View)((ObjectAnimator)anim).getTarget();
         }
     });
     
     // Set after the animators have been installed, as the last configuration step before the
     // transition is attached.
     mTransitioner.setDuration(200);
     locationFrame.setLayoutTransition(mTransitioner);
	}
  
  private void loadPreviousWeatherParams(){
	    SharedPreferences widgetSettings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

	    // These defaults ("F", true, null, "24") match those in isPreviousWeatherParamsChanged, so
	    // a key that has never been stored compares as unchanged.
	    previousDegreeUnits = widgetSettings.getString(KEY_WEATHER_DEGREE_UNITS,"F");
		previousGPSOn = widgetSettings.getBoolean("weatherLocationReceiveFromGPS", true);
		previousLatLonManual = widgetSettings.getString("KEY_WEATHER_LOCATION_MANUAL", null);
		previousRefresh = widgetSettings.getString(KEY_WEATHER_REFRESH_FREQUENCY,"24");
  }
  
  /**
   * Reports a change when any of these holds: the GPS flag differs from the snapshot; GPS is off
   * and a stored manual location differs from the snapshot; or the refresh value differs. Example:
   * the snapshot has GPS true and refresh "24", and the stored values are GPS false and "24",
   * which gives true. With GPS off both times and no manual location stored, only the refresh
   * value decides.
   */
  private boolean isPreviousWeatherParamsChanged(){
	    SharedPreferences widgetSettings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		boolean gPSOn = widgetSettings.getBoolean("weatherLocationReceiveFromGPS", true);
		String refresh = widgetSettings.getString(KEY_WEATHER_REFRESH_FREQUENCY,"24");

		boolean locationDiffers = false;
		String latLonManual = widgetSettings.getString("KEY_WEATHER_LOCATION_MANUAL", null);
		if(!gPSOn){
			if(latLonManual!=null){
				locationDiffers = !latLonManual.equals(previousLatLonManual);
			}
		}else{
			locationDiffers=false;
		}
		
		return gPSOn!=previousGPSOn || locationDiffers || !refresh.equals(previousRefresh);
  }
  
  private void showPrivacyPolicy(){
		googleAnalyticsSendEvent("ui_action", "button_press", "privacy_policy", 0L);
      try {
          // If no activity can open the link, the exception is swallowed and the tap does nothing.
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example/privacy/mobile-apps/")));
      } catch (ActivityNotFoundException e) {
      }
  }
  
  private void showBannerVideo(){
	  Intent intent = new Intent(getApplicationContext(), PlayVideoActivity.class);
	  intent.putExtra("video", R.raw.lick_and_stick);
	  startActivity(intent);
  }

}
