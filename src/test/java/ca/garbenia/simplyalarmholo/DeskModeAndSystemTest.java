/*
 * Robolectric tests for the desk clock screen and for the system events the app reacts to: power
 * plug and unplug, boot, the daily rescheduling alarm and pocket mode. Alarms are written through
 * the shared AlarmsPageTest helpers and then read back from the shadow AlarmManager, so each test
 * checks both the saved files and what was actually scheduled. The power tests first start
 * ExternalActionService by hand, because Robolectric only records a requested service and never
 * runs it. The power broadcasts are sent only after that service is running.
 */
package ca.garbenia.simplyalarmholo;

import static ca.garbenia.simplyalarmholo.AlarmsPageTest.idle;
import static ca.garbenia.simplyalarmholo.AlarmsPageTest.liveAlarms;
import static ca.garbenia.simplyalarmholo.AlarmsPageTest.open;
import static ca.garbenia.simplyalarmholo.AlarmsPageTest.savedAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeskModeAndSystemTest {

    /**
     * The application context the app code under test also sees, so preferences, files and shadow
     * system services read here are the same ones the app writes.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Uses commit rather than apply so the value is stored synchronously, before the next step of
     * the test reads it.
     */
    private void setPreference(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    /**
     * Reads the desk mode layout's background colour. The cast expects a plain ColorDrawable and
     * throws ClassCastException for any other background.
     */
    private static int background(DeskMode deskMode) {
        return ((ColorDrawable) deskMode.findViewById(R.id.desk_mode_layout).getBackground()).getColor();
    }

    /** Does the system's part: runs the service that MainActivity asked for. */
    private void runRequestedExternalActionService() {
        // Opening MainActivity is what makes the app request the service, so it must come before
        // the next started service is read.
        open(new Intent());
        Intent requested = shadowOf(context).getNextStartedService();
        assertEquals(ExternalActionService.class.getName(), requested.getComponent().getClassName());
        // Flags 0 and start id 1 describe a first, plain start of the service.
        Robolectric.buildService(ExternalActionService.class, requested).create().startCommand(0, 1);
        // Drops MainActivity's own launch from the started-activity queue, so a later
        // getNextStartedActivity returns only what a broadcast caused.
        shadowOf(context).clearNextStartedActivities();
    }

    @Test
    public void deskModeShowsTheNextAlarmAndTheTimeAndSwitchesStyle() throws Exception {
        savedAlarm("Gym", 60);
        DeskMode deskMode = Robolectric.buildActivity(DeskMode.class).setup().get();
        // Runs the posted main-looper work so the line and clock texts are filled in before they
        // are read.
        idle();

        assertEquals("Gym", ((TextView) deskMode.findViewById(R.id.tv_deskmode_line1)).getText().toString());
        assertEquals(deskMode.getCurrentTimeString(), ((TextView) deskMode.findViewById(R.id.tv_digital_clock)).getText().toString());
        assertEquals(Color.BLACK, background(deskMode));
        // Each click of the mode button flips the background, black to white and back again, as
        // the three asserts trace.
        deskMode.findViewById(R.id.b_deskmode_mode).performClick();
        assertEquals(Color.WHITE, background(deskMode));
        deskMode.findViewById(R.id.b_deskmode_mode).performClick();
        assertEquals(Color.BLACK, background(deskMode));
    }

    @Test
    public void afterAResumeLineTwoStillAlternatesAndAtDestroyTheFadesStop() throws Exception {
        savedAlarm("Gym", 60);
        ActivityController<DeskMode> controller = Robolectric.buildActivity(DeskMode.class).setup();
        // The extra pause and resume checks that line two keeps alternating after the screen comes
        // back.
        controller.pause().resume();
        TextView line2 = (TextView) controller.get().findViewById(R.id.tv_deskmode_line2);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The text sampled at 4 s of looper time must differ from the text 11 s later, at 15 s.
        looper.idleFor(Duration.ofSeconds(4));
        String shown = line2.getText().toString();
        looper.idleFor(Duration.ofSeconds(11));
        assertNotEquals(shown, line2.getText().toString());

        // After destroy, an animation cleared by hand must stay cleared through a minute of looper
        // time, which holds only if destroy stopped the repeating fades.
        controller.pause().stop().destroy();
        View clock = controller.get().findViewById(R.id.tv_digital_clock);
        clock.clearAnimation();
        looper.idleFor(Duration.ofSeconds(60));
        assertNull(clock.getAnimation());
    }

    @Test
    public void powerConnectedOpensDeskModeThroughTheExternalActionService() {
        // With activate_dm_on_power on, a power-connected broadcast must start DeskMode through
        // the running service.
        setPreference(Preferences.activate_dm_on_power, true);
        runRequestedExternalActionService();
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        assertEquals(DeskMode.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void powerDisconnectedClosesAShownDeskMode() {
        setPreference(Preferences.disactivate_dm_on_power_disconnect, true);
        runRequestedExternalActionService();
        // Desk mode is shown before the unplug, so the disconnect broadcast has a screen to
        // finish.
        DeskMode deskMode = Robolectric.buildActivity(DeskMode.class).setup().get();
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle();
        assertTrue(deskMode.isFinishing());
    }

    @Test
    public void theDailyBroadcastReschedulesTheSavedAlarms() throws Exception {
        Alarm alarm = savedAlarm("Work", 45);
        open(new Intent());
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The current alarm schedule is kept so its PendingIntent can be checked as cancelled
        // after the daily run.
        ShadowAlarmManager.ScheduledAlarm before = liveAlarms(AlarmReceiverActivity.class).get(0);
        ShadowAlarmManager.ScheduledAlarm daily = liveAlarms(DaylightSavingsRefactorReceiver.class).get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());

        // Firing the daily alarm by hand runs the rescheduling at once instead of after a day.
        alarmManager.fireAlarm(daily);
        idle();

        assertTrue(shadowOf(before.operation).isCanceled());
        // The replacement schedule carries the alarm's one-time id as request code. Trigger times
        // are compared in whole seconds, so the milliseconds between the two time computations do
        // not fail the test.
        ShadowAlarmManager.ScheduledAlarm after = liveAlarms(AlarmReceiverActivity.class).get(0);
        assertEquals(alarm.getAlarmID(Alarm.ONE_TIME_ALARM_ID_INDEX).intValue(), shadowOf(after.operation).getRequestCode());
        assertEquals(alarm.getNextAlarm().getTimeInMillis() / 1000, after.getTriggerAtMs() / 1000);
    }

    @Test
    public void bootReschedulesWhatIsOnResetsTimersAndSchedulesTheDailyAlarm() throws Exception {
        // Three alarms: a one-time alarm that is on, one switched off, and a repeating one on all
        // seven days with ids 61 to 67.
        ArrayList<Alarm> alarms = new ArrayList<>();
        alarms.add(new Alarm("Once", 8, 30, 31, 32, Alarm.ALARM_CATEGORY, 0, false));
        Alarm off = new Alarm("Off", 9, 0, 41, 42, Alarm.ALARM_CATEGORY, 0, false);
        off.setIsOnStatus(false);
        alarms.add(off);
        Alarm weekly = new Alarm("Weekly", 10, 0, 51, 52, Alarm.ALARM_CATEGORY, 0, false);
        weekly.setRepeatingAlarmStatus(true);
        for (int day = 1; day <= 7; day++) {
            weekly.setAlarmID(day, 60 + day);
            weekly.setAlarmOnStatus(day, true);
        }
        alarms.add(weekly);
        FileIOService.saveAlarmListToFile(MConstants.SAVED_ALARMS, alarms, context);
        ArrayList<Alarm> overviews = new ArrayList<>();
        overviews.add(new Alarm("Overview", 7, 0, 71, 72, Alarm.PEBBLE_OVERVIEW_CATEGORY, 0, true));
        FileIOService.saveAlarmListToFile(MConstants.PDO_ALARMS, overviews, context);
        MyTimer timer = new MyTimer("Tea", 180000L, 81, 82);
        timer.startTimer();
        ArrayList<MyTimer> timers = new ArrayList<>();
        timers.add(timer);
        FileIOService.saveTimerListToFile(FileIOService.SAVED_TIMERS, timers, context);

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        // 8 schedules = 1 for Once + 0 for Off + 7 for Weekly's days.
        assertEquals(8, liveAlarms(AlarmReceiverActivity.class).size());
        assertEquals(1, liveAlarms(PDOReceiver.class).size());
        assertEquals(1, liveAlarms(DaylightSavingsRefactorReceiver.class).size());
        // A timer that was running at boot is saved back as not running.
        assertFalse(FileIOService.loadTimerListFromFile(FileIOService.SAVED_TIMERS, context).get(0).getIsRunning());
        assertEquals(ExternalActionService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pocketModeKeepsTheRingScreenFromWakingTheScreen() throws Exception {
        MainActivity activity = open(new Intent());
        // Clicking the pocket mode menu item toggles the preference and toasts the new state.
        shadowOf(activity).clickMenuItem(R.id.b_pocket_mode);
        assertEquals("Pocket mode on", ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Preferences.pocket_mode_state, false));

        // Makes the alarm sound playable, so the ring screen can start normally.
        RingScreensTest.hostPlaysTheAlarmSound(context);
        savedAlarm("Quiet", 5);
        Intent ringIntent = shadowOf(liveAlarms(AlarmReceiverActivity.class).get(0).operation).getSavedIntent();
        AlarmReceiverActivity ringing = Robolectric.buildActivity(AlarmReceiverActivity.class, ringIntent).setup().get();
        // With pocket mode on, the ring window's flags lack the FLAG_TURN_SCREEN_ON bit, so the
        // AND gives 0.
        assertEquals(0, ringing.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // A second click switches pocket mode back off.
        shadowOf(activity).clickMenuItem(R.id.b_pocket_mode);
        assertEquals("Pocket mode off", ShadowToast.getTextOfLatestToast());
    }
}
