/*
 * Shows the user's alarms in an expandable list whose contents are read from and written back to
 * the saved file "savedalarms". Loading, adding and deleting all end the same way: optionally sort
 * by ring order, rebuild the notification, save the file, rebuild the list adapters and switch
 * between the list and the empty-list layout. Alarms are added through a time-of-day dialog or an
 * hour/minute offset dialog, deleted by long press or the delete-all menu item, and sorted on
 * demand from the menu. A broadcast receiver, registered only between onResume and onPause, runs a
 * delayed sort that can be cancelled, reloads the list or opens the add dialog. onActivityCreated
 * must run after onCreateView, because it looks up views through getView().
 */
package ca.garbenia.simplyalarmholo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The field alarmList is reassigned rather than edited in place by the restore and sort paths, so
 * each reassignment is followed by setupListAndAdapter, which builds the adapter on the current
 * list object.
 */
public class AlarmListFragment extends Fragment {
    private static final String TAG = "AlarmListFragment";
    private static final String ARG_POSITION = "position";

    private int position;

    ListView myListView;
    RelativeLayout emptyListLayout;
    /**
     * elAdapter binds alarmList to rows, and selAdapter wraps it to add slide-open rows; both are
     * replaced each time setupListAndAdapter runs.
     */
    CustomListAdapter elAdapter;
	SlideExpandableListAdapter selAdapter;

    /**
     * In-memory copy of the saved file; dialogs that add alarms load their own copy from the file
     * and then refresh this field through fullAlarmListRestore.
     */
    ArrayList<Alarm> alarmList = new ArrayList<>();

    /**
     * mySharedPreferences is set in onActivityCreated and must be set before loadPreferences reads
     * it.
     */
    SharedPreferences mainActivityPrefs, mySharedPreferences;

    boolean pebble_notifications, is24HFormat;

    private broadcastListener myBroadcastListener;

    /**
     * The same Handler instance both posts and removes waitThenSortAlarmsRunnable, so
     * removeCallbacks cancels exactly the pending delayed sort.
     */
    private final Handler handler = new Handler();

    /**
     * The action strings in these four filters must match the strings compared in
     * broadcastListener.onReceive.
     */
    IntentFilter waitThenSortAlarmsIntentFilter = new IntentFilter("ca.garbenia.simplyalarmholo.WAIT_THEN_SORT_ALARMS");
    IntentFilter killWaitThenSortAlarmsIntentFilter = new IntentFilter("ca.garbenia.simplyalarmholo.KILL_WAIT_THEN_SORT_ALARMS");
    IntentFilter refreshAlarmListIntentFilter = new IntentFilter("ca.garbenia.simplyalarmholo.REFRESH_ALARM_LIST");
    IntentFilter addAlarmIntentFilter = new IntentFilter("ca.garbenia.simplyalarmholo.ADD_ALARM_ACTION");

