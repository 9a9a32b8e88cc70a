package ca.garbenia.simplyalarmholo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;

/**
 * This BroadcastReceiver catches messages from the Watch App for a multitude of purposes (defined by
 * different integer keys, also found in the watch app).
 * A message from the watch app gets sent to the Android device depending on the state of the Watch App.
 */
public class PebbleWatchappReceiver extends BroadcastReceiver {
    // Watch App Receiver Constants
    private final static String TAG = "Watch App Receiver";

    // UUID for launching watch app
    protected static final UUID PEBBLE_APP_UUID = UUID.fromString("E4168F6C-B485-4B6F-99C4-94AA957E86D4");
    // UUID for launching the Glance app
    protected static UUID GLANCE_UUID = UUID
            .fromString("4B760064-1488-4044-967A-1B1D3AB30574");


    // Each kind of message has a unique integer key.
    // These keys must match what is in the watch app.
    private static final int CMD_KEY = 0;                       //key for when the watch app return an action
                                                                //associated with one of the control buttons
    protected static final int ALARM_TITLE_KEY = 6;             //key for sending/receiving alarm title for alarm that sent watch app to ring
    /**
     * The key numbers are shared with the watch app, and the receiver also compares them against
     * the CMD_KEY value. Changing one here without changing the watch app breaks that message.
     */
    protected static final int ALARM_CATEGORY_KEY = 5;          //key for sending/receiving alarm category for alarm that sent watch app to ring
    protected static final int NEXT_ALARM_KEY = 8;              //key for sending message about the next alarm
    protected static final int CREATE_ALARM_KEY = 9;            //key for triggering creating new alarm
    protected static final int NO_VIB_NOTIFICATION = 7;         //key for sending a notification from the phone to the watch app
                                                                //to not vibrate a specific notification type
    protected static final int CREATE_TIMER_KEY = 16;           //key for triggering creating new timer
    protected static final int HOUR_KEY = 17;                   //key for receiving alarm details from watch app
    protected static final int MINUTE_KEY = 18;                 //key for receiving alarm details from watch app
    protected static final int FREQUENCY_KEY = 19;              //key for receiving alarm details from watch app
    protected static final int DAY_KEY = 20;                    //key for receiving alarm days from watch app
    protected static final int SECOND_KEY = 21;                 //key for receiving alarm details from watch app
    protected static final int START_NOW_KEY = 22;              //key for receiving alarm details from watch app
    protected static final int VIB_CONFIRMATION = 23;           //key for receiving from watch app that a vibration with
                                                                //with a notification type were vibrated (to be used
                                                                //for subtle alerts)
    protected static final int VERSION_CODE_KEY = 24;           //key for receiving from watch app that lets Simply Alarm know
                                                                //the watch app version
    protected static final int FLAIL_KEY = 32;                  //key for receiving gestures signal from watch app to turn off ringing alarm
    /**
     * FLAIL_KEY and PUNCH_KEY both lead to handleGestureAction, which picks each gesture's user
     * setting.
     */
    protected static final int PUNCH_KEY = 33;                  //key for receiving gestures signal from watch app to turn off ringing alarm


    // These constants below need to match the button values in the watch app.

    // For Pebble
    private static final int CMD_UP = 1;
    /**
     * These button values and the message keys above share one switch on the CMD_KEY value, so
     * none of them may be equal.
     */
    private static final int CMD_DOWN = 2;
    private static final int CMD_SELECT = 3;
    private static final int CMD_SELECT_LONG = 4;


