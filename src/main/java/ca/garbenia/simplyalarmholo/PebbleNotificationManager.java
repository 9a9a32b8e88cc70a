package ca.garbenia.simplyalarmholo;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds plain-text overviews of alarms and timers and talks to the Pebble: system notifications,
 * plus start, stop and data messages for the watch app and other watch apps.
 */
public class PebbleNotificationManager {

    // The Pebble APP messaging actions constants
    private static final String PEBBLE_ALERT = "PEBBLE_ALERT";


    // Sends an overview of today's, tomorrow's and later alarms
    // for the time window that the user chose
    public static void sendAlarmOverviewToPebble(ArrayList<Alarm> alarmList, Context context) {

        // The text depends on the "pebble_overview_option" preference, which sets how far ahead
        // alarms are listed.
        String pdoString = getAlarmOverviewString(alarmList, context);

        sendAlertToPebble(context, "Simply Alarm", pdoString);

    }

    public static void sendTimersRunningOverviewToPebble(ArrayList<MyTimer> timerList, Context context) {

        String pdoString = getTimersRunningString(timerList, context);

        sendAlertToPebble(context, "Simply Alarm", pdoString);

    }

    public static void sendAlarmAndTimerPDO(ArrayList<Alarm> alarmList, ArrayList<MyTimer> timerList, Context context) {

        // The alarm part ends with "\n" whenever it lists alarms, so this joining newline leaves a
        // blank line before the timer part.
        String pdoString = getAlarmOverviewString(alarmList,context) + "\n" + getTimersRunningString(timerList,context);

        sendAlertToPebble(context, "Simply Alarm", pdoString);

    }


    private static String getAlarmOverviewString(ArrayList<Alarm> alarmList, Context context) {
        StringBuilder pdoString = new StringBuilder();
        // The preference is stored as a string, default "1". A non-numeric value makes parseInt
        // throw NumberFormatException.
        Integer timeCoverage = Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("pebble_overview_option", "1"));

        // Algorithm to get info for the Pebble Notification Overview
        //
        // If there is an alarm today:
        //    Add a "Today" heading,
        //    List times and titles of todays alarms
        //
        if (AlarmManagementService.getNumberOfTodayAlarms(alarmList) > 0) {
            // Today's alarms are listed whatever the coverage setting is. Only the later sections
            // depend on timeCoverage.
            pdoString.append("Today:\n");

            for (int j = 0; j < alarmList.size(); j++) {
                if (alarmList.get(j).isToday()) {
                    pdoString.append("-" + alarmList.get(j).getTitle() + ": "
                            + alarmList.get(j).getTimeString(context) + "\n");
                }
            }
        }



        //
        // If there is an alarm tomorrow and the user wants tomorrow covered:
        //    Add a "Tomorrow" heading,
        //    list times and titles of tomorrows alarms
        // else
        //    skip this part and go to third
        //
        if ((AlarmManagementService.getNumberOfTomorrowAlarms(alarmList) > 0)
                && (timeCoverage >= Alarm.TODAY_AND_TOMORROW)) {
            // The >= checks assume the coverage levels are ordered, with each higher level also
            // including the shorter windows.
            pdoString.append("Tomorrow:\n");

            for (int k = 0; k < alarmList.size(); k++) {
                if (alarmList.get(k).isTomorrow()) {
                    pdoString.append("-" + alarmList.get(k).getTitle() + ": "
                            + alarmList.get(k).getTimeString(context) + "\n");
                }
            }
        }



        // Later alarms begin with "*" and their next day instead of "-", so they stand apart from
        // the Today and Tomorrow entries.
        if (timeCoverage >= Alarm.ALL) {
            // Finally list the alarms that come
            // after today/tomorrow
            // (This does not include today/tommorrow alarms)
            //
            for (int i = 0; i < alarmList.size(); i++) {
                Alarm al = alarmList.get(i);

                if (!al.isTodayOrTomorrow()){
                    pdoString.append("*" + al.getNextDayString() + ": " + al.getTitle()
                            + " " + al.getTimeString(context) + "\n");
                }


            }//end of for loop
        }//end of if timeCoverage >= Alarm.ALL




        // if no text was added (no alarms found for timeCoverage specified)
        // add a short notice instead
        if (pdoString.toString().isEmpty()){
            // This is reached only when no section added text, for example when only later alarms
            // exist and coverage stops at tomorrow.
            pdoString.append("*No alarms for chosen time window");
        }


