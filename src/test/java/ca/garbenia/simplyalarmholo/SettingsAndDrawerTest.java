/*
 * Robolectric tests that drive the Preferences screen, the rows of MainActivity's navigation
 * drawer and the FirstRunActivity welcome screen. They check the results through what each action
 * leaves behind: toasts, started or stopped intents, default shared preferences, lists written by
 * FileIOService, and the alarms that the shared liveAlarms helper reports. Drawer rows are clicked
 * by position with the MConstants row constants through clickDrawerRow, which calls the shared
 * idle helper before any assertion. Several tests consume queued intents one at a time, so the
 * order of clicks and reads in each test matters.
 */
package ca.garbenia.simplyalarmholo;

import static ca.garbenia.simplyalarmholo.AlarmsPageTest.idle;
import static ca.garbenia.simplyalarmholo.AlarmsPageTest.liveAlarms;
import static ca.garbenia.simplyalarmholo.AlarmsPageTest.open;
import static ca.garbenia.simplyalarmholo.AlarmsPageTest.savedAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndDrawerTest {

    /**
     * The application context; shadowOf(context) records the services stopped and the activities
     * started through it, not only those started through one activity.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Passes a null view and uses the row both as position and as id, so the MConstants row
     * constants must match the drawer's row order.
     */
    private static void clickDrawerRow(MainActivity activity, int row) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, row, row);
        idle();
    }

    @Test
    public void settingsShowTheirSummariesAndChoosingVibrationChangesOne() {
        // setup() takes the activity through create, start and resume, so the preference screen is
        // built and its summaries are set before any assertion.
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        ListPreference alarmSound = (ListPreference) settings.findPreference("alarm_sound_option");
        assertEquals("Sound", alarmSound.getSummary());
        assertEquals("Built in alarm sound", settings.findPreference("ring_sound_option").getSummary());
        assertEquals("Requires Pebble 2.0", settings.findPreference("punch_action").getSummary());

        // Value "1" must show "Vibration" and must map to MConstants.VIBRATE_ONLY through
        // Preferences.getAlarmSoundOption.
        alarmSound.setValue("1");
        assertEquals("Vibration", alarmSound.getSummary());
        assertEquals(MConstants.VIBRATE_ONLY, Preferences.getAlarmSoundOption(settings));
    }

    @Test
    public void aCustomRingSoundIsPickedAndShown() {
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        ((ListPreference) settings.findPreference("ring_sound_option")).setValue("2");
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // receiveResult delivers this reply to the screen's result handling; a file URI's path
        // becomes both the summary and the "userchosenringsound" preference.
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Music/bell.ogg")));
        assertEquals("/sdcard/Music/bell.ogg", settings.findPreference("ring_sound_option").getSummary());
        assertEquals("/sdcard/Music/bell.ogg", PreferenceManager.getDefaultSharedPreferences(settings).getString("userchosenringsound", null));
    }

    @Test
    public void aChosenSoundWithoutAReadablePathTurnsTheCustomSoundOff() {
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        // Two replies with no usable file path: a content URI, and a reply with no data at all.
        Intent[] results = {new Intent().setData(Uri.parse("content://media/external/audio/media/7")), new Intent()};
        for (Intent result : results) {
            ((ListPreference) settings.findPreference("ring_sound_option")).setValue("2");
            // Takes the chooser that this round's choice just started, so each round answers its
            // own request.
            shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
            // The stored option falls back to "0", and the toast explains that the default alarm
            // sound is used.
            assertEquals("0", PreferenceManager.getDefaultSharedPreferences(settings).getString("ring_sound_option", null));
            assertEquals("No file chosen, Custom Ring Sound disabled, using default Android Alarm Sound", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aScreenLeftEarlierDoesNotOpenASecondChooser() {
        // A first screen is taken through its whole lifecycle. If it still reacted to preference
        // changes after destroy, the single choice below would queue a second chooser.
        Robolectric.buildActivity(Preferences.class).setup().pause().stop().destroy();
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        ((ListPreference) settings.findPreference("ring_sound_option")).setValue("2");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
        // getNextStartedActivityForResult removes what it returns, so null here means exactly one
        // chooser was started.
        assertNull(shadowOf(settings).getNextStartedActivityForResult());
    }

    @Test
    public void turningTheExternalActionServiceOffStopsIt() {
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("use_external_action_service")).setChecked(false);
        assertEquals("Stopping Service", ShadowToast.getTextOfLatestToast());
        assertEquals(ExternalActionService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void sendLogWritesTheLogToAFile() {
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        // clickMenuItem sends the send-log menu id through the activity's options-item handling.
        shadowOf(settings).clickMenuItem(R.id.menu_send_log);

        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast, toast.startsWith("Log written to "));
        // The file path is read from the toast text after its fixed prefix. For the toast "Log
        // written to /x/SimplyAlarmHolo/Logs/a.txt" this gives /x/SimplyAlarmHolo/Logs/a.txt.
        File log = new File(toast.substring("Log written to ".length()));
        assertTrue(log.getParentFile().getPath().endsWith("SimplyAlarmHolo/Logs"));
        assertTrue(log.length() > 0);
    }

    @Test
    public void backupThenRestoreBringsBackAlarmsOverviewsAndTimersAndSchedulesThem() throws Exception {
        // Marks external storage as mounted before the backup row is used; the no-backup test
        // below leaves this unset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Alarm alarm = savedAlarm("Flight", 200);
        ArrayList<Alarm> overviews = new ArrayList<>();
        // One overview alarm of the Pebble overview category in the PDO_ALARMS list, so the
        // restore must bring back two lists of alarms.
        overviews.add(new Alarm("Overview", 7, 0, 91, 92, Alarm.PEBBLE_OVERVIEW_CATEGORY, 0, true));
        FileIOService.saveAlarmListToFile(MConstants.PDO_ALARMS, overviews, context);
        ArrayList<MyTimer> timers = new ArrayList<>();
        // A 180000 ms (three-minute) timer, started before the backup, so the restore can show
        // whether running state survives.
        timers.add(new MyTimer("Tea", 180000L, 93, 94));
        timers.get(0).startTimer();
        FileIOService.saveTimerListToFile(FileIOService.SAVED_TIMERS, timers, context);
        MainActivity activity = open(new Intent());
        // The backup is taken while all three lists are saved and the timer runs.
        clickDrawerRow(activity, MConstants.BACKUP);

        // Cancels the alarm's schedules and empties all three saved lists, so whatever comes back
        // after the restore must come from the backup.
        AlarmManagementService.permanentlyDeleteAllAlarmsForAlarm(context, alarm);
        FileIOService.saveAlarmListToFile(MConstants.SAVED_ALARMS, new ArrayList<Alarm>(), context);
        FileIOService.saveAlarmListToFile(MConstants.PDO_ALARMS, new ArrayList<Alarm>(), context);
        FileIOService.saveTimerListToFile(FileIOService.SAVED_TIMERS, new ArrayList<MyTimer>(), context);
        assertTrue(liveAlarms(AlarmReceiverActivity.class).isEmpty());

        // Restore must refill each list and schedule again one alarm for AlarmReceiverActivity and
        // one for PDOReceiver. The timer comes back stopped although it was running at backup
        // time, and the alarm list is shown again.
        clickDrawerRow(activity, MConstants.RESTORE);
        assertEquals("Alarms, overviews and timers restored", ShadowToast.getTextOfLatestToast());
        assertEquals("Flight", FileIOService.loadAlarmListFromFile(MConstants.SAVED_ALARMS, context).get(0).getTitle());
        assertEquals("Overview", FileIOService.loadAlarmListFromFile(MConstants.PDO_ALARMS, context).get(0).getTitle());
        MyTimer tea = FileIOService.loadTimerListFromFile(FileIOService.SAVED_TIMERS, context).get(0);
        assertEquals("Tea", tea.getTitle());
        assertFalse(tea.getIsRunning());
        assertEquals(1, liveAlarms(AlarmReceiverActivity.class).size());
        assertEquals(1, liveAlarms(PDOReceiver.class).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alarm_list).getVisibility());
    }

    @Test
    public void restoreWithoutABackupChangesNothingAndSaysSo() throws Exception {
        // No backup was written in this test, so restoring must leave the saved "Flight" alarm as
        // it is.
        savedAlarm("Flight", 200);
        MainActivity activity = open(new Intent());
        clickDrawerRow(activity, MConstants.RESTORE);
        assertEquals("No backup found, nothing restored", ShadowToast.getTextOfLatestToast());
        assertEquals("Flight", FileIOService.loadAlarmListFromFile(MConstants.SAVED_ALARMS, context).get(0).getTitle());
    }

    @Test
    public void installWatchAppWritesThePbwAndHandsItToThePebbleApp() throws Exception {
        MainActivity activity = open(new Intent());
        // Without a package under the Pebble name, the first click must end in the not-installed
        // toast.
        clickDrawerRow(activity, MConstants.INSTALL_WATCH_APP);
        // The toast can appear after the click returns, so this polls up to 100 times with 20 ms
        // waits, about two seconds in all, and idles between tries so the toast can be posted.
        for (int i = 0; i < 100 && !ShadowToast.showedToast("Pebble is not installed, please install Pebble"); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(ShadowToast.showedToast("Pebble is not installed, please install Pebble"));

        // Registers an empty package under the Pebble name, so later clicks find the Pebble app
        // installed.
        PackageInfo pebble = new PackageInfo();
        pebble.packageName = MConstants.pebblePackageName;
        shadowOf(context.getPackageManager()).installPackage(pebble);
        shadowOf(context).clearNextStartedActivities();
        // a file where the watch app folder goes: the pbw can't be written, so nothing is handed on
        File folder = new File(Environment.getExternalStorageDirectory(), "SimplyAlarmHolo/WatchApp");
        // Creating a plain file at the folder's path means the folder itself cannot be made.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        // Catches uncaught exceptions on any thread, so a crash in work the click starts fails the
        // test instead of passing unseen. The previous handler is put back before the assertions.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        clickDrawerRow(activity, MConstants.INSTALL_WATCH_APP);
        // There is no signal to wait on when nothing is handed on, so the test only waits a fixed
        // half second.
        Thread.sleep(500);
        Thread.setDefaultUncaughtExceptionHandler(host);
        assertNull(crash[0]);
        assertNull(shadowOf(context).getNextStartedActivity());
        // Removing the blocking file lets the third click create the folder and write the pbw.
        folder.delete();

        clickDrawerRow(activity, MConstants.INSTALL_WATCH_APP);
        Intent install = null;
        // Polls up to about two seconds for the install intent started through the application
        // context.
        for (int i = 0; i < 100 && install == null; i++) {
            Thread.sleep(20);
            install = shadowOf(context).getNextStartedActivity();
        }
        File pbw = new File(Environment.getExternalStorageDirectory(), "SimplyAlarmHolo/WatchApp/simply_alarm_2.pbw");
        // The intent must carry a file URI of the written pbw and be addressed to the Pebble
        // package.
        assertEquals(Uri.fromFile(pbw), install.getData());
        assertEquals(MConstants.pebblePackageName, install.getPackage());
        assertTrue(pbw.length() > 0);
    }

    @Test
    public void theDrawerRowsOpenHelpAboutSettingsMoreAppsAndTwitter() {
        MainActivity activity = open(new Intent());
        // Drops whatever opening the activity queued, such as the welcome screen on a first start,
        // so each read below sees the row just clicked.
        shadowOf(activity).clearNextStartedActivities();
        clickDrawerRow(activity, MConstants.HELP);
        // Each getNextStartedActivity removes the intent it returns, so every read pairs with the
        // click just before it.
        assertEquals(MConstants.HELP_URL, shadowOf(activity).getNextStartedActivity().getDataString());
        clickDrawerRow(activity, MConstants.PREFERENCES);
        assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        clickDrawerRow(activity, MConstants.MORE_APPS);
        assertEquals(MConstants.MORE_APPS_URL, shadowOf(activity).getNextStartedActivity().getDataString());
        clickDrawerRow(activity, MConstants.TWITTER);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("user_id=" + MConstants.TWITTER_UID));

        clickDrawerRow(activity, MConstants.ABOUT);
        // About opens an alert dialog, not an activity; its version text is read from the latest
        // dialog.
        TextView version = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_app_version);
        assertEquals("Version 1.0", version.getText().toString());
    }

    @Test
    public void theFirstStartShowsTheWelcomeScreenOnceAndItsButtonsCloseIt() {
        MainActivity first = open(new Intent());
        // On a first start, opening MainActivity starts FirstRunActivity through the application
        // context while the drawer is still shown.
        assertEquals(FirstRunActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, first.findViewById(R.id.left_drawer).getVisibility());
        shadowOf(context).clearNextStartedActivities();
        open(new Intent());
        // A second open starts nothing, so the first open must record that the welcome screen was
        // shown.
        assertNull(shadowOf(context).getNextStartedActivity());

        // A fresh welcome screen for each button, because the first click finishes its activity.
        FirstRunActivity welcome = Robolectric.buildActivity(FirstRunActivity.class).setup().get();
        welcome.findViewById(R.id.b_jump_right_in).performClick();
        assertTrue(welcome.isFinishing());
        welcome = Robolectric.buildActivity(FirstRunActivity.class).setup().get();
        welcome.findViewById(R.id.b_help_page).performClick();
        assertTrue(welcome.isFinishing());
        // The help button both finishes the screen and opens the help URL.
        assertEquals(MConstants.HELP_URL, shadowOf(welcome).getNextStartedActivity().getDataString());
    }
}
