/*
 * Rings a timer that has just fired, on the phone and on a connected Pebble watch, until the user
 * dismisses it, the watch sends a dismiss broadcast, or a timeout passes. onCreate finds the timer
 * in the saved list by the id in the intent. It re-arms an interval timer, or resets or deletes a
 * single timer. It then works out silence, fail-safe ringing and watch-app state, and starts the
 * sound, a phone vibration loop and a Pebble alert loop. Two Handlers drive the loops, and the
 * shared killTimer flag tells each loop to stop rescheduling. stopTimerRinging is the common
 * shutdown path; it clears callbacks, tells the watch, stops sound and vibration, and finishes the
 * activity.
 */
package ca.garbenia.simplyalarmholo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fima.glowpadview.GlowPadView;
import com.getpebble.android.kit.PebbleKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerReceiverActivity extends Activity implements
		GlowPadView.OnTriggerListener {

	// These are constants for pebble messaging
	private static final String PEBBLE_ALERT = "PEBBLE_ALERT";

	SharedPreferences mySharedPreferences;

	/**
	 * handler runs the ring timeout and the phone vibration loop; pebbleHandler runs the Pebble
	 * alert loop, the watch-app launch retries and the delayed watch-app stop, so each group can
	 * be cancelled on its own Handler.
	 */
	final Handler handler = new Handler();
	final Handler pebbleHandler = new Handler();
	/**
	 * True when the timer itself or the "silent_timer" preference asks for silence; normal sound
	 * and vibration are then suppressed and only a fail-safe ring can make noise.
	 */
	boolean silentTimer;
	boolean timerPebbleNotifications;
	int timerNumPebbleVibrations;
	boolean timerGradualSoundIncrease;
	int timerTimeout;
	boolean useWatchAppNotifications;
	/**
	 * Set once ringing ends; every repeating runnable checks it before posting itself again, so a
	 * callback already running does not start another round.
	 */
	boolean killTimer;
	/**
	 * Countdown of Pebble alerts used only when the watch-app path is not in use, seeded from
	 * timerNumPebbleVibrations.
	 */
	int pebRingCount;

	Runnable runnable;
	Runnable pebbleRunnable;
	Runnable startWatchAppConfirmation;
	Runnable stopWatchAppRunnable;
	Runnable vibrationRunnable;

	private myBroadcastReceiver mBroadcastReceiver;
	Context context;
	private PowerManager pm;
	private PowerManager.WakeLock wl;
	private static String TAG = "Timer Receiver Activity";
	private GlowPadView mGlowPadView;

	/**
	 * Incremented once per VIBRATION_COUNT broadcast from the watch; it ends the SDK2 alert loop
	 * once it reaches the configured count.
	 */
	Integer vibCount = 0;
	Boolean watchAppLaunchConfirmed = false;
	IntentFilter vibe = new IntentFilter(
			"ca.garbenia.simplyalarmholo.VIBRATION_COUNT");
	IntentFilter waLaunched = new IntentFilter(
			"ca.garbenia.simplyalarmholo.CONFIRM_WATCH_APP_LAUNCHED");

	/**
	 * Defaults to true and is forced back to true if the connection check throws, so a failed
	 * check never turns on the fail-safe ring.
	 */
	Boolean pebbleIsConnected = true;
	Boolean failSafeRing = true;
	Boolean watchIsUpdated = false;

	/**
	 * Stays null when no saved timer carries the id from the intent; the title then falls back to
	 * "Timer".
	 */
	MyTimer thisFoundTimer;

	static final String PEB_DISMISS_ALARM = "ca.garbenia.simplyalarmholo.PEB_DISMISS_ALARM";

	IntentFilter dismissTimerIntentFilter = new IntentFilter(PEB_DISMISS_ALARM);

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate triggered");
		context = this;

		setVolumeControlStream(AudioManager.STREAM_ALARM);
		mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		loadPreferences();
		Integer timerId0 = getIntent().getIntExtra("timerId0", -555);
		ArrayList<MyTimer> timerList = FileIOService.loadTimerListFromFile(
				"savedtimers", context);
		// Only the first matching timer that is either an active interval timer or a non-interval
		// timer is changed and saved before the loop breaks. A matching inactive interval timer is
		// only recorded in thisFoundTimer, and the search goes on.
		for (int i = 0; i < timerList.size(); i++) {
			if (timerList.get(i).getId0().equals(timerId0)) {
				thisFoundTimer = timerList.get(i);
				if (timerList.get(i).getIsIntervalTimer()
						&& timerList.get(i).getIsActive()) {
					Log.d(TAG, "^^^Timer Activity Receiver Setting new Interval Timer^^^");
					// Reset, start and a new alarm schedule the next interval run; the list is
					// saved afterwards so the stored state matches the scheduled alarm.
					timerList.get(i).resetActiveRunningIntervalTimer();
					timerList.get(i).startTimer();
					AlarmManagementService.createTimerAlarm(context,
							timerList.get(i), true);
					FileIOService.saveTimerListToFile("savedtimers",
							timerList, context);
					break;
				} else if (!timerList.get(i).getIsIntervalTimer()) {
					Log.d(TAG, "Resetting NON Interval timer");
					// After remove(i) the break is what keeps the shifted indices from being used;
					// thisFoundTimer still holds the removed object, so its title stays available.
					if(Preferences.deleteSingleTimers(context)){
						timerList.remove(i);
					}else{
						timerList.get(i).resetTimer();
					}
					FileIOService.saveTimerListToFile("savedtimers",
							timerList, context);
					break;
				}
			}
		}
		
		if (thisFoundTimer != null) {
			try {
			// If the timer's own silent check throws, the global preference decides instead.
			silentTimer = thisFoundTimer.isSilentTimer() ? true
					: mySharedPreferences.getBoolean("silent_timer",
							false);
			} catch (Exception e) {
				silentTimer = mySharedPreferences.getBoolean("silent_timer",
						false);
			}
		} else {
			silentTimer = mySharedPreferences.getBoolean("silent_timer",
					false);
		}

		try {
			pebbleIsConnected = PebbleKit.isWatchConnected(context);
		} catch (Exception e) {
			Log.d(TAG, "Watch connected check failed: " + e.toString());
			pebbleIsConnected = true;
		}

		// The fail-safe ring applies only to a silent timer with the watch disconnected and the
		// fail-safe preference on. For example, a silent timer with no watch connected still rings
		// on the phone.
		if (!pebbleIsConnected) {
			if (Preferences.getUseFailSafeRing(context) && silentTimer == true) {
				failSafeRing = true;
			} else {
				failSafeRing = false;
			}
		} else {
			failSafeRing = false;
		}
		// The watch counts as outdated only when the stored watch-app version is older than the
		// current one and the firmware is SDK2 or later; otherwise alerts go through the watch
		// app.
		if (Preferences.getStoredWatchAppVersion(context) < MConstants.currentWAVersionCode
				&& Preferences.getWatchFWVersion(context) >= MConstants.SDK2) {
			watchIsUpdated = false;
		} else {
			watchIsUpdated = true;
		}

		mBroadcastReceiver = new myBroadcastReceiver();
		// One receiver is registered under three filters; onReceive separates them by action.
		registerReceiver(mBroadcastReceiver, dismissTimerIntentFilter);
		registerReceiver(mBroadcastReceiver, vibe);
		registerReceiver(mBroadcastReceiver, waLaunched);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// In pocket mode these flags are left off, so the ring screen neither wakes the display
		// nor shows over the lock screen.
		if (!mySharedPreferences.getBoolean("pocket_mode_state", false)) {
			getWindow()
					.addFlags(
							WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
									| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
									| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
									| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
		dimUIBars();
		try {
			// A partial wake lock keeps the CPU running for the handler callbacks while the screen
			// is off. It is acquired again in onResume and released in onPause and onDestroy;
			// failures are only logged.
			pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"ca.garbenia.simplyalarmholo");
			wl.acquire();
		} catch (Exception ex) {
			Log.e(TAG, "Alarm Ring Exception:" + ex.toString());
		}

		if (PhoneStateService.orientationIsLanscape(context)) {
			setContentView(R.layout.timer_ring_activity_landscape);
		} else {
			setContentView(R.layout.timer_ring_activity);
		}
		// Paired with removeRingingAlarmOrTimer in onDestroy.
		AlarmManagementService.addRingingAlarmOrTimer(context);
		mGlowPadView = (GlowPadView) findViewById(R.id.glow_pad_view);
		mGlowPadView.setOnTriggerListener(this);
		mGlowPadView.setShowTargetsOnIdle(false);
		
		// Retries launching the pebble watch app until its launch is confirmed
		// or the launch attempts run out
		startWatchAppConfirmation = new Runnable() {
			public void run() {
				// The attempt count lives in preferences, so pebbleRunnable can see through
				// watchAppLaunchesExceeded that launches ran out. It goes back to 0 once retrying
				// stops for any reason.
				int numLaunchAttempts = Preferences.getWatchAppLaunchAttempts(context);
				if (pebbleIsConnected && !watchAppLaunchConfirmed && numLaunchAttempts < MConstants.MAX_WA_LAUNCH_ATTEMPTS) {
					Log.d(TAG, "Watch app launch failed, trying again");
					PebbleNotificationManager.startWatchApp(context);
					numLaunchAttempts++;
					Preferences.setWatchAppLaunchAttempts(context, numLaunchAttempts);
					// The app is retried every 3000 ms. With a limit of 4 attempts, the last retry
					// runs about 12 s after the first launch.
					pebbleHandler.postDelayed(this, MConstants.LAUNCH_WA_TIMEOUT);
				} else {
					Preferences.setWatchAppLaunchAttempts(context, 0);
				}
			}
		};

		if (useWatchAppNotifications && timerPebbleNotifications
				&& pebbleIsConnected) {
			PebbleNotificationManager.startWatchApp(context);
			// wait 3 seconds then check if started
			pebbleHandler.postDelayed(startWatchAppConfirmation, MConstants.LAUNCH_WA_TIMEOUT);
		}
		killTimer = false;
		pebRingCount = timerNumPebbleVibrations;
		// A timer no longer in the saved list is shown and sent to the watch as "Timer".
		final String foundTimerTitle = thisFoundTimer != null ? thisFoundTimer.getTitle() : "Timer";
		pebbleRunnable = new Runnable() {
			public void run() {
				Log.d(TAG, "Sending Alert to Pebble for: " + thisFoundTimer);
				// Three cases: a watch-app alert when the app is current; a fail-safe text
				// notification telling the user to update the app; or a plain notification when
				// the watch app is turned off.
				if (useWatchAppNotifications && watchIsUpdated && !killTimer) {
					PebbleNotificationManager.sendAlarmDataToWatch(context,
							foundTimerTitle, Alarm.TIMER_CATEGORY);
				} else if(!watchIsUpdated && useWatchAppNotifications && !killTimer){
					sendAlertToPebble("Fail Safe", "Simply Alarm fail safe vibe, update watch app:\n" + "Timer: " + foundTimerTitle);
				} else if(!killTimer){
					sendAlertToPebble("Simply Alarm", "Timer: " + foundTimerTitle);
				}
				// An extra text notification is sent on top of the above when launches ran out
				// without any confirmation from the watch.
				if (Preferences.watchAppLaunchesExceeded(context) && !watchAppLaunchConfirmed && !killTimer) {
					sendAlertToPebble("Simply Alarm", "Watch app launch failed, fail safe vibe:\n" + "Timer: " + foundTimerTitle); 
				}
				pebRingCount--;
				// On SDK2 with the current watch app, the loop repeats until the watch has
				// reported enough vibrations. If no report arrives, it keeps going until killTimer
				// is set.
				if (Preferences.getWatchFWVersion(context) >= MConstants.SDK2
						&& useWatchAppNotifications && watchIsUpdated) { // if watch
																		// firmware
																		// is SDK2
					if (vibCount < timerNumPebbleVibrations && !killTimer) {
						Log.d(TAG, "Posting delayed Pebble Alert");
						pebbleHandler.postDelayed(this, MConstants.VIBRATION_PERIOD);
					}
				} else { // if watch firmware is SDK1 or user disabled watch app
					// Countdown path: with a setting of 3, runs leave pebRingCount at 2, 1 and 0,
					// so exactly three alerts go out one VIBRATION_PERIOD apart.
					if (pebRingCount > 0 && !killTimer) {
						pebbleHandler.postDelayed(this, MConstants.VIBRATION_PERIOD);
					}
				}
			}
		};
		if (timerPebbleNotifications && !killTimer && pebbleIsConnected) {
			if (useWatchAppNotifications) {
				PebbleNotificationManager.sendAlarmDataToWatch(context,
						foundTimerTitle, Alarm.TIMER_CATEGORY);
			}
			pebbleHandler.post(pebbleRunnable);
		}

		ImageView ivTimerRingHolder = (ImageView) findViewById(R.id.iv_timer_ring_picture);
		TextView timerTitle = (TextView) findViewById(R.id.tv_timer_layout_title);
		
		// Fail-safe sets the alarm stream to half its maximum by integer division (a maximum of 7
		// gives 3). A flags value of 0 shows no volume UI.
		if(failSafeRing){
			AudioManager mAudioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM,
					mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 2,
					0);
		}
		
		if (shouldSoundRing()) {
			AlarmRingService.playSound(this,
					timerGradualSoundIncrease);
		}
		
		timerTitle.setText(foundTimerTitle);

		ivTimerRingHolder.setImageResource(R.drawable.ic_timer_ring_new);

		runnable = new Runnable() {
			public void run() { // stop ringing because of time out
				Log.d(TAG, "Stop Timer Ring Runnable");
				stopTimerRinging();
			}
		};
		// The default timer_timeout of "10" gives a delay of 10 * MConstants.SECOND before
		// stopTimerRinging runs on its own.
		long runnableDelay = timerTimeout * MConstants.SECOND;
		if (!killTimer) {
			handler.postDelayed(runnable, runnableDelay);
		}

		// Vibrates for 700 and reposts itself every PHONE_VIBRATION_PERIOD until killTimer is set
		// or stopMediaPlayerAndVibration removes it.
		vibrationRunnable = new Runnable() {
			public void run() {
				if (!killTimer) {
					AlarmRingService.vibrateDevice(TimerReceiverActivity.this,
							700); // run the vibration
				}
				if (!killTimer) {
					handler.postDelayed(this, MConstants.PHONE_VIBRATION_PERIOD);
				}
			}
		};

		// start vibration
		if (shouldDeviceVibrate()) {
			handler.post(vibrationRunnable); // start vibration loop
		}

	}// end on create

	/**
	 * Sound plays when the timer sound option includes sound and the timer is not silent, or when
	 * the fail-safe is active and its own option includes sound. For example, a silent timer with
	 * fail-safe set to VIBRATE_ONLY gets no sound.
	 */
	private boolean shouldSoundRing() {
		return (((Preferences.getTimerSoundOption(this) == MConstants.SOUND_ONLY)
				|| (Preferences.getTimerSoundOption(this) == MConstants.SOUND_AND_VIBRATE)) && !silentTimer)
				|| (failSafeRing && ((Preferences.getFailSafeOption(this) == MConstants.SOUND_ONLY) || (Preferences
						.getFailSafeOption(this) == MConstants.SOUND_AND_VIBRATE)));
	}

	/**
	 * Mirrors shouldSoundRing, but for the vibrate options.
	 */
	private boolean shouldDeviceVibrate() {
		return (((Preferences.getTimerSoundOption(this) == MConstants.VIBRATE_ONLY) || (Preferences
				.getTimerSoundOption(this) == MConstants.SOUND_AND_VIBRATE)) && !silentTimer)
				|| (failSafeRing && ((Preferences.getFailSafeOption(this) == MConstants.VIBRATE_ONLY) || (Preferences
						.getFailSafeOption(this) == MConstants.SOUND_AND_VIBRATE)));
	}

	/**
	 * Cancels only pending Pebble alerts and launch retries; the delayed watch-app stop and the
	 * phone handler's callbacks stay queued.
	 */
	public void removeUnecessaryRunnableCallbacks() {
		pebbleHandler.removeCallbacks(pebbleRunnable);
		pebbleHandler.removeCallbacks(startWatchAppConfirmation);
	}

	

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBacked Press triggered");
		super.onBackPressed();
		stopTimerRinging();
	}

	@Override
	protected void onResume() {
		try {
			// wl is null if wake-lock creation failed in onCreate; the resulting exception is
			// logged.
			wl.acquire();
		} catch (Exception ex) {
			Log.e(TAG, "onResume: " + ex.toString());
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause triggered");
		try {
			wl.release();
		} catch (Exception ex) {
			Log.e("Exception in onPause", "onPause: " + ex.toString());
		}
		// Pausing alone does not stop the ring. Once a dismissal has set killTimer, stopTimerRinging
		// has already told the watch, so only the sound and vibration are stopped here.
		if (killTimer) { // if the timer is off, stop everything
			stopMediaPlayerAndVibration();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop triggered");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy triggered");
		// Shown on every destroy, however the ring ended.
		triggerToastMessage("Timer dismissed");
		// The receiver stays registered from onCreate until here, so the watch reaches a paused
		// screen too.
		unregisterReceiver(mBroadcastReceiver);
		AlarmManagementService.removeRingingAlarmOrTimer(context);
		try {
			wl.release();
		} catch (Exception e) {
			Log.e("Exception in onDestroy", e.toString());
		}
	}

	/**
	 * Any configuration change delivered here ends the ring and finishes the activity, rather than
	 * keeping it going.
	 */
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "Orientation Change Detected KILL");
		stopTimerRinging();
	}

	private void dimUIBars() {
		View decorView = getWindow().getDecorView();
		// Low-profile mode dims the status and navigation bars without hiding them.
		int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		decorView.setSystemUiVisibility(uiOptions);
	}

	private void stopTimerRinging() {
		// The stop runnable is posted whether or not the watch app is used. It is not removed by
		// removeUnecessaryRunnableCallbacks, so it still runs after finish, once
		// DISMISS_SNOOZE_WATCH_SCREEN_TIMEOUT has passed and the "Timer Dismissed" screen has been
		// shown.
		stopWatchAppRunnable = new Runnable() {
			public void run() {
				PebbleNotificationManager.stopWatchApp(context);
			}
		};
		if (useWatchAppNotifications) {
			removeUnecessaryRunnableCallbacks();
			
			PebbleNotificationManager.sendAlarmDataToWatch(
					context, "Timer Dismissed",
					Alarm.TIMER_CATEGORY);
		}
		pebbleHandler.postDelayed(stopWatchAppRunnable, MConstants.DISMISS_SNOOZE_WATCH_SCREEN_TIMEOUT);
		Log.d(TAG, "Stop Timer Ringing called");
		// Sound and vibration are stopped before finish; this call also sets killTimer, so the
		// vibration loop cannot repost.
		stopMediaPlayerAndVibration();

		killTimer = true;
		handler.removeCallbacks(runnable);
		pebbleHandler.removeCallbacks(pebbleRunnable);
		// Optionally broadcasts a request for the main activity to finish as well.
		if(Preferences.getAlwaysCloseMainActivityOnRing(context)){
			sendBroadcast(new Intent("ca.garbenia.simplyalarmholo.FINISH_MAIN_ACTIVITY"));
		}
		finish();
	}

	@Override
	public void onGrabbed(View v, int handle) {
	}

	@Override
	public void onReleased(View v, int handle) {
		mGlowPadView.ping();
	}

	@Override
	public void onTrigger(View v, int target) {
		// Only the right-hand timer target dismisses; other targets do nothing.
		final int resId = mGlowPadView.getResourceIdForTarget(target);
		switch (resId) {

		case R.drawable.ic_item_lockscreen_right_timer:
			stopTimerRinging();
			break;
		}
	}

	@Override
	public void onGrabbedStateChange(View v, int handle) {
	}

	@Override
	public void onFinishFinalAnimation() {
	}

	/**
	 * Sends a Pebble notification as a broadcast whose notificationData is a JSON array with one
	 * object. For example, ("Simply Alarm", "Timer: Tea") becomes [{"title":"Simply
	 * Alarm","body":"Timer: Tea"}], though the key order follows the HashMap.
	 */
	public void sendAlertToPebble(String t, String b) {
		String title = t;
		String body = b;
		final Intent i = new Intent("com.getpebble.action.SEND_NOTIFICATION");

		final Map<String, Object> data = new HashMap<String, Object>();
		data.put("title", title);
		data.put("body", body);
		final JSONObject jsonData = new JSONObject(data);
		final String notificationData = new JSONArray().put(jsonData)
				.toString();

		i.putExtra("messageType", PEBBLE_ALERT);
		i.putExtra("sender", "Simply Alarm");
		i.putExtra("notificationData", notificationData);

		sendBroadcast(i);
	}

	private class myBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(PEB_DISMISS_ALARM)) {
				// Clears the Pebble callbacks unconditionally, because stopTimerRinging only
				// clears them when the watch app is in use.
				removeUnecessaryRunnableCallbacks();
				stopTimerRinging();
			} else if (action.equals("ca.garbenia.simplyalarmholo.VIBRATION_COUNT")) {
				// A vibration report also proves the watch app is running, so it ends the launch
				// retries just as a launch confirmation does.
				vibCount++; // count the vibrations reported by the watch
				Log.d(TAG, "CURRENT VIB COUNT: " + vibCount);
				watchAppLaunchConfirmed = true; // ensures that startWatchApp()
												// will not be called again
			} else if (action.equals("ca.garbenia.simplyalarmholo.CONFIRM_WATCH_APP_LAUNCHED")) { // watch app
																				// reported
																				// that it
																				// launched
				Log.d(TAG, "***&&Receiving: confirming watch app launched");
				watchAppLaunchConfirmed = true;
			}
		}
	}

	private void loadPreferences() {
		mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		timerPebbleNotifications = mySharedPreferences.getBoolean(
				"timer_pebble_notifications", true);
		// Both numbers are stored as strings; a value that is not numeric makes Integer.parseInt
		// throw out of onCreate.
		timerNumPebbleVibrations = Integer.parseInt(mySharedPreferences.getString(
				"num_timer_pebble_vibrations", "3"));
		timerTimeout = Integer.parseInt(mySharedPreferences.getString(
				"timer_timeout", "10"));
		timerGradualSoundIncrease = mySharedPreferences.getBoolean(
				"timer_gradual_sound_increase", false);
		useWatchAppNotifications = mySharedPreferences.getBoolean(
				"use_watch_app", true);
	}

	public void triggerToastMessage(String m) {
		Toast.makeText(this, m, Toast.LENGTH_SHORT).show();
	}

	private void stopMediaPlayerAndVibration() {
		// Sound is stopped only if shouldSoundRing still holds, since the preferences and
		// fail-safe state are read again at this point.
		if (shouldSoundRing()) { // stop media player
			AlarmRingService.stopSound();
		}
		killTimer = true;
		handler.removeCallbacks(vibrationRunnable);
	}

}