    /**
     * Set at the start of every onReceive, so the helper methods below can use the context of the
     * broadcast being handled.
     */
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        // To receive a message from Pebble app, the filtered intent must be "com.getpebble.action.app.RECEIVE".
        if (intent.getAction().equals("com.getpebble.action.app.RECEIVE")) {
            final UUID receivedUuid = (UUID) intent.getSerializableExtra("uuid");
            Log.d(TAG, "Received App Message");

            // Here is where we filter to only accept messages from our watch app.
            // This prevents us from doing work when other apps are broadcasting a message.
            if (PEBBLE_APP_UUID.equals(receivedUuid)) {
                // If the extra is missing, -1 is what gets acknowledged.
                final int transactionId = intent.getIntExtra("transaction_id", -1);
                final String jsonData = intent.getStringExtra("msg_data");

                // Only handle messages that carry data
                if (jsonData != null && !jsonData.isEmpty()) {

                    // If parsing throws, the catch below logs it and no ack is sent for that
                    // transaction.
                    try {
                        // This translates the JSON data received from the watch app into a
                        // PebbleDictionary which can be read much more easily.
                        final PebbleDictionary data = PebbleDictionary.fromJson(jsonData);

                        // Here we send an Ack to the watch to let it know we received the message.
                        PebbleKit.sendAckToPebble(context, transactionId);


                        // Read the command that the watch app sent under CMD_KEY
                        final Integer cmd = data.getUnsignedIntegerAsLong(CMD_KEY).intValue();



                        // The watch app puts either a button value or a message key under CMD_KEY.
                        // Any other value is ignored.
                        switch (cmd) {
                            case CMD_UP:
                                broadcastDismissRing();
                                break;
                            case CMD_DOWN:
                                broadcastSnoozeRing();
                                break;
                            case CMD_SELECT:
                                //click to show notification overview of list of alarms
                                pebbleAlarmOverview();
                                break;
                            case CMD_SELECT_LONG:
                                //long click to show the overview of running timers
                                pebbleRunningTimerOverview();
                                break;
                            case NEXT_ALARM_KEY:
                                sendNextAlarmToWatchApp();
                                // Launch confirmation is broadcast even when the next-alarm text
                                // is held back because something is ringing.
                                broadcastWatchAppLaunched(context);
                                break;
                            case CREATE_ALARM_KEY:
                                final Long hour = data.getUnsignedIntegerAsLong(HOUR_KEY);
                                final Long minute = data.getUnsignedIntegerAsLong(MINUTE_KEY);
                                final Long frequency = data.getUnsignedIntegerAsLong(FREQUENCY_KEY);
                                final Long day = data.getUnsignedIntegerAsLong(DAY_KEY);
                                // An alarm is created only when all four fields are present.
                                // Otherwise the message is silently dropped.
                                if (hour!=null && minute!=null && frequency!=null && day!=null) {
                                    // Unsigned values are narrowed with intValue(), so values
                                    // above Integer.MAX_VALUE wrap.
                                    AlarmManagementService.createAlarmFromWatchApp(context,hour.intValue(),minute.intValue(),frequency.intValue(),day.intValue());
                                }
                                break;
                            case CREATE_TIMER_KEY:
                                final Long thour = data.getUnsignedIntegerAsLong(HOUR_KEY);
                                final Long tminute = data.getUnsignedIntegerAsLong(MINUTE_KEY);
                                final Long tsecond = data.getUnsignedIntegerAsLong(SECOND_KEY);
                                final Long tfrequency = data.getUnsignedIntegerAsLong(FREQUENCY_KEY);
                                final Long tstartNow = data.getUnsignedIntegerAsLong(START_NOW_KEY);
                                // Timer creation also needs seconds and the start-now flag. If any
                                // field is missing, nothing is created.
                                if (thour!=null && tminute!=null && tsecond!=null && tfrequency!=null && tstartNow!=null) {
                                    AlarmManagementService.createTimerFromWatchApp(context,thour.intValue(),tminute.intValue(),tsecond.intValue(),tfrequency.intValue(),tstartNow.intValue());
                                }
                                break;
                            case VIB_CONFIRMATION:
                                confirmVibration(context);
                                Log.d(TAG, "Vib confirmation");
                                break;
                            case VERSION_CODE_KEY:
                                Log.d(TAG, "Version code key");
                                // The version is read from the same key that carries the command,
                                // in reply to probeForWatchAppVersion.
                                final Long version = data.getUnsignedIntegerAsLong(VERSION_CODE_KEY);
                                if (version!=null) {
                                    Preferences.setStoredWatchAppVersion(context,version.intValue());
                                    //close the dialg
                                    context.sendBroadcast(new Intent("ca.garbenia.simplyalarmholo.DISMISS_UPDATE_DIALOG"));

                                }
                                break;
                            case FLAIL_KEY:
                                handleGestureAction(FLAIL_KEY);
                                break;
                            case PUNCH_KEY:
                                handleGestureAction(PUNCH_KEY);
                                break;
                            default:
                                //EXIT
                                break;
                        }
                    }
                    catch (JSONException e) {
                        Log.d("PebbleWatchappReceiver", "failed reived -> dict"+e);
                    }
                }
                else{
                    Log.d("PebbleWatchappReceiver", "jsonData null");
                }
            }
        }
    }


    private void handleGestureAction(int key) {
        // Setting values: 0 does nothing, 1 dismisses, 2 snoozes. Any other value is ignored.
        int response = 0;
        //get user settings for flail/punch action
        if (key == FLAIL_KEY)  {
            response = Preferences.getFlailAction(context);
            Log.d(TAG, "Flail Action **");
        } else {
            response = Preferences.getPunchAction(context);
            Log.d(TAG, "Punch Action **");
        }
        switch (response) {
            case 0:
                //do nothing
                break;
            case 1:
                broadcastDismissRing();
                Log.d(TAG,"Dismiss Gesture");
                break;
            case 2:
                broadcastSnoozeRing();
                Log.d(TAG,"Snooze Gesture");
                break;

        }
    }

    private void confirmVibration(Context context) {
        Intent i = new Intent("ca.garbenia.simplyalarmholo.VIBRATION_COUNT");
        // setPackage limits delivery to receivers in this app's own package.
        i.setPackage("ca.garbenia.simplyalarmholo");
        context.sendBroadcast(i);
    }

    private void broadcastWatchAppLaunched(Context context) {
        Intent i = new Intent("ca.garbenia.simplyalarmholo.CONFIRM_WATCH_APP_LAUNCHED");
        i.setPackage("ca.garbenia.simplyalarmholo");
        context.sendBroadcast(i);
        Log.d(TAG,"***SENDING CONFIRMATION THAT WATCH APP LAUNCHED");
    }

    private void sendNextAlarmToWatchApp() {
        //only send next alarm info if no alarms or timers are ringing
        if (AlarmManagementService.getNumberRingingAlarmsAndTimers(context)<=0) {
            AlarmManagementService.sendNextAlarmToWatchApp(context);
        }
    }

    // Loads the timer list and then shows an overview with the time remaining
    // for each running timer
    private void pebbleRunningTimerOverview() {
        // Get timerList from file
        ArrayList<MyTimer> timerList = FileIOService.loadTimerListFromFile("savedtimers",
                context);

        // Use PebbleNotificationManager
        // to send appropriate info to the watch
        PebbleNotificationManager.sendTimersRunningOverviewToPebble(timerList, context);
    }


    // Loads the alarm list and then shows a Pebble notification
    // with a list of times and titles of today's alarms,
    // tomorrow's alarms,
    // and later alarms, depending on the chosen time window
    private void pebbleAlarmOverview() {
        // Get alarmList from file
        ArrayList<Alarm> alarmList = FileIOService.loadAlarmListFromFile("savedalarms",
                context);

        // Use PebbleNotificationManager
        // to send appropriate strings to the watch
        PebbleNotificationManager.sendAlarmOverviewToPebble(alarmList, context);

    }




    //**************
    // Broadcasters *
    //**************


    // Snoozes the ringing alarm
    private void broadcastSnoozeRing() {
        Intent i = new Intent("ca.garbenia.simplyalarmholo.PEB_SNOOZE_ALARM");
        context.sendBroadcast(i);
    }

    // Sends a message to dismiss the ringing alarm
    private void broadcastDismissRing() {
        Intent i = new Intent("ca.garbenia.simplyalarmholo.PEB_DISMISS_ALARM");
        context.sendBroadcast(i);

        // If this alarm is the last ringing alarm
        // then exit the watch app
        if (AlarmManagementService
                .getNumberRingingAlarmsAndTimers(context) <=0) {
            // The watch app is stopped only when the ringing count is zero or below. stopWatchApp
            // then applies the user's post-dismiss choice.
            PebbleNotificationManager.stopWatchApp(context);
        }
    }

    /**
     * Shows a toast message on the phone for debugging.
     * @param message The message string to be shown.
     */
    @SuppressWarnings("unused")
    public void triggerToastMessage(String message) {
        // Show a toast message
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }




}
