package ca.garbenia.simplyalarmholo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On boot, timers are reset and saved, the repeating daylight savings check is scheduled, and
 * every enabled alarm and daily overview alarm is handed back to AlarmManager, since its schedule
 * does not survive a reboot.
 */
public class BootReceiverRestoreAlarms extends BroadcastReceiver {
	Context context;
	protected static int TODAY_DAY_NUMBER = 0;
	/**
	 * Alarm id and status slots 1 to 7 match Calendar.DAY_OF_WEEK (Sunday is 1). Slot 8 holds the
	 * one time alarm and slot 9 holds the snooze.
	 */
	protected static int ONE_TIME_ALARM_ID_INDEX = 8;
	protected static int SNOOZE_ID_INDEX = 9;
	protected static int TIMER_CATEGORY = 3;
	protected static int PEBBLE_OVERVIEW_CATEGORY = 4;

	private static final String SAVED_ALARMS = "savedalarms";
	private static final String PDO_ALARMS = "savedpebbledailyoverviews";
	public static final String SAVED_TIMERS = "savedtimers";

	boolean pebble_notifications;
	boolean bootPebbleNotification;

	@Override
	public void onReceive(Context context, Intent intent){
		// keep the context for later use
		this.context = context;

		// import preferences
		SharedPreferences mySharedPreferences;
		mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		pebble_notifications = mySharedPreferences.getBoolean("pebble_notifications", false);
		bootPebbleNotification = mySharedPreferences.getBoolean("pebble_boot_notification", false);

		// schedule the repeating daylight savings / time zone check
		AlarmManagementService.createRepeatingDaylightSavingsTimeZoneRefactorAlarm(context);
		
		//create the repeating external task service check
		if (Preferences.getUseExternalActionService(context))
		{
			Intent ea = new Intent(
					"ca.garbenia.simplyalarmholo.ExternalActionService");
			ea.setClass(context, ExternalActionService.class);
			context.startService(ea);
		}

		// dummy array for creating
		ArrayList<Alarm> snoozingAlarms = new ArrayList<Alarm>();
		ArrayList<Alarm> futureSnoozeAlarms = new ArrayList<Alarm>();
		ArrayList<Alarm> futureRecurringAlarms = new ArrayList<Alarm>();

		// Reset Timers in Persistent Storage to not be on
		ArrayList<MyTimer> savedTimers = loadTimerListFromFile(SAVED_TIMERS);
		// Timers are reset before saving, so no timer is still shown as running after the restart.
		resetAllTimers(savedTimers);
		saveTimerListToFile(SAVED_TIMERS, savedTimers);

		// get the pending alarms from storage
		ArrayList<Alarm> savedAlarms = loadAlarmListFromFile(SAVED_ALARMS);
		
		// restore any tasks created by the PEbble Daily Overview
		ArrayList<Alarm> pdoAlarms = loadAlarmListFromFile(PDO_ALARMS);

		// update the notification bar 
		NotificationService.createNotification(savedAlarms, context);

		// send Pebble Overview if requested
		if (mySharedPreferences.getBoolean("pebble_boot_notification", false))
		{
			PebbleNotificationManager.sendAlarmOverviewToPebble(savedAlarms, context);
		}
		
		// iterate through all reminders and set the reminders required
		int todayAlarmCount = 0;
		Date todaysDate = new Date();
		Calendar cal_today = Calendar.getInstance();
		cal_today.setTime(todaysDate);
		
		for (int i = 0; i < savedAlarms.size(); i++)
		{
			Alarm ta = savedAlarms.get(i);
			if (ta.isOn)
			{
				if (ta.isRepeatingAlarm)
				{
					//set each active alarm
					for (int j=1; j<8; j++)
					{
						if (ta.getAlarmOnStatus(j))
						{
							this.createRepeatingAlarm(ta, j);
							// increment today's alarm count if we are on the current day
							if (j == cal_today.get(Calendar.DAY_OF_WEEK))
							{
								if (alarmIsAfterCurrentTime(ta))
									todayAlarmCount++;
							}
						}
					}
				}
				else
				{
					//one time alarm if on
					if (ta.getAlarmOnStatus(ONE_TIME_ALARM_ID_INDEX))
					{
						this.createOneTimeAlarm(ta);
						// increment today's alarm count if we are on the current day
						if (alarmIsAfterCurrentTime(ta) && isAlarmToday(ta))
						todayAlarmCount++;
					}
				}
			}
		}
		//restore the PDO alarms
		restorePDOAlarms(pdoAlarms);
	}
	
