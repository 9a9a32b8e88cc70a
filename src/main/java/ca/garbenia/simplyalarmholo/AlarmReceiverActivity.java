/*
 * Shows the ringing-alarm screen for an alarm started by an intent carrying its title, category
 * and ids, and keeps sound, phone vibration, watch alerts and an automatic snooze timer going
 * until the user snoozes or dismisses. onCreate reads the saved alarm list and the preferences,
 * decides the silent and fail-safe modes, registers a receiver for watch actions, and schedules
 * runnables on two Handlers. The shared killAlarm flag stops those runnables from posting
 * themselves again. Snooze and dismiss both write the alarm list back to the file, rebuild the
 * notification and finish; snooze also schedules this same activity again through AlarmManager
 * with the same extras. The lifecycle callbacks pair the partial wake lock's acquire and release,
 * and onDestroy tears down the receiver, the callbacks and the ringing registration.
 */
package ca.garbenia.simplyalarmholo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the GlowPadView trigger listener so that a drag to the left target snoozes and a drag
 * to the right target dismisses.
 */
public class AlarmReceiverActivity extends Activity implements
		GlowPadView.OnTriggerListener {

	// Preferences and Instances
	SharedPreferences mySharedPreferences;

	// Constants
	private static final String SAVED_ALARMS = "savedalarms";
	/**
	 * Value of the messageType extra put on every notification that sendAlertToPebble broadcasts.
	 */
	private static final String PEBBLE_ALERT = "PEBBLE_ALERT";
	// Broadcast actions used to dismiss or snooze the alarm from the Pebble
	static final String PEB_DISMISS_ALARM = "ca.garbenia.simplyalarmholo.PEB_DISMISS_ALARM";
	/**
	 * These match the dismiss and snooze IntentFilters below, so myBroadcastReceiver can compare
	 * incoming actions against these constants.
	 */
	static final String PEB_SNOOZE_ALARM = "ca.garbenia.simplyalarmholo.PEB_SNOOZE_ALARM";

	private String TAG = "AlarmReceiverActivity";
	private Context context;
	/**
	 * Compared with Alarm.ONE_TIME_ALARM_ID_INDEX in dismissAlarm; a one-time alarm is turned off
	 * or deleted only when the two are equal.
	 */
	private int alarmIdIndex;
	/**
	 * Matched against each stored alarm's one-time id slot to find this alarm in the saved list.
	 */
	private int alarmID;
	/**
	 * Picks the ring image and is passed through to the watch and to the snooze intent.
	 */
	private int alarmCategory;
	private String alarmTitle;

	// Members
	Integer numPebbleVibrations;
	/**
	 * Finds the alarm whose snoozing flag is set, and is also the request code of the snooze
	 * PendingIntent.
	 */
	private int snoozeID;
	// Number of Minutes to snooze for
	Integer snoozeTime;
	/**
	 * Minutes the screen may ring unattended before the snooze runnable fires.
	 */
	private int snoozeTimeout;
	private boolean gradualSoundIncrease;
	boolean pebble_notifications;
	private boolean deleteOneTimeAlarms;
	/**
	 * When true, the watch app is launched and sent alarm data instead of plain notifications.
	 */
	private boolean useWatchAppNotifications;
	/**
	 * True when the matched alarm or the global silent_alarm preference asks for silence; it turns
	 * off normal sound and vibration but is one condition of the fail-safe ring.
	 */
	private boolean silentAlarm;

	// Variables
	int pebRingCount;
	/**
	 * Set once the alarm is snoozed, dismissed or stopped. Each repeating runnable checks it
	 * before posting itself again, and onPause finishes the activity when it is set.
	 */
	private boolean killAlarm;
	/**
	 * Loaded from the saved file in onCreate, then changed and saved back by snooze and dismiss.
	 */
	private ArrayList<Alarm> alarmListItems = new ArrayList<Alarm>();
	private PowerManager pm;
	private PowerManager.WakeLock wl;

	/**
	 * Runs the auto-snooze timer and the phone vibration loop.
	 */
	final Handler handler = new Handler();
	/**
	 * Runs the watch alert loop, the watch app launch retries and the delayed watch app stop.
	 */
	final Handler pebbleHandler = new Handler();
	private myBroadcastReceiver mBroadcastReceiver;

	Runnable runnable;
	Runnable pebbleRunnable;
	Runnable vibrationRunnable;
	/**
	 * Counts VIBRATION_COUNT broadcasts from the watch; on SDK2 firmware with an updated watch
	 * app, it limits how many times pebbleRunnable repeats.
	 */
	Integer vibCount = 0;
	Runnable startWatchAppConfirmation;
	Runnable stopWatchAppRunnable;

	private GlowPadView mGlowPadView;

	IntentFilter dismissAlarmIntentFilter = new IntentFilter(
			"ca.garbenia.simplyalarmholo.PEB_DISMISS_ALARM");
	IntentFilter snoozeAlarmIntentFilter = new IntentFilter(
			"ca.garbenia.simplyalarmholo.PEB_SNOOZE_ALARM");
	/**
	 * Broadcasts sent from the watch side: one per finished vibration, and one confirming that the
	 * watch app launched. Both mark the launch as confirmed.
	 */
	IntentFilter vibe = new IntentFilter(
			"ca.garbenia.simplyalarmholo.VIBRATION_COUNT");
	IntentFilter waLaunched = new IntentFilter(
			"ca.garbenia.simplyalarmholo.CONFIRM_WATCH_APP_LAUNCHED");

	Boolean watchAppLaunchConfirmed = false;
	/**
	 * Left true when the connection check throws, so watch alerts are still attempted.
	 */
	Boolean pebbleIsConnected = true;
	/**
	 * Recomputed in onCreate.
	 */
	Boolean failSafeRing = true;
	Boolean watchIsUpdated = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Alarm Receiver onCreate");
		context = this;

		killAlarm = false;

		mySharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		Intent intent = getIntent();
		alarmTitle = intent.getStringExtra("title");
		// These fallback values apply when an extra is absent.
		alarmCategory = intent.getIntExtra("category", 999);
		alarmIdIndex = intent.getIntExtra("alarmIdIndex", 998);
		alarmID = intent.getIntExtra("id", 997);
		snoozeID = intent.getIntExtra("snoozeid", 996);

		Alarm thisAlarm = null;

		// thisAlarm stays null if no stored alarm matches; the global preference alone then
		// decides silence.
		alarmListItems = FileIOService.loadAlarmListFromFile(SAVED_ALARMS,
				this);
		for (int i = 0; i < alarmListItems.size(); i++) {
			if (alarmListItems.get(i).getAlarmID(
					Alarm.ONE_TIME_ALARM_ID_INDEX) == alarmID) {
				thisAlarm = alarmListItems.get(i);
				break;
			}
		}

		// Let the volume keys control the alarm stream while ringing
		setVolumeControlStream(AudioManager.STREAM_ALARM);
		if (thisAlarm != null) {
			try {
				// Any exception from the stored alarm falls back to the global silent_alarm
				// preference.
				silentAlarm = (thisAlarm.isSilentAlarm() || mySharedPreferences
						.getBoolean("silent_alarm", false)) ? true : false;
			} catch (Exception e) {
				silentAlarm = mySharedPreferences
						.getBoolean("silent_alarm", false) ? true : false;
			}
		} else {
			silentAlarm = mySharedPreferences
					.getBoolean("silent_alarm", false) ? true : false;
		}
		// Must run before numPebbleVibrations is unboxed into pebRingCount and before
		// snoozeTimeout is read; the Integer fields are null until then.
		loadPreferences();

		try {
			pebbleIsConnected = PebbleKit.isWatchConnected(context);
		} catch (Exception e) {
			Log.d(TAG, "Watch connected check failed: " + e.toString());
			pebbleIsConnected = true;
		}

		// Example: the watch is disconnected, the fail-safe preference is on and the alarm is
		// silent, so failSafeRing is true. A non-silent alarm never takes the fail-safe path.
		if (!pebbleIsConnected
				&& Preferences.getUseFailSafeRing(context)
				&& (silentAlarm)) {
			failSafeRing = true;
		} else {
			failSafeRing = false;
		}

		// The watch counts as outdated only when the stored watch app version is below the current
		// code and the firmware is SDK2 or later; older firmware always counts as updated.
		if (Preferences.getStoredWatchAppVersion(context) < MConstants.currentWAVersionCode
				&& Preferences.getWatchFWVersion(context) >= MConstants.SDK2) {
			watchIsUpdated = false;
		} else {
			watchIsUpdated = true;
		}

		mBroadcastReceiver = new myBroadcastReceiver();
		// Start listening for messages from Pebble
		// (from here to onDestroy, so a paused ring screen still hears the watch)
		registerReceiver(mBroadcastReceiver, dismissAlarmIntentFilter);
		registerReceiver(mBroadcastReceiver, snoozeAlarmIntentFilter);
		registerReceiver(mBroadcastReceiver, vibe);
		registerReceiver(mBroadcastReceiver, waLaunched);

		// Set flags to make sure alarm is displayed on the lockscreen and
		// the keyguard is dismissed
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// In pocket mode the screen is not forced on or shown over the lock screen, but sound and
		// vibration still follow the options below.
		if(!mySharedPreferences.getBoolean("pocket_mode_state", false)){
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}

		dimUIBars();

		// The partial wake lock keeps the CPU running so the Handler timers still fire; onPause
		// releases it and onResume acquires it again.
		try {
			pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"ca.garbenia.simplyalarmholo");
			wl.acquire();
		} catch (Exception ex) {
			Log.e(TAG, "Alarm Ring Exception:" + ex.toString());
		}

		if (PhoneStateService.orientationIsLanscape(context)) {
			setContentView(R.layout.alarm_ring_activity_landscape);
		} else {
			setContentView(R.layout.alarm_ring_activity);
		}

		// Paired with removeRingingAlarmOrTimer in onDestroy.
		AlarmManagementService.addRingingAlarmOrTimer(context);

		mGlowPadView = (GlowPadView) findViewById(R.id.glow_pad_view);
		mGlowPadView.setOnTriggerListener(this);
		mGlowPadView.setShowTargetsOnIdle(false);
		
		// Retries the watch app launch every LAUNCH_WA_TIMEOUT until a confirmation broadcast
		// arrives or the stored attempt count reaches MAX_WA_LAUNCH_ATTEMPTS, then resets the
		// count to 0. Example: with a limit of 3 and no confirmation, the stored count goes 1, 2,
		// 3, and the next run resets it to 0.
		startWatchAppConfirmation = new Runnable() {
			public void run() {
				int numLaunchAttempts = Preferences.getWatchAppLaunchAttempts(context);
				if (pebbleIsConnected && !watchAppLaunchConfirmed
						&& numLaunchAttempts < MConstants.MAX_WA_LAUNCH_ATTEMPTS) {
					Log.d(TAG, "Watch app launch failed, trying again");
					PebbleNotificationManager.startWatchApp(context);
					numLaunchAttempts++;
					Preferences.setWatchAppLaunchAttempts(context, numLaunchAttempts);
					pebbleHandler.postDelayed(this, MConstants.LAUNCH_WA_TIMEOUT);
				}else{
					Preferences.setWatchAppLaunchAttempts(context, 0);
				}
			}
		};

		// The first launch does not add to the stored count; the first retry check runs
		// LAUNCH_WA_TIMEOUT later.
		if (useWatchAppNotifications && pebble_notifications
				&& pebbleIsConnected) {
			PebbleNotificationManager.startWatchApp(context);
			pebbleHandler.postDelayed(startWatchAppConfirmation, MConstants.LAUNCH_WA_TIMEOUT);
		}

		// On the older-firmware path this counts down once per alert.
		pebRingCount = numPebbleVibrations;
		// Each run sends one watch alert. An updated watch app gets alarm data, an outdated one
		// gets a fail-safe notification, and any other case gets a plain notification. An extra
		// fallback notification goes out once launch attempts are exceeded without confirmation.
		pebbleRunnable = new Runnable() {
			public void run() {
				Log.d(TAG, "Sending Alert to Pebble for: " + alarmTitle);
				// Let the watch app handle the notifications if watch app
				// notifications are activated
				if (useWatchAppNotifications && watchIsUpdated && !killAlarm) {
					PebbleNotificationManager.sendAlarmDataToWatch(context,
							alarmTitle, alarmCategory);
				} else if (!watchIsUpdated && useWatchAppNotifications && !killAlarm) {
					sendAlertToPebble("Fail Safe",
							"Simply Alarm fail safe vibe, update watch app:\n"
									+ alarmTitle);
				} else {
					if(!killAlarm){
						sendAlertToPebble("Simply Alarm", alarmTitle);
					}
				}
				// Send a fallback alert to the watch if the watch app launch
				// has failed too many times
				if (Preferences.watchAppLaunchesExceeded(context)
						&& !watchAppLaunchConfirmed && !killAlarm) {
					sendAlertToPebble("Simply Alarm",
							"Watch app launch failed, fail safe vibe:\n"
									+ alarmTitle);
				}

				pebRingCount--;
				// Example on the local-count path with 3 vibrations: pebRingCount drops to 2 and
				// then 1, and the runnable posts again each time; at 0 it stops, so 3 alerts go
				// out.
				if (Preferences.getWatchFWVersion(context) >= MConstants.SDK2
						&& useWatchAppNotifications && watchIsUpdated) {
					if (vibCount < numPebbleVibrations && !killAlarm) {
						Log.d(TAG, "Posting delayed Pebble Alert");
						pebbleHandler.postDelayed(this, MConstants.VIBRATION_PERIOD);
					}
				} else {
					if (pebRingCount > 0 && !killAlarm) {
						pebbleHandler.postDelayed(this, MConstants.VIBRATION_PERIOD);
					}
				}
			}
		};
		// Watch alerts start at once, but only when they are enabled and the watch counted as
		// connected.
		if (pebble_notifications && pebbleIsConnected) {
			pebbleHandler.post(pebbleRunnable);
		}

		Log.d(TAG, "Alarm Timeout is: " + String.valueOf(snoozeTimeout));

		TextView alarmLayoutTitle = (TextView) findViewById(R.id.tv_alarm_layout_title);
		ImageView alarmRingPicture = (ImageView) findViewById(R.id.iv_alarm_ring_picture);

		// Integer division sets the alarm stream to half its maximum, for example 3 when the
		// maximum is 7.
		if (failSafeRing) {
			AudioManager mAudioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			// Sets stream to half the max volume
			mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM,
					mAudioManager
							.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 2,
					0);
		}

		if (shouldSoundRing()) {
			AlarmRingService.playSound(this, gradualSoundIncrease);
		}

		// The posted runnables run on the main thread only after onCreate returns, so they already
		// see this fallback title.
		if (alarmTitle == null) {
			alarmTitle = "Your Alarm";
		}

		alarmLayoutTitle.setText(alarmTitle);
		// Any other category keeps the layout's default image.
		if (alarmCategory == Alarm.ALARM_CATEGORY) {
			alarmRingPicture.setImageResource(R.drawable.ic_alarm_ring_new);
		} else if (alarmCategory == Alarm.NAP_CATEGORY) {
			alarmRingPicture.setImageResource(R.drawable.ic_zzz_ring_new);
		} else if (alarmCategory == Alarm.TASK_CATEGORY) {
			alarmRingPicture.setImageResource(R.drawable.ic_task_ring_new);
		} else if (alarmCategory == Alarm.TIMER_CATEGORY) {
			alarmRingPicture.setImageResource(R.drawable.ic_timer_ring_new);
		}

		runnable = new Runnable() {
			public void run() {
				Log.d(TAG, "Snooze Runnable Activated");
				snoozeAlarm();
			}
		};

		// The snooze timeout is set to a default of 5mins and can be altered
		// through the Preferences. 1 Minute = 60000 ms
		long runnableDelay = (snoozeTimeout * MConstants.MINUTE);
		handler.postDelayed(runnable, runnableDelay);

		// Each run vibrates for 700 ms and then stops posting itself once killAlarm is set;
		// stopMediaPlayerAndVibration also removes any pending run.
		vibrationRunnable = new Runnable() {
			public void run() {
				// Only vibrate while the alarm is still active
				if (killAlarm == false) {
					AlarmRingService.vibrateDevice(AlarmReceiverActivity.this,
							700);
				}

				if (killAlarm == false) {
					handler.postDelayed(this, MConstants.PHONE_VIBRATION_PERIOD);
				}
			}
		};

		if (shouldDeviceVibrate()) {
			handler.post(vibrationRunnable);
		}
	}

	/**
	 * True when the sound option includes sound and the alarm is not silent, or when the fail-safe
	 * ring is active and the fail-safe option includes sound. Example: a silent alarm can ring
	 * only through the fail-safe branch.
	 */
	private boolean shouldSoundRing() {
		return (((Preferences.getAlarmSoundOption(this) == MConstants.SOUND_ONLY) || (Preferences
				.getAlarmSoundOption(this) == MConstants.SOUND_AND_VIBRATE)) && !silentAlarm)
				|| (failSafeRing && ((Preferences.getFailSafeOption(this) == MConstants.SOUND_ONLY) || (Preferences
						.getFailSafeOption(this) == MConstants.SOUND_AND_VIBRATE)));
	}

	/**
	 * Same shape as shouldSoundRing, using the vibrate options, so SOUND_AND_VIBRATE turns on
	 * both.
	 */
	private boolean shouldDeviceVibrate() {
		return (((Preferences.getAlarmSoundOption(this) == MConstants.VIBRATE_ONLY) || (Preferences
				.getAlarmSoundOption(this) == MConstants.SOUND_AND_VIBRATE)) && !silentAlarm)
				|| (failSafeRing && ((Preferences.getFailSafeOption(this) == MConstants.VIBRATE_ONLY) || (Preferences
						.getFailSafeOption(this) == MConstants.SOUND_AND_VIBRATE)));
	}

	/**
	 * Stops watch alerts, launch retries and phone vibration, but leaves the auto-snooze timer and
	 * any delayed watch app stop in place.
	 */
	public void removeUnecessaryRunnableCallbacks() {
		pebbleHandler.removeCallbacks(pebbleRunnable);
		pebbleHandler.removeCallbacks(startWatchAppConfirmation);
		handler.removeCallbacks(vibrationRunnable);
	}
	
	/**
	 * Low-profile mode only dims the status and navigation bars; they stay visible and usable.
	 */
	private void dimUIBars() {
		View decorView = getWindow().getDecorView();
		// Dim the system bars
		int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		decorView.setSystemUiVisibility(uiOptions);
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBacked Press triggered");
		super.onBackPressed();
		// Leaving with Back counts as a snooze unless the alarm was already snoozed or dismissed.
		if (killAlarm == false) {
			snoozeAlarm();
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");

		try {
			// The catch also covers wl being null when the wake lock setup in onCreate failed.
			wl.acquire();
		} catch (Exception ex) {
			Log.e(TAG, "onResume: " + ex.toString());
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "Alarm Receiver onPause");

		try {
			wl.release();
		} catch (Exception ex) {
			Log.e("Exception in onPause", "onPause: " + ex.toString());
		}

		// A killed alarm stops sound, cancels the auto-snooze and finishes when paused; otherwise
		// the screen keeps ringing in the background.
		if (killAlarm) {
			stopMediaPlayerAndVibration();
			handler.removeCallbacks(runnable);
			finish();
		}
		NotificationService.createNotification(alarmListItems, context);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "Alarm Receiver onStop");
	}

	@Override
	protected void onDestroy() {
		// Cleans up however the screen closed; the receiver registered in onCreate is unregistered
		// only here.
		super.onDestroy();
		Log.d(TAG, "Alarm Receiver onDestroy");
		stopMediaPlayerAndVibration();
		handler.removeCallbacks(runnable);
		unregisterReceiver(mBroadcastReceiver);
		AlarmManagementService.removeRingingAlarmOrTimer(context);
		try {
			wl.release();
		} catch (Exception e) {
			Log.e("Exception in onDestroy", e.toString());
		}
	}

	// Send a broadcast to the Pebble Android app with the title and body of
	// the notification. This can be called from anywhere in this app
	public void sendAlertToPebble(String title, String body) {
		// The broadcast's notificationData is a one-element JSON array holding an object with
		// title and body, such as [{"title":"Simply Alarm","body":"Your Alarm"}].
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

	private void loadPreferences() {
		mySharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		pebble_notifications = mySharedPreferences.getBoolean(
				"pebble_notifications", true);
		// Numeric settings are stored as strings; parseInt throws NumberFormatException on a
		// stored value that is not a number.
		numPebbleVibrations = Integer.parseInt(mySharedPreferences.getString(
				"num_pebble_vibrations", "3"));
		snoozeTime = Integer.parseInt(mySharedPreferences.getString(
				"snooze_time", "5"));
		deleteOneTimeAlarms = mySharedPreferences.getBoolean(
				"delete_one_time_alarms", false);
		snoozeTimeout = Integer.parseInt(mySharedPreferences.getString(
				"snooze_timeout", "5"));
		gradualSoundIncrease = mySharedPreferences.getBoolean(
				"gradual_sound_increase", false);
		useWatchAppNotifications = mySharedPreferences.getBoolean(
				"use_watch_app", true);
	}

	/**
	 * Order: tell the watch, mark the alarm as snoozing and save, schedule the next ring, then
	 * stop sound and finish. Example: snoozing at 7:00 with snooze_time 5 sets an RTC_WAKEUP alarm
	 * for 7:05 that relaunches this activity with the same extras.
	 */
	private void snoozeAlarm() {
		stopWatchAppRunnable = new Runnable() {
			public void run() {
				PebbleNotificationManager.stopWatchApp(context);
			}
		};
		if(useWatchAppNotifications){
			removeUnecessaryRunnableCallbacks();
			PebbleNotificationManager.sendAlarmDataToWatch(context, "Snoozing for "
				+ snoozeTime.toString() + " minutes", alarmCategory);
		}
		// Posted even when the watch app option is off; it closes the watch app after the snooze
		// message has had time on screen.
		pebbleHandler.postDelayed(stopWatchAppRunnable, MConstants.DISMISS_SNOOZE_WATCH_SCREEN_TIMEOUT);
		NotificationService.createNotification(alarmListItems, context);

		// Cancels the auto-snooze so that it cannot fire a second snooze.
		handler.removeCallbacks(runnable);
		// Find the right alarm index in the arraylist and set its isSnoozing to
		// true
		for (int i = 0; i < alarmListItems.size(); i++) {
			// If no alarm matches, the list is left unchanged but is still saved.
			if (alarmListItems.get(i).getAlarmID(Alarm.SNOOZE_ID_INDEX) == snoozeID) {
				alarmListItems.get(i).setIsSnoozing(true);
				break;
			}
		}

		try {
			FileIOService.saveAlarmListToFile(SAVED_ALARMS, alarmListItems,
					this);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, snoozeTime);
		Intent intent = new Intent(this, AlarmReceiverActivity.class);
		intent.putExtra("title", alarmTitle);
		intent.putExtra("category", alarmCategory);
		intent.putExtra("id", alarmID);
		intent.putExtra("alarmIdIndex", alarmIdIndex);
		intent.putExtra("snoozeid", snoozeID);
		// With FLAG_CANCEL_CURRENT and snoozeID as the request code, a new snooze replaces any
		// earlier pending intent for the same id.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, snoozeID,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// Get the AlarmManager service
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);

		triggerToastMessage("Snoozing for " + snoozeTime.toString()
				+ " minutes");
		stopMediaPlayerAndVibration();
		killAlarm = true;
		// Sends the finish-main-activity broadcast only when the always-close preference is set.
		if(Preferences.getAlwaysCloseMainActivityOnRing(context)){
			sendBroadcast(new Intent("ca.garbenia.simplyalarmholo.FINISH_MAIN_ACTIVITY"));
		}
		finish();
	}

	/**
	 * Stops ringing and clears the snoozing flag. A one-time alarm is then turned off or deleted,
	 * depending on delete_one_time_alarms, and the list is saved after each change.
	 */
	private void dismissAlarm() {
		stopWatchAppRunnable = new Runnable() {
			public void run() {
				PebbleNotificationManager.stopWatchApp(context);
			}
		};
		if(useWatchAppNotifications){
			removeUnecessaryRunnableCallbacks();
			PebbleNotificationManager.sendAlarmDataToWatch(context, "Alarm Dismissed",
							alarmCategory);
		}
		pebbleHandler.postDelayed(stopWatchAppRunnable, MConstants.DISMISS_SNOOZE_WATCH_SCREEN_TIMEOUT);
		stopMediaPlayerAndVibration();
		killAlarm = true;

		handler.removeCallbacks(runnable);

		for (int i = 0; i < alarmListItems.size(); i++) {
			if (alarmListItems.get(i).getAlarmID(Alarm.SNOOZE_ID_INDEX) == snoozeID) {
				alarmListItems.get(i).setIsSnoozing(false);
				break;
			}
		}

		try {
			FileIOService.saveAlarmListToFile(SAVED_ALARMS, alarmListItems,
					context);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// Only one-time alarms are changed here; any other alarmIdIndex just has its snoozing flag
		// cleared.
		if (alarmIdIndex == Alarm.ONE_TIME_ALARM_ID_INDEX) {
			for (int i = 0; i < alarmListItems.size(); i++) {
				Log.d(TAG,
						"for loop i = "
								+ String.valueOf(i)
								+ " has id: "
								+ alarmListItems.get(i).getAlarmID(
										Alarm.ONE_TIME_ALARM_ID_INDEX));
				if (alarmListItems.get(i).getAlarmID(
						Alarm.ONE_TIME_ALARM_ID_INDEX) == alarmID) {
					Log.d(TAG, "Found a match for alarm");

					if (deleteOneTimeAlarms) {
						AlarmManagementService
								.permanentlyDeleteAllAlarmsForAlarm(context,
										alarmListItems.get(i));
						// The break after this removal means the shifted indexes are never read.
						alarmListItems.remove(i);
					} else {
						alarmListItems.get(i).setIsOnStatus(false);
					}

					try {
						FileIOService.saveAlarmListToFile(SAVED_ALARMS,
								alarmListItems, context);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}
		NotificationService.createNotification(alarmListItems, context);
		triggerToastMessage("Alarm dismissed");
		if(Preferences.getAlwaysCloseMainActivityOnRing(context)){
			sendBroadcast(new Intent("ca.garbenia.simplyalarmholo.FINISH_MAIN_ACTIVITY"));
		}
		finish();
	}

	public void triggerToastMessage(String m) {
		Toast.makeText(this, m, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Re-evaluates shouldSoundRing to decide whether to stop the sound, and sets killAlarm so that
	 * the vibration and watch loops stop posting themselves.
	 */
	private void stopMediaPlayerAndVibration() {
		if (shouldSoundRing()) {
			AlarmRingService.stopSound();
		}
		killAlarm = true;
		handler.removeCallbacks(vibrationRunnable);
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
		// Targets are identified by their drawable resource; any other target does nothing.
		final int resId = mGlowPadView.getResourceIdForTarget(target);
		switch (resId) {
		case R.drawable.ic_item_lockscreen_left:
			snoozeAlarm();
			break;
		case R.drawable.ic_item_lockscreen_right:
			dismissAlarm();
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
	 * Dismiss and snooze clear the watch and vibration callbacks first. VIBRATION_COUNT both
	 * counts vibrations and confirms the launch, which ends the retries in
	 * startWatchAppConfirmation.
	 */
	private class myBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(PEB_DISMISS_ALARM)) {
				removeUnecessaryRunnableCallbacks();
				dismissAlarm();
			} else if (action.equals(PEB_SNOOZE_ALARM)) {
				removeUnecessaryRunnableCallbacks();
				snoozeAlarm();
			} else if (action.equals("ca.garbenia.simplyalarmholo.VIBRATION_COUNT")){
				vibCount++;
				Log.d(TAG, "CURRENT VIB COUNT: " + vibCount);
				watchAppLaunchConfirmed = true;
			} else if (action.equals("ca.garbenia.simplyalarmholo.CONFIRM_WATCH_APP_LAUNCHED")){
				Log.d(TAG, "***&&Receiving: confirming watch app launched");
				watchAppLaunchConfirmed = true;
			}
			return;
		}
	}
}
