/*
 * Holds app-wide constants: broadcast action strings prefixed with the app package name, durations
 * in milliseconds, storage file names, watch-app file names and addresses, and numeric codes for
 * fragments, navigation entries and signal modes. Some file names duplicate fields in
 * FileIOService, so the copies must stay equal.
 */
package ca.garbenia.simplyalarmholo;

import java.util.UUID;

public class MConstants {
	
	/**
	 * Also the prefix that FileIOService.isBackupClass accepts for restored classes, so changing
	 * it changes which backup classes can load.
	 */
	public static final String appPackageName = "ca.garbenia.simplyalarmholo";
	public static final boolean LOGING = true;
	public static final String ADD_ALARM_ACTION = appPackageName + ".ADD_ALARM_ACTION";
	public static final String FINISH_MAIN_ACTIVITY = appPackageName + ".FINISH_MAIN_ACTIVITY";
	public static final String CONFIRM_WATCH_APP_LAUNCHED = appPackageName + ".CONFIRM_WATCH_APP_LAUNCHED";
	public static final String DISMISS_UPDATE_DIALOG = appPackageName + ".DISMISS_UPDATE_DIALOG";
	public static final String WAIT_THEN_SORT_ALARMS = appPackageName + ".WAIT_THEN_SORT_ALARMS";
	public static final String VIBRATION_COUNT = appPackageName + ".VIBRATION_COUNT";
	public static final String REFRESH_ALARM_LIST = appPackageName + ".REFRESH_ALARM_LIST";
	public static final String KILL_WAIT_THEN_SORT_ALARMS = appPackageName + ".KILL_WAIT_THEN_SORT_ALARMS";
	
	/**
	 * Durations in milliseconds, for example 2500 is two and a half seconds.
	 */
	protected static final long VIBRATION_PERIOD = 2500;
	public static final long DISMISS_SNOOZE_WATCH_SCREEN_TIMEOUT = 4000;
	protected static final long LAUNCH_WA_TIMEOUT = 3000;
	protected static final long PHONE_VIBRATION_PERIOD = 2500;
	
	public static final String ADD_TIMER_ACTION = appPackageName + ".ADD_TIMER_ACTION"; 
	/**
	 * Not final, so other code may change it at runtime.
	 */
	public static int currentWAVersionCode = 4;
	public static final String deskModeOffAction = appPackageName + ".DESKMODE_OFF";
	public static final String SAVED_ALARMS = "savedalarms";
	public static final String PDO_ALARMS = "savedpebbledailyoverviews";
	public static final String SD_CARD_SAVED_ALARMS = "sdcardsavedalarms.alm";
	public static final String SD_CARD_PDO_ALARMS = "sdcardsavedpebbledailyoverviews.alm";
	/**
	 * Used by both saveTimersToSDCard and restoreTimersFromSDCard, so the two always use the same
	 * timer backup name.
	 */
	protected static final String SD_CARD_SAVED_TIMERS = "sdcardsavedtimers.tmr";
	
	/**
	 * Equal to the file names that openPBWFile writes to external storage.
	 */
	protected static final String SDK1_WATCH_APP = "simply_alarm_1.pbw";
	protected static final String SDK2_WATCH_APP = "simply_alarm_2.pbw";
	protected static final String SDK_2_URL = "http://www.developer-site.example/watchapps/sa_2_2.pbw";
	protected static final String SDK_1_URL = "http://www.developer-site.example/simplyalarmwatchapp/simply_alarm_watchapp_v1.3.pbw";
	
	protected static final String MORE_APPS_URL = "https://play.google.com/store/search?q=pub:Example Developer";
	protected static final String HELP_URL = "http://www.developer-site.example/sahhelp/";

	//time constants
	public static final int SECOND = 1000;
	/**
	 * 1000 times 60, so 60000 milliseconds.
	 */
	public static final int MINUTE = SECOND * 60;
	
	/**
	 * Matches the three fragment codes below, numbered 0 to 2.
	 */
	public static final int NUM_FRAGMENTS = 3;
	
	public static final Integer MAX_WA_LAUNCH_ATTEMPTS = 4;
	
	protected static final int 
	ALARM_FRAGMENT = 0,
	TIMER_FRAGMENT = 1,
	PDO_FRAGMENT = 2;
	
	/**
	 * Codes for navigation entries, numbered 0 to 9 without gaps.
	 */
	public static final int 
	HOME =  0,
	INSTALL_WATCH_APP = 1,
	BACKUP = 2,
	RESTORE = 3,
	HELP = 4,
	ABOUT = 5,
	PREFERENCES = 6,
	MORE_APPS = 7,
	TWITTER = 8,
	GOOGLE_PLUS = 9;
	
	protected static final int TWITTER_UID = 1337738234;
	
	protected static final String pebblePackageName =  "com.getpebble.android";

	//Pebble Watch Constants
	protected static final UUID MB_UUID = UUID.fromString("E4168F6C-B485-4B6F-99C4-94AA957E86D5");
	protected static final UUID PEBBLE_TASKER_UUID = UUID.fromString("493a7184-c4eb-485f-bf5a-dcec00c7f6f8");
	public static final UUID CANVAS_UUID = UUID.fromString("654DB887-5135-4B22-BE8B-2E1B5C0CB49D");
	
	//Sound to vibrate relationship
	public static final Integer SOUND_ONLY = 0;
	public static final Integer VIBRATE_ONLY = 1;
	public static final Integer SOUND_AND_VIBRATE = 2;
	
	public static int SDK2 = 2;
}