    /**
     * The position goes into the arguments Bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static AlarmListFragment newInstance(int position) {
        AlarmListFragment f = new AlarmListFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework would not invoke onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        loadPreferences();

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        myListView = (ListView) getView().findViewById(R.id.alarm_list);
        emptyListLayout = (RelativeLayout) getView().findViewById(R.id.emptyAlarmListLayout);

        Button emptyListButton = (Button) getView().findViewById(R.id.b_empty_alarm_add);
        emptyListButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                addAlarmDialog();
            }
        });

        // The view lookups above must come first, because the restore rebuilds the adapter on
        // myListView and toggles emptyListLayout.
        fullAlarmListRestore();
        setUpDeleteOnLongPressforListView();

        // The receiver is only created here. It is registered for the four actions in onResume,
        // which runs after this point, and unregistered in onPause.
        myBroadcastListener = new broadcastListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.alarm_list, container, false);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.alarm_menu,  menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the four handled items; other items go to the superclass.
        boolean returnVal = true;
        switch(item.getItemId()) {
            case R.id.b_action_bar_add_alarm:
                addAlarmDialog();
                break;
            case R.id.b_action_bar_add_offset_alarm:
                addOffsetAlarmDialog();
                break;
            case R.id.b_sort_alarm:
                // Passing true sorts even when the auto-sort preference is off.
                sortAndSaveCurrentAlarmList(true);
                break;
            case R.id.menu_delete_all:
                deleteAllAlarmsDialog();
                Log.d(TAG, "Delete All");
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
        }
        return returnVal;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Setting the kill flag and removing the callback stops a pending delayed sort from
        // running after pause; the list is then saved, sorted only if auto-sort is on.
        getActivity().unregisterReceiver(myBroadcastListener);
        Preferences.setKillWaitThenSort(getActivity().getBaseContext(), true);
        handler.removeCallbacks(waitThenSortAlarmsRunnable);
        sortAndSaveCurrentAlarmList(false);

        NotificationService.createNotification(alarmList, getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // One receiver is registered under four filters; the single unregisterReceiver call in
        // onPause removes all four registrations.
        getActivity().registerReceiver(myBroadcastListener, waitThenSortAlarmsIntentFilter);
        getActivity().registerReceiver(myBroadcastListener, killWaitThenSortAlarmsIntentFilter);
        getActivity().registerReceiver(myBroadcastListener, refreshAlarmListIntentFilter);
        getActivity().registerReceiver(myBroadcastListener, addAlarmIntentFilter);

        loadPreferences();
        // Reloading from the file on each resume picks up any changes written to it while the
        // fragment was paused.
        fullAlarmListRestore();
    }

    private void deleteAllAlarmsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Delete all alarms?");
        builder.setMessage("Are you sure you want to delete all alarms?");
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Scheduled alarms are cancelled for every entry before the list is cleared, since
                // clearing drops the references the cancel calls need.
                for(int i=0; i<alarmList.size(); i++) {
                    AlarmManagementService.permanentlyDeleteAllAlarmsForAlarm(getActivity(), alarmList.get(i));
                }

                alarmList.clear();
                // Saves the now empty list, rebuilds the adapter and shows the empty-list layout.
                sortAndSaveCurrentAlarmList(false);
                NotificationService.createNotification(alarmList, getActivity());

                dialog.dismiss();
            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertdialog = builder.create();
        alertdialog.show();
    }

    private void loadPreferences() {
        // Defaults are true for pebble_notifications and false for 24_hour_time when the keys are
        // absent.
        pebble_notifications = mySharedPreferences.getBoolean("pebble_notifications", true);
        is24HFormat = mySharedPreferences.getBoolean("24_hour_time", false);
    }

    /**
     * The kill flag is read from Preferences when the runnable fires, not when it is posted, so a
     * kill request between posting and running is respected; the sort uses manual=false, so it
     * only reorders when auto-sort is on.
     */
    private final Runnable waitThenSortAlarmsRunnable = new Runnable() {
        public void run() {
            if(!Preferences.getKillWaitThenSort(getActivity().getBaseContext())) {
                Log.i("WaitThenSortRunnable", "Sorting and saving");
                sortAndSaveCurrentAlarmList(false);
                Preferences.setKillWaitThenSort(getActivity().getBaseContext(), false);
            } else {
                Log.i("WaitThenSortRunnable", "Not sorting and saving, was a request to kill");
            }
        }
    };

