/*
 * Robolectric tests of the Pebble watch integration and the home-screen widget. Watch traffic is
 * simulated with broadcasts in the PebbleKit format. Incoming messages are sent as app RECEIVE
 * intents carrying a JSON PebbleDictionary, and outgoing ones are read back from the shadow
 * application's broadcast list. The ConnectedWatch provider answers the Pebble app's state query,
 * so the code sees a connected watch. Widget and notification tests click the remote views or send
 * the notification's pending intents, then check which action was started.
 */
package ca.garbenia.simplyalarmholo;

import static ca.garbenia.simplyalarmholo.AlarmsPageTest.idle;
import static ca.garbenia.simplyalarmholo.AlarmsPageTest.latestDialog;
import static ca.garbenia.simplyalarmholo.AlarmsPageTest.liveAlarms;
import static ca.garbenia.simplyalarmholo.AlarmsPageTest.open;
import static ca.garbenia.simplyalarmholo.AlarmsPageTest.savedAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.getpebble.android.kit.util.PebbleDictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PebbleAndWidgetTest {

    /**
     * Shared with the app under test, so the files, preferences and broadcasts checked here are
     * the app's own.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /** The text of the last notification sent to the Pebble app. */
    private String lastPebbleNotification() {
        // Scans every broadcast and overwrites data on each match, so the last notification wins.
        // Returns null when none was sent.
        String data = null;
        for (Intent sent : shadowOf(context).getBroadcastIntents()) {
            if ("com.getpebble.action.SEND_NOTIFICATION".equals(sent.getAction())) {
                data = sent.getStringExtra("notificationData");
            }
        }
        return data;
    }

    private void watchSends(PebbleDictionary message) {
        // Builds the intent the Pebble phone app would deliver: the watch app's UUID, a
        // transaction id and the message as JSON.
        Intent intent = new Intent("com.getpebble.action.app.RECEIVE");
        intent.putExtra("uuid", PebbleWatchappReceiver.PEBBLE_APP_UUID);
        intent.putExtra("transaction_id", 7);
        intent.putExtra("msg_data", message.toJsonString());
        context.sendBroadcast(intent);
        // Idling lets the receiver's work finish before the test asserts.
        idle();
    }

    /**
     * Key 0 carries the command byte, and each test adds its own further keys.
     */
    private static PebbleDictionary command(int cmd) {
        PebbleDictionary message = new PebbleDictionary();
        message.addUint8(0, (byte) cmd);
        return message;
    }

    private MainActivity addOverview(String title) {
        // Follows the user's add flow: open MainActivity, move to the overview page, press the
        // empty-list add button, then fill in the dialog's name and confirm.
        MainActivity activity = open(new Intent());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(MConstants.PDO_FRAGMENT);
        // Idles so the overview page's empty layout and its add button exist before the click.
        idle();
        activity.findViewById(R.id.b_empty_pdo_add).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.et_pdo_name_dialog)).setText(title);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return activity;
    }

    @Test
    public void addingAnOverviewSchedulesItsPDOReceiverAlarm() {
        MainActivity activity = addOverview("Morning");

        // The new overview is saved with its title and overview flag, scheduled on PDOReceiver,
        // and shown in the now non-empty list.
        ArrayList<Alarm> overviews = FileIOService.loadAlarmListFromFile(MConstants.PDO_ALARMS, activity);
        assertEquals("Morning", overviews.get(0).getTitle());
        assertTrue(overviews.get(0).isAPebbleDailyOverview);
        assertEquals(1, liveAlarms(PDOReceiver.class).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.elv_PebbleDailyOverviewListView).getVisibility());
    }

    @Test
    public void switchingAnOverviewOffIsSavedByItsPage() {
        ListView list = (ListView) addOverview("Morning").findViewById(R.id.elv_PebbleDailyOverviewListView);
        ((Switch) list.getAdapter().getView(0, null, list).findViewById(R.id.sw_alarm_onoff)).setChecked(false);
        idle();

        assertFalse(FileIOService.loadAlarmListFromFile(MConstants.PDO_ALARMS, context).get(0).getIsOnStatus());
        assertTrue(liveAlarms(PDOReceiver.class).isEmpty());
    }

    @Test
    public void anOverviewAtItsTimeSendsTodaysAlarmsAndRunningTimersThenRetires() throws Exception {
        // The overview must report both a saved alarm and a running timer, so one of each is
        // stored first.
        savedAlarm("Dentist", 120);
        MyTimer timer = new MyTimer("Oven", 600000L, 11, 12);
        timer.startTimer();
        ArrayList<MyTimer> timers = new ArrayList<>();
        timers.add(timer);
        FileIOService.saveTimerListToFile(FileIOService.SAVED_TIMERS, timers, context);
        Alarm overview = new Alarm("Overview", 7, 0, 21, 22, Alarm.PEBBLE_OVERVIEW_CATEGORY, 0, true);
        // createOneTimeAlarm puts the overview on PDOReceiver's schedule, which the test then
        // fires directly.
        AlarmManagementService.createOneTimeAlarm(context, overview);
        ArrayList<Alarm> overviews = new ArrayList<>();
        overviews.add(overview);
        FileIOService.saveAlarmListToFile(MConstants.PDO_ALARMS, overviews, context);

        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        alarmManager.fireAlarm(liveAlarms(PDOReceiver.class).get(0));
        idle();

        String sent = lastPebbleNotification();
        // The sent text is passed as the failure message, so a mismatch shows what was sent.
        assertTrue(sent, sent.contains("-Dentist: "));
        assertTrue(sent, sent.contains("Timers Running:") && sent.contains("-Oven"));
        // After firing, the overview is saved switched off.
        assertFalse(FileIOService.loadAlarmListFromFile(MConstants.PDO_ALARMS, context).get(0).getIsOnStatus());
    }

    @Test
    public void aWatchMessageCreatesARepeatingAlarm() {
        // Command 9 with 6 and 45 under keys 17 and 18 yields an alarm reported as 06:45 AM. The
        // test expects the repeating alarm to have seven AlarmReceiverActivity schedules and a
        // phone notification titled with the alarm's title.
        PebbleDictionary message = command(9);
        message.addUint8(17, (byte) 6);
        message.addUint8(18, (byte) 45);
        message.addUint8(19, (byte) 1);
        message.addUint8(20, (byte) 0);
        watchSends(message);

        ArrayList<Alarm> alarms = FileIOService.loadAlarmListFromFile(MConstants.SAVED_ALARMS, context);
        assertEquals("Watch Set Alarm", alarms.get(0).getTitle());
        assertTrue(alarms.get(0).getRepeatingAlarmStatus());
        assertEquals(7, liveAlarms(AlarmReceiverActivity.class).size());
        assertTrue(lastPebbleNotification().contains("Repeating alarm set for 06:45 AM"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Watch Set Alarm", shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aWatchMessageCreatesARunningTimer() {
        // Command 16 with 5 under key 18 gives a timer reported to the watch as 00:05:00.
        PebbleDictionary message = command(16);
        message.addUint8(17, (byte) 0);
        message.addUint8(18, (byte) 5);
        message.addUint8(21, (byte) 0);
        message.addUint8(19, (byte) 0);
        message.addUint8(22, (byte) 0);
        watchSends(message);
        // One more second of looper time lets the timer's delayed work run before the saved list
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        MyTimer timer = FileIOService.loadTimerListFromFile(FileIOService.SAVED_TIMERS, context).get(0);
        assertEquals("Watch Set Timer", timer.getTitle());
        assertTrue(timer.getIsActive());
        assertEquals(1, liveAlarms(TimerReceiverActivity.class).size());
        assertTrue(lastPebbleNotification().contains("00:05:00 timer is running."));
    }

    @Test
    public void aWatchMessageSnoozesTheRingingAlarm() throws Exception {
        // The ring screen must be open before command 2 arrives, so the sound is made playable and
        // the alarm is rung first.
        RingScreensTest.hostPlaysTheAlarmSound(context);
        savedAlarm("Wake up", 5);
        Intent ringIntent = shadowOf(liveAlarms(AlarmReceiverActivity.class).get(0).operation).getSavedIntent();
        AlarmReceiverActivity ringing = Robolectric.buildActivity(AlarmReceiverActivity.class, ringIntent).setup().get();
        // Command 2 must finish the ring screen and save the alarm as snoozing.
        watchSends(command(2));

        assertTrue(ringing.isFinishing());
        assertTrue(FileIOService.loadAlarmListFromFile(MConstants.SAVED_ALARMS, context).get(0).isSnoozing);
    }

    @Test
    public void aWatchMessageReturnsTheAlarmOverview() throws Exception {
        savedAlarm("Dentist", 120);
        watchSends(command(3));
        // Two hours ahead falls tomorrow late in the evening.
        assertTrue(lastPebbleNotification().matches("(?s).*(Today|Tomorrow):.*-Dentist: .*"));
    }

    /** The Pebble phone app's state provider, as the host would have it: firmware 2.9.1, connected. */
    public static class ConnectedWatch extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The row values pair with the column names by position, and the app reads the row as
            // a connected watch.
            MatrixCursor state = new MatrixCursor(new String[] {"connected", "appmsg", "datalog", "major", "minor", "point", "tag"});
            state.addRow(new Object[] {1, 1, 1, 2, 9, 1, "v2.9.1"});
            return state;
        }

        @Override
        public boolean onCreate() {
            // Reports successful creation. The write methods do nothing and return null or 0.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aConnectedWatchHasItsFirmwareSavedAndItsWatchAppVersionAsked() {
        // Registers the provider under the authority PebbleKit queries, before MainActivity opens
        // and reads it.
        Robolectric.setupContentProvider(ConnectedWatch.class, "com.getpebble.android.provider.basalt");
        open(new Intent());
        // The major firmware part, 2, from the provider row is saved as the watch firmware
        // version.
        assertEquals(2, Preferences.getWatchFWVersion(context).intValue());
        // Takes the first app SEND broadcast, which must hold the getVersionCode request. get()
        // throws if none was sent.
        Intent probe = shadowOf(context).getBroadcastIntents().stream()
                .filter(sent -> "com.getpebble.action.app.SEND".equals(sent.getAction())).findFirst().get();
        assertTrue(probe.getStringExtra("msg_data").contains("getVersionCode"));

        // The watch answers with command 24 and 4 under key 24, which is saved as watch app
        // version 4.
        PebbleDictionary answer = command(24);
        answer.addUint8(24, (byte) 4);
        watchSends(answer);
        assertEquals(4, Preferences.getStoredWatchAppVersion(context).intValue());
    }

    @Test
    public void theNotificationAndTheWidgetTimerButtonsBothWorkWhicheverWasMadeLast() throws Exception {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating the notification and the widget in either order must leave both timer buttons
        // working. The notification's action at index 1 and the widget's timer button must each
        // start ADD_TIMER_ACTION.
        NotificationService.createNotification(new ArrayList<Alarm>(), context);
        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(MyWidgetProvider.class, R.layout.widget_layout_2_1);
        shadowOf(manager).getNotification(0).actions[1].actionIntent.send();
        assertEquals(MConstants.ADD_TIMER_ACTION, shadowOf(context).getNextStartedActivity().getAction());

        // Rebuilds the notification after the widget exists, then uses the widget, to cover the
        // other order.
        NotificationService.createNotification(new ArrayList<Alarm>(), context);
        shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId).findViewById(R.id.wb_timer).performClick();
        assertEquals(MConstants.ADD_TIMER_ACTION, shadowOf(context).getNextStartedActivity().getAction());
    }

    @Test
    public void theWidgetWiresItsThreeButtons() {
        // createWidget runs the provider's update and inflates its remote views, so the button
        // clicks fire their pending intents.
        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(MyWidgetProvider.class, R.layout.widget_layout_2_1);
        View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId);

        widget.findViewById(R.id.wb_add_alarm).performClick();
        assertEquals(MConstants.ADD_ALARM_ACTION, shadowOf(context).getNextStartedActivity().getAction());
        widget.findViewById(R.id.wb_timer).performClick();
        assertEquals(MConstants.ADD_TIMER_ACTION, shadowOf(context).getNextStartedActivity().getAction());
        // The overview button sends a watch notification rather than opening a screen. Idling lets
        // it run, and with no timers saved it reports none running.
        widget.findViewById(R.id.wb_pdo).performClick();
        idle();
        assertTrue(lastPebbleNotification().contains("*No timers running"));
    }
}