	private void restorePDOAlarms(ArrayList<Alarm> pdoAlarms) {
		// iterate through the list of PDOs and restore the standard currently recurring alarms
		for (int i = 0; i < pdoAlarms.size(); i++)
		{
			Alarm ta = pdoAlarms.get(i);
			if (ta.isOn)
			{

				if (ta.isRepeatingAlarm)
				{
					//set each active alarm
					for (int j=1; j<8; j++)
					{
						if (ta.getAlarmOnStatus(j))
						{
							this.createRepeatingAlarm(ta, j);
						}
					}
				}
				else
				{
					//just in case a one time alarm is on, we'll just restore it anyways ¯\_(ツ)_/¯ 
					if (ta.getAlarmOnStatus(ONE_TIME_ALARM_ID_INDEX))
					{
						this.createOneTimeAlarm(ta);
					}
				}
			}
		}
	}

	public void triggerToastMessage(String m)
	{	//use a toast to display important messages
		Toast.makeText(context, m, Toast.LENGTH_SHORT).show();
	}
	
	public void sendAlertToPebble(Context context, String title, String body) {
        final Intent i = new Intent("com.getpebble.action.SEND_NOTIFICATION");
        final Map data = new HashMap();
        data.put("title", title);
        data.put("body", body);
        final JSONObject jsonData = new JSONObject(data);
        final String notificationData = new JSONArray().put(jsonData).toString();
 
        i.putExtra("messageType", "PEBBLE_ALERT");
        i.putExtra("sender", "SimplyAlarm");
        i.putExtra("notificationData", notificationData);
 
        context.sendBroadcast(i);
        
        
    }
	
	private static final String PEBBLE_ALERT = "PEBBLE_ALERT";

	private void loadPreferences(Context ctx){
		//UNUSED
	}

