/*
 * Robolectric tests of the timers page. They add timers through the add dialog, drive the Start,
 * Pause and Reset buttons of the first row, and check both the timer list saved by FileIOService
 * and the TimerReceiverActivity alarms that liveAlarms reports. Countdown display is checked by
 * moving the main looper's clock forward.
 */
package ca.garbenia.simplyalarmholo;

import static ca.garbenia.simplyalarmholo.AlarmsPageTest.idle;
import static ca.garbenia.simplyalarmholo.AlarmsPageTest.latestDialog;
import static ca.garbenia.simplyalarmholo.AlarmsPageTest.liveAlarms;
import static ca.garbenia.simplyalarmholo.AlarmsPageTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimersPageTest {

    /**
     * Set by addTimer or by a test's own open call; row() and savedTimer() read it.
     */
    private MainActivity activity;

    /**
     * Opens a fresh MainActivity each call and uses the empty-list add button, so it only works
     * while no timer is saved. Empty fields are passed as empty text.
     */
    private void addTimer(String hours, String minutes, String seconds, boolean startNow) {
        activity = open(new Intent());
        activity.findViewById(R.id.b_empty_timer_add).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.et_timer_hours)).setText(hours);
        ((EditText) dialog.findViewById(R.id.et_timer_minutes)).setText(minutes);
        ((EditText) dialog.findViewById(R.id.et_timer_seconds)).setText(seconds);
        ((CheckBox) dialog.findViewById(R.id.chb_start_immediately)).setChecked(startNow);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private View row() {
        ListView list = (ListView) activity.findViewById(R.id.timer_list);
        // Builds the view for position 0 straight from the adapter with no view to reuse, so each
        // call gives a new row bound to the current data, with its button listeners.
        return list.getAdapter().getView(0, null, list);
    }

    private MyTimer savedTimer() {
        // Reads the first saved timer back from the file, so assertions see what was persisted,
        // not the in-memory list.
        return FileIOService.loadTimerListFromFile(FileIOService.SAVED_TIMERS, activity).get(0);
    }

    @Test
    public void aStartedTimerIsScheduledAtItsLengthAndCountsDownEachSecond() {
        long before = System.currentTimeMillis();
        addTimer("", "", "30", true);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = liveAlarms(TimerReceiverActivity.class);
        assertEquals(1, alarms.size());
        // The trigger must fall within five seconds of the click time plus 30000 ms.
        assertTrue(Math.abs(alarms.get(0).getTriggerAtMs() - before - 30000) < 5000);
        assertEquals("Timer", savedTimer().getTitle());

        // Advances the main looper's clock five seconds, so the once-a-second countdown runs five
        // times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        String shown = ((TextView) row().findViewById(R.id.tv_Display_Timer_Time)).getText().toString();
        // String comparison works because the display is zero-padded HH:MM:SS; "00:00:25", for
        // example, lies between the two bounds.
        assertTrue(shown, shown.compareTo("00:00:26") <= 0 && shown.compareTo("00:00:24") >= 0);
    }

    @Test
    public void anIntervalTimerPastItsCompletionShowsWhatIsLeftOfItsCurrentInterval() throws Exception {
        // A one-hour (3600000 ms) interval timer.
        MyTimer timer = new MyTimer("Laps", 3600000L, 61, 62);
        timer.setIsIntervalState(true);
        timer.startTimer();
        // the phone slept through the timer's completion, 70 minutes ago
        Field completion = MyTimer.class.getDeclaredField("systemTimeWhenTimerIsCompleteInMilliSeconds");
        completion.setAccessible(true);
        // The completion time is set 70 minutes in the past through reflection, as no setter is
        // used.
        completion.set(timer, System.currentTimeMillis() - 70 * 60000L);
        ArrayList<MyTimer> timers = new ArrayList<>();
        timers.add(timer);
        FileIOService.saveTimerListToFile(FileIOService.SAVED_TIMERS, timers, RuntimeEnvironment.getApplication());

        activity = open(new Intent());
        String shown = ((TextView) row().findViewById(R.id.tv_Display_Timer_Time)).getText().toString();
        // With 60-minute intervals, 70 minutes past completion is 10 minutes into the current
        // interval, so 50 minutes remain. The five-second slack covers time spent opening the
        // activity.
        assertTrue(shown, shown.compareTo("00:49:55") >= 0 && shown.compareTo("00:50:00") <= 0);
    }

    @Test
    public void pauseCancelsTheAlarmAndStartRearmsIt() {
        // A one-minute timer, started at once, so there is an alarm for Pause to cancel.
        addTimer("", "1", "", true);
        row().findViewById(R.id.b_pause_timer).performClick();
        assertTrue(liveAlarms(TimerReceiverActivity.class).isEmpty());
        assertFalse(savedTimer().getIsActive());

        row().findViewById(R.id.b_start_timer).performClick();
        assertEquals(1, liveAlarms(TimerReceiverActivity.class).size());
        assertTrue(savedTimer().getIsActive());
    }

    @Test
    public void resetRestoresTheFullLengthAndStopsIt() {
        // After a one-hour timer runs three seconds, Reset must bring the remaining time back to
        // the full 3600000 ms, stop the timer and cancel its alarm.
        addTimer("1", "", "", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        row().findViewById(R.id.b_reset_timer).performClick();

        MyTimer timer = savedTimer();
        assertEquals(3600000L, timer.getPauseTimeRemaining().longValue());
        assertFalse(timer.getIsRunning());
        assertTrue(liveAlarms(TimerReceiverActivity.class).isEmpty());
    }

    @Test
    public void emptyFieldsCountAsZero() {
        addTimer("", "2", "", false);
        // Only the minutes field holds 2, so the length is 2 × 60000 = 120000 ms. The timer was
        // not started, so no alarm is scheduled.
        assertEquals(120000L, savedTimer().getTimerTimeInMilli().longValue());
        assertTrue(liveAlarms(TimerReceiverActivity.class).isEmpty());
    }

    @Test
    public void longPressDeletesTheTimer() {
        addTimer("", "1", "", true);
        ListView list = (ListView) activity.findViewById(R.id.timer_list);
        // Calls the long-click listener directly for position 0 with no view, then confirms the
        // delete dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(FileIOService.loadTimerListFromFile(FileIOService.SAVED_TIMERS, activity).isEmpty());
        assertTrue(liveAlarms(TimerReceiverActivity.class).isEmpty());
        // With the list emptied, the empty-list layout must show again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyTimerListLayout).getVisibility());
    }

    @Test
    public void theAddTimerIntentShowsTheTimersPageAndOpensTheAddDialog() {
        // This intent must both switch the pager to the timer page and open the add dialog, which
        // the seconds field identifies.
        activity = open(new Intent(MConstants.ADD_TIMER_ACTION));
        assertNotNull(latestDialog().findViewById(R.id.et_timer_seconds));
        assertEquals(MConstants.TIMER_FRAGMENT, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }
}
