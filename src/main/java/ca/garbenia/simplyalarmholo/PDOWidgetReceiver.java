/*
 * Handles the overview button broadcast from the widget and notifications: it loads the saved
 * alarms and timers from their files and sends them through PebbleNotificationManager, without
 * changing any list or sending a change broadcast.
 */
package ca.garbenia.simplyalarmholo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

public class PDOWidgetReceiver extends BroadcastReceiver {
	public static final String SAVED_TIMERS = "savedtimers";
	private static final String SAVED_ALARMS = "savedalarms";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("PDO Receiver", "Started the PDO Receiver");
		
		ArrayList<Alarm> alarmList = FileIOService.loadAlarmListFromFile(SAVED_ALARMS, context);
		
		ArrayList<MyTimer> timerList = FileIOService.loadTimerListFromFile(SAVED_TIMERS, context);
		
		PebbleNotificationManager.sendAlarmAndTimerPDO(alarmList, timerList, context);
	}
}
