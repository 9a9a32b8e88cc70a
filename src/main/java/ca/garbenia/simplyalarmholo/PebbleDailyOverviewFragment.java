/*
 * Lists the Pebble daily overviews (alarms in PEBBLE_OVERVIEW_CATEGORY stored under PDO_ALARMS)
 * and lets the user add them through a dialog or delete them with a long press. The list is
 * reloaded and its adapter rebuilt when the activity is created, on each resume and whenever
 * PDOReceiver broadcasts its action. pdoList is the in-memory copy that the add dialog appends to
 * and savePDOList writes back. While the fragment is resumed, one receiver is registered for two
 * filters, and it either saves the current list or reloads it.
 */
package ca.garbenia.simplyalarmholo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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

/**
 * The Pebble daily overview page: alarms whose ring sends the overview to the watch through
 * PDOReceiver. Its list lives in "savedpebbledailyoverviews".
 */
public class PebbleDailyOverviewFragment extends Fragment {
    private static final String TAG = "PDOFragment";
    private static final String ARG_POSITION = "position";

    /**
     * These views are looked up in onActivityCreated, and restorePDOList needs them, so no reload
     * can run before then.
     */
    ListView myListView;
    RelativeLayout emptyListLayout;
    CustomListAdapter elAdapter;
    SlideExpandableListAdapter selAdapter;

    /**
     * restorePDOList assigns a new list and builds elAdapter from it in the same call; the add
     * dialog appends here and then notifies elAdapter.
     */
    ArrayList<Alarm> pdoList = new ArrayList<>();

    /**
     * Created in onActivityCreated, registered for both filters in onResume, and unregistered in
     * onPause by a single call that removes both registrations.
     */
    private broadcastListener myBroadcastListener;

    // CustomListAdapter asks for an overview's change to be saved; PDOReceiver reports a changed file
    IntentFilter triggerSaveAlarmsIntentFilter = new IntentFilter("ca.garbenia.simplyalarmholo.TRIGGER_SAVE_ALARMS");
    IntentFilter dataSetChangedIntentFilter = new IntentFilter(PDOReceiver.RECEIVER_ACTION);

