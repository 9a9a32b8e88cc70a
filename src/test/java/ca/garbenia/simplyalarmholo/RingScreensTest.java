/*
 * Robolectric tests of the two ring screens, AlarmReceiverActivity and TimerReceiverActivity. Each
 * test schedules an alarm or timer, takes the saved Intent out of the newest shadow AlarmManager
 * schedule, and launches the screen with it, as the fired PendingIntent would. Targets on the
 * GlowPadView are pressed by child index. Results are read from the saved files, the remaining
 * schedules, the media player and vibrator shadows, and the broadcasts sent to the watch app.
 */
package ca.garbenia.simplyalarmholo;

import static ca.garbenia.simplyalarmholo.AlarmsPageTest.idle;
import static ca.garbenia.simplyalarmholo.AlarmsPageTest.liveAlarms;
import static ca.garbenia.simplyalarmholo.AlarmsPageTest.savedAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fima.glowpadview.GlowPadView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by the create listener each time the app builds a MediaPlayer. It stays null if no
     * player is made, which the sound-option test relies on.
     */
    private ShadowMediaPlayer player;

    /** The host's part: the alarm stream is audible and the media player knows the app's sound. */
    static void hostPlaysTheAlarmSound(Context context) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // Registers 60000 ms of media with no preparation delay for the app's raw alarm sound URI,
        // so the shadow player can accept it as a data source and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
                Uri.parse("android.resource://ca.garbenia.simplyalarmholo/raw/long_alarm_sound")), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Runs before every test, so each ring screen finds an audible alarm stream and a known sound.
     */
    @Before
    public void hostPlaysTheAlarmSound() {
        hostPlaysTheAlarmSound(context);
        // Captures the shadow of each new player, so its state can be asserted.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    private void setPreference(String key, Object value) {
        // Booleans are stored as booleans. Any other value is cast to String, so passing another
        // type throws ClassCastException.
        if (value instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, (String) value).commit();
        }
    }

    /** Starts the ring screen with the intent that the newest schedule for it holds. */
    private <T extends Activity> T ring(Class<T> screen) {
        // The last schedule for the screen is taken as the newest when several exist.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = liveAlarms(screen);
        // getSavedIntent returns the intent wrapped in the PendingIntent, the one the system would
        // deliver on firing.
        Intent intent = shadowOf(alarms.get(alarms.size() - 1).operation).getSavedIntent();
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private static void tapTarget(Activity activity, int target) {
        ((GlowPadView) activity.findViewById(R.id.glow_pad_view)).getChildAt(target).performClick();
        idle();
    }

    /** Whether a message holding the text was sent to the watch app. */
    private static boolean sentToWatchApp(String text) {
        // ORs over every broadcast, so a single matching SEND makes the result true.
        boolean sent = false;
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent |= "com.getpebble.action.app.SEND".equals(broadcast.getAction())
                    && broadcast.getStringExtra("msg_data").contains(text);
        }
        return sent;
    }

    private ArrayList<Alarm> savedAlarms() {
        return FileIOService.loadAlarmListFromFile(MConstants.SAVED_ALARMS, context);
    }

    @Test
    public void aRingingAlarmShowsItsTitleAndSoundsOrVibratesPerTheSettings() throws Exception {
        savedAlarm("Wake up", 5);
        AlarmReceiverActivity activity = ring(AlarmReceiverActivity.class);
        assertEquals("Wake up", ((TextView) activity.findViewById(R.id.tv_alarm_layout_title)).getText().toString());
        // With default settings the sound plays and there is no vibration.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertFalse(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        tapTarget(activity, 1);

        // With alarm_sound_option set to "1", the next ring creates no player and vibrates for 700
        // ms.
        setPreference("alarm_sound_option", "1");
        // Clearing player lets assertNull prove that no new player was created.
        player = null;
        ring(AlarmReceiverActivity.class);
        assertNull(player);
        assertEquals(700, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void aRingingAlarmStartsTheWatchAppAndSendsItTheAlarm() throws Exception {
        // With a connected watch, ringing must broadcast a START for the watch app's UUID and a
        // SEND carrying the alarm title.
        Robolectric.setupContentProvider(PebbleAndWidgetTest.ConnectedWatch.class, "com.getpebble.android.provider.basalt");
        savedAlarm("Wake up", 5);
        ring(AlarmReceiverActivity.class);

        boolean started = false;
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            started |= "com.getpebble.action.app.START".equals(broadcast.getAction())
                    && PebbleWatchappReceiver.PEBBLE_APP_UUID.equals(broadcast.getSerializableExtra("uuid"));
        }
        assertTrue(started);
        assertTrue(sentToWatchApp("Wake up"));
    }

    @Test
    public void theSnoozeTargetMarksTheAlarmAndSchedulesItSnoozeTimeAhead() throws Exception {
        setPreference("snooze_time", "10");
        Alarm alarm = savedAlarm("Wake up", 5);
        AlarmReceiverActivity activity = ring(AlarmReceiverActivity.class);
        // Taken just before the tap, so a 10-minute snooze must trigger between 9 minutes and 10
        // minutes plus 5 seconds after it, under the snooze id.
        long before = System.currentTimeMillis();
        tapTarget(activity, 0);

        assertTrue(savedAlarms().get(0).isSnoozing);
        boolean snoozeScheduled = false;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : liveAlarms(AlarmReceiverActivity.class)) {
            long ahead = scheduled.getTriggerAtMs() - before;
            snoozeScheduled |= ahead > 9 * 60000 && ahead <= 10 * 60000 + 5000
                    && shadowOf(scheduled.operation).getRequestCode() == alarm.getAlarmID(Alarm.SNOOZE_ID_INDEX);
        }
        assertTrue(snoozeScheduled);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theRowSnoozeButtonCancelsTheSnoozeAndTurnsTheAlarmOff() throws Exception {
        Alarm alarm = savedAlarm("Wake up", 5);
        // The alarm is snoozed first so its list row shows the snooze button.
        tapTarget(ring(AlarmReceiverActivity.class), 0);
        MainActivity activity = AlarmsPageTest.open(new Intent());
        ListView list = (ListView) activity.findViewById(R.id.alarm_list);
        View snoozeButton = list.getAdapter().getView(0, null, list).findViewById(R.id.ib_snooze_button);
        assertEquals(View.VISIBLE, snoozeButton.getVisibility());

        snoozeButton.performClick();
        assertFalse(savedAlarms().get(0).isSnoozing);
        assertFalse(savedAlarms().get(0).getIsOnStatus());
        // No remaining schedule may still use the snooze id.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : liveAlarms(AlarmReceiverActivity.class)) {
            assertFalse(shadowOf(scheduled.operation).getRequestCode() == alarm.getAlarmID(Alarm.SNOOZE_ID_INDEX));
        }
    }

    @Test
    public void dismissTurnsAOneTimeAlarmOffOrDeletesIt() throws Exception {
        savedAlarm("Wake up", 5);
        // With default settings, dismissing a one-time alarm keeps it but saves it off.
        tapTarget(ring(AlarmReceiverActivity.class), 1);
        assertFalse(savedAlarms().get(0).getIsOnStatus());

        // With delete_one_time_alarms on, dismissing Nap removes it, leaving only Wake up.
        setPreference("delete_one_time_alarms", true);
        savedAlarm("Nap", 20);
        AlarmReceiverActivity activity = ring(AlarmReceiverActivity.class);
        tapTarget(activity, 1);
        assertEquals(1, savedAlarms().size());
        assertEquals("Wake up", savedAlarms().get(0).getTitle());
    }

    @Test
    public void theWatchDismissBroadcastDismissesTheRingingAlarm() throws Exception {
        savedAlarm("Wake up", 5);
        AlarmReceiverActivity activity = ring(AlarmReceiverActivity.class);
        // The PEB_DISMISS_ALARM broadcast must act like the dismiss target.
        context.sendBroadcast(new Intent(AlarmReceiverActivity.PEB_DISMISS_ALARM));
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(savedAlarms().get(0).getIsOnStatus());
    }

    private MyTimer startedTimer(String title, boolean interval) {
        // Takes two fresh ids from assignAlarmId, then schedules the timer and saves it as the
        // only timer.
        MyTimer timer = new MyTimer(title, 60000L, AlarmManagementService.assignAlarmId(context), AlarmManagementService.assignAlarmId(context));
        timer.setIsIntervalState(interval);
        timer.startTimer();
        AlarmManagementService.createTimerAlarm(context, timer, false);
        ArrayList<MyTimer> timers = new ArrayList<>();
        timers.add(timer);
        FileIOService.saveTimerListToFile(FileIOService.SAVED_TIMERS, timers, context);
        return timer;
    }

    @Test
    public void aRingingIntervalTimerIsRearmedForItsNextInterval() {
        startedTimer("Laps", true);
        TimerReceiverActivity activity = ring(TimerReceiverActivity.class);
        assertEquals("Laps", ((TextView) activity.findViewById(R.id.tv_timer_layout_title)).getText().toString());

        // After ringing, the interval timer stays active with its full 60000 ms again and two
        // schedules live.
        MyTimer saved = FileIOService.loadTimerListFromFile(FileIOService.SAVED_TIMERS, context).get(0);
        assertTrue(saved.getIsActive());
        assertEquals(60000L, saved.getPauseTimeRemaining().longValue());
        assertEquals(2, liveAlarms(TimerReceiverActivity.class).size());
        // On the timer screen, target 0 finishes the activity.
        tapTarget(activity, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRingingTimerNoLongerSavedAlertsTheWatchAsTimer() {
        Robolectric.setupContentProvider(PebbleAndWidgetTest.ConnectedWatch.class, "com.getpebble.android.provider.basalt");
        // Id 4242 matches no saved timer, so the screen falls back to the title Timer and sends it
        // to the watch as a quoted JSON string.
        Intent intent = new Intent(context, TimerReceiverActivity.class).putExtra("timerId0", 4242);
        TimerReceiverActivity activity = Robolectric.buildActivity(TimerReceiverActivity.class, intent).setup().get();
        idle();

        assertEquals("Timer", ((TextView) activity.findViewById(R.id.tv_timer_layout_title)).getText().toString());
        assertTrue(sentToWatchApp("\"Timer\""));
    }

    @Test
    public void aRingingSingleTimerIsResetOrDeleted() {
        startedTimer("Tea", false);
        ring(TimerReceiverActivity.class);
        // After ringing, a single timer is stopped with its full 60000 ms restored.
        MyTimer saved = FileIOService.loadTimerListFromFile(FileIOService.SAVED_TIMERS, context).get(0);
        assertFalse(saved.getIsRunning());
        assertEquals(60000L, saved.getPauseTimeRemaining().longValue());

        // With delete_single_timers on, the rung timer is removed instead, leaving the list empty.
        setPreference("delete_single_timers", true);
        startedTimer("Eggs", false);
        ring(TimerReceiverActivity.class);
        assertTrue(FileIOService.loadTimerListFromFile(FileIOService.SAVED_TIMERS, context).isEmpty());
    }
}
