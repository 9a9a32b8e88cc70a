/*
 * Shows a full-screen clock that stays on over the lock screen, with the next alarm's title and
 * its time below it, in either a light or a dark colour scheme. onCreate picks the portrait or
 * landscape layout, reads the saved scheme from the default preferences, registers for minute
 * ticks and a deskmode-off broadcast, and builds the fade runnables. onResume then clears whatever
 * the shared handler still has pending, starts the repeating fade cycle and fills both text lines.
 * The handler, the deskMode flag, alarmCategory and refreshLineText are shared by these runnables
 * and the click handler.
 */
package ca.garbenia.simplyalarmholo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)

public class DeskMode extends Activity {

	String TAG = "Desk Mode Class";
	Context context;
	boolean deskMode;
	/**
	 * Category of the next or snoozing alarm, which setIcon compares with the Alarm category
	 * constants; 99 is stored when there is no upcoming alarm.
	 */
	Integer alarmCategory;
	ImageView categoryImage;
	TextView tvDigitalClock;
	TextView line1, line2;
	/**
	 * Text that the second line fades back in with; changeLine2 sets it before posting the
	 * fade-out, and the fade-in runnable reads it later.
	 */
	String line2Text = "";
	Alarm nextAlarm;
	broadcastListener myBroadcastListener;
	SharedPreferences mySharedPreferences;
    Handler dmHandler;
    Runnable alphaInRunnable, alphaOutRunnable, changeTextOnLinesRunnable;
	ImageButton modeButton;
	LinearLayout deskModeLayout;
	/**
	 * Flipped on each changeLine2 call with an alarm, so the second line alternates between the
	 * day-and-time form and the countdown.
	 */
	boolean refreshLineText;
	RelativeLayout timeLayout;
	RelativeLayout alarmLayout;
	/**
	 * Follows the chosen layout; when true, timeLayout and alarmLayout stay null, so every use of
	 * them is guarded by !isLandscape.
	 */
	Boolean isLandscape = false;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Turns the screen on, keeps it on and shows the activity over the keyguard, so the clock
        // stays visible on a locked device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        //This hides the notification bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        context = this;
        mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        hideNavBar();
        refreshLineText = false;
        // True selects the light scheme (white background, grey text); false, the default, selects
        // the dark one with blue text.
        deskMode = mySharedPreferences.getBoolean("default_to_desk_mode", false);
        
        if (PhoneStateService.orientationIsLanscape(DeskMode.this)) {
			//Set Landscape View Layout
			setContentView(R.layout.desk_mode_landscape);
			isLandscape = true;
		} else {
			//Set Portrait View Layout
			setContentView(R.layout.desk_mode_portrait);
			isLandscape = false;
		}
        
        categoryImage = (ImageView) findViewById(R.id.iv_category_image);
        modeButton = (ImageButton) findViewById(R.id.b_deskmode_mode);
        deskModeLayout = (LinearLayout) findViewById(R.id.desk_mode_layout);
        line1 = (TextView) findViewById(R.id.tv_deskmode_line1);
        line2 = (TextView) findViewById(R.id.tv_deskmode_line2);
        tvDigitalClock = (TextView) findViewById(R.id.tv_digital_clock);
        // These two layouts are looked up only in portrait; in landscape they are left null.
        if (!isLandscape) {
            timeLayout = (RelativeLayout) findViewById(R.id.TimeRelativeLayout);
            alarmLayout = (RelativeLayout) findViewById(R.id.NextAlarmRelativeLayout);        	
        }
        
        //set up listener for time ticks and deskmode off
        myBroadcastListener = new broadcastListener();
        // Fills the clock at once, since the first time-tick broadcast only arrives at the next
        // minute boundary.
        displayCurrentTime();
        // Both actions go to the same receiver, which updates the clock on a tick and finishes the
        // activity on deskmode-off; onDestroy unregisters it.
        registerReceiver(myBroadcastListener, new IntentFilter(Intent.ACTION_TIME_TICK));
        registerReceiver(myBroadcastListener, new IntentFilter("ca.garbenia.simplyalarmholo.DESKMODE_OFF"));
        
        //get next alarm      
        nextAlarm = AlarmManagementService.getNextAlarm(this);

        if (nextAlarm != null) {
            alarmCategory = nextAlarm.alarmCategory;            
        } else {
            // With no next alarm, 99 makes setIcon show the grey app icon instead of a category
            // picture.
            alarmCategory = 99;
        }
        
        dmHandler = new Handler();
        
        setIcon(deskMode);
        
