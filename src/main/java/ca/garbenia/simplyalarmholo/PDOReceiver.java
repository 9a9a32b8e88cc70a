/*
 * Handles a broadcast for an overview alarm: it loads the saved alarms, the overview alarm list
 * and the timers from their files and sends them through PebbleNotificationManager. When the
 * intent marks a one-time alarm, the matching overview entry is then deleted or switched off,
 * depending on the "delete_one_time_alarms" preference, and the overview list is saved. It always
 * ends by broadcasting RECEIVER_ACTION. The fields hold state for one onReceive call and are set
 * before use.
 */
package ca.garbenia.simplyalarmholo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class PDOReceiver extends BroadcastReceiver {
	/**
	 * Sent at the end of every onReceive so that listeners reload the changed lists.
	 */
	static final String RECEIVER_ACTION = "ca.garbenia.simplyalarmholo.DATA_SET_CHANGED";
	public static final String SAVED_TIMERS = "savedtimers";
	private static final String SAVED_ALARMS = "savedalarms";
	private static final String PDO_ALARMS = "savedpebbledailyoverviews";
	
	private int alarmID, alarmIdIndex;
	private Context context;
	Boolean deleteOneTimeAlarms;
	PebbleNotificationManager pnm;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("PDO Receiver", "Started the PDO Receiver");
		this.context = context;
		loadPreferences();
		
		// When the extras are missing, these fixed defaults are used instead.
		alarmID = intent.getIntExtra("id", 997);
		alarmIdIndex = intent.getIntExtra("alarmIdIndex", 998);
		
		ArrayList<Alarm> alarmList = FileIOService.loadAlarmListFromFile(SAVED_ALARMS, context);
		
		ArrayList<Alarm> pdoList = FileIOService.loadAlarmListFromFile(PDO_ALARMS, context);
		
		ArrayList<MyTimer> timerList = FileIOService.loadTimerListFromFile(SAVED_TIMERS, context);
		
		PebbleNotificationManager.sendAlarmAndTimerPDO(alarmList, timerList, context);
		
		// Only one-time entries are changed; other id indexes just get the overview sent.
		if(alarmIdIndex == Alarm.ONE_TIME_ALARM_ID_INDEX){
			for(int i=0; i<pdoList.size(); i++){
				Log.d("PDO RECEIVER", "for loop i = " + String.valueOf(i) + " has id: " + String.valueOf(pdoList.get(i).getAlarmID(Alarm.ONE_TIME_ALARM_ID_INDEX)));
				if(pdoList.get(i).getAlarmID(Alarm.ONE_TIME_ALARM_ID_INDEX)==alarmID){
					Log.d("PDO RECEIVER", "Found a match for alarm");
					if(deleteOneTimeAlarms){
						Log.d("PDO Receiver", "Deleting One Time PDO Alarm");
						AlarmManagementService.permanentlyDeleteAllAlarmsForAlarm(context, pdoList.get(i));
						// Removing at i is safe here because the loop breaks right after, so no
						// shifted index is visited.
						pdoList.remove(i);
						Log.d("PDO Receiver", "PDO Lis not has size: " + String.valueOf(pdoList.size()));
					} else {
						pdoList.get(i).setIsOnStatus(false);
					}
					try {
						// The save happens only when a match is found; a save failure is only
						// printed, and the broadcast below still goes out.
						FileIOService.saveAlarmListToFile(PDO_ALARMS, pdoList, context);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					break;
				}	
			}
		}
		
		Intent i = new Intent(RECEIVER_ACTION);
		context.sendBroadcast(i);
	}


	private void loadPreferences(){
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.deleteOneTimeAlarms = mySharedPreferences.getBoolean("delete_one_time_alarms", false);
	}
	
}
