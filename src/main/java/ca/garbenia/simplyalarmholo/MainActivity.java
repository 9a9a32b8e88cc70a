/*
 * Hosts three pages (alarms, timers, daily overviews) in a ViewPager, and a drawer list whose rows
 * open tools such as backup, restore, help and settings. onCreate wires the pager and drawer,
 * registers a receiver that closes the activity, schedules the daylight-savings refactor alarm,
 * optionally starts ExternalActionService and queries a connected Pebble. An add action in a
 * launch or new intent is kept in pendingAddAction and broadcast again after onPostResume. Restore
 * cancels the schedules of the current alarms and timers, then schedules and saves the restored
 * lists and broadcasts refresh actions to the pages.
 */
package ca.garbenia.simplyalarmholo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.getpebble.android.kit.PebbleKit;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Launcher screen: the alarms, timers and daily overview pages in a ViewPager, and the drawer
 * list, which the action bar's home button shows and hides.
 */
public class MainActivity extends BaseActivity {

	ViewPager mViewPager;
	ListView mDrawerList;
	String[] activityTitles;
	SharedPreferences mySharedPreferences;
	/**
	 * Receiver for FINISH_MAIN_ACTIVITY, registered in onCreate and unregistered in onDestroy, so
	 * it lives exactly as long as this activity instance.
	 */
	private broadcastListener myBroadcastListener;
	// An add action from the notification or widget, broadcast once the pages have resumed
	private String pendingAddAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		activityTitles = getResources().getStringArray(R.array.activity_titles);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));

		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mDrawerList.setAdapter(new DrawerAdapter(mDrawerList, this));
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectDrawerItem(position);
			}
		});
		// The home button toggles the drawer in onOptionsItemSelected rather than navigating up.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		myBroadcastListener = new broadcastListener();
		registerReceiver(myBroadcastListener, new IntentFilter(MConstants.FINISH_MAIN_ACTIVITY));

		AlarmManagementService.createRepeatingDaylightSavingsTimeZoneRefactorAlarm(this);
		// Started only when the preference is set; the service returns START_STICKY, so the system
		// restarts it if it is killed, independent of this activity.
		if (Preferences.getUseExternalActionService(this)) {
			Intent ea = new Intent("ca.garbenia.simplyalarmholo.ExternalActionService");
			ea.setClass(this, ExternalActionService.class);
			startService(ea);
		}

		// The firmware major version is stored only when the watch reports one; the drawer's
		// install row later passes the stored value to openPBWFile.
		if (PebbleKit.isWatchConnected(this)) {
			PebbleKit.FirmwareVersionInfo fwVersion = PebbleKit.getWatchFWVersion(this);
			if (fwVersion != null) {
				Preferences.saveWatchFWVersion(this, fwVersion.getMajor());
			}
			PebbleNotificationManager.probeForWatchAppVersion(this);
		}

		// First start: show the drawer and the welcome screen, once
		if (!mySharedPreferences.getBoolean(Preferences.drawer_shown, false)) {
			mDrawerList.setVisibility(View.VISIBLE);
			// commit writes synchronously, so the flag is stored before FirstRunActivity starts
			// and the welcome screen appears on the first start only.
			mySharedPreferences.edit().putBoolean(Preferences.drawer_shown, true).commit();
			startActivity(new Intent(this, FirstRunActivity.class));
		}

		// Covers an add action in the launch intent; onNewIntent covers intents delivered to an
		// instance that is already running.
		handleAddAction(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent rather than the one that
		// created the activity.
		setIntent(intent);
		handleAddAction(intent);
	}

	/**
	 * Shows the page of an add action. The broadcast waits until the activity has resumed and the
	 * pager has laid out its pages, so their receivers are registered.
	 */
	private void handleAddAction(Intent intent) {
		String action = intent.getAction();
		// Any other action, including a null one, leaves pendingAddAction untouched, so a plain
		// launch schedules no broadcast.
		if (MConstants.ADD_ALARM_ACTION.equals(action)) {
			mViewPager.setCurrentItem(MConstants.ALARM_FRAGMENT);
			pendingAddAction = action;
		} else if (MConstants.ADD_TIMER_ACTION.equals(action)) {
			mViewPager.setCurrentItem(MConstants.TIMER_FRAGMENT);
			pendingAddAction = action;
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// The field is cleared before posting, so a later resume without a new add intent does not
		// broadcast again.
		if (pendingAddAction != null) {
			final Intent addIntent = new Intent(pendingAddAction);
			pendingAddAction = null;
			// post defers the broadcast until the queued main-thread work, including the pager's
			// pending layout, has run.
			mViewPager.post(new Runnable() {
				@Override
				public void run() {
					sendBroadcast(addIntent);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myBroadcastListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The drawer is an ordinary ListView shown and hidden by visibility; GONE also frees
			// its layout space.
			mDrawerList.setVisibility(mDrawerList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return true;
		case R.id.b_desk_mode:
			startActivity(new Intent(this, DeskMode.class));
			return true;
		case R.id.b_pocket_mode:
			// Flips the stored flag and reports the new value: a stored false becomes true and the
			// toast reads "Pocket mode on".
			boolean pocketMode = !mySharedPreferences.getBoolean(Preferences.pocket_mode_state, false);
			mySharedPreferences.edit().putBoolean(Preferences.pocket_mode_state, pocketMode).commit();
			triggerToastMessage(this, pocketMode ? "Pocket mode on" : "Pocket mode off");
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Drawer rows follow MConstants HOME to TWITTER, the order of drawer_title_array.
	 */
	private void selectDrawerItem(int position) {
		// The drawer closes for every position, including one that matches no case below.
		mDrawerList.setVisibility(View.GONE);
		switch (position) {
		case MConstants.HOME:
			mViewPager.setCurrentItem(MConstants.ALARM_FRAGMENT);
			break;
		case MConstants.INSTALL_WATCH_APP:
			FileIOService.openPBWFile(this, MConstants.pebblePackageName, "Pebble", Preferences.getWatchFWVersion(this));
			break;
		case MConstants.BACKUP:
			backupToSDCard();
			break;
		case MConstants.RESTORE:
			restoreFromSDCard();
			break;
		case MConstants.HELP:
			openUrl(MConstants.HELP_URL);
			break;
		case MConstants.ABOUT:
			showAbout();
			break;
		case MConstants.PREFERENCES:
			startActivity(new Intent(this, Preferences.class));
			break;
		case MConstants.MORE_APPS:
			openUrl(MConstants.MORE_APPS_URL);
			break;
		case MConstants.TWITTER:
			openUrl("https://twitter.com/intent/user?user_id=" + MConstants.TWITTER_UID);
			break;
		}
	}

	private void openUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private void showAbout() {
		View aboutView = getLayoutInflater().inflate(R.layout.about, null);
		TextView appVersion = (TextView) aboutView.findViewById(R.id.tv_app_version);
		try {
			// versionName comes from the installed package; if the lookup fails, the text view
			// keeps its layout text and the dialog still opens.
			appVersion.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		new AlertDialog.Builder(this).setView(aboutView).setPositiveButton("OK", null).show();
	}

	private void backupToSDCard() {
		// All three saves run even after one fails, because &= is not short-circuiting; any single
		// false suppresses the success toast.
		boolean saved = FileIOService.saveAlarmsToSDCard(MConstants.SD_CARD_SAVED_ALARMS,
				FileIOService.loadAlarmListFromFile(MConstants.SAVED_ALARMS, this), this);
		saved &= FileIOService.saveAlarmsToSDCard(MConstants.SD_CARD_PDO_ALARMS,
				FileIOService.loadAlarmListFromFile(MConstants.PDO_ALARMS, this), this);
		saved &= FileIOService.saveTimersToSDCard(FileIOService.loadTimerListFromFile(FileIOService.SAVED_TIMERS, this), this);
		// A failed write has shown its warning, which the success message would follow.
		if (saved) triggerToastMessage(this, "Alarms, overviews and timers backed up");
	}

	/**
	 * Replaces the saved alarms, overviews and timers with the backup, moving the schedules from
	 * the current alarms to the restored ones. Restored timers are reset, as after a reboot, since
	 * their rings are not scheduled again. A missing backup changes nothing.
	 */
	private void restoreFromSDCard() {
		ArrayList<Alarm> alarms = FileIOService.restoreAlarmsFromSDCard(MConstants.SD_CARD_SAVED_ALARMS, this);
		ArrayList<Alarm> pdos = FileIOService.restoreAlarmsFromSDCard(MConstants.SD_CARD_PDO_ALARMS, this);
		ArrayList<MyTimer> timers = FileIOService.restoreTimersFromSDCard(this);
		// Any non-empty list counts as a backup, so a backup holding only timers still replaces
		// the saved alarms and overviews with empty lists.
		if (alarms.isEmpty() && pdos.isEmpty() && timers.isEmpty()) {
			triggerToastMessage(this, "No backup found, nothing restored");
			return;
		}

		// The schedules to cancel are read from the current files before those files are
		// overwritten below; reading them afterwards would find the restored alarms instead.
		ArrayList<Alarm> currentAlarms = FileIOService.loadAlarmListFromFile(MConstants.SAVED_ALARMS, this);
		currentAlarms.addAll(FileIOService.loadAlarmListFromFile(MConstants.PDO_ALARMS, this));
		for (Alarm alarm : currentAlarms) {
			AlarmManagementService.deleteAllAlarmIntentsForAlarm(this, alarm);
		}
		for (MyTimer timer : FileIOService.loadTimerListFromFile(FileIOService.SAVED_TIMERS, this)) {
			AlarmManagementService.deleteTimerAlarm(this, timer);
		}

		// Restored alarms are scheduled before they are written; a FileNotFoundException from
		// either write is only printed, and the timer part of the restore still runs.
		AlarmManagementService.createAlarmsForAlarmArray(this, alarms);
		AlarmManagementService.createAlarmsForAlarmArray(this, pdos);
		try {
			FileIOService.saveAlarmListToFile(MConstants.SAVED_ALARMS, alarms, this);
			FileIOService.saveAlarmListToFile(MConstants.PDO_ALARMS, pdos, this);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		BootReceiverRestoreAlarms.resetAllTimers(timers);
		FileIOService.saveTimerListToFile(FileIOService.SAVED_TIMERS, timers, this);

		// The three broadcasts let the alarm, timer and overview pages reload the files just
		// written, if their receivers are registered.
		sendBroadcast(new Intent(MConstants.REFRESH_ALARM_LIST));
		sendBroadcast(new Intent(TimerListFragment.REFRESH_TIMER_LIST));
		sendBroadcast(new Intent(PDOReceiver.RECEIVER_ACTION));
		triggerToastMessage(this, "Alarms, overviews and timers restored");
	}

	/**
	 * FragmentPagerAdapter calls getItem only when a page's fragment does not exist yet; each
	 * fragment gets its position through newInstance.
	 */
	private class SectionsPagerAdapter extends FragmentPagerAdapter {

		SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case MConstants.TIMER_FRAGMENT:
				return TimerListFragment.newInstance(position);
			case MConstants.PDO_FRAGMENT:
				return PebbleDailyOverviewFragment.newInstance(position);
			default:
				// Every position other than the timer and overview pages, position 0 included,
				// gets the alarm list.
				return AlarmListFragment.newInstance(position);
			}
		}

		@Override
		public int getCount() {
			return MConstants.NUM_FRAGMENTS;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are indexed by page position, so activity_titles needs at least NUM_FRAGMENTS
			// entries.
			return activityTitles[position];
		}
	}

	/**
	 * Closes this screen when a ring screen asks for it.
	 */
	private class broadcastListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast matching the filter finishes the activity; the intent's extras are not
			// read.
			finish();
		}
	}
}