	/**
	 * The day offset is counted in whole days from today's DAY_OF_WEEK. For example, on a Friday
	 * (6) an alarm for Tuesday (3) gives 3 + (7 - 6) = 4 days ahead. When the day is
	 * TODAY_DAY_NUMBER the offset stays 0.
	 */
	private void createOneTimeAlarm(Alarm alarm) {
		//set the alarm status to on and make sure
		alarm.setAlarmOnStatus(ONE_TIME_ALARM_ID_INDEX, true);

		Date dat = new Date();
		Calendar cal_alarm = Calendar.getInstance();
		Calendar cal_now = Calendar.getInstance();
		cal_now.setTime(dat);
		cal_alarm.setTime(dat);

		int offset = 0;

		if (alarm.oneTimeAlarmDay!= TODAY_DAY_NUMBER)
		{
			//set offset of day to calculate
			if (alarm.oneTimeAlarmDay >= cal_now.get(Calendar.DAY_OF_WEEK))
			{
				//correct as is if this week
				offset = alarm.oneTimeAlarmDay - cal_now.get(Calendar.DAY_OF_WEEK);
			}
			else
			{
				//must be for next week - add 7 - offset
				offset = alarm.oneTimeAlarmDay 
						+ (7 - cal_now.get(Calendar.DAY_OF_WEEK));
			}
		}

		//now create the alarm
		cal_alarm.set(Calendar.HOUR_OF_DAY, alarm.alarmHour);
		cal_alarm.set(Calendar.MINUTE, alarm.alarmMinutes);
		cal_alarm.set(Calendar.SECOND, 0);

		cal_alarm.add(Calendar.DAY_OF_MONTH, offset);

		//if the time has already passed, move the alarm forward by one day
		if (cal_alarm.before(cal_now))
		{
			cal_alarm.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		Log.d("BootReceiver", "Creating ONE TIME alarm with id: " + alarm.getAlarmID(ONE_TIME_ALARM_ID_INDEX) + 
				" for: h: " + cal_alarm.get(Calendar.HOUR) + 
				" m: " + cal_alarm.get(Calendar.MINUTE)+
				" on day: " + cal_alarm.get(Calendar.DAY_OF_WEEK));

		Intent intent;
		if (alarm.isAPebbleDailyOverview)
		{
			intent = new Intent(context, PDOReceiver.class);
		}
		else{
			intent = new Intent(context, AlarmReceiverActivity.class);
		}
		intent.putExtra("title", alarm.alarmTitle);
		intent.putExtra("category", alarm.alarmCategory);
		intent.putExtra("alarmIdIndex", ONE_TIME_ALARM_ID_INDEX);
		intent.putExtra("id", alarm.getAlarmID(ONE_TIME_ALARM_ID_INDEX));
		intent.putExtra("snoozeid", alarm.getAlarmID(SNOOZE_ID_INDEX));

		// Pending Intent is the Receiving Intent
		PendingIntent pendingIntent;
		// The request code is the alarm id for that slot, and FLAG_CANCEL_CURRENT replaces any
		// PendingIntent already held under that id. The ids therefore have to be unique for each
		// slot.
		if (alarm.isAPebbleDailyOverview){
			pendingIntent = PendingIntent.getBroadcast(context,
					alarm.getAlarmID(ONE_TIME_ALARM_ID_INDEX),
					intent,
					PendingIntent.FLAG_CANCEL_CURRENT
					);
		}
		else {
			pendingIntent = PendingIntent.getActivity(context,
					alarm.getAlarmID(ONE_TIME_ALARM_ID_INDEX),
					intent,
					PendingIntent.FLAG_CANCEL_CURRENT
					);
		}

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal_alarm.getTimeInMillis(), pendingIntent);
	}