        return pdoString.toString();
    }

    private static String getTimersRunningString(ArrayList<MyTimer> timerList, Context context) {
        StringBuilder pdoString = new StringBuilder();
        boolean atLeastOneTimerActive = false;

        // Algorithm to get info for Watch Overview Notifications
        //
        // if there is a timer running:
        //          Add a "Timers Running" heading,
        //          Show the title and the time remaining for each running timer
        // else
        //      Add a short notice that no timers are running
        //
        for (int i=0; i< timerList.size(); i++) {
            // Stops at the first active timer. This check only decides whether the heading is
            // written.
            if (timerList.get(i).getIsActive()){
                atLeastOneTimerActive = true;
                break;
            }
        }


        // if there is at least one timer running, state that
        // then show info for each activ timer
        if (atLeastOneTimerActive) {
            // The heading has no trailing newline. Each entry starts with "\n" instead, so nothing
            // dangles after the last entry.
            pdoString.append("Timers Running:");

            for (int j = 0; j < timerList.size(); j++) {
                if (timerList.get(j).getIsActive()){
                    // Active timers with no pause time remaining are left out. If every active
                    // timer is left out, only the heading is returned and the notice below is not
                    // added.
                    if (timerList.get(j).getPauseTimeRemaining() > 0) {
                        // Brings the remaining time up to date before it is formatted for display.
                        timerList.get(j).adjustTimerTimeRemaining();
                        pdoString.append("\n-" + timerList.get(j).getTitle()
                                + "\nRemaining Time: "
                                + timerList.get(j).getMyTimerRemainingTimeDisplay());
                    }
                }
            }
        }


        // if no text was added (no timers found)
        // add a short notice instead
        if (pdoString.toString().isEmpty()){
            pdoString.append("*No timers running");
        }



        return pdoString.toString();
    }


    // Tells the Pebble watch to vibrate and shows
    // the alert message that is provided
    public static void sendAlertToPebble(Context context, String title, String body) {
        // The Pebble phone app turns this broadcast into a watch notification, which vibrates the
        // watch.
        final Intent i = new Intent("com.getpebble.action.SEND_NOTIFICATION");

        final Map<String, Object> data = new HashMap<String, Object>();
        data.put("title", title);
        data.put("body", body);
        final JSONObject jsonData = new JSONObject(data);
        // The notification data is a one-element JSON array, e.g. [{"title":"Simply
        // Alarm","body":"Today:\n-Work: 7:00\n"}]. Newlines in the body are escaped by JSONObject.
        final String notificationData = new JSONArray().put(jsonData).toString();

        i.putExtra("messageType", "PEBBLE_ALERT");
        i.putExtra("sender", "SimplyAlarm");
        i.putExtra("notificationData", notificationData);

        context.sendBroadcast(i);
    }

    /**
     * Check if the selected alarm time has already passed
     * @return true if the time has not yet passed
     */
    private static Boolean alarmIsAfterCurrentTime(Alarm alarm) {
        final Date now = new Date();
        final Calendar cal_alarm = Calendar.getInstance();
        final Calendar cal_now = Calendar.getInstance();
        cal_now.setTime(now);
        cal_alarm.setTime(now);
        cal_alarm.set(Calendar.HOUR_OF_DAY, alarm.alarmHour);
        cal_alarm.set(Calendar.MINUTE, alarm.alarmMinutes);
        cal_alarm.set(Calendar.SECOND,0);
        return  (!cal_alarm.before(cal_now)) ;
    }



    // Starts the Watch App on the Pebble watch
    public static void startWatchApp(Context cont){
        PebbleKit.startAppOnPebble(cont,
                PebbleWatchappReceiver.PEBBLE_APP_UUID);
    }

    // Stops the Watch App on the Pebble watch
    public static void stopWatchApp(Context context){

        // Uses the same string-to-int parsing as the overview option, default "1". Values other
        // than 1–5 leave the watch unchanged.
        int option =  Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("post_dismiss_option", "1"));

        // Check if music is playing and to see if the user want to launch
        // Music Boss
        AudioManager manager =  (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // If music is playing, this takes priority over post_dismiss_option, and the watch app is
        // then not closed here.
        if (Preferences.getLaunchMusicBossIfMusicPlaying(context) && manager.isMusicActive()){
            PebbleKit.startAppOnPebble(context,
                    MConstants.MB_UUID);

            // Else launch watchfaces/watchapps as per user settings
        } else {

            // Exit Pebble Watchapp
            if (option == 1) {
                PebbleKit.closeAppOnPebble(context,
                        PebbleWatchappReceiver.PEBBLE_APP_UUID);
            }

            // Launch Glance app
            else if (option == 2) {
                PebbleKit.startAppOnPebble(context,
                        PebbleWatchappReceiver.GLANCE_UUID);
            }

            // Launch Music Boss (assuming music is not playing)
            else if (option == 3) {
                // This starts the same app as the music branch above, but here it runs whether or
                // not music is playing.
                PebbleKit.startAppOnPebble(context,
                        MConstants.MB_UUID);
            }

            // Launch Canvas
            else if (option == 4) {
                PebbleKit.startAppOnPebble(context,
                        MConstants.CANVAS_UUID);
            }


            // Launch Pebble Tasker
            else if (option == 5) {
                PebbleKit.startAppOnPebble(context,
                        MConstants.PEBBLE_TASKER_UUID);
            }
        }
    }

    /**
     * Sends some data to the watch app that will be displayed once launched.
     * @param cont A context
     * @param alarmTitle The title of the ringing alarm
     * @param alarmCat An integer representing the alarm category
     */
    public static void sendAlarmDataToWatch(Context cont, String alarmTitle, int alarmCat) {
        final PebbleDictionary data = new PebbleDictionary();
        data.addString(PebbleWatchappReceiver.ALARM_TITLE_KEY, alarmTitle);
        // The cast keeps only the low 8 bits, so categories must fit in -128..127. For example,
        // 200 would arrive as -56.
        data.addInt8(PebbleWatchappReceiver.ALARM_CATEGORY_KEY, (byte) alarmCat);
        PebbleKit.sendDataToPebble(cont, PebbleWatchappReceiver.PEBBLE_APP_UUID, data);

    }

    public static void sendNextAlarmDataToWatch(Context cont, String text) {
        final PebbleDictionary data = new PebbleDictionary();
        data.addString(PebbleWatchappReceiver.NEXT_ALARM_KEY, text);
        PebbleKit.sendDataToPebble(cont, PebbleWatchappReceiver.PEBBLE_APP_UUID, data);

    }

    public static void probeForWatchAppVersion(Context context) {
        final PebbleDictionary data = new PebbleDictionary();
        // The watch app answers under VERSION_CODE_KEY. PebbleWatchappReceiver stores that version
        // and dismisses the update dialog.
        data.addString(PebbleWatchappReceiver.VERSION_CODE_KEY, "getVersionCode");
        PebbleKit.sendDataToPebble(context, PebbleWatchappReceiver.PEBBLE_APP_UUID, data);
    }




}
