/*
 * Decides, from the default SharedPreferences, whether to show a notification about the next
 * alarm, a general ongoing summary notification, or none. createNotification is the entry point;
 * it finds the next alarm, checks it against the chosen time window, and then calls
 * createNormalNotification or createPersistentNotification, or only cancelNotification. Both
 * notifications are posted under id 0, so each replaces the other. Both carry a big-text list
 * built by appendOnAlarms and the same Alarm, Timer and Overview actions.
 */
package ca.garbenia.simplyalarmholo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;

public class NotificationService {
	/**
	 * Codes for the "notification_option" preference, compared by equals against the parsed string
	 * value.
	 */
	private static Integer TODAY = 0;
	private static Integer TODAY_AND_TOMORROW = 1;
	private static Integer ALL = 2;
	private static Integer TWELVE_HOURS = 3;
	
	public static void createNotification(ArrayList<Alarm> alarmList, Context context){
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean nextAlarmNotification = mySharedPreferences.getBoolean("next_alarm_notification", true);
		boolean persistentNotification = mySharedPreferences.getBoolean("persistent_notification", true);
		boolean showAlarmsInPersistentNotification = mySharedPreferences.getBoolean("show_alarms_in_persistent_notification", true);
		// The preference is stored as a string and parsed, so a non-numeric value makes parseInt
		// throw; the default "2" matches ALL.
		Integer alarmTimeCoverageOption = 	Integer.parseInt(mySharedPreferences.getString("notification_option", "2"));
		
		boolean nextAMeetsUserPref = false;
		Alarm nextAlarm = AlarmManagementService.getNextAlarm(alarmList);
		
		//need to check if the user preference option is met
		if(nextAlarm!=null){
			// A parsed value outside 0 to 3 matches no branch and leaves nextAMeetsUserPref false.
			if(alarmTimeCoverageOption.equals(TWELVE_HOURS)){
				if(nextAlarm.isInNextXHours(12))
					nextAMeetsUserPref=true;
			} else if(alarmTimeCoverageOption.equals(TODAY)){
				if(nextAlarm.isToday()){
					nextAMeetsUserPref=true;
				}
			} else if(alarmTimeCoverageOption.equals(TODAY_AND_TOMORROW)){
				if(nextAlarm.isTodayOrTomorrow()){
					nextAMeetsUserPref=true;
				}
			} else if(alarmTimeCoverageOption.equals(ALL)){
				nextAMeetsUserPref=true;
			}
		}
		
		// Example: with option "0" and the next alarm tomorrow, isToday fails, so the persistent
		// notification is shown if enabled, otherwise everything is cancelled.
		if(nextAlarmNotification){
			if(nextAlarm!=null && nextAMeetsUserPref){
				// No cancel is needed first because notify with id 0 replaces whichever
				// notification currently has that id.
				createNormalNotification(context, alarmList, nextAlarm);
			} else if (persistentNotification){
				//cancel and display persistent notification
				cancelNotification(context);
				createPersistentNotification(context, alarmList, showAlarmsInPersistentNotification);
			} else {
				cancelNotification(context);
			}
		} else if(persistentNotification){
			cancelNotification(context);
			createPersistentNotification(context, alarmList, showAlarmsInPersistentNotification);
		} else {
			cancelNotification(context);
		}
	}
	