	/**
	 * Works out the next date for weekday alarmIndex. If that day is today but the time has
	 * passed, the date moves forward 7 days, not 1, so the weekly repeat stays on the correct
	 * weekday.
	 */
	private void createRepeatingAlarm(Alarm alarm, int alarmIndex) {
		//set the alarm status to on and make sure
		alarm.setAlarmOnStatus(alarmIndex, true);
		
		Log.d("Boot Receiver: Rec Alarm", "Restoring :" + alarm.getTitle() + " at " + alarm.getTimeString(context));

		Date dat = new Date();
		Calendar cal_alarm = Calendar.getInstance();
		Calendar cal_now = Calendar.getInstance();
		cal_now.setTime(dat);
		cal_alarm.setTime(dat);
		
		Log.d("BootReceiver", "cal_now day of week is: " + cal_now.get(Calendar.DAY_OF_WEEK) + 
				" cal_now day of month: " + cal_now.get(Calendar.DAY_OF_MONTH) + 
				" and alarm day of week is: " + alarmIndex);
		int offset = 0;

		if (alarmIndex >= cal_now.get(Calendar.DAY_OF_WEEK))
		{
			//correct as is if this week
			offset = alarmIndex - cal_now.get(Calendar.DAY_OF_WEEK);
		}
		else
		{
			//must be for next week - add 7 - offset
			offset = alarmIndex 
					+ (7 - cal_now.get(Calendar.DAY_OF_WEEK));
		}

		Log.d("BootReceiver", "Day of month before: "+ cal_alarm.get(Calendar.DAY_OF_MONTH));
		//now create the alarm
		cal_alarm.set(Calendar.HOUR_OF_DAY, alarm.alarmHour);
		Log.d("BootReceiver", "Day of month after setting hour to: "+ alarm.alarmHour + " is: " + cal_alarm.get(Calendar.DAY_OF_MONTH));
		cal_alarm.set(Calendar.MINUTE, alarm.alarmMinutes);
		Log.d("BootReceiver", "Day of month after minute set: " + cal_alarm.get(Calendar.DAY_OF_MONTH));
		cal_alarm.set(Calendar.SECOND, 0);

		cal_alarm.add(Calendar.DAY_OF_MONTH, offset);
		Log.d("BootReceiver", "Day of month after: " + cal_alarm.get(Calendar.DAY_OF_MONTH));

		Log.d("BootReceiver", "Offset for received day: " + alarmIndex + " with cal_alarm day: " + cal_alarm.get(Calendar.DAY_OF_WEEK) + " and cal_alarm day of month" + cal_alarm.get(Calendar.DAY_OF_MONTH) +  " is: " + offset);

		//check for overhang caused by hours and minutes and day of week and increase by 7 days if required
		if (cal_alarm.before(cal_now))
		{
			cal_alarm.add(Calendar.DAY_OF_MONTH, 7);
			Log.d("BootReceiver", "ALARM IS BEFORE! Your Rec Alarm with id: " + alarm.getAlarmID(alarmIndex) + 
					" for day: " + cal_alarm.get(Calendar.DAY_OF_WEEK) + 
					" will ring in a week on day" + cal_alarm.get(Calendar.DAY_OF_WEEK) + 
					" at " + cal_alarm.get(Calendar.HOUR) + ":" + cal_alarm.get(Calendar.MINUTE) + 
					" day of MONTH: " + cal_alarm.get(Calendar.DAY_OF_MONTH));
		}
		else
		{
			Log.d("BootReceiver", "Creating Rec Alarm with id: " + alarm.getAlarmID(alarmIndex) + 
					" for: h: " + cal_alarm.get(Calendar.HOUR) + 
					" m: " + cal_alarm.get(Calendar.MINUTE)+
					" on day of week: " + cal_alarm.get(Calendar.DAY_OF_WEEK) + 
					" day of MONTH: " + cal_alarm.get(Calendar.DAY_OF_MONTH));
		}

		Intent intent;
		if (alarm.isAPebbleDailyOverview)
		{
			intent = new Intent(context, PDOReceiver.class);
		}
		else{
			intent = new Intent(context, AlarmReceiverActivity.class);
		}
		intent.putExtra("title", alarm.alarmTitle);
		intent.putExtra("category", alarm.alarmCategory);
		intent.putExtra("alarmIdIndex", alarmIndex);
		// The "id" extra always carries the one time slot id, even though the PendingIntent is
		// keyed by the weekday slot id in alarmIndex.
		intent.putExtra("id", alarm.getAlarmID(ONE_TIME_ALARM_ID_INDEX));
		intent.putExtra("snoozeid", alarm.getAlarmID(SNOOZE_ID_INDEX));

		// Pending Intent is the Receiving Intent
		PendingIntent pendingIntent;
		if (alarm.isAPebbleDailyOverview){
			pendingIntent = PendingIntent.getBroadcast(context,
					alarm.getAlarmID(alarmIndex),
					intent,
					PendingIntent.FLAG_CANCEL_CURRENT
					);
		}
		else {
			pendingIntent = PendingIntent.getActivity(context,
					alarm.getAlarmID(alarmIndex),
					intent,
					PendingIntent.FLAG_CANCEL_CURRENT
					);
		}

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Repeats every 7 days starting from the computed first time, one weekly alarm for each
		// enabled day.
		am.setRepeating(AlarmManager.RTC_WAKEUP, cal_alarm.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingIntent);
	}