    public static PebbleDailyOverviewFragment newInstance(int position) {
        PebbleDailyOverviewFragment f = new PebbleDailyOverviewFragment();
        Bundle b = new Bundle();
        // Arguments are kept when the FragmentManager re-creates the fragment, unlike constructor
        // parameters.
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu below is never invoked and the action bar add
        // button does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pebble_daily_overview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        myListView = (ListView) getView().findViewById(R.id.elv_PebbleDailyOverviewListView);
        emptyListLayout = (RelativeLayout) getView().findViewById(R.id.emptyPDOListLayout);

        Button emptyListButton = (Button) getView().findViewById(R.id.b_empty_pdo_add);
        emptyListButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                addPDODialog();
            }
        });

        // First load of the list; onResume, which follows, loads it again.
        restorePDOList();
        setUpDeleteOnLongPressforListView();

        myBroadcastListener = new broadcastListener();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.pebble_overview_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.b_action_bar_add_pebble_daily_overview) {
            addPDODialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver listens only while the page is resumed, so broadcasts sent while it is
        // paused are missed; the reload at the end of onResume picks up file changes from that
        // time.
        getActivity().registerReceiver(myBroadcastListener, triggerSaveAlarmsIntentFilter);
        getActivity().registerReceiver(myBroadcastListener, dataSetChangedIntentFilter);
        restorePDOList();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(myBroadcastListener);
    }

    private void savePDOList() {
        try {
            FileIOService.saveAlarmListToFile(MConstants.PDO_ALARMS, pdoList, getActivity());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the overviews from file and rebuilds the adapter over them.
     */
    private void restorePDOList() {
        // Reading from file replaces the in-memory list, so any change not yet saved through a
        // save request is lost.
        pdoList = FileIOService.loadAlarmListFromFile(MConstants.PDO_ALARMS, getActivity());
        elAdapter = new CustomListAdapter(getActivity(), pdoList, myListView);
        // The wrapper expands each row's part with id expandable when that row's toggle button is
        // pressed.
        selAdapter = new SlideExpandableListAdapter(elAdapter, R.id.expandable_toggle_button, R.id.expandable);
        myListView.setAdapter(selAdapter);
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                // A tap anywhere on a row clicks that row's toggle, so the whole row expands or
                // collapses it.
                selAdapter.getExpandToggleButton(v).performClick();
            }
        });
        updateViewVisibilities();
    }

    private void updateViewVisibilities() {
        // An empty list swaps in the empty layout, whose button opens the same add dialog.
        if (pdoList.isEmpty()) {
            myListView.setVisibility(View.GONE);
            emptyListLayout.setVisibility(View.VISIBLE);
        } else {
            myListView.setVisibility(View.VISIBLE);
            emptyListLayout.setVisibility(View.GONE);
        }
    }

    private void setUpDeleteOnLongPressforListView() {
        myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Delete this overview?");
                builder.setCancelable(true);
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg3) {
                        // The overview's scheduled intents are removed before its row, using the
                        // position captured when the long press opened the dialog.
                        AlarmManagementService.permanentlyDeleteAllAlarmsForAlarm(getActivity(), pdoList.get(position));
                        // removeGroup saves the overview file itself
                        elAdapter.removeGroup(position);
                        updateViewVisibilities();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                return false;
            }
        });
    }

    private void addPDODialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle("Set Pebble Daily Overview");
        View adView = inflater.inflate(R.layout.new_pdo_dialog, null);

        final EditText etTitle = (EditText) adView.findViewById(R.id.et_pdo_name_dialog);
        final TimePicker tpTime = (TimePicker) adView.findViewById(R.id.tp_pdo_dialog);
        final Spinner spDay = (Spinner) adView.findViewById(R.id.sp_dayofweek_selection);
        final CheckBox chbRepeating = (CheckBox) adView.findViewById(R.id.chb_set_repeating);

        // The picker follows the user's 24-hour setting.
        tpTime.setIs24HourView(Preferences.getUse24HFormat(getActivity()));

        builder.setView(adView)
                .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // clearFocus commits any value still being typed into the picker before
                        // the hour and minute are read.
                        tpTime.clearFocus();
                        String tempTitle = etTitle.getText().toString().trim();
                        // A blank or whitespace-only title gets the default name.
                        if (tempTitle.isEmpty()) {
                            tempTitle = "Daily Overview";
                        }

                        // The same day mapping as the alarm dialogs: 0 is today, 7 is Sunday
                        Integer tempDay;
                        // Other positions map to Calendar day numbers by adding one: position 1
                        // gives 2 (MONDAY) and position 6 gives 7 (SATURDAY); position 7 would
                        // give 8, which is outside Calendar's range, so it maps to SUNDAY (1).
                        if (spDay.getSelectedItemPosition() == 0) {
                            tempDay = Alarm.TODAY_DAY_NUMBER;
                        } else if (spDay.getSelectedItemPosition() == 7) {
                            tempDay = Calendar.SUNDAY;
                        } else {
                            tempDay = spDay.getSelectedItemPosition() + 1;
                        }

                        Alarm tempPDO = new Alarm(tempTitle, tpTime.getCurrentHour(), tpTime.getCurrentMinute(),
                                AlarmManagementService.assignAlarmId(getActivity()), AlarmManagementService.assignAlarmId(getActivity()),
                                Alarm.PEBBLE_OVERVIEW_CATEGORY, tempDay, true);

                        // For repeating overviews the spinner's day is replaced by today; the
                        // spinner is disabled while the box is checked.
                        if (chbRepeating.isChecked()) {
                            tempPDO.isRepeatingAlarm = true;
                            tempPDO.setOneTimeAlarmDay(Alarm.TODAY_DAY_NUMBER);
                            AlarmManagementService.createAllRepeatingAlarms(getActivity(), tempPDO);
                        } else {
                            AlarmManagementService.createOneTimeAlarm(getActivity(), tempPDO);
                        }

                        // The overview is scheduled first; then the list, the file and the rows
                        // are updated together so all three show it.
                        pdoList.add(tempPDO);
                        savePDOList();
                        elAdapter.notifyDataSetChanged();
                        updateViewVisibilities();

                        BaseActivity.triggerToastMessage(getActivity(), "Overview will be sent to your Pebble at "
                                + tempPDO.getTimeString(getActivity()));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        chbRepeating.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The day only applies to one-time overviews, so the spinner is off while
                // repeating is checked.
                spDay.setEnabled(!isChecked);
            }
        });

        builder.create().show();
    }

    private class broadcastListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "PDO Receiver Action: " + action);
            // Only the two filtered actions arrive here: a save request writes the in-memory list,
            // and PDOReceiver's action reloads it from file.
            if (action.equals("ca.garbenia.simplyalarmholo.TRIGGER_SAVE_ALARMS")) {
                savePDOList();
            } else if (action.equals(PDOReceiver.RECEIVER_ACTION)) {
                restorePDOList();
            }
        }
    }
}