    private void setUpDeleteOnLongPressforListView() {
        myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle("Delete this alarm?");
                builder.setCancelable(true);
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg3) {
                        // Cancels the scheduled alarms for that row, asks the adapter to remove
                        // the row, then saves and rebuilds the list.
                        AlarmManagementService.permanentlyDeleteAllAlarmsForAlarm(getActivity(), alarmList.get(position));
                        elAdapter.removeGroup(position);
                        sortAndSaveCurrentAlarmList(false);

                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return false;
            }
        });
    }

    /**
     * Returns the field itself, so callers see, and may change, the fragment's live list.
     */
    public ArrayList<Alarm> getCurrentAlarmList() {
        return alarmList;
    }

    /**
     * A non-empty list is sorted only when the auto-sort preference is on. A null or empty list
     * still refreshes the notification with the value passed in, then is replaced by a new empty
     * list, so the result is never null; for example, passing null returns an empty list.
     */
    public ArrayList<Alarm> sortAlarmList(ArrayList<Alarm> list) {
        if (list != null && !list.isEmpty()) {
            if(Preferences.getAutoSortAlarms(getActivity())) {
                list = AlarmManagementService.sortAlarmsByRingOrder(list);
            }
            NotificationService.createNotification(list, getActivity());
        } else {
            NotificationService.createNotification(list, getActivity());
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Sorts when manual is true or auto-sort is on, then saves, rebuilds the adapter and updates
     * visibility. An exception from the sort or notification step is logged and skipped so the
     * save still runs; a null alarmList skips both notification branches but still reaches the
     * save.
     */
    public void sortAndSaveCurrentAlarmList(Boolean manual) {
        if (alarmList != null && !alarmList.isEmpty()) {
            try {
                if (manual || Preferences.getAutoSortAlarms(getActivity())) {
                    alarmList = AlarmManagementService.sortAlarmsByRingOrder(alarmList);
                }
                NotificationService.createNotification(alarmList, getActivity());
            } catch (Exception e) {
                Log.d("AlarmListFragment", "Error getting auto sort setting: " + e.toString());
            }
        } else if (alarmList != null && alarmList.isEmpty()) {
            NotificationService.createNotification(alarmList, getActivity());
        }
        
        // A failed save is only printed; the adapter is still rebuilt from the in-memory list, so
        // the screen can differ from the file.
        try {
            FileIOService.saveAlarmListToFile("savedalarms",  alarmList, getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        setupListAndAdapter();
        updateViewVisibilities();
    }

    /**
     * New adapter objects are created on every call instead of updating the old ones, and the item
     * click listener is attached again each time.
     */
    private void setupListAndAdapter() {
        // Create the custom adapter to bind the data to the listview
        elAdapter = new CustomListAdapter(getActivity(), alarmList, myListView);

        // Wrap our adapter, because our view contains a toggle button which can toggle the view open and closed
        selAdapter = new SlideExpandableListAdapter(elAdapter, R.id.expandable_toggle_button, R.id.expandable);

        // Assign the custom adapter to the listview
        myListView.setAdapter(selAdapter);

        elAdapter.notifyDataSetChanged();
        setUpSingleClickAction();
    }

    /**
     * A tap anywhere on a row clicks that row's toggle button, and the wrapping adapter uses that
     * button to slide the row open or closed.
     */
    private void setUpSingleClickAction() {
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, final int position, long id) {
                selAdapter.getExpandToggleButton(v).performClick();
            }
        });
    }

    public void refreshListView() {
        fullAlarmListRestore();
    }

    /**
     * Reads the file and replaces a null or empty result with a new list. It then sorts through
     * sortAlarmList, rebuilds the adapter and writes the list back, so the file keeps the sorted
     * order; an empty list is written back too.
     */
    private void fullAlarmListRestore() {
        // Restore backup
        ArrayList<Alarm> rawList = FileIOService.loadAlarmListFromFile("savedalarms", getActivity());

        if (rawList == null || rawList.isEmpty()) {
            rawList = new ArrayList<>();
        }
       
        alarmList = sortAlarmList(rawList);
        setupListAndAdapter();

        try {
            FileIOService.saveAlarmListToFile("savedalarms",  alarmList, getActivity());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        updateViewVisibilities();
    }

    /**
     * Any exception here, such as a null view or list reference, is logged and the current
     * visibility is left unchanged.
     */
    private void updateViewVisibilities() {
        try {
            if (alarmList.size()==0) {
                myListView.setVisibility(View.GONE);
                emptyListLayout.setVisibility(View.VISIBLE);
            } else {
                myListView.setVisibility(View.VISIBLE);
                emptyListLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.d("AlarmListFragment", "Error updating view visibility: " + e.toString());
        }
    }

    /**
     * Builds the time-of-day dialog. On Set, the new alarm is appended to a fresh copy loaded from
     * the file, scheduled, saved, and the field list is then reloaded from the file.
     */
    private void addAlarmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle("Set Alarm by Time of day");
        View adView = inflater.inflate(R.layout.new_alarm_dialog, null);

        final EditText etAlarmTitle = (EditText) adView.findViewById(R.id.et_alarm_name_dialog);
        final TimePicker tpAlarmTime = ((TimePicker) adView.findViewById(R.id.tp_alarm_dialog));

        final Spinner spAlarmCat = (Spinner) adView.findViewById(R.id.sp_category_selection);
        final Spinner spAlarmDay = (Spinner) adView.findViewById(R.id.sp_dayofweek_selection);
        final CheckBox chbRepeating = (CheckBox) adView.findViewById(R.id.chb_set_repeating);

        // The 24-hour mode comes from Preferences.getUse24HFormat, not from the is24HFormat field.
        tpAlarmTime.setIs24HourView(Preferences.getUse24HFormat(getActivity()));

        builder.setView(adView)
                .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Clearing focus commits a value still being typed into the picker's text
                        // field before the hour and minute are read.
                        tpAlarmTime.clearFocus();
                        // This local list shadows the field alarmList; the field is only refreshed
                        // later by fullAlarmListRestore.
                        ArrayList<Alarm> alarmList = FileIOService.loadAlarmListFromFile("savedalarms", getActivity());

                        String tempTitle = etAlarmTitle.getText().toString().trim();

                        int spinnerCat = spAlarmCat.getSelectedItemPosition();

                        Integer tempHour = tpAlarmTime.getCurrentHour();
                        Integer tempMinutes = tpAlarmTime.getCurrentMinute();
                        Integer tempAlarmDay;

                        if(tempTitle.isEmpty()) {
                            tempTitle = "Alarm";
                        }

                        // Force the "Day of Week"-list selection to be either "today" or a proper day of week
                        // Android returns this Calendar.DAY_OF_WEEK = "1" for Sunday and Calendar.DAY_OF_WEEK = "2" for Monday etc
                        if(spAlarmDay.getSelectedItemPosition() == 0) {
                            tempAlarmDay = Alarm.TODAY_DAY_NUMBER;
                        } else if(spAlarmDay.getSelectedItemPosition() == 7) {
                            tempAlarmDay = Calendar.SUNDAY;
                        } else {
                            tempAlarmDay = spAlarmDay.getSelectedItemPosition() + 1;
                        }

                        // assignAlarmId is called twice, once for each of the two id arguments.
                        Alarm tempAlarm = new Alarm(tempTitle, tempHour, tempMinutes, AlarmManagementService.assignAlarmId(getActivity()),
                                AlarmManagementService.assignAlarmId(getActivity()), spinnerCat, tempAlarmDay, false);

                        // A repeating alarm gets its one-time day reset to today, whatever day the
                        // spinner shows.
                        if (chbRepeating.isChecked()) {
                            tempAlarm.isRepeatingAlarm = true;
                            tempAlarm.setOneTimeAlarmDay(Alarm.TODAY_DAY_NUMBER);
                        }
                        alarmList.add(tempAlarm);

                        // Scheduling happens after the alarm joins the local list and before that
                        // list is saved.
                        if (chbRepeating.isChecked()) {
                            AlarmManagementService.createAllRepeatingAlarms(getActivity(), tempAlarm);
                        } else {
                            AlarmManagementService.createOneTimeAlarm(getActivity(), tempAlarm);
                        }

                        try {
                            FileIOService.saveAlarmListToFile("savedalarms",  alarmList, getActivity());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        // Alarms in the timer category get no toast.
                        if(tempAlarm.alarmCategory.intValue() != Alarm.TIMER_CATEGORY) {
                            BaseActivity.triggerLongToastMessage(getActivity(), "Alarm will ring " + AlarmManagementService.getDayString(tempAlarm) +
                                    " at " + tempAlarm.getTimeString(getActivity()) + " in " + tempAlarm.getDaysHoursMinutesString());
                        }

                        // Reloads the saved file into the field and rebuilds the view; the
                        // notification below is built from the local copy instead.
                        fullAlarmListRestore();

                        NotificationService.createNotification(alarmList, getActivity());

                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // The day spinner is disabled while repeating is checked, because that path ignores the
        // chosen day for the one-time day.
        chbRepeating.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    spAlarmDay.setEnabled(false);
                } else {
                    spAlarmDay.setEnabled(true);
                }
            }
        });

        AlertDialog alertdialog = builder.create();
        alertdialog.show();
    }

    /**
     * Builds the offset dialog; the hours and minutes entered are turned into milliseconds,
     * capped, and passed to handleOffsetAlarmSelected.
     */
    private void addOffsetAlarmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle("Set Alarm by H/M Offset");
        View adView = inflater.inflate(R.layout.new_offset_alarm_dialog, null);

        final EditText etAlarmTitle = (EditText) adView.findViewById(R.id.et_alarm_name_dialog);
        final Spinner spAlarmCat = (Spinner) adView.findViewById(R.id.sp_category_selection);
        final EditText etTimerHours = (EditText) adView.findViewById(R.id.et_timer_hours);
        final EditText etTimerMinutes = (EditText) adView.findViewById(R.id.et_timer_minutes);

        builder.setView(adView)
                .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String tempTitle = etAlarmTitle.getText().toString().trim();
                        int spinnerCat = spAlarmCat.getSelectedItemPosition();

                        Integer tempOffsetHours;
                        // An empty hours or minutes field counts as zero.
                        if (!etTimerHours.getText().toString().isEmpty()) {
                            tempOffsetHours = Integer.valueOf(etTimerHours.getText().toString());
                        } else {
                            tempOffsetHours = 0;
                        }

                        Integer tempOffsetMinutes;
                        if (!etTimerMinutes.getText().toString().isEmpty()) {
                            tempOffsetMinutes = Integer.valueOf(etTimerMinutes.getText().toString());
                        } else {
                            tempOffsetMinutes = 0;
                        }

                        // Example: 2 hours 30 minutes gives 2 * 3600000 + 30 * 60000 = 9,000,000
                        // ms.
                        Long timeInMilli = (long) tempOffsetHours * 3600000L + (long) tempOffsetMinutes * 60000L;

                        // The limit is 24 * 3600000 * 6 = 518,400,000 ms, which is 144 hours and
                        // still fits in an int. For example, 200 hours (720,000,000 ms) is cut to
                        // 518,400,000.
                        if (timeInMilli > (24 * 3600000 * 6)) {
                            timeInMilli = 24 * 3600000 * 6L;
                            BaseActivity.triggerToastMessage(getActivity(), "Max offset alarm is 144 hours");
                        }

                        if (tempTitle.isEmpty()) {
                            tempTitle = "Offset Alarm";
                        }

                        handleOffsetAlarmSelected(timeInMilli, tempTitle, spinnerCat);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertdialog = builder.create();
        alertdialog.show();
    }

    /**
     * Adds the offset to the current time and keeps the hour, minute and day of week of the
     * result, so seconds are dropped. Example: Monday 22:50 plus 9,000,000 ms gives Tuesday 01:20,
     * stored as hour 1, minute 20, day 3. intValue is exact for offsets from the dialog, because
     * the cap keeps them below Integer.MAX_VALUE.
     */
    protected void handleOffsetAlarmSelected(Long offsetInMilli, String title, int spinnerCat) {
        ArrayList<Alarm> alarmList = FileIOService.loadAlarmListFromFile("savedalarms", getActivity());

        Date dat = new Date();
        Calendar cal_timer = Calendar.getInstance();

        cal_timer.setTime(dat);
        cal_timer.add(Calendar.MILLISECOND, offsetInMilli.intValue());

        Alarm tempAlarm = new Alarm(title, cal_timer.get(Calendar.HOUR_OF_DAY), cal_timer.get(Calendar.MINUTE),
                AlarmManagementService.assignAlarmId(getActivity()),AlarmManagementService.assignAlarmId(getActivity()), spinnerCat, cal_timer.get(Calendar.DAY_OF_WEEK), false);

        BaseActivity.triggerToastMessage(getActivity(), "Offset Alarm will ring " + AlarmManagementService.getDayString(tempAlarm) +
                " at " + tempAlarm.getTimeString(getActivity()) + " in " + tempAlarm.getDaysHoursMinutesString());

        // The alarm is appended to a copy loaded from the file and saved before
        // fullAlarmListRestore reloads the field, so the new alarm is in the file when the restore
        // reads it.
        alarmList.add(tempAlarm);

        try {
            FileIOService.saveAlarmListToFile("savedalarms", alarmList, getActivity());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        fullAlarmListRestore();
        AlarmManagementService.createOneTimeAlarm(getActivity(), tempAlarm);
        NotificationService.createNotification(alarmList, getActivity());
    }

    /**
     * Public entry point that opens the same time-of-day dialog as the menu item.
     */
    public void showAlarmDialog() {
        addAlarmDialog();
    }

    /**
     * WAIT_THEN_SORT clears the kill flag and restarts a 5000 ms wait, so only the last of several
     * quick requests sorts: broadcasts at 0 s and 3 s give one sort at 8 s. KILL sets the flag and
     * cancels the wait, REFRESH reloads from the file, and ADD opens the add dialog.
     */
    private class broadcastListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Log.d(TAG, "AlarmListFragment Receiver Action: " + action);
            if(action.equals("ca.garbenia.simplyalarmholo.WAIT_THEN_SORT_ALARMS")) {
                Preferences.setKillWaitThenSort(getActivity().getBaseContext(), false);
                handler.removeCallbacks(waitThenSortAlarmsRunnable);
                handler.postDelayed(waitThenSortAlarmsRunnable, 5000);
            } else if(action.equals("ca.garbenia.simplyalarmholo.KILL_WAIT_THEN_SORT_ALARMS")) {
                Preferences.setKillWaitThenSort(getActivity().getBaseContext(), true);
                handler.removeCallbacks(waitThenSortAlarmsRunnable);
                Log.d("MainActivity", "MainActivity: Was asked by adapter to Kill Wait then Sort");
            } else if (action.equals("ca.garbenia.simplyalarmholo.REFRESH_ALARM_LIST")) {
                fullAlarmListRestore();
            } else if (action.equals("ca.garbenia.simplyalarmholo.ADD_ALARM_ACTION")) {
                Log.d(TAG, "Receiving ADD ALARM from MainActivity");
                addAlarmDialog();
            }
        }
    }
}
