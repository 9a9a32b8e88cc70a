/*
 * Shows the app's settings screen from the preferences XML and keeps each entry's summary text and
 * enabled state in step with the values stored in the default SharedPreferences. The activity
 * listens for preference changes. Every change re-derives all summaries and enabled states, and
 * some keys also trigger work: notification keys rebuild the notification from the saved alarm
 * list, the ring sound key may open an audio picker whose result is handled in onActivityResult,
 * and the external action key starts or stops that service. A receiver closes the screen when the
 * finish-main-activity broadcast arrives. Static getters and setters let other code read and write
 * the same keys, with fixed defaults, without an instance.
 */
package ca.garbenia.simplyalarmholo;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

public class Preferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Tag for the log lines written in onActivityResult.
	 */
	private final static String TAG = "Preferences";
	/**
	 * The four keys starting here are the ones that make onSharedPreferenceChanged reload the
	 * saved alarms and rebuild the notification.
	 */
	private final String next_alarm_notification = "next_alarm_notification";
	private final String notification_option = "notification_option";
	private final String persistent_notification = "persistent_notification";
	private final String show_alarms_in_persistent_notification = "show_alarms_in_persistent_notification";
	protected static final String default_to_desk_mode = "default_to_desk_mode";
	/**
	 * Stored as a string ("0", "1" or "2") and parsed before comparing with the three sound
	 * constants below.
	 */
	private static final String ring_sound_option = "ring_sound_option";
	public static final int DEFAULT_SOUND = 0;
	public static final int BUILT_IN_SOUND = 1;
	public static final int CUSTOM_SOUND = 2;
	/**
	 * Holds the file path picked in onActivityResult; shown as the ring summary while the option
	 * is CUSTOM_SOUND.
	 */
	protected static final String USER_CHOSEN_RING_SOUND = "userchosenringsound";	
	public static final String numRingActive = "numRingActive";
	/**
	 * Stored as an int; read back with a default of 0 when it was never saved.
	 */
	protected static final String watch_app_version = "watch_app_version";
	/**
	 * Passed to startActivityForResult in setCustomRingSound and matched in onActivityResult; both
	 * read this same field, so the two always agree.
	 */
	private int soundRequestCode;
	/**
	 * The saved firmware version is compared with MConstants.SDK2 to decide whether the flail and
	 * punch options are usable.
	 */
	protected static final String watch_fw_version = "watch_fw_version";
	private static final String watch_app_launch_attempts = "watch_app_launch_attempts";
	private static final String fail_safe_ring = "fail_safe_ring";
	private static final String launch_mb_if_music_playing = "launch_mb_if_music_playing";
	protected static final String use_watch_app = "use_watch_app";
	private static final String use_external_action_service = "use_external_action_service";
	private static final String kill_wait_then_sort = "kill_wait_then_sort";
	
	/**
	 * Flail and punch values follow the summaries: 0 disabled/backlight, 1 dismiss, 2 snooze.
	 */
	private static final String flail_action = "flail_action";
	private static final String punch_action = "punch_action";
	protected static final String auto_sort_alarms = "auto_sort_alarms";
	protected static final String fail_safe_sound_option = "fail_safe_sound_option";
	private static final String alarm_sound_option = "alarm_sound_option";
	private static final String timer_sound_option = "timer_sound_option";
	/**
	 * Values 0 to 5 select the post-dismiss behaviour named in updatePreferenceSummaries.
	 */
	private static final String post_dismiss_option = "post_dismiss_option";
	protected static final String silent_alarm = "silent_alarm";
	private static final String silent_timer = "silent_timer";
	protected static final String delete_single_timers = "delete_single_timers";
	private static final String auto_sort_timer_list = "auto_sort_timer_list";
	private static final String close_main_on_dismiss_snooze = "close_main_on_dismiss_snooze";
	protected static final String dst_tz_id = "dst_tz_id";
	protected static final String pocket_mode_state = "pocket_mode_state";
	protected static final String show_am_pm = "show_am_pm";
	protected static final String drawer_shown = "drawer_shown";
	protected static final String activate_dm_on_power = "activate_dm_on_power";
	protected static final String disactivate_dm_on_power_disconnect = "disactivate_dm_on_power_disconnect";
	/**
	 * Last parsed ring option, refreshed whenever the summaries are rebuilt or the ring key
	 * changes.
	 */
	private int ringSoundOption;
	/**
	 * Set in onCreate and replaced in setCustomRingSound; onActivityResult writes through
	 * whichever instance is current.
	 */
	SharedPreferences mSharedPreferences;
	private broadcastListener myBroadcastListener;
	boolean useCustomRingSound;
	boolean useBuiltInRingSound;
	/**
	 * Registered in onResume; its single action is the same one broadcastListener checks before
	 * finishing.
	 */
	IntentFilter finishFilter = new IntentFilter(
			"ca.garbenia.simplyalarmholo.FINISH_MAIN_ACTIVITY");

	/**
	 * The preference XML must be loaded before the summaries are set, because setPreferenceSummary
	 * looks each entry up with findPreference.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Volume keys on this screen adjust the alarm stream.
		setVolumeControlStream(AudioManager.STREAM_ALARM);
		
		addPreferencesFromResource(R.layout.preferences);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Listen for preference changes:
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);
		// Assigned before updatePreferenceSummaries, which reads from this field.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Used to close the activity on request:
		myBroadcastListener = new broadcastListener();

		// Update summaries where appropriate:
		updatePreferenceSummaries();

		setEnabledDisabledStates();
	}

	/**
	 * Updates all of the preference summaries to describe the stored values.
	 */
	private void updatePreferenceSummaries() {

		// A value outside 0–2 matches no branch and leaves the summary as it was; a non-numeric
		// string makes parseInt throw NumberFormatException.
		ringSoundOption = Integer.parseInt(mSharedPreferences.getString(
				Preferences.ring_sound_option, "0"));
		if (ringSoundOption == Preferences.DEFAULT_SOUND) {
			setPreferenceSummary("ring_sound_option",
					"Default Android alarm sound");
		} else if (ringSoundOption == Preferences.CUSTOM_SOUND) {
			// Shows the stored custom path, or the fallback text if no path was ever saved.
			setPreferenceSummary("ring_sound_option",
					mSharedPreferences.getString(
							Preferences.USER_CHOSEN_RING_SOUND,
							"No Custom Ring Chosen"));
		} else if (ringSoundOption == Preferences.BUILT_IN_SOUND) {
			setPreferenceSummary("ring_sound_option", "Built in alarm sound");
		}

		Integer flailAction = Integer.parseInt(mSharedPreferences.getString(
				flail_action, "0"));
		if (flailAction == 0) {
			setPreferenceSummary(flail_action,
					"Disabled/Activate Pebble backlight");
		} else if (flailAction == 1) {
			setPreferenceSummary(flail_action, "Dismiss Alarm/Timer");
		} else if (flailAction == 2) {
			setPreferenceSummary(flail_action, "Snooze Alarm");
		}

		// An unset punch action defaults to "1" here, so its summary reads "Dismiss Alarm/Timer".
		Integer punchAction = Integer.parseInt(mSharedPreferences.getString(
				punch_action, "1"));
		if (punchAction == 0) {
			setPreferenceSummary(punch_action,
					"Disabled/Activate Pebble backlight");
		} else if (punchAction == 1) {
			setPreferenceSummary(punch_action, "Dismiss Alarm/Timer");
		} else if (punchAction == 2) {
			setPreferenceSummary(punch_action, "Snooze Alarm");
		}

		// Post-dismiss choices 0 to 5 map to the labels below; any other value keeps the old
		// summary.
		Integer appCloseSetting = Integer.parseInt(mSharedPreferences
				.getString(post_dismiss_option, "0"));
		if (appCloseSetting == 0) {
			setPreferenceSummary(post_dismiss_option,
					"Do nothing, stay in watch app");
		} else if (appCloseSetting == 1) {
			setPreferenceSummary(post_dismiss_option, "Go Back");
		} else if (appCloseSetting == 2) {
			setPreferenceSummary(post_dismiss_option, "Launch Glance");
		} else if (appCloseSetting == 3) {
			setPreferenceSummary(post_dismiss_option, "Launch Music Boss");
		} else if (appCloseSetting == 4) {
			setPreferenceSummary(post_dismiss_option, "Launch Canvas");
		} else if (appCloseSetting == 5) {
			setPreferenceSummary(post_dismiss_option, "Launch Pebble Tasker");
		}

		Integer alarmRing = getAlarmSoundOption(this);
		// The silent flag is checked first, so it overrides the summary for whatever sound option
		// is stored.
		if (getSilentAlarm(this)) {
			setPreferenceSummary(
					alarm_sound_option,
					"Alarms are Silent (Pebble only). No Sound or Vibration on Android device.");
		} else if (alarmRing == 0) {
			setPreferenceSummary(alarm_sound_option, "Sound");
		} else if (alarmRing == 1) {
			setPreferenceSummary(alarm_sound_option, "Vibration");
		} else if (alarmRing == 2) {
			setPreferenceSummary(alarm_sound_option, "Sound and Vibration");
		}

		Integer timerRing = getTimerSoundOption(this);
		if (getSilentTimer(this)) {
			setPreferenceSummary(
					timer_sound_option,
					"Timers are Silent (Pebble only). No Sound or Vibration on Android device.");
		} else if (timerRing == 0) {
			setPreferenceSummary(timer_sound_option, "Sound");
		} else if (timerRing == 1) {
			setPreferenceSummary(timer_sound_option, "Vibration");
		} else if (timerRing == 2) {
			setPreferenceSummary(timer_sound_option, "Sound and Vibration");
		}

		// Fail-safe choices: 0 sound only, 1 vibration only, 2 both.
		Integer failRing = getFailSafeOption(this);
		if (failRing == 0) {
			setPreferenceSummary(fail_safe_sound_option, "Sound only");
		} else if (failRing == 1) {
			setPreferenceSummary(fail_safe_sound_option, "Vibration only");
		} else if (failRing == 2) {
			setPreferenceSummary(fail_safe_sound_option, "Sound and Vibration");
		}
		
		// Runs last so that on older firmware it overwrites the flail and punch summaries set
		// above.
		if(getWatchFWVersion(this) < MConstants.SDK2){
			setPreferenceSummary(flail_action, "Requires Pebble 2.0");
			setPreferenceSummary(punch_action, "Requires Pebble 2.0");
		}
	}

	/**
	 * Disables the gesture options on firmware below SDK2 and disables the sound choice while the
	 * matching silent flag is on. Both branches set the state explicitly, so a later change can
	 * re-enable an option.
	 */
	private void setEnabledDisabledStates() {
		if(getWatchFWVersion(this) < MConstants.SDK2){
			getPreferenceScreen().findPreference(flail_action)
			.setEnabled(false);
			getPreferenceScreen().findPreference(punch_action)
			.setEnabled(false);
		}else{
			getPreferenceScreen().findPreference(flail_action)
					.setEnabled(true);
			getPreferenceScreen().findPreference(punch_action)
					.setEnabled(true);
		}

		if (getSilentAlarm(this)) {
			getPreferenceScreen().findPreference(alarm_sound_option).setEnabled(false);
		} else {
			getPreferenceScreen().findPreference(alarm_sound_option).setEnabled(true);
		}
		
		if (getSilentTimer(this)) {
			getPreferenceScreen().findPreference(timer_sound_option).setEnabled(false);
		} else {
			getPreferenceScreen().findPreference(timer_sound_option).setEnabled(true);
		}
	}

	/**
	 * Inflates the options menu into the ActionBar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pref_menu, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		// The send-log item writes the log file; every other item, including home, goes to the
		// superclass.
		case R.id.menu_send_log:
			LoggingService.writeLogFileToSD(this);
			ret = true;
			break;

		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * Called for every key written to the default preferences while registered, including the
	 * writes this class makes in onActivityResult.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals(next_alarm_notification)
				|| key.equals(notification_option)
				|| key.equals(persistent_notification)
				|| key.equals(show_alarms_in_persistent_notification)) {
			// Nasty hack to make the preferences screen apply changes to the
			// persistent notification, if changed
			// Make sure the current list of alarms are loaded from SD:
			ArrayList<Alarm> alarmList = FileIOService
					.loadAlarmListFromFile("savedalarms", this);
			// Create notification with settings that have been changed
			NotificationService.createNotification(alarmList, this);
		} else if (key.equals(ring_sound_option)) {

			// The option is stored as a string; read it as an integer:
			ringSoundOption = Integer.parseInt(sharedPreferences.getString(
					Preferences.ring_sound_option, "0"));
			if (ringSoundOption == Preferences.DEFAULT_SOUND) {
				setPreferenceSummary("ring_sound_option",
						"Default Android alarm sound");
			} else if (ringSoundOption == Preferences.CUSTOM_SOUND) {
				// Let the user pick a file; the path is stored
				// under USER_CHOSEN_RING_SOUND:
				setCustomRingSound(sharedPreferences);

				// This text is short-lived: the updatePreferenceSummaries call at the end replaces
				// it with the stored path, or with "No Custom Ring Chosen" if none is saved.
				setPreferenceSummary("ring_sound_option", "Custom ring sound");

			} else if (ringSoundOption == Preferences.BUILT_IN_SOUND) {
				setPreferenceSummary("ring_sound_option",
						"Built in alarm sound");
			}
		} else if(key.equals(use_external_action_service)){
			// An explicit class makes the intent resolve to ExternalActionService inside this app.
			Intent ea = new Intent("ca.garbenia.simplyalarmholo.ExternalActionService");
			ea.setClass(this, ExternalActionService.class);
			// Reads the value just written, so the service follows the new checkbox state.
			if(getUseExternalActionService(this)){
				BaseActivity.triggerToastMessage(this, "Starting Service");
				startService(ea);
			}else{
				BaseActivity.triggerToastMessage(this, "Stopping Service");
				stopService(ea);
			}
		} 
		
		// Runs for every key, so any change re-derives every enabled state and summary, not just
		// the one that changed.
		setEnabledDisabledStates();
		updatePreferenceSummaries();
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// The superclass shows a nested screen's dialog, so getDialog is non-null by the time
		// initializeActionBar runs.
		super.onPreferenceTreeClick(preferenceScreen, preference);
		if (preference instanceof PreferenceScreen) {
			initializeActionBar((PreferenceScreen) preference);
		}
		// Returns false whatever was clicked.
		return false;
	}

	/** Sets up the action bar for an {@link PreferenceScreen} */
	@SuppressWarnings("deprecation")
	public static void initializeActionBar(PreferenceScreen preferenceScreen) {
		final Dialog dialog = preferenceScreen.getDialog();

		// The dialog is null if the nested screen was never shown; then nothing is set up.
		if (dialog != null) {
			// Inialize the action bar
			dialog.getActionBar().setDisplayHomeAsUpEnabled(true);
			dialog.getActionBar().setLogo(R.drawable.ic_action_cogwheel);
			// Apply custom home button area click listener to close the PreferenceScreen
			// because PreferenceScreens are dialogs which swallow
			// events instead of passing to the activity
			View homeBtn = dialog.findViewById(android.R.id.home);

			// If no view has the platform home id, no dismiss listener is attached.
			if (homeBtn != null) {
				View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				};

				ViewParent homeBtnContainer = homeBtn.getParent();

				// The home button is an ImageView inside a FrameLayout
				if (homeBtnContainer instanceof FrameLayout) {
					// The container's parent is checked before use, so the click target widens to
					// the whole title row only when that row is a LinearLayout.
					ViewGroup containerParent = (ViewGroup) homeBtnContainer
							.getParent();

					if (containerParent instanceof LinearLayout) {
						// This view also contains the title text, set
						// the whole view as clickable
						((LinearLayout) containerParent)
								.setOnClickListener(dismissDialogClickListener);
					} else {
						// Just set it on the home button
						((FrameLayout) homeBtnContainer)
								.setOnClickListener(dismissDialogClickListener);
					}
				} else {
					// The 'If all else fails' default case
					homeBtn.setOnClickListener(dismissDialogClickListener);
				}
			}
		}
	}

	/**
	 * Summaries and enabled states are rebuilt on every resume, because other code can change
	 * stored values, such as the firmware version, while the screen is hidden.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updatePreferenceSummaries();
		setEnabledDisabledStates();
		// Registered here and unregistered in onDestroy.
		registerReceiver(myBroadcastListener, finishFilter);
	}

	@Override
	protected void onDestroy() {
		// Both the receiver and the change listener are detached so neither outlives the activity.
		super.onDestroy();
		unregisterReceiver(myBroadcastListener);
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Creates an intent for user to select a ringtone file, takes them to a
	 * file browser. If no file is chosen, then we use the default Android ring
	 * sound. Listen for this result in {@link #onActivityResult(int, int, Intent)
	 * }
	 * 
	 * @param sharedPreferences
	 *            Preferences in use.
	 */
	private void setCustomRingSound(SharedPreferences sharedPreferences) {
		// Keeps the preferences instance passed by the change callback so onActivityResult writes
		// to it.
		mSharedPreferences = sharedPreferences;
		// Make a new intent
		Intent ringIntent = new Intent();

		// Set the type of file it selects
		ringIntent.setType("audio/*");
		// Expecting user to get content
		ringIntent.setAction(Intent.ACTION_GET_CONTENT);
		// CATEGORY_OPENABLE limits the chooser to content that can be opened as a stream.
		ringIntent.addCategory(Intent.CATEGORY_OPENABLE);
		// this generates the chooser dialog, allows user to select and launches
		// APK to do so:
		startActivityForResult(
				Intent.createChooser(ringIntent, "Select Custom Ring Sound"),
				soundRequestCode);
		// Because this is a callback, we will process the file/uri after it has
		// been selected.
	}

	/**
	 * We are overriding this method inherited from {@link Activity}, in order
	 * to catch the result code of intents, and to apply them to the relevant
	 * parts of the app.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the custom sound request is handled; other request codes are ignored.
		if (requestCode == soundRequestCode) {
			if (data != null) {
				String filePath;
				Uri uri = data.getData();

				Log.d("", "URI = " + uri);
				// Content URIs are resolved to a file path through the
				// content resolver. One that resolves to nothing, or a result
				// without a URI, counts as no file chosen.
				if (uri != null && "content".equals(uri.getScheme())) {
					// Content URIs are resolved by querying the MediaStore DATA column; a null
					// cursor or an empty result leaves filePath null.
					Cursor cursor = this.getContentResolver().query(uri,
							new String[] { MediaStore.Audio.Media.DATA }, null,
							null, null);
					filePath = null;
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							filePath = cursor.getString(0);
						}
						cursor.close();
					}
				} else {
					filePath = uri != null ? uri.getPath() : null;
				}

				if (filePath == null || filePath.isEmpty()) {
					Log.d(TAG, "User did not choose a file");
					// Writing "0" (DEFAULT_SOUND) fires onSharedPreferenceChanged again, which
					// takes its default branch and rebuilds all summaries.
					mSharedPreferences.edit()
							.putString(ring_sound_option, "0").commit();
					// Reloads the screen so the list widget shows the reset value; findPreference
					// in the later summary call returns the newly inflated entry.
					this.refreshScreen();
					Toast.makeText(
							this,
							"No file chosen, Custom Ring Sound disabled, using default Android Alarm Sound",
							Toast.LENGTH_LONG).show();
					setPreferenceSummary(ring_sound_option,
							"Default Android alarm sound");
				} else {
					Log.d(TAG, "Chosen path = " + filePath);
					// Saving the path also fires the change listener. The ring option is still
					// CUSTOM_SOUND, so the rebuilt summary shows this path.
					mSharedPreferences.edit()
							.putString(Preferences.USER_CHOSEN_RING_SOUND,
									filePath).commit();
					setPreferenceSummary(ring_sound_option, filePath);
					Toast.makeText(this, "Chosen Sound = " + filePath,
							Toast.LENGTH_LONG).show();
				}
			} else {
				// A result with no intent gets the same reset to the default sound as an empty
				// path.
				mSharedPreferences.edit().putString(ring_sound_option, "0")
						.commit();
				this.refreshScreen();
				Toast.makeText(
						this,
						"No file chosen, Custom Ring Sound disabled, using default Android Alarm Sound",
						Toast.LENGTH_LONG).show();
				setPreferenceSummary(ring_sound_option,
						"Default Android alarm sound");
			}
		}
	}

	/**
	 * Reloads the preference screen so it shows the stored values.
	 */
	@SuppressWarnings("deprecation")
	private void refreshScreen() {
		// The screen is cleared first because addPreferencesFromResource adds to any existing
		// screen; clearing stops the entries from being added twice.
		setPreferenceScreen(null);
		addPreferencesFromResource(R.layout.preferences);
	}

	/**
	 * Set the summary of the preference with a given key.
	 * 
	 * @param key
	 *            Key of the preference to change
	 * @param string
	 *            New summary of the preference
	 */
	private void setPreferenceSummary(String key, String string) {
		// The key must exist in the inflated XML; otherwise findPreference returns null and
		// setSummary throws.
		Preference customPref = findPreference(key);
		customPref.setSummary(string);
	}

	/**
	 * Each static helper from here on opens the context's default SharedPreferences, the same
	 * store this screen edits.
	 */
	public static Boolean deleteSingleTimers(Context context) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return mSharedPreferences.getBoolean(delete_single_timers, false);
	}

	public static Integer getStoredWatchAppVersion(Context context) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return mSharedPreferences.getInt(Preferences.watch_app_version, 0);
	}

	public static void setStoredWatchAppVersion(Context context, Integer ver) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// commit writes synchronously, so a read right after sees the new version.
		mSharedPreferences.edit()
				.putInt(Preferences.watch_app_version, ver).commit();
	}

	public static void saveWatchFWVersion(Context context, Integer version) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		mSharedPreferences.edit()
				.putInt(Preferences.watch_fw_version, version).commit();
	}

	public static Integer getWatchFWVersion(Context context) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return mSharedPreferences.getInt(Preferences.watch_fw_version, 0);
	}

	public static Boolean getUseWatchApp(Context context) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Defaults to true, so the watch app is used until the user turns it off.
		return mSharedPreferences.getBoolean(Preferences.use_watch_app, true);
	}

	public static Integer getWatchAppLaunchAttempts(Context context) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Counter read by watchAppLaunchesExceeded and reset or raised through
		// setWatchAppLaunchAttempts.
		return mSharedPreferences.getInt(Preferences.watch_app_launch_attempts,
				0);
	}

	public static void setWatchAppLaunchAttempts(Context context, Integer count) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		mSharedPreferences.edit()
				.putInt(Preferences.watch_app_launch_attempts, count).commit();
	}

	public static Boolean getUseFailSafeRing(Context context) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return mSharedPreferences.getBoolean(fail_safe_ring, true);
	}

	/**
	 * True only once the attempts go strictly past the limit. With a maximum of 4, a count of 4
	 * returns false and a count of 5 returns true.
	 */
	public static Boolean watchAppLaunchesExceeded(Context context) {
		if (getWatchAppLaunchAttempts(context) > MConstants.MAX_WA_LAUNCH_ATTEMPTS) {
			return true;
		} else {
			return false;
		}
	}

	public static Integer getFlailAction(Context context) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// List values are stored as strings and parsed here; an unset flail action returns 0.
		return Integer.parseInt(mSharedPreferences.getString(flail_action, "0"));
	}

	public static Integer getPunchAction(Context context) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// An unset punch action returns 0 from this getter.
		return Integer.parseInt(mSharedPreferences.getString(punch_action, "0"));
	}

	public static boolean getAutoSortAlarms(Context context) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return mSharedPreferences.getBoolean(auto_sort_alarms, true);
	}

	public static Boolean getUse24HFormat(Context context) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Uses a literal key with no matching constant; defaults to 12-hour format.
		return mSharedPreferences.getBoolean("24_hour_time", false);
	}

	public static Integer getFailSafeOption(Context context) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return Integer.parseInt(mSharedPreferences.getString(
				fail_safe_sound_option, "0"));
	}

	public static Integer getAlarmSoundOption(Context context) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// 0 sound, 1 vibration, 2 sound and vibration, matching the summaries; the silent flag is
		// kept separately and is not applied here.
		return Integer.parseInt(mSharedPreferences.getString(
				alarm_sound_option, "0"));
	}

	public static Integer getTimerSoundOption(Context context) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return Integer.parseInt(mSharedPreferences.getString(
				timer_sound_option, "0"));
	}

	public static Boolean getSilentAlarm(Context context) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return mSharedPreferences.getBoolean(silent_alarm, false);
	}

	public static Boolean getSilentTimer(Context context) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return mSharedPreferences.getBoolean(silent_timer, false);
	}

	public static boolean getAutoSortTimers(Context context) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return mSharedPreferences.getBoolean(auto_sort_timer_list, true);
	}

	public static boolean getAlwaysCloseMainActivityOnRing(Context context) {
		final SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return mSharedPreferences
				.getBoolean(close_main_on_dismiss_snooze, true);
	}

	public static boolean getUseExternalActionService(Context context) {
		final SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Defaults to true, so an unset value counts as the service being wanted.
		return mSharedPreferences.getBoolean(use_external_action_service, true);
	}
	
	public static Boolean getLaunchMusicBossIfMusicPlaying(Context context) {
		final SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return mSharedPreferences.getBoolean(launch_mb_if_music_playing, false);
	}

	public static void setKillWaitThenSort(Context context, boolean kill){
		final SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Stored with commit, so getKillWaitThenSort sees the value at once; unset it reads true.
		mSharedPreferences.edit().putBoolean(kill_wait_then_sort, kill).commit();
	}

	public static Boolean getKillWaitThenSort(Context context) {
		final SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return mSharedPreferences.getBoolean(kill_wait_then_sort, true);
	}
	
	/**
	 * Finishes this preference screen when the finish broadcast comes out.
	 */
	private class broadcastListener extends BroadcastReceiver {
		/**
		 * The registered filter admits only this action; the equality check confirms it before the
		 * screen is closed, and onDestroy then unregisters this receiver.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"ca.garbenia.simplyalarmholo.FINISH_MAIN_ACTIVITY")) {
				Preferences.this.finish();
			}
		}
	}
}