        // Fades every view from transparent to opaque over 3 seconds; alphaOutRunnable posts it
        // right as its own 3-second fade-out ends.
        alphaInRunnable = new Runnable() {
        	@Override
        	public void run() {
        		AlphaAnimation alphaInAnimation = new AlphaAnimation(0.0f, 1.0f);
        		alphaInAnimation.setDuration(3000);
        		categoryImage.startAnimation(alphaInAnimation);
        		line1.startAnimation(alphaInAnimation);
        		line2.startAnimation(alphaInAnimation);
        		tvDigitalClock.startAnimation(alphaInAnimation);
        		modeButton.startAnimation(alphaInAnimation);
        		if (!isLandscape) {
        			alarmLayout.startAnimation(alphaInAnimation);
                    timeLayout.startAnimation(alphaInAnimation);        			
        		}
        	}
        };
        
        
		// One pass of the repeating fade: hide the navigation bar again, fade all views out over 3
		// s, fade them back in from 3 s, and reschedule itself 30 s later. Example: posted at t=0
		// by onResume, the views are out by t=3 s, back by t=6 s, and the next pass starts at t=30
		// s.
		alphaOutRunnable = new Runnable() {
        	@Override
        	public void run() {
        		hideNavBar();
        		AlphaAnimation alphaOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        		alphaOutAnimation.setDuration(3000);
        		categoryImage.startAnimation(alphaOutAnimation);
        		line1.startAnimation(alphaOutAnimation);
        		line2.startAnimation(alphaOutAnimation);
        		tvDigitalClock.startAnimation(alphaOutAnimation);
        		modeButton.startAnimation(alphaOutAnimation);
        		if (!isLandscape) {
        			alarmLayout.startAnimation(alphaOutAnimation);
                    timeLayout.startAnimation(alphaOutAnimation);        			
        		}
        		dmHandler.postDelayed(alphaInRunnable, 3000);
        		dmHandler.postDelayed(alphaOutRunnable, 30000);
        	}
        };
        
        // Re-runs changeLine2 with the alarm read at the last resume; changeLine2 reposts this
        // runnable so the second line's text changes every 11 s.
        changeTextOnLinesRunnable = new Runnable() {
			@Override
			public void run() {
				changeLine2(nextAlarm);
			}
        };
        
        modeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeMode();
			}
        });
        // Applies the saved scheme to the views; changeMode flips it later but keeps the new value
        // only in the field.
        setMode(deskMode);
	}
	
    public void displayCurrentTime() {
        tvDigitalClock.setText(getCurrentTimeString());
    }
	
	/**
	 * Picks the category picture for alarmCategory, using the plain drawable in the light scheme
	 * (mode true) and the blue variant in the dark one; a category that matches none of the four
	 * cases leaves the image as it was.
	 */
	private void setIcon(boolean mode) {
    	if (mode) {
    		if (alarmCategory == Alarm.ALARM_CATEGORY) {
    			categoryImage.setImageResource(R.drawable.clock_ring_picture);
    		} else if (alarmCategory == Alarm.NAP_CATEGORY) {
    			categoryImage.setImageResource(R.drawable.zzz_ring_picture);
    		} else if (alarmCategory == Alarm.TASK_CATEGORY) {
    			categoryImage.setImageResource(R.drawable.task_ring_picture);
    		} else if (alarmCategory == 99) {
    			categoryImage.setImageResource(R.drawable.sah_app_icon_grey_t);
    		}
    	} else {
    		if (alarmCategory == Alarm.ALARM_CATEGORY) {
    			categoryImage.setImageResource(R.drawable.clock_ring_picture_blue);
    		} else if (alarmCategory == Alarm.NAP_CATEGORY) {
    			categoryImage.setImageResource(R.drawable.zzz_ring_picture_blue);
    		} else if (alarmCategory == Alarm.TASK_CATEGORY) {
    			categoryImage.setImageResource(R.drawable.task_ring_picture_blue);
    		} else if (alarmCategory == 99) {
    			categoryImage.setImageResource(R.drawable.sah_app_icon_grey_t_blue);
    		}
    	}
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * The system clears this flag after user interaction, so alphaOutRunnable and the second
	 * line's fade-out call this again on every pass.
	 */
	private void hideNavBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    View decorView = getWindow().getDecorView();
		    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}
	
	/**
	 * Shows the snoozing alarm's title with a prefix, else the next alarm's title, else a
	 * placeholder; while snoozing it also switches the icon to the snoozing alarm's category.
	 */
	private void changeLine1(Alarm nextAlarm) {
		//check if user is snoozing
		if (AlarmManagementService.isUserSnoozing(this)) {
			Alarm snoozingAlarm = AlarmManagementService.getNextSnoozingAlarm(this);
			alarmCategory = snoozingAlarm.alarmCategory;
			setIcon(deskMode);
			line1.setText("Snoozing: " + snoozingAlarm.getTitle());
		} else if (nextAlarm != null) {
			line1.setText(nextAlarm.getTitle());
		} else {
			line1.setText("No alarms");
		}
	}
	
	/**
	 * While snoozing, shows the snooze length from preferences (default 5 minutes) and switches
	 * the icon to the snoozing alarm's category. Otherwise it fades the second line out for 3 s,
	 * sets the new text, fades it in over 3 s and queues itself 8 s after that, so the text
	 * changes every 11 s. With no alarm and no snooze, the line is left unchanged.
	 */
	private void changeLine2(Alarm nextAlarm) {
	
		if (AlarmManagementService.isUserSnoozing(this)) {
			Alarm snoozingAlarm = AlarmManagementService.getNextSnoozingAlarm(this);
			line2.setText("for " + mySharedPreferences.getString("snooze_time", "5") + " minute(s)");
			alarmCategory = snoozingAlarm.alarmCategory;
			setIcon(deskMode);
		} else if (nextAlarm != null) {
			Runnable line2alphaInRunnable = new Runnable() {
	        	@Override
	        	public void run() {
	        		AlphaAnimation line2alphaInAnimation = new AlphaAnimation(0.0f, 1.0f);
	        		line2alphaInAnimation.setDuration(3000);
	        		// The new text is set at the start of the fade-in, once the 3-second fade-out
	        		// has run.
	        		line2.setText(line2Text);
	        		line2.startAnimation(line2alphaInAnimation);
	        		dmHandler.postDelayed(changeTextOnLinesRunnable, 8000);
	        	}
	        };
	        
	        Runnable line2alphaOutRunnable = new Runnable() {
	        	@Override
	        	public void run() {
	        		hideNavBar();
	        		AlphaAnimation line2alphaOutAnimation = new AlphaAnimation(1.0f, 0.0f);
	        		line2alphaOutAnimation.setDuration(3000);
	        		line2.startAnimation(line2alphaOutAnimation);
	        		dmHandler.postDelayed(line2alphaInRunnable, 3000);
	        	}
	        };
	        
	        // refreshLineText starts false in onCreate and is flipped on each call, so the first
	        // call shows "<day> at <time>", the next "In <countdown>", and so on; onResume does
	        // not reset it.
	        if (refreshLineText) {
	        	line2Text = "In " + nextAlarm.getDaysHoursMinutesString();
	        	dmHandler.post(line2alphaOutRunnable);
	        	refreshLineText = false;
	        } else {
	        	line2Text = nextAlarm.getNextDayString() + " at " + nextAlarm.getTimeString(context);
	        	dmHandler.post(line2alphaOutRunnable);
	        	refreshLineText = true;
	        }
		}
	}
	
	/**
	 * Toggles deskMode and restyles the same views as setMode, also setting deskModeLayout's
	 * background from the colour resource. The new value is not written to preferences, so a new
	 * instance starts again from the saved setting.
	 */
	private void changeMode() {
		if (deskMode) {
			deskMode = false;
			setIcon(deskMode);
	        modeButton.setImageResource(R.drawable.ic_night_mode_25dp_sahblue);
	        deskModeLayout.setBackgroundColor(Color.BLACK);
	        line1.setTextColor(getResources().getColor(R.color.SAHBlue));
	        line2.setTextColor(getResources().getColor(R.color.SAHBlue));
	        tvDigitalClock.setTextColor(getResources().getColor(R.color.SAHBlue));
	        deskModeLayout.setBackgroundResource(R.color.Black);
			if (!isLandscape) {
		        timeLayout.setBackgroundResource(R.color.Black);
		        alarmLayout.setBackgroundResource(R.color.Black);				
			}
		} else {
			deskMode = true;
			setIcon(deskMode);
	        modeButton.setImageResource(R.drawable.ic_desk_mode_25dp_holo_light);
	        deskModeLayout.setBackgroundColor(Color.WHITE);
	        line1.setTextColor(getResources().getColor(R.color.SAHGrey));
	        line2.setTextColor(getResources().getColor(R.color.SAHGrey));
	        tvDigitalClock.setTextColor(getResources().getColor(R.color.SAHGrey));
	        deskModeLayout.setBackgroundResource(R.color.White);
			if (!isLandscape) {
				timeLayout.setBackgroundResource(R.color.White);
				alarmLayout.setBackgroundResource(R.color.White);				
			}
		}	
	}
	
	/**
	 * Applies a scheme without touching deskMode: false gives a black background, blue text and
	 * the night-mode button image; true gives a white background, grey text and the desk-mode
	 * image.
	 */
	private void setMode(Boolean mode) {
		if (!mode) {
			setIcon(mode);
	        modeButton.setImageResource(R.drawable.ic_night_mode_25dp_sahblue);
	        deskModeLayout.setBackgroundColor(Color.BLACK);
	        line1.setTextColor(getResources().getColor(R.color.SAHBlue));
	        line2.setTextColor(getResources().getColor(R.color.SAHBlue));
	        tvDigitalClock.setTextColor(getResources().getColor(R.color.SAHBlue));
			if (!isLandscape) {
		        timeLayout.setBackgroundResource(R.color.Black);
		        alarmLayout.setBackgroundResource(R.color.Black);				
			}
		} else {
			setIcon(mode);
	        modeButton.setImageResource(R.drawable.ic_desk_mode_25dp_holo_light);
	        deskModeLayout.setBackgroundColor(Color.WHITE);
	        line1.setTextColor(getResources().getColor(R.color.SAHGrey));
	        line2.setTextColor(getResources().getColor(R.color.SAHGrey));
	        tvDigitalClock.setTextColor(getResources().getColor(R.color.SAHGrey));
			if (!isLandscape) {
				timeLayout.setBackgroundResource(R.color.White);
				alarmLayout.setBackgroundResource(R.color.White);				
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The fade cycle starts here. Whatever an earlier resume left pending is removed first, so
		// only one of each cycle runs.
		dmHandler.removeCallbacksAndMessages(null);
		dmHandler.post(alphaOutRunnable);
		// The next alarm is read again on each resume, so the lines and the icon follow alarms
		// changed while the activity was in the background.
		nextAlarm = AlarmManagementService.getNextAlarm(this);
		if (nextAlarm != null) {
			alarmCategory = nextAlarm.alarmCategory;
		} else {
			alarmCategory = 99;
		}
		// changeLine2 also restarts the 11-second text rotation, which removeCallbacksAndMessages
		// above had cleared.
		changeLine1(nextAlarm);
		changeLine2(nextAlarm);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops both broadcasts and drops the pending fade and text runnables, so none of them run
		// after the activity is gone.
		unregisterReceiver(myBroadcastListener);
		dmHandler.removeCallbacksAndMessages(null);
	}
	
    /**
     * Builds the clock text from the current hour and minute, both zero-padded: the 24-hour form
     * when 24_hour_time is set, otherwise the 12-hour form with an AM/PM suffix unless show_am_pm
     * (default on) is off. Example: 00:05 gives "12:05 AM", 13:07 gives "01:07 PM" and 12:30 gives
     * "12:30 PM".
     */
    public String getCurrentTimeString() {
        Date now = new Date();
        String s;
        int hour, minute;

        Calendar calNow = Calendar.getInstance();
        calNow.setTime(now);
        hour = calNow.get(Calendar.HOUR_OF_DAY);
        minute = calNow.get(Calendar.MINUTE);

        boolean is24HFormat = mySharedPreferences.getBoolean("24_hour_time", false);

        if(is24HFormat) {
            s = pad(hour) + ":" + pad(minute);
        } else {
            Integer tempHour;
            // Maps 13–23 to 1–11 and midnight (0) to 12; hours 1–12 pass through unchanged.
            if(hour > 12)
                tempHour = hour - 12;
            else if(hour == 0)
                tempHour = 12;
            else
                tempHour = hour;

            String amPmString;
            if(hour >= 12)
                amPmString = "PM";
            else if(hour == 24)
                amPmString = "AM";
            else
                amPmString = "AM";

            StringBuilder sb = new StringBuilder().append(pad(tempHour)).append(":").append(pad(minute));

            if (mySharedPreferences.getBoolean("show_am_pm", true))
                sb.append(" "+amPmString);

            s = sb.toString();
        }
        return s;
    }

    /**
     * Puts a zero in front of values below 10, e.g. 7 gives "07"; values of 10 or more are
     * returned as they are.
     */
    private String pad(Integer value) {
        String s;
        if(value >= 10)
            s = String.valueOf(value);
        else
            s = "0" + value;
        return s;
    }
    
	private boolean userIsSnoozing() {
		return AlarmManagementService.isUserSnoozing(DeskMode.this);
	}
	
	/**
	 * Handles the two actions registered in onCreate; both branches read the default preferences
	 * again first, so a changed 24-hour or AM/PM setting shows on the next tick.
	 */
	class broadcastListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
				mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                displayCurrentTime();
			} else if (intent.getAction().equals("ca.garbenia.simplyalarmholo.DESKMODE_OFF")) {
				mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				finish();
			}				
		}		
	}
}
