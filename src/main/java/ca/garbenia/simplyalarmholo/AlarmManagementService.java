/*
 * Schedules, cancels and inspects alarms and countdown timers through Android's AlarmManager,
 * using static helpers only. Each Alarm keeps one ID per slot: weekday slots 1 to 7, a one-time
 * slot and a snooze slot. Those IDs serve as PendingIntent request codes. Creating an alarm builds
 * an Intent aimed at PDOReceiver as a broadcast or at AlarmReceiverActivity. Deleting rebuilds a
 * PendingIntent with the same code and target and cancels it. New IDs are random values checked
 * against an ID list persisted through FileIOService and released on permanent deletion. The rest
 * computes day labels, sorts alarms and timers by ring order, counts alarms, keeps a ringing
 * counter in shared preferences, and turns watch-app requests into saved, scheduled alarms or
 * timers.
 */
package ca.garbenia.simplyalarmholo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class AlarmManagementService 
{
    private static final String TAG = "Alarm Management Service";

    /**
     * Watch-app frequency value that makes createAlarmFromWatchApp build a repeating alarm; any
     * other value gives a one-time alarm.
     */
    private static final Integer REPEATING = 1;
    private static Integer TODAY = 0;
    private static Integer TODAY_AND_TOMORROW = 1;
    private static Integer ALL = 2;
	
	//Marks that no ID has been assigned yet to the DST/TZ refactor PendingIntent
	public static Integer DST_TZ_UNSET_ID = -99;

	//Title given to alarms created from the watch app.
	private static String watchAppAlarmTitle = "Watch Set Alarm";
	
	/**
	 * Scratch copy of the persisted ID list; assignAlarmId and deleteAlarmId reload it from
	 * FileIOService before each use, so between calls it only reflects the last load or save.
	 */
	static ArrayList<Integer> alarmIDList;

	
	//Creates a one-time alarm
	public static void createOneTimeAlarm(Context context, Alarm tAlarm)
	{
	    // Marks the one-time slot as on before scheduling, so the Alarm object the caller later
	    // saves records what was scheduled.
	    tAlarm.setAlarmOnStatus(Alarm.ONE_TIME_ALARM_ID_INDEX, true);
	    
		Date dat = new Date();
		Calendar cal_alarm = Calendar.getInstance();
		Calendar cal_now = Calendar.getInstance();
		cal_now.setTime(dat);
		cal_alarm.setTime(dat);
	    // Days from today to the chosen weekday, in 0..6 using Calendar's Sunday=1 to Saturday=7
	    // numbering; the today marker keeps it at 0. Example: on Friday (6) with Tuesday (3)
	    // chosen, 3 < 6, so offset = 3 + (7 - 6) = 4, and Friday plus 4 days is Tuesday.
	    int offset = 0;

		if (tAlarm.oneTimeAlarmDay != Alarm.TODAY_DAY_NUMBER)
		{
			if (tAlarm.oneTimeAlarmDay >=  cal_now.get(Calendar.DAY_OF_WEEK) )
			{
				offset = tAlarm.oneTimeAlarmDay - cal_now.get(Calendar.DAY_OF_WEEK);
			}
			else
			{
				offset = tAlarm.oneTimeAlarmDay + (7-cal_now.get(Calendar.DAY_OF_WEEK));
			}
		}
		
		//sets the alarm time
		cal_alarm.set(Calendar.HOUR_OF_DAY, tAlarm.alarmHour);
		cal_alarm.set(Calendar.MINUTE, tAlarm.alarmMinutes);
		cal_alarm.set(Calendar.SECOND, 0);

		// Hour and minute are set before the days are added, so the result is that wall-clock time
		// on the target date.
		cal_alarm.add(Calendar.DATE, offset);

		/* Need this when offset is equal 0, if the alarm time for the desired day has passed, then
		 * this will ensure that it is created for the next day.
		 */
		if (cal_alarm.before(cal_now))
		{
			cal_alarm.add(Calendar.DATE, 1);
		}
        Intent intent;

        // Daily-overview alarms are delivered to PDOReceiver as a broadcast, all others open
        // AlarmReceiverActivity; the delete methods repeat this choice because a PendingIntent is
        // matched by request code and Intent target, not by extras.
        if(tAlarm.isAPebbleDailyOverview) {
            intent = new Intent(context, PDOReceiver.class);
        }
        else {
            intent = new Intent(context, AlarmReceiverActivity.class);
        }

		// Extras carry the title, category, the slot index that fired and the one-time and snooze
		// IDs; they play no part when a PendingIntent is matched for cancelling.
		intent.putExtra("title", tAlarm.alarmTitle);
		intent.putExtra("category", tAlarm.alarmCategory);
		intent.putExtra("alarmIdIndex", Alarm.ONE_TIME_ALARM_ID_INDEX);
		intent.putExtra("id", tAlarm.getAlarmID(Alarm.ONE_TIME_ALARM_ID_INDEX));
		intent.putExtra("snoozeid", tAlarm.getAlarmID(Alarm.SNOOZE_ID_INDEX));

        PendingIntent pendingIntent;

        if(tAlarm.isAPebbleDailyOverview) {
            // The one-time slot ID is the request code; FLAG_CANCEL_CURRENT drops any earlier
            // PendingIntent with that code and target, so rescheduling replaces the old alarm
            // rather than adding one.
            pendingIntent = PendingIntent.getBroadcast(context, tAlarm.getAlarmID(Alarm.ONE_TIME_ALARM_ID_INDEX),
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        else {
            pendingIntent = PendingIntent.getActivity(context, tAlarm.getAlarmID(Alarm.ONE_TIME_ALARM_ID_INDEX), 
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires once at the wall-clock time and wakes the device if it is asleep.
		am.set(AlarmManager.RTC_WAKEUP, cal_alarm.getTimeInMillis(), pendingIntent);
	}

	//Creates a repeating alarm
	public static void createRepeatingAlarm(Context context, Alarm tAlarm, int alarmDayOfWeek)
    {
        // alarmDayOfWeek is both a Calendar weekday (1..7) and the slot index used for on-status
        // and the request code.
        tAlarm.setAlarmOnStatus(alarmDayOfWeek, true);
		
		Date dat = new Date();
		Calendar cal_alarm = Calendar.getInstance();
		Calendar cal_now = Calendar.getInstance();
		cal_now.setTime(dat);
		cal_alarm.setTime(dat);

		int offset;
		
		// Same 0..6 day offset as createOneTimeAlarm. Example: on Wednesday (4) at 09:00 for a
		// Wednesday 08:00 alarm, offset is 0, the time is before now, and the check below moves it
		// 7 days ahead to next Wednesday.
		if (alarmDayOfWeek >=  cal_now.get(Calendar.DAY_OF_WEEK) )
		{
			offset = alarmDayOfWeek - cal_now.get(Calendar.DAY_OF_WEEK);
		}
		else
		{
			offset = alarmDayOfWeek + (7-cal_now.get(Calendar.DAY_OF_WEEK));
		}
		
		cal_alarm.set(Calendar.HOUR_OF_DAY, tAlarm.alarmHour);
		cal_alarm.set(Calendar.MINUTE, tAlarm.alarmMinutes);
		cal_alarm.set(Calendar.SECOND, 0);

		cal_alarm.add(Calendar.DATE, offset);
		
		/* Need this when offset is equal 0, if the alarm time for the desired weekday has passed, then
		 * this will ensure that it is created for next week.
		 */
		if (cal_alarm.before(cal_now))
		{
			cal_alarm.add(Calendar.DATE, 7);
		}

        Intent intent;
        if(tAlarm.isAPebbleDailyOverview)
        {
            intent = new Intent(context, PDOReceiver.class);
        }
        else
        {
            intent = new Intent(context, AlarmReceiverActivity.class);
        }

		intent.putExtra("title", tAlarm.alarmTitle);
		intent.putExtra("category", tAlarm.alarmCategory);
		intent.putExtra("alarmIdIndex", alarmDayOfWeek);
		// Every weekday copy carries the one-time slot ID as id plus the snooze ID; only
		// alarmIdIndex tells the days apart.
		intent.putExtra("id", tAlarm.getAlarmID(Alarm.ONE_TIME_ALARM_ID_INDEX));
		intent.putExtra("snoozeid", tAlarm.getAlarmID(Alarm.SNOOZE_ID_INDEX));

        PendingIntent pendingIntent;

        if(tAlarm.isAPebbleDailyOverview)
        {
            // The weekday slot's own ID is the request code, so each day is a separate
            // PendingIntent that can be cancelled alone.
            pendingIntent = PendingIntent.getBroadcast(context, tAlarm.getAlarmID(alarmDayOfWeek),
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        else
        {
            pendingIntent = PendingIntent.getActivity(context, tAlarm.getAlarmID(alarmDayOfWeek), 
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Repeats every seven days from the first computed occurrence.
		am.setRepeating(AlarmManager.RTC_WAKEUP, cal_alarm.getTimeInMillis(),
                (AlarmManager.INTERVAL_DAY * 7), pendingIntent);
	}

	/**
	 * Cancels the PendingIntents for every ID slot from 1 through the snooze index but leaves
	 * on-status and the stored IDs untouched, so the alarm can be rescheduled later, as
	 * refactorAlarm does.
	 */
	public static void deleteAllAlarmIntentsForAlarm(Context context, Alarm tAlarm)
	{

		//start by one as need to clear every single intent id for every weekday
	    for (int j = 1; j<=Alarm.SNOOZE_ID_INDEX; j++)
	    {
			Intent intent;
            if(tAlarm.isAPebbleDailyOverview)
            {
                intent = new Intent(context, PDOReceiver.class);
            }
            else
            {
                intent = new Intent(context, AlarmReceiverActivity.class);
            }

            PendingIntent pendingIntent;
            if(tAlarm.isAPebbleDailyOverview)
            {
                // Fetching with FLAG_CANCEL_CURRENT cancels any existing PendingIntent for this
                // code and target, and cancel() below disposes the new one as well, so an alarm
                // scheduled with them no longer fires.
                pendingIntent = PendingIntent.getBroadcast(context, tAlarm.getAlarmID(j),
                        intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }
            else
            {
                pendingIntent = PendingIntent.getActivity(context, tAlarm.getAlarmID(j),
				        intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }

	    	pendingIntent.cancel();
	    }
		
	}
	
	//Permanently deletes all alarm intents for this alarm, and releases their IDs.
	public static void permanentlyDeleteAllAlarmsForAlarm(Context context,
			Alarm tAlarm) 
	{
		//start by one as need to clear every single intent id for every weekday
	    for (int j = 1; j<=Alarm.SNOOZE_ID_INDEX; j++)
	    {
	    	// Each release loads and saves the ID file, one round trip per slot; the ID is still
	    	// read from the alarm afterwards to build the matching PendingIntent.
	    	deleteAlarmId(context, tAlarm.getAlarmID(j));
			
			Intent intent;
            if(tAlarm.isAPebbleDailyOverview)
            {
                intent = new Intent(context, PDOReceiver.class);
            }
            else
            {
                intent = new Intent(context, AlarmReceiverActivity.class);
            }
            PendingIntent pendingIntent;

            if(tAlarm.isAPebbleDailyOverview)
            {
                pendingIntent = PendingIntent.getBroadcast(context, tAlarm.getAlarmID(j),
                        intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }
            else
            {
                pendingIntent = PendingIntent.getActivity(context, tAlarm.getAlarmID(j),
				        intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }

	    	pendingIntent.cancel();
	    }
	}

	/**
	 * Turns off one weekday and cancels only that weekday's PendingIntent; the other days keep
	 * ringing.
	 */
	public static void deleteSingleRepeatingAlarm(Context context, Alarm tAlarm, int day) 
	{
        tAlarm.setAlarmOnStatus(day, false);

        Intent intent;
        if(tAlarm.isAPebbleDailyOverview)
        {
            intent = new Intent(context, PDOReceiver.class);
        }
        else
        {
            intent = new Intent(context, AlarmReceiverActivity.class);
        }

        PendingIntent pendingIntent;

        if(tAlarm.isAPebbleDailyOverview)
        {
            pendingIntent = PendingIntent.getBroadcast(context, tAlarm.getAlarmID(day),
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        else
        {
            pendingIntent = PendingIntent.getActivity(context, tAlarm.getAlarmID(day),
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

		pendingIntent.cancel();
	}
	
	/**
	 * Clears the one-time on-status and cancels the one-time slot's PendingIntent; the IDs stay
	 * assigned for reuse.
	 */
	public static void deleteOneTimeAlarm(Context context, Alarm tAlarm) 
	{
        tAlarm.setAlarmOnStatus(Alarm.ONE_TIME_ALARM_ID_INDEX, false);

		Intent intent;
        if(tAlarm.isAPebbleDailyOverview)
        {
            intent = new Intent(context, PDOReceiver.class);
        }
        else
        {
            intent = new Intent(context, AlarmReceiverActivity.class);
        }

        PendingIntent pendingIntent;

        if(tAlarm.isAPebbleDailyOverview)
        {
            pendingIntent = PendingIntent.getBroadcast(context, tAlarm.getAlarmID(Alarm.ONE_TIME_ALARM_ID_INDEX),
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        else
        {
            pendingIntent = PendingIntent.getActivity(context, tAlarm.getAlarmID(Alarm.ONE_TIME_ALARM_ID_INDEX),
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

		pendingIntent.cancel();
	}

	/**
	 * Only the AlarmReceiverActivity form is rebuilt here, so this matches a snooze PendingIntent
	 * created for that activity.
	 */
	public static void deleteSnoozeAlarm(Context context, Alarm tAlarm)
	{
	    tAlarm.setIsSnoozing(false);

        Intent intent;
        intent = new Intent(context, AlarmReceiverActivity.class);

        PendingIntent pendingIntent;
        pendingIntent = PendingIntent.getActivity(context, tAlarm.getAlarmID(Alarm.SNOOZE_ID_INDEX), 
				intent, PendingIntent.FLAG_CANCEL_CURRENT);

		pendingIntent.cancel();
	}
	
	/**
	 * Cancels every slot and clears the snooze flag, then reschedules from the stored on-status;
	 * the create methods recompute trigger times from the current clock, so alarms land on the
	 * right wall-clock time after a daylight-saving or timezone change. Off alarms stay cancelled.
	 */
	public static void refactorAlarm(Context context, Alarm recAlarm)
	{
	    deleteAllAlarmIntentsForAlarm(context, recAlarm);
	    recAlarm.setIsSnoozing(false);
	    
        if(recAlarm.isOn)
        {
            // Repeating alarms use weekday slots 1..7; a one-time alarm is rebuilt only if its
            // one-time slot is still marked on.
            if(recAlarm.isRepeatingAlarm)
            {
                for (int j = 1; j<8; j++)
                {
                    if(recAlarm.getAlarmOnStatus(j))
                    {
                        createRepeatingAlarm(context, recAlarm, j);
                    }
                }
            }
            else if (recAlarm.getAlarmOnStatus(Alarm.ONE_TIME_ALARM_ID_INDEX))
            {
                createOneTimeAlarm(context, recAlarm);
            }
        }
	}

	public static void daylightSavingsTimeZoneRefactor(Context context)
	{
		ArrayList<Alarm> alarmList = FileIOService.loadAlarmListFromFile("savedalarms", context);
		
		for(int i=0;i<alarmList.size();i++)
		{
			//update for new daylight savings time, and or any new timezone changes.
			refactorAlarm(context, alarmList.get(i));
		}
	}
	
	/* 
	  	Schedules a daily broadcast that refactors all alarms for daylight savings time and
	  	timezone changes. Its request ID is kept in the shared preferences so the same
	  	PendingIntent is replaced on every call.
	*/
	public static void createRepeatingDaylightSavingsTimeZoneRefactorAlarm(
			Context context)
	{
	    
		// Example: called at 14:30, 02:00 today is already past, so the first trigger is 02:00
		// tomorrow; called at 01:00, it is 02:00 today.
		Date dat = new Date();//initializes to now
		Calendar cal_alarm = Calendar.getInstance();
		Calendar cal_now = Calendar.getInstance();
		cal_now.setTime(dat);
		cal_alarm.setTime(dat); 
		//set the alarm to ring at 0200 everyday
		cal_alarm.set(Calendar.HOUR_OF_DAY, 2);
		cal_alarm.set(Calendar.MINUTE, 0);
		cal_alarm.set(Calendar.SECOND, 0);
		
		//then check if the time is before the current time of day
		if (cal_alarm.before(cal_now))
		{
			//then set it to ring on the next day
			cal_alarm.add(Calendar.DATE, 1);
		}

		Intent intent = new Intent(context, DaylightSavingsRefactorReceiver.class);

		//the ID of this one alarm is saved as a shared preference
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The default is the unset marker; assigned IDs are at least 1, so a stored ID never
		// equals -99.
		int dsID = mySharedPreferences.getInt("dst_tz_id", DST_TZ_UNSET_ID);
	
		if(dsID == DST_TZ_UNSET_ID)	
		{	
			dsID = assignAlarmId(context);
			// commit() writes synchronously, so the ID is stored before the PendingIntent is built
			// and later calls reuse it.
			mySharedPreferences.edit().putInt("dst_tz_id", dsID).commit();
		}
		
		// The same request code and target on every call let FLAG_CANCEL_CURRENT replace the
		// previous daily refactor alarm instead of adding a second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 
				dsID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, cal_alarm.getTimeInMillis(),
				(AlarmManager.INTERVAL_DAY), pendingIntent);
	}

	/**
	 * Builds the label for a one-time alarm's next ring: the same day offset as
	 * createOneTimeAlarm, but a passed time is not rolled forward; then Snoozing, Tomorrow, Today
	 * or a weekday name is chosen in that priority.
	 */
	public static String getDayString(Alarm alarm) 
	{		
		Date dat = new Date();
		Calendar cal_alarm = Calendar.getInstance();
		Calendar cal_now = Calendar.getInstance();
		Calendar cal_tomorrow = Calendar.getInstance();
		// A fresh instance already holds the current time, so adding one day gives tomorrow's
		// weekday for the Tomorrow test.
		cal_tomorrow.add(Calendar.DAY_OF_WEEK, 1);
		cal_now.setTime(dat);
		cal_alarm.setTime(dat);
	    int offset = 0;

		if (alarm.oneTimeAlarmDay != Alarm.TODAY_DAY_NUMBER)
		{
			if (alarm.oneTimeAlarmDay >=  cal_now.get(Calendar.DAY_OF_WEEK) )
			{
				offset = alarm.oneTimeAlarmDay - cal_now.get(Calendar.DAY_OF_WEEK);
			}
			else
			{
				offset = alarm.oneTimeAlarmDay + (7-cal_now.get(Calendar.DAY_OF_WEEK));
			}
		}
		
		//sets the alarm time
		cal_alarm.set(Calendar.HOUR_OF_DAY, alarm.alarmHour);
		cal_alarm.set(Calendar.MINUTE, alarm.alarmMinutes);
		cal_alarm.set(Calendar.SECOND, 0);
		cal_alarm.add(Calendar.DATE, offset);

		String s;

		
		// Example: a today alarm at 07:00 read at 10:00 has offset 0 and a time before now, so it
		// shows Tomorrow; read at 06:00 it falls on today's weekday and shows Today.
		if(alarm.isSnoozing)
		{
			s = "Snoozing";
		}
		else if (cal_alarm.before(cal_now) || alarm.oneTimeAlarmDay == cal_tomorrow.get(Calendar.DAY_OF_WEEK))
		{
			s = "Tomorrow";
		}
		else if (cal_alarm.get(Calendar.DAY_OF_WEEK) == cal_now.get(Calendar.DAY_OF_WEEK))
		{
			s = "Today";
		}
		else
		{
			// Reached when the chosen weekday is neither today nor tomorrow, so the label is that
			// weekday; a value outside Calendar.SUNDAY to SATURDAY gives the error text.
			switch(alarm.oneTimeAlarmDay)
			{
			case Calendar.SUNDAY:
				s = "Sunday";
				break;
			case Calendar.MONDAY:
				s = "Monday";
				break;
			case Calendar.TUESDAY:
				s = "Tuesday";
				break;
			case Calendar.WEDNESDAY:
				s = "Wednesday";
				break;
			case Calendar.THURSDAY:
				s = "Thursday";
				break;
			case Calendar.FRIDAY:
				s = "Friday";
				break;
			case Calendar.SATURDAY:
				s = "Saturday";
				break;
			default:
				s = "day error!";
				break;
			}
		}
				
		return s;
	}

	/**
	 * True exactly when the day offset is 0, since offsets run 0..6 and only 0 lands on today's
	 * weekday; unlike createOneTimeAlarm, it does not check whether the time has already passed.
	 */
	public static Boolean isAlarmToday(Alarm alarm) 
	{		
		Date dat = new Date();
		Calendar cal_alarm = Calendar.getInstance();
		Calendar cal_now = Calendar.getInstance();
		cal_now.setTime(dat);
		cal_alarm.setTime(dat);
	    int offset = 0;

		if (alarm.oneTimeAlarmDay != Alarm.TODAY_DAY_NUMBER)
		{
			if (alarm.oneTimeAlarmDay >=  cal_now.get(Calendar.DAY_OF_WEEK) )
			{
				offset = alarm.oneTimeAlarmDay - cal_now.get(Calendar.DAY_OF_WEEK);
			}
			else
			{
				offset = alarm.oneTimeAlarmDay + (7-cal_now.get(Calendar.DAY_OF_WEEK));
			}
		}
		
		//sets the alarm time
		cal_alarm.set(Calendar.HOUR_OF_DAY, alarm.alarmHour);
		cal_alarm.set(Calendar.MINUTE, alarm.alarmMinutes);
		cal_alarm.set(Calendar.SECOND, 0);
		cal_alarm.add(Calendar.DATE, offset);
				
		if (cal_alarm.get(Calendar.DAY_OF_WEEK) == cal_now.get(Calendar.DAY_OF_WEEK))
			return true;
		else
			return false;
	}

	//Displays a short toast message with String input
	public static void triggerToastMessage(Context context, String m) 
	{
		Toast.makeText(context, m,
				Toast.LENGTH_SHORT).show();
	}


	/*
	 * Generates a random ID, regenerating it whenever it collides with an entry of the
	 * saved ID list, then adds it to that list and saves the list.
	 */
	protected static Integer assignAlarmId(Context context)
	{	
		// Reloads the persisted list so that IDs assigned or released by earlier calls are seen.
		alarmIDList = FileIOService.loadAlarmIDsFromFile(context);

		boolean exists = false;
		Random rand = new Random();
		// nextInt(Integer.MAX_VALUE) returns 0..MAX_VALUE-1, so after +1 every ID lies in
		// 1..Integer.MAX_VALUE and never matches the -99 unset marker.
		Integer id = rand.nextInt(Integer.MAX_VALUE)+1;

		do
		{
			Log.d(TAG, "This id exists");
			
			for(int i=0;i<alarmIDList.size();i++)
			{
				if (id.equals(alarmIDList.get(i)))
				{
					exists = true;
					id = rand.nextInt(Integer.MAX_VALUE)+1;
				}
				else
				{
					exists = false;
				}
			}
		}
		while(exists);
		
		// The new ID is added and saved before returning, so a second call in the same expression,
		// as in the watch-app constructors, reads it back from the file.
		alarmIDList.add(id);
		
		Log.d("Alarm Man Serv", "Assigned ID: "+id.toString()+" ID List now Size: "+String.valueOf(alarmIDList.size()));

	    FileIOService.saveAlarmIDsToFile(alarmIDList, context);
		
	    return id;
	}
	
	//deletes an ID number from the alarm ID list
	private static void deleteAlarmId(Context context, Integer id)
	{	
		// Passing an Integer object calls List.remove(Object), which drops the first equal
		// element; a plain int would be taken as an index instead. An ID not in the list leaves it
		// unchanged, and the file is saved either way.
		alarmIDList = FileIOService.loadAlarmIDsFromFile(context);

		alarmIDList.remove(id);

	    FileIOService.saveAlarmIDsToFile(alarmIDList, context);
	}
	
	/*
	 *  Started Timers
	 */
	public static void createTimerAlarm(Context context, MyTimer timer, 
			Boolean fullReset) 
	{
		// The timer's stored alarm ID is the request code, so a new call for the same timer
		// replaces its pending alarm.
		int id = timer.getTimerAlarmId();
		
		Date dat = new Date();//initializes to now
		Calendar cal_timer = Calendar.getInstance();
		cal_timer.setTime(dat); 

		
		// Trigger time is now plus either the full duration or a paused timer's remaining time,
		// passed through intValue(), so the amount must fit in int range; createTimerFromWatchApp
		// caps its durations below Integer.MAX_VALUE.
		if(fullReset)
			cal_timer.add(Calendar.MILLISECOND, timer.getTimerTimeInMilli().intValue());
		else //resuming a paused timer
			cal_timer.add(Calendar.MILLISECOND, timer.getPauseTimeRemaining().intValue());

		// Only the timer's id0 travels as an extra; it does not affect PendingIntent matching.
		Intent intent = new Intent(context, TimerReceiverActivity.class);
		intent.putExtra("timerId0", timer.getId0());

		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, 
				intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		//the full duration to go off once
		am.set(AlarmManager.RTC_WAKEUP,cal_timer.getTimeInMillis(),pendingIntent); 
	}
	
	public static void deleteTimerAlarm(Context context, MyTimer timer)
	{		
		for(int i=0;i<2;i++)
		{
			// Cancelling works by rebuilding a PendingIntent with the timer's request code and
			// TimerReceiverActivity as target.
			Intent intent = new Intent(context, TimerReceiverActivity.class);

			PendingIntent pendingIntent = PendingIntent.getActivity(context,timer.getTimerAlarmId(),
					intent, PendingIntent.FLAG_CANCEL_CURRENT);

			pendingIntent.cancel();
		}
	}
	
	//Permanently deletes the alarm intent for this timer, and releases its ID.
	public static void permanentlyDeleteTimerAlarm(Context context,
			MyTimer timer) 
	{	
		for(int i=0;i<2;i++)
		{
			// The ID is released from the persisted list, then used once more as the request code
			// to cancel the pending timer alarm.
			Integer tempId = timer.getTimerAlarmId();
			deleteAlarmId(context, tempId);
			Intent intent = new Intent(context, TimerReceiverActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, tempId,
			    intent, PendingIntent.FLAG_CANCEL_CURRENT);
			pendingIntent.cancel();
		}
	}
	
	/*
	 * End Timer Functionality
	 */
	
	protected static void createAllRepeatingAlarms(Context context, Alarm tAlarm)
	{
		//create 7 repeating alarms for one alarm
	    for (int i =1; i<8; i++)
	    {
			//-99 marks an ID that has not been assigned yet
			if(tAlarm.getAlarmID(i) == -99)
			{
				// Slots still holding the -99 marker get a fresh persisted ID; slots that already
				// have one keep it, so calling this again reuses existing request codes.
				tAlarm.setAlarmID(i, assignAlarmId(context));
			}
	    	
			// Turns on all seven weekdays whatever their earlier on-status, so the alarm rings
			// every day.
			tAlarm.setAlarmOnStatus(i, true);
	    	createRepeatingAlarm(context, tAlarm, i);

	    	Log.d(TAG, "Repeating alarm created for: "+tAlarm.getTitle());
	    }
	}

	/**
	 * Schedules every on alarm in the list from its stored slots, with the same branches as
	 * refactorAlarm but no cancel first; FLAG_CANCEL_CURRENT still makes each slot replace any
	 * PendingIntent already scheduled under its ID. Off alarms are skipped.
	 */
	public static void createAlarmsForAlarmArray(Context context,
			ArrayList<Alarm> alarmListRecd) 
	{

		for(int i=0;i<alarmListRecd.size();i++)
		{
			Alarm ta = alarmListRecd.get(i);
	    	
			//creates all alarms that are supposed to be ON
		    if(ta.isOn)
		    {
		    	if(ta.isRepeatingAlarm)
		    	{
		    		//this needs to be done for every single weekday if its a repeating alarm

		    		for (int j = 1; j<8; j++)
		    		{
		    			//if those days are toggled
		    			if(ta.getAlarmOnStatus(j))
		    				createRepeatingAlarm(context, ta, j);
		    		}
		    	}
		    	else if (ta.getAlarmOnStatus(Alarm.ONE_TIME_ALARM_ID_INDEX))
		    	{
		    		createOneTimeAlarm(context, ta);
		    	}
		    }
		}
		
	}

	 /***************Sort Functions*****************/
    public static ArrayList<Alarm> sortAlarmsByRingOrder(ArrayList<Alarm> alarmList)
    {
    	ArrayList<Alarm> oldAlarmList = new ArrayList<Alarm>(alarmList);
    	
    	ArrayList<Alarm> sortedSnoozingAlarmList = new ArrayList<Alarm>();
    	ArrayList<Alarm> sortedONAlarmList = new ArrayList<Alarm>();
    	ArrayList<Alarm> sortedOFFAlarmList = new ArrayList<Alarm>();
    	
    	// Repeated minimum selection: each pass takes the earliest remaining alarm by isBefore and
    	// removes it, so every bucket stays in ring order at a cost of about n squared
    	// comparisons.
    	do
    	{
    		// getNextOnOrOffAlarm returns null for an empty list, and this body runs before the
    		// size check, so the list passed in must hold at least one alarm;
    		// sortAndOrSaveAlarmList checks this before calling.
    		Alarm nextAlarm = getNextOnOrOffAlarm(oldAlarmList);
    		
    		if(nextAlarm.isOn)
    		{
    			// Snoozing only counts for on alarms; an off alarm goes to the off bucket even
    			// with its snooze flag set.
    			if(nextAlarm.isSnoozing)
    				sortedSnoozingAlarmList.add(nextAlarm);
    			else
    				sortedONAlarmList.add(nextAlarm);
    		}
    		else
    			sortedOFFAlarmList.add(nextAlarm);
       		
    		// Only the copy is emptied; the caller's list keeps its alarms.
    		oldAlarmList.remove(nextAlarm);
    	}
    	while (oldAlarmList.size() > 0);
    	
    	//snoozing alarms first, then ON alarms, then OFF alarms at the end of the list
    	for(int s = 0;s<sortedONAlarmList.size();s++)
    		sortedSnoozingAlarmList.add(sortedONAlarmList.get(s));
    	for(int j = 0;j<sortedOFFAlarmList.size();j++)
    		sortedSnoozingAlarmList.add(sortedOFFAlarmList.get(j));
    	
    	return sortedSnoozingAlarmList;
    }
    
    /**
     * Linear scan for the earliest alarm by isBefore, whatever its on, off or snooze state. The
     * candidate changes only when isBefore puts a later entry first, so if it orders neither of
     * two alarms first, the one earlier in the list is kept. Returns null for an empty list.
     */
    private static Alarm getNextOnOrOffAlarm(ArrayList<Alarm> alarmList)
    {
    	Alarm nextAlarm = null;

    	if(!alarmList.isEmpty())
    		nextAlarm = alarmList.get(0);

    	if(alarmList.size()>1)
    	{
	    	for (int i = 1; i<alarmList.size(); i++)
	    	{
	    		if (alarmList.get(i).isBefore(nextAlarm))
	    			nextAlarm = alarmList.get(i);  		
	    	}
    	}

    	
    	return nextAlarm;
    }
    
    //returns the alarm that will ring next.
    public static Alarm getNextAlarm(ArrayList<Alarm> alarmList)
    {
    	// Returns the earliest on, non-snoozing alarm, or null if none exists. The first loop
    	// seeds the candidate with the first qualifying entry, and the second compares only the
    	// entries after it. Example: for off A at 06:00, on B at 08:00 and on C at 07:00, B is the
    	// seed and C replaces it.
    	Alarm nextAlarm = null;
    	int firstIndex = -1;
    	if(!alarmList.isEmpty())
    	{
	    	for (int i =0; i<alarmList.size(); i++)
	    	{
	            if (alarmList.get(i).isOn && !alarmList.get(i).isSnoozing)
	            {
	            	nextAlarm = alarmList.get(i);
	            	firstIndex = i;
	            	break;
	            }
	    	}
	    	if(firstIndex != -1)
	    	{
		    	for (int i = firstIndex; i<alarmList.size(); i++)
		    	{
		    		if(i!=firstIndex)
		    		{
		        		if (alarmList.get(i).isBefore(nextAlarm) && alarmList.get(i).isOn && !alarmList.get(i).isSnoozing)
		        			nextAlarm = alarmList.get(i);
		    		}
		    	}
	    	}
    	}
    	return nextAlarm;
    }

	public static Alarm getNextAlarm(Context cont)
	{
		// Same selection as the list overload, run on a fresh load of the saved alarms.
		ArrayList<Alarm> alarmList = FileIOService.loadAlarmListFromFile("savedalarms", cont);
		Alarm nextAlarm = null;
    	int firstIndex = -1;
    	if(!alarmList.isEmpty())
    	{
	    	for (int i =0; i<alarmList.size(); i++)
	    	{
	            if (alarmList.get(i).isOn && !alarmList.get(i).isSnoozing)
	            {
	            	nextAlarm = alarmList.get(i);
	            	firstIndex = i;
	            	break;
	            }
	    	}
	    	if(firstIndex != -1)
	    	{
		    	for (int i = firstIndex; i<alarmList.size(); i++)
		    	{
		    		if(i!=firstIndex)
		    		{
		        		if (alarmList.get(i).isBefore(nextAlarm) && alarmList.get(i).isOn && !alarmList.get(i).isSnoozing)
		        			nextAlarm = alarmList.get(i);
		    		}
		    	}
	    	}
    	}
    	return nextAlarm;
	}
    
	/**
	 * Counts alarms whose meetsUserTimeCoverage holds for this context; an empty list gives 0.
	 */
	public static int getNumberOfAlarmsThatMeetPDOTimeCoverage(Context cont, ArrayList<Alarm> alarmList)
	{
		int num = 0;

		for(int i = 0;i<alarmList.size();i++)
		{
			if(alarmList.get(i).meetsUserTimeCoverage(cont))
				num++;
		}
		return num;
	}
    
    /**
     * Counts entries whose isToday holds; isTomorrow is counted the same way below.
     */
    public static int getNumberOfTodayAlarms(ArrayList<Alarm> alarmList)
    {
    	int num = 0;
    	
    	for(int i = 0;i<alarmList.size();i++)
    	{
    		if (alarmList.get(i).isToday())
    		{
    			num = num + 1;
    		}
    	}
    	
    	return num;
    }
    public static int getNumberOfTomorrowAlarms(ArrayList<Alarm> alarmList)
    {
    	int num = 0;
    	
    	for(int i = 0;i<alarmList.size();i++)
    	{
    		if (alarmList.get(i).isTomorrow())
    		{
    			num = num + 1;
    		}
    	}
    	
    	return num;
    }
        
    //counter to keep track of how many alarms and timers are ringing
    public static void addRingingAlarmOrTimer(Context cont)
    {    
    	// The count is stored as a string, so it is parsed and written back as text; a stored
    	// value that is not a whole number makes parseInt throw NumberFormatException. Example:
    	// "2" becomes "3".
    	SharedPreferences mySharedPreferences = 
                PreferenceManager.getDefaultSharedPreferences(cont);
	    int numRinging = Integer.parseInt(mySharedPreferences.getString("numRingActive", "0"));

	    numRinging++;
	    
	    mySharedPreferences.edit().putString("numRingActive", String.valueOf(numRinging)).commit();
    }
    
    public static void removeRingingAlarmOrTimer(Context cont)
    {    
    	SharedPreferences mySharedPreferences = 
                PreferenceManager.getDefaultSharedPreferences(cont);
	    int numRinging = Integer.parseInt(mySharedPreferences.getString("numRingActive", "0"));
	    
	    // No floor is applied, so the count can go below 0 until clearNumberRingingAlarmsAndTimers
	    // resets it.
	    numRinging--;
	    
	    mySharedPreferences.edit().putString("numRingActive", String.valueOf(numRinging)).commit();
    }
    
        
    //resets the number ringing to 0
    public static void clearNumberRingingAlarmsAndTimers(Context cont)
    {    
    	SharedPreferences mySharedPreferences = 
                PreferenceManager.getDefaultSharedPreferences(cont);
	    Integer.parseInt(mySharedPreferences.getString("numRingActive", "0"));
	    
	    int numRinging = 0;
	    
	    mySharedPreferences.edit().putString("numRingActive", String.valueOf(numRinging)).commit();
    }

    
    public static int getNumberRingingAlarmsAndTimers(Context cont)
    {   
    	SharedPreferences mySharedPreferences = 
                PreferenceManager.getDefaultSharedPreferences(cont);
	    // A missing key reads as 0.
	    int numRinging = Integer.parseInt(mySharedPreferences.getString("numRingActive", "0"));
	    
	    return numRinging;
    }
    
    public static void sendNextAlarmToWatchApp(Context cont)
    {
	    // Reads the saved list rather than an in-memory one, so the watch sees only what has been
	    // written to file.
	    ArrayList<Alarm> alarmList = FileIOService.loadAlarmListFromFile("savedalarms", cont);
	    
	    Alarm al = getNextAlarm(alarmList);
	    
	    if(al != null)
	    {
	    	// Message layout: time until ringing, a blank line, then clock time, next-day label
	    	// and title; with no on, non-snoozing alarm the watch gets No Alarms instead.
	    	PebbleNotificationManager.sendNextAlarmDataToWatch(cont,"In "+al.getDaysHoursMinutesString()
	    			+"\n"+"\n"+"At "+al.getTimeString(cont)+" "+al.getNextDayString()+": "+al.getTitle());
	    }
	    else	
	    	PebbleNotificationManager.sendNextAlarmDataToWatch(cont,"No Alarms");
    }

	public static boolean isUserSnoozing(Context context) 
	{
		boolean isSnoozing;
	    // Any alarm with the snooze flag counts, whether or not it is on; the loop stops at the
	    // first one found.
	    ArrayList<Alarm> alarmList = FileIOService.loadAlarmListFromFile("savedalarms", context);
	    
	    isSnoozing = false;
	    
	    for(int i = 0; i<alarmList.size(); i++)
	    {
	    	if(alarmList.get(i).isSnoozing)
	    	{
	    		isSnoozing = true;
	    		break;
	    	}
	    }
	    
		return isSnoozing;
	}
	
	  /* Repurposed half of the sort alarms by ring order function for a new get next snoozing alarm function
	    */
	    public static ArrayList<Alarm> getSortedSnoozingAlarmList(Context context)
	    {
	    	// Same repeated-minimum selection as sortAlarmsByRingOrder, keeping only on, snoozing
	    	// alarms, so the result is in ring order; the saved list must not be empty, since an
	    	// empty one reaches nextAlarm.isOn with null.
	    	ArrayList<Alarm> oldAlarmList = FileIOService.loadAlarmListFromFile("savedalarms", context);
	    	
	    	ArrayList<Alarm> sortedSnoozingAlarmList = new ArrayList<Alarm>();

	    	do
	    	{
	    		Alarm nextAlarm = getNextOnOrOffAlarm(oldAlarmList);
	    		
	    		if(nextAlarm.isOn && nextAlarm.isSnoozing)
	    		{
	    			sortedSnoozingAlarmList.add(nextAlarm);
	    		}	    		
	    		oldAlarmList.remove(nextAlarm);
	    	}
	    	while (oldAlarmList.size() > 0);
	    	
	    	return sortedSnoozingAlarmList;
	    }
	    
	    public static Alarm getNextSnoozingAlarm(Context context)
	    {
	    	// Throws IndexOutOfBoundsException when no alarm is both on and snoozing, so callers
	    	// need at least one such alarm.
	    	return getSortedSnoozingAlarmList(context).get(0);
	    }

	protected static void sortAndOrSaveAlarmList(Context context, ArrayList<Alarm> alarmList)
	{
		//sorts only a non-empty list, and only if auto sorting is enabled
	    if(!alarmList.isEmpty() && PreferenceManager.getDefaultSharedPreferences(context)
	    		.getBoolean("auto_sort_alarms", true))
	    {
	    	// The sort returns a new list, so the reassignment has to come before the save.
	    	alarmList = sortAlarmsByRingOrder(alarmList);
	    }
	    
	    // A FileNotFoundException is printed and not rethrown, so callers cannot tell that the
	    // save failed.
	    try {
		    FileIOService.saveAlarmListToFile("savedalarms", alarmList, context);
		} 
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds a one-time alarm from the watch values, or a repeating one, schedules it, then saves
	 * the list, refreshes the notification and list, and sends an alert to the watch.
	 */
	public static void createAlarmFromWatchApp(Context context, Integer hour,
			Integer minute, Integer frequency, Integer day) {
		
	    ArrayList<Alarm> alarmList = FileIOService.loadAlarmListFromFile("savedalarms", context);

		    // Two fresh IDs are drawn from the persisted ID list for the new alarm.
		    Alarm tempAlarm = new Alarm(watchAppAlarmTitle, 
		    		hour, minute, assignAlarmId(context), assignAlarmId(context), Alarm.ALARM_CATEGORY, day, false);
		    
		    if(frequency == REPEATING)
		    {
		    	// A repeating alarm ignores the chosen day and rings on all seven weekdays through
		    	// createAllRepeatingAlarms.
		    	tempAlarm.isRepeatingAlarm = true;
		    	tempAlarm.setOneTimeAlarmDay(Alarm.TODAY_DAY_NUMBER);
		    }
		    
		    alarmList.add(tempAlarm);
	    
		    // Scheduling comes before the save because the create methods set on-status on
		    // tempAlarm, the same object held in alarmList, so the saved state matches what was
		    // scheduled.
		    if(tempAlarm.isRepeatingAlarm)
		    	createAllRepeatingAlarms(context, tempAlarm);
			else
				createOneTimeAlarm(context, tempAlarm);
		    
	    triggerToastMessage(context, "Alarm will ring "+AlarmManagementService.getDayString(tempAlarm)+" at "+tempAlarm.getTimeString(context));

		sortAndOrSaveAlarmList(context, alarmList);
        
        //Does a refresh only on the notification.
        NotificationService.createNotification(alarmList, context);

        // Sent after the save, so the file already holds the new alarm when the refresh broadcast
        // goes out.
        Intent j= new Intent("ca.garbenia.simplyalarmholo.REFRESH_ALARM_LIST");
		context.sendBroadcast(j);
        
		String msg;
		
		if(frequency == REPEATING)
		{
			msg = "Repeating alarm set for "+tempAlarm.getTimeString(context);
					
		}
		else {
			msg = "Alarm will ring " + tempAlarm.getNextDayString() + " at " + tempAlarm.getTimeString(context) + "\nIn " + tempAlarm.getDaysHoursMinutesString();
		}
		
		PebbleNotificationManager.sendAlertToPebble(context, "Alarm Created", msg);
		
	}


	/**
	 * The timer work runs on a Handler delay; new Handler() binds to the calling thread's Looper,
	 * so this must be called on a thread that has one, such as the main thread.
	 */
	public static void createTimerFromWatchApp(
			final Context context, final Integer thour,
			final Integer tminute, final Integer tsecond, 
			final Integer tfrequency, final Integer tstartNow) {
		
		Runnable addTimerRunnable = new Runnable() {
			@Override
			public void run() {
				
				ArrayList<MyTimer> timerList = FileIOService.loadTimerListFromFile("savedtimers", context);
	
				// Hours are converted at 3,600,000 ms each; minutes and seconds use the MConstants
				// units.
				Long timeInMilli = (long) ( (thour*3600000)+(tminute*MConstants.MINUTE)+(tsecond*MConstants.SECOND)); 
	
				// Capped just below Integer.MAX_VALUE because createTimerAlarm passes durations
				// through intValue().
				if (timeInMilli > Integer.MAX_VALUE) {
					timeInMilli = (long) (Integer.MAX_VALUE-1);
				}
	
				MyTimer tempMyTimer = new MyTimer(
						"Watch Set Timer",
						timeInMilli,
						AlarmManagementService.assignAlarmId(context),
						AlarmManagementService.assignAlarmId(context));
	
				// A frequency of 1 makes an interval timer; any other value makes a single-run
				// one.
				if (tfrequency == 1) {
					tempMyTimer.setIsIntervalState(true);
				}
				else {
					tempMyTimer.setIsIntervalState(false);
				}
	
				// A start flag of 0 starts the timer now; createTimerAlarm gets fullReset false,
				// so it schedules from getPauseTimeRemaining rather than the full duration.
				if (tstartNow == 0) {
					//start the timer and create the timer alarm
					tempMyTimer.startTimer();
					AlarmManagementService.createTimerAlarm(context, tempMyTimer, false);
				}
	
				timerList.add(tempMyTimer);
	
				// sortTimerList empties the list it is given, so its result must be reassigned as
				// here.
				if(Preferences.getAutoSortTimers(context))
		        {
					timerList = AlarmManagementService.sortTimerList(context, timerList);	
		        }
				
				//Should save timer changes to file
				FileIOService.saveTimerListToFile("savedtimers", timerList, context);

		        Intent j = new Intent("ca.garbenia.simplyalarmholo.REFRESH_TIMER_LIST");
				context.sendBroadcast(j);

				// Alert text example: the remaining-time display followed by " repeating timer is
				// running."
				String freq="";
				if (tfrequency == 1){
					freq = " repeating";
				}
				String sN="";
				if (tstartNow == 0) {
					sN = "running.";
				}
				else {
					sN = "waiting for you to start it.";
				}
				
				PebbleNotificationManager.sendAlertToPebble(context, "Timer Created", 
						tempMyTimer.getMyTimerRemainingTimeDisplay()+freq+" timer is "+sN);


			}
		};
        
		//Asks for the current timer list to be saved before the new timer is added.
		Intent i = new Intent("ca.garbenia.simplyalarmholo.SAVE_TIMER_LIST");
		context.sendBroadcast(i);
		
		//Needs the 1 second runnable delay to ensure that the timer list is saved
		//before it is loaded here.
		new Handler().postDelayed(addTimerRunnable, MConstants.SECOND);
		
	}
	
	/**
	 * Orders timers by ascending remaining paused time, active ones first, then inactive. oldList
	 * is the caller's own list, not a copy, so it is empty on return and only the returned list
	 * holds the timers. The loop body runs before the size check, so at least one timer is
	 * required.
	 */
	public static ArrayList<MyTimer> sortTimerList(Context context, ArrayList<MyTimer> timers) {
		
		ArrayList<MyTimer> oldList = timers;
    	
    	ArrayList<MyTimer> sortedONTimers= new ArrayList<MyTimer>();
    	ArrayList<MyTimer> sortedOFFTimers = new ArrayList<MyTimer>();
    	
    	do
    	{
    		MyTimer nextTimer = getNextOnOrOffTimer(oldList);
    		
    		if(nextTimer.getIsActive())
    		{
    			sortedONTimers.add(nextTimer);
    		}
    		else
    			sortedOFFTimers.add(nextTimer);
       		
    		oldList.remove(nextTimer);
    	}
    	while (oldList.size() > 0);

    	for(int j = 0;j<sortedOFFTimers.size();j++)
    		sortedONTimers.add(sortedOFFTimers.get(j));
    	
    	return sortedONTimers;
		
	}
	/**
	 * Returns the timer with the smallest getPauseTimeRemaining; on ties the earlier one is kept,
	 * since only a strictly smaller value replaces it. Returns null for an empty list.
	 */
	private static MyTimer getNextOnOrOffTimer(ArrayList<MyTimer> oldList) {
		
		MyTimer nextTimer = null;
    	
    	if(!oldList.isEmpty())
    		nextTimer = oldList.get(0);
    	
    	if(oldList.size()>1)
    	{
	    	for (int i = 1; i<oldList.size(); i++)
	    	{
	    		if (oldList.get(i).getPauseTimeRemaining() < nextTimer.getPauseTimeRemaining())
	    			nextTimer = oldList.get(i);	    	
	    	}
    	}
    	
    	return nextTimer;
	}
	

}
