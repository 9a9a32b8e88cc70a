/*
 * Robolectric tests that drive MainActivity's alarm page through its buttons, dialogs and row
 * views, then check the alarm file read back through FileIOService, the AlarmManager schedule seen
 * through its shadow, and the toast or notification shown. savedAlarm seeds the file and the
 * schedule before the activity opens, and liveAlarms narrows the shadow schedule to uncancelled
 * alarms aimed at one class. idle drains the main looper, so posted work such as the add broadcast
 * from onPostResume runs before the assertions.
 */
package ca.garbenia.simplyalarmholo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmsPageTest {

    static void idle() {
        // Robolectric keeps posted main-looper work queued until idle runs it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity open(Intent intent) {
        // setup drives create, start, post-create, resume and visible, so onPostResume has already
        // posted its work when idle runs it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The scheduled alarms whose PendingIntent still targets the class and is not cancelled. */
    static List<ShadowAlarmManager.ScheduledAlarm> liveAlarms(Class<?> target) {
        Context context = RuntimeEnvironment.getApplication();
        List<ShadowAlarmManager.ScheduledAlarm> live = new ArrayList<>();
        // An alarm is kept only when its PendingIntent is not cancelled and its explicit component
        // names the target class; alarms built from implicit intents have no component and are
        // skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (!shadowOf(alarm.operation).isCanceled() && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(target.getName())) {
                live.add(alarm);
            }
        }
        return live;
    }

    static Alarm savedAlarm(String title, int minutesAhead) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Counting from now keeps the one-time alarm in the future: 23:45 plus 30 minutes gives
        // 00:15, and DAY_OF_WEEK moves to the next day with it.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutesAhead);
        Alarm alarm = new Alarm(title, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE),
                AlarmManagementService.assignAlarmId(context), AlarmManagementService.assignAlarmId(context),
                Alarm.ALARM_CATEGORY, at.get(Calendar.DAY_OF_WEEK), false);
        // The alarm is scheduled and appended to the saved file, so the page opens with one row
        // and one live alarm.
        AlarmManagementService.createOneTimeAlarm(context, alarm);
        ArrayList<Alarm> list = FileIOService.loadAlarmListFromFile(MConstants.SAVED_ALARMS, context);
        list.add(alarm);
        FileIOService.saveAlarmListToFile(MConstants.SAVED_ALARMS, list, context);
        return alarm;
    }

    static AlertDialog latestDialog() {
        // Returns the dialog shown most recently anywhere, so each test reads it right after the
        // click that opens it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void addDialogSavesAnUntitledRepeatingAlarmWithSevenWeeklyAlarms() {
        MainActivity activity = open(new Intent());
        activity.findViewById(R.id.b_empty_alarm_add).performClick();
        AlertDialog dialog = latestDialog();
        ((CheckBox) dialog.findViewById(R.id.chb_set_repeating)).setChecked(true);
        // Checking the repeat box must disable the day spinner before Set is pressed.
        assertFalse(dialog.findViewById(R.id.sp_dayofweek_selection).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        ArrayList<Alarm> saved = FileIOService.loadAlarmListFromFile(MConstants.SAVED_ALARMS, activity);
        assertEquals(1, saved.size());
        // The empty title falls back to "Alarm", and the repeating alarm gets seven weekly alarms,
        // one per weekday, each repeating every 7 days.
        assertEquals("Alarm", saved.get(0).getTitle());
        assertTrue(saved.get(0).getRepeatingAlarmStatus());
        List<ShadowAlarmManager.ScheduledAlarm> alarms = liveAlarms(AlarmReceiverActivity.class);
        assertEquals(7, alarms.size());
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarms.get(0).getIntervalMs());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("Alarm will ring"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alarm_list).getVisibility());
    }

    @Test
    public void anOffsetAbove144HoursIsCappedWithItsToast() {
        MainActivity activity = open(new Intent());
        shadowOf(activity).clickMenuItem(R.id.b_action_bar_add_offset_alarm);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.et_timer_hours)).setText("150");
        long before = System.currentTimeMillis();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(ShadowToast.showedToast("Max offset alarm is 144 hours"));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = liveAlarms(AlarmReceiverActivity.class);
        assertEquals(1, alarms.size());
        long offset = alarms.get(0).getTriggerAtMs() - before;
        assertTrue(Math.abs(offset - 144 * 3600000L) < 60000);
        assertEquals("Offset Alarm", FileIOService.loadAlarmListFromFile(MConstants.SAVED_ALARMS, activity).get(0).getTitle());
    }

    @Test
    public void switchingARowOffCancelsItsAlarmAndSaves() throws Exception {
        savedAlarm("Wake up", 30);
        MainActivity activity = open(new Intent());
        ListView list = (ListView) activity.findViewById(R.id.alarm_list);
        // getView builds a fresh row bound to position 0 rather than using a laid-out child; its
        // listeners act on the adapter's data.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(1, liveAlarms(AlarmReceiverActivity.class).size());

        ((Switch) row.findViewById(R.id.sw_alarm_onoff)).setChecked(false);
        idle();

        assertTrue(liveAlarms(AlarmReceiverActivity.class).isEmpty());
        assertFalse(FileIOService.loadAlarmListFromFile(MConstants.SAVED_ALARMS, activity).get(0).getIsOnStatus());
    }

    @Test
    public void theRepeatBoxSchedulesEveryWeekdayAndADayToggleCancelsJustThatDay() throws Exception {
        savedAlarm("Wake up", 30);
        MainActivity activity = open(new Intent());
        ListView list = (ListView) activity.findViewById(R.id.alarm_list);
        View row = list.getAdapter().getView(0, null, list);

        ((CheckBox) row.findViewById(R.id.chkb_repeating)).setChecked(true);
        // Checking repeat gives 7 live alarms; turning Monday off below should leave 6, while
        // Sunday stays on in the saved alarm.
        assertEquals(7, liveAlarms(AlarmReceiverActivity.class).size());
        ((ToggleButton) row.findViewById(R.id.tb_monday)).setChecked(false);
        idle();

        assertEquals(6, liveAlarms(AlarmReceiverActivity.class).size());
        Alarm saved = FileIOService.loadAlarmListFromFile(MConstants.SAVED_ALARMS, activity).get(0);
        assertTrue(saved.getRepeatingAlarmStatus());
        assertFalse(saved.getAlarmOnStatus(Calendar.MONDAY));
        assertTrue(saved.getAlarmOnStatus(Calendar.SUNDAY));
    }

    @Test
    public void editingTheTimeOfARowSavesAndReschedulesIt() throws Exception {
        Alarm alarm = savedAlarm("Wake up", 30);
        MainActivity activity = open(new Intent());
        ListView list = (ListView) activity.findViewById(R.id.alarm_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.row_alarm_time).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.et_change_alarm_name_dialog)).setText("Run");
        ((TimePicker) dialog.findViewById(R.id.tp_change_alarm_dialog)).setCurrentHour(alarm.alarmHour == 23 ? 0 : alarm.alarmHour + 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Alarm saved = FileIOService.loadAlarmListFromFile(MConstants.SAVED_ALARMS, activity).get(0);
        assertEquals("Run", saved.getTitle());
        List<ShadowAlarmManager.ScheduledAlarm> alarms = liveAlarms(AlarmReceiverActivity.class);
        assertEquals(1, alarms.size());
        // The comparison is in whole seconds, so millisecond differences between the two
        // calculations don't matter.
        assertEquals(saved.getNextAlarm().getTimeInMillis() / 1000, alarms.get(0).getTriggerAtMs() / 1000);
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("Alarm time changed to"));
    }

    @Test
    public void longPressDeletesTheAlarm() throws Exception {
        savedAlarm("Wake up", 30);
        MainActivity activity = open(new Intent());
        ListView list = (ListView) activity.findViewById(R.id.alarm_list);
        // Calls the long-press listener directly with position 0 instead of simulating a touch.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(FileIOService.loadAlarmListFromFile(MConstants.SAVED_ALARMS, activity).isEmpty());
        assertTrue(liveAlarms(AlarmReceiverActivity.class).isEmpty());
        // After the last alarm is deleted, the empty layout takes the list's place.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyAlarmListLayout).getVisibility());
    }

    @Test
    public void theNotificationShowsTheNextAlarmWithItsActions() throws Exception {
        Alarm alarm = savedAlarm("Meeting", 90);
        MainActivity activity = open(new Intent());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 carries the next alarm; its text is the next day string, " at ", then
        // the alarm's time string.
        Notification notification = shadowOf(manager).getNotification(0);

        assertNotNull(notification);
        assertEquals("Meeting", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(alarm.getNextDayString() + " at " + alarm.getTimeString(activity), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Alarm", notification.actions[0].title);
        // The first action's saved intent carries the action that MainActivity.handleAddAction
        // looks for.
        assertEquals(MConstants.ADD_ALARM_ACTION, shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
    }

    @Test
    public void theAddAlarmIntentOpensTheAddDialog() {
        // The launch intent sets pendingAddAction, and open idles the looper, so the posted add
        // broadcast has run and the alarm page's dialog is showing.
        open(new Intent(MConstants.ADD_ALARM_ACTION));
        assertNotNull(latestDialog());
        assertNotNull(latestDialog().findViewById(R.id.tp_alarm_dialog));
    }
}