	/**
	 * Only the clock time is compared with now, on today's date, and an alarm set for this very
	 * minute counts as still ahead.
	 */
	private static Boolean alarmIsAfterCurrentTime(Alarm alarm) {
		Date dat = new Date();
		Calendar cal_alarm = Calendar.getInstance();
		Calendar cal_now = Calendar.getInstance();
		cal_now.setTime(dat);
		cal_alarm.setTime(dat);

		//set the alarm time on today's date
		cal_alarm.set(Calendar.HOUR_OF_DAY, alarm.alarmHour);
		cal_alarm.set(Calendar.MINUTE, alarm.alarmMinutes);
		cal_alarm.set(Calendar.SECOND, 0);

		//compare the alarm time against the current time
		if (cal_alarm.before(cal_now))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Any failure to read, including a missing file on first boot, is logged and gives back an
	 * empty list, so the loop that restores alarms just does nothing.
	 */
	private ArrayList<Alarm> loadAlarmListFromFile(String fileName){
		ArrayList<Alarm> alarmList = new ArrayList<Alarm>();

		try {
			FileInputStream fis = context.openFileInput(fileName);
			ObjectInputStream ois = new ObjectInputStream(fis);
			alarmList = (ArrayList<Alarm>) ois.readObject();
			ois.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return alarmList;
	}

	/**
	 * A FileNotFoundException is swallowed, so the throws clause never fires, and the file is
	 * logged as saved even when the write failed.
	 */
	public static void saveAlarmListToFile(String fileName, ArrayList<Alarm> alarmListItems, Context context) throws FileNotFoundException {
		try {
			FileOutputStream fos = context.openFileOutput(fileName,Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(alarmListItems);
			fos.close();
		} catch (FileNotFoundException e) {

		} catch (IOException e) {
			e.printStackTrace();
		}

		Log.d("BootReceiver", "Saving Alarms to File: " + fileName);
	}

	@SuppressWarnings("unchecked")
	private ArrayList<MyTimer> loadTimerListFromFile(String fileName){
		ArrayList<MyTimer> timerList = new ArrayList<MyTimer>();

		try {
			FileInputStream fis = context.openFileInput(fileName);
			ObjectInputStream ois = new ObjectInputStream(fis);
			timerList = (ArrayList<MyTimer>) ois.readObject();
			ois.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.d("BootReceiver", "Loading Timers from File: " + fileName);
		return timerList;
	}

	private void saveTimerListToFile(String fileName, ArrayList<MyTimer> timerList) {
		try {
			FileOutputStream fos = context.openFileOutput(fileName,Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(timerList);
			fos.close();
		} catch (FileNotFoundException e) {

		} catch (IOException e) {
			e.printStackTrace();
		}

		Log.d("BootReceiver", "Saving Timers to File: " + fileName);
	}

	static void resetAllTimers(ArrayList<MyTimer> timerList) {
		for (int i = 0; i < timerList.size(); i++)
		{
			timerList.get(i).resetTimer();
		}
	}

	/**
	 * Applies the same day offset as createOneTimeAlarm, but without the forward shift for a
	 * passed time. It is true only when the offset is 0 or a whole week.
	 */
	private Boolean isAlarmToday(Alarm alarm) {
		Date dat = new Date();
		Calendar cal_alarm = Calendar.getInstance();
		Calendar cal_now = Calendar.getInstance();
		cal_now.setTime(dat);
		cal_alarm.setTime(dat);

		int offset = 0;

		if (alarm.oneTimeAlarmDay!= Alarm.TODAY_DAY_NUMBER)
		{
			//set offset of day to calculate
			if (alarm.oneTimeAlarmDay >= cal_now.get(Calendar.DAY_OF_WEEK))
			{
				//correct as is if this week
				offset = alarm.oneTimeAlarmDay - cal_now.get(Calendar.DAY_OF_WEEK);
			}
			else
			{
				//must be for next week - add 7 - offset
				offset = alarm.oneTimeAlarmDay 
						+ (7 - cal_now.get(Calendar.DAY_OF_WEEK));
			}
		}

		//now create the alarm
		cal_alarm.set(Calendar.HOUR_OF_DAY, alarm.alarmHour);
		cal_alarm.set(Calendar.MINUTE, alarm.alarmMinutes);
		cal_alarm.set(Calendar.SECOND, 0);

		cal_alarm.add(Calendar.DAY_OF_MONTH, offset);
		if (cal_alarm.get(Calendar.DAY_OF_WEEK) == cal_now.get(Calendar.DAY_OF_WEEK))
			return true;
		else
			return false;
	}

}