	/**
	 * cancelAll removes every notification this app has posted, not only id 0.
	 */
	public static void cancelNotification(Context context){
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
	
	private static void createPersistentNotification(Context context, ArrayList<Alarm> alarmList, boolean showAlarms){
		// Below Jelly Bean nothing is posted; both callers cancel first, so no notification
		// remains on those versions.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Intent addAlarmIntent = new Intent(context, MainActivity.class);
			addAlarmIntent.setAction("ca.garbenia.simplyalarmholo.ADD_ALARM_ACTION");
			// Add-alarm and the content intent both use request code 0 for MainActivity but differ
			// by action, so they stay separate PendingIntents.
			PendingIntent addAlarmPendingIntent = PendingIntent.getActivity(context, 0, addAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			Intent addTimerIntent = new Intent(context, MainActivity.class);
			addTimerIntent.setAction("ca.garbenia.simplyalarmholo.ADD_TIMER_ACTION");
			// Request code 1 with FLAG_UPDATE_CURRENT keeps the timer PendingIntent shared with
			// the widget rather than replacing it.
			PendingIntent addTimerPendingIntent = PendingIntent.getActivity(context, 1, addTimerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent pdoIntent = new Intent(context, PDOWidgetReceiver.class);
			PendingIntent pdoPendingIntent = PendingIntent.getBroadcast(context, 0, pdoIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			StringBuilder bigTextAlarmString = new StringBuilder();
			// With showAlarms false the expanded text is empty.
			if(showAlarms){
				appendOnAlarms(bigTextAlarmString, alarmList, context);
			}

			Intent resultIntent = new Intent(context, MainActivity.class);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);

			// setOngoing keeps the user from swiping the notification away.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext())
			.setOngoing(true)
			.setSmallIcon(R.drawable.ic_stat_app_icon)
			.setContentTitle("Simply Alarm")
			.setContentText("Expand for more information")
			.setContentIntent(resultPendingIntent)
			.setStyle(
					new NotificationCompat.BigTextStyle()
					.setBigContentTitle("Simply Alarm")
					.bigText(bigTextAlarmString.toString()))
					.addAction(R.drawable.ic_stat_add_alarm, "Alarm" ,addAlarmPendingIntent)
					.addAction(R.drawable.ic_stat_add_timer, "Timer" ,addTimerPendingIntent)
					.addAction(R.drawable.ic_stat_pebble_overview, "Overview" ,pdoPendingIntent);

			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(0, mBuilder.build());
		}
	}
	
	/**
	 * Lists the alarms that are on under "Next Alarm:"; the "Subsequent" header comes before the
	 * second of them.
	 */
	private static void appendOnAlarms(StringBuilder bigTextAlarmString, ArrayList<Alarm> alarmList, Context context){
		// Trace for [off A, on B, on C]: index 0 writes "Next Alarm:" even though A is off, B is
		// listed, then C, as the second on alarm, is preceded by the "Subsequent" header. If every
		// alarm is off, only the first header is written; an empty list writes nothing.
		int listed = 0;
		for (int i=0; i<alarmList.size(); i++){
			if (i==0) bigTextAlarmString.append("Next Alarm:\n");
			else if (listed==1 && alarmList.get(i).getIsOnStatus()){
				bigTextAlarmString.append("\nSubsequent Alarm(s):\n");
			}
			if(alarmList.get(i).getIsOnStatus()){
				bigTextAlarmString.append(alarmList.get(i).getTitle() + ": " + alarmList.get(i).getNextDayString() + " at " + alarmList.get(i).getTimeString(context) + "\n");
				listed++;
			}
		}
	}

	private static void createNormalNotification(Context context, ArrayList<Alarm> alarmList, Alarm nextAlarm){
		Intent addAlarmIntent = new Intent(context, MainActivity.class);
		addAlarmIntent.setAction("ca.garbenia.simplyalarmholo.ADD_ALARM_ACTION");
		PendingIntent addAlarmPendingIntent = PendingIntent.getActivity(context, 0, addAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		Intent addTimerIntent = new Intent(context, MainActivity.class);
		addTimerIntent.setAction("ca.garbenia.simplyalarmholo.ADD_TIMER_ACTION");
		// This timer PendingIntent uses request code 0 with FLAG_CANCEL_CURRENT, unlike the code 1
		// used in the persistent notification and the widget, so it is a separate PendingIntent.
		PendingIntent addTimerPendingIntent = PendingIntent.getActivity(context, 0, addTimerIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		Intent pdoIntent = new Intent(context, PDOWidgetReceiver.class);
		PendingIntent pdoPendingIntent = PendingIntent.getBroadcast(context, 0, pdoIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		StringBuilder bigTextAlarmString = new StringBuilder();
		appendOnAlarms(bigTextAlarmString, alarmList, context);
		
		//set notification icon based on type of alarm
		int iconNum;
		// Category constants are compared with ==; an unrecognised category falls back to the
		// standard alarm icon.
		if(nextAlarm.alarmCategory==Alarm.ALARM_CATEGORY){
			iconNum = R.drawable.ic_stat_sah_noti_icon;
		} else if(nextAlarm.alarmCategory==Alarm.NAP_CATEGORY){
			iconNum = R.drawable.ic_stat_zzzz_noti;
		} else if (nextAlarm.alarmCategory==Alarm.TASK_CATEGORY){
			iconNum = R.drawable.ic_stat_task_noti;
		} else iconNum = R.drawable.ic_stat_sah_noti_icon;
		
		Intent resultIntent = new Intent(context, MainActivity.class);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext())
		.setOngoing(true)
		.setSmallIcon(iconNum)
		.setContentTitle(nextAlarm.getTitle())
		.setContentText(nextAlarm.getNextDayString() + " at " + nextAlarm.getTimeString(context))
		.setContentIntent(resultPendingIntent)
		.setStyle(
				new NotificationCompat.BigTextStyle()
				.setBigContentTitle("Simply Alarm")
				.bigText(bigTextAlarmString.toString()))
				.addAction(R.drawable.ic_stat_add_alarm, "Alarm" ,addAlarmPendingIntent)
				.addAction(R.drawable.ic_stat_add_timer, "Timer" ,addTimerPendingIntent)
				.addAction(R.drawable.ic_stat_pebble_overview, "Overview" ,pdoPendingIntent);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(0, mBuilder.build());
	}

	
}
