/*
 * Shows a list of countdown timers that are loaded from a file, ticked by a Handler loop while the
 * screen is shown, and written back to the file after each change. The shared state is timerList:
 * restoreTimers replaces it with the file contents, each edit (add, delete, delete all, sort)
 * changes it and then sortAndSaveTimerList writes it and rebuilds the adapters, and the tick loop
 * counts down its active entries. Between onResume and onPause, broadcasts start or stop ticking,
 * reload the list, save it, or open the add dialog. On resume the list is reloaded, active timers
 * are corrected for time spent away and ticking restarts; on pause ticking stops and the list is
 * saved.
 */
package ca.garbenia.simplyalarmholo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import java.util.ArrayList;

public class TimerListFragment extends Fragment {

    private static final String ARG_POSITION = "position";

    /**
     * Name under which FileIOService loads and saves the list; every load and save in this class
     * passes it.
     */
    public static final String SAVED_TIMERS = "savedtimers";

    private static final String TAG = "TimerListFragment";

    /**
     * Broadcast actions handled by handlerStateChangeListener; the start and stop actions are
     * public so other components can send them.
     */
    public static final String START_TIMER_HANDLER = "ca.garbenia.simplyalarmholo.START_TIMER_HANDLER";
    public static final String STOP_TIMER_HANDLER = "ca.garbenia.simplyalarmholo.STOP_TIMER_HANDLER";
    static final String REFRESH_TIMER_LIST = "ca.garbenia.simplyalarmholo.REFRESH_TIMER_LIST";
    static final String SAVE_TIMER_LIST = "ca.garbenia.simplyalarmholo.SAVE_TIMER_LIST";

    /**
     * Created in onActivityCreated, so on the thread that owns the views; every tick of
     * timerRunnable runs there.
     */
    Handler timerHandler;
    /**
     * Rebuilt by setupListAndAdapter each time timerList is replaced, so it always wraps the
     * current list; selAdapter wraps it and is what the ListView actually shows.
     */
    CustomTimerListAdapter elAdapter;
    SlideExpandableListAdapter selAdapter;

    ListView myListView;
    /**
     * Replaced outright by restoreTimers and by sorting, so a reference kept elsewhere can end up
     * pointing at an old list.
     */
    ArrayList<MyTimer> timerList = new ArrayList<>();

    ArrayList<Alarm> timerAlarmList = new ArrayList<>();

    RelativeLayout emptyListLayout;

    private handlerStateChangeListener handlerStateChangeListener;

    IntentFilter startTimerIntentFilter = new IntentFilter(START_TIMER_HANDLER);
    IntentFilter stopTimerIntentFilter = new IntentFilter(STOP_TIMER_HANDLER);
    IntentFilter refreshTimerListIntentFilter = new IntentFilter(REFRESH_TIMER_LIST);
    IntentFilter saveTimerListIntentFilter = new IntentFilter(SAVE_TIMER_LIST);
    IntentFilter addTimerIntentFilter = new IntentFilter(MConstants.ADD_TIMER_ACTION);

    /**
     * When true, timerRunnable finishes its current tick but does not post itself again;
     * runnableRunning keeps startTimerRunnable from posting a second loop.
     */
    Boolean killTimerRunnable;
    Boolean runnableRunning = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    /**
     * Stores the position under ARG_POSITION in the fragment arguments.
     */
    public static TimerListFragment newInstance(int position) {

        TimerListFragment fragment = new TimerListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        timerHandler = new Handler();
        handlerStateChangeListener = new handlerStateChangeListener();

        myListView = (ListView) getView().findViewById(R.id.timer_list);
        emptyListLayout = (RelativeLayout) getView().findViewById(R.id.emptyTimerListLayout);
        Button emptyListButton = (Button) getView().findViewById(R.id.b_empty_timer_add);
        emptyListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTimerDialog();
            }
        });

        // The order matters: restoreTimers creates elAdapter, which the adjust step notifies, and
        // the loop starts only once the list exists.
        restoreTimers();
        onCreateAdjustTimerRemainingTimes();
        onCreateStartTimerRunnable();

        setUpDeleteOnLongPressforListView();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.timer_list, container, false);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.timer_menu, menu);
    }

    /**
     * Returns true for the four menu ids handled here; any other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_delete_all:
                deleteAllTimersDialog();
                break;
            case R.id.menu_add_timer:
                addTimerDialog();
                break;
            case R.id.b_sort_timer:
                sortAndSaveTimerList(true);
                break;
            case R.id.menu_reset_all_timers:
                resetAllTimers();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("TimerActivity", "onDestroy called");
        onDestroyKillTimerRunnable();
    }

    /**
     * Ticking stops and the list is saved (sorted only if auto-sort is on) before the receiver
     * registered in onResume is unregistered.
     */
    @Override
    public void onPause() {
        Log.d("TimerActivity", "onPause called");
        onDestroyKillTimerRunnable();
        sortAndSaveTimerList(false);
        getActivity().unregisterReceiver(handlerStateChangeListener);
        super.onPause();
    }

    /**
     * Repeats the reload done in onActivityCreated, so each return to the screen reads the list
     * from the file again.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("TimerActivity", "onResume called");

        restoreTimers();
        onCreateAdjustTimerRemainingTimes();
        onCreateStartTimerRunnable();


        // One receiver handles all five actions. It is registered here, on each resume, and
        // unregistered in onPause.
        getActivity().registerReceiver(handlerStateChangeListener, startTimerIntentFilter);
        getActivity().registerReceiver(handlerStateChangeListener, stopTimerIntentFilter);
        getActivity().registerReceiver(handlerStateChangeListener, refreshTimerListIntentFilter);
        getActivity().registerReceiver(handlerStateChangeListener, saveTimerListIntentFilter);
        getActivity().registerReceiver(handlerStateChangeListener, addTimerIntentFilter);
    }

    /**
     * Clearing the kill flag keeps a loop that is already running going; the post happens only
     * when no loop is running, so repeated start broadcasts never tick the timers twice per
     * interval.
     */
    private void startTimerRunnable() {
        killTimerRunnable = false;
        if (!runnableRunning) {
            runnableRunning = true;
            timerHandler.post(timerRunnable);
        }
    }

    /**
     * Stops the loop only when no timer is active; the scan ends at the first active timer, and
     * with an empty list the loop always stops.
     */
    private void stopTimerRunnable() {
        boolean atLeastOneActive = false;
        for (int i = 0; i < timerList.size(); i++) {
            if (timerList.get(i).getIsActive()) {
                atLeastOneActive = true;
                break;
            }
        }

        if (!atLeastOneActive) {
            timerHandler.removeCallbacks(timerRunnable);
            killTimerRunnable = true;
            runnableRunning = false;
            Log.d("TimerActivity", "No more active timers");
        }
    }

    /**
     * Resets both flags and removes pending ticks, so the start call below always posts a fresh
     * loop even if runnableRunning was left true.
     */
    private void onCreateStartTimerRunnable() {
        runnableRunning = false;
        killTimerRunnable = true;
        timerHandler.removeCallbacks(timerRunnable);
        startTimerRunnable();
    }

    /**
     * Only active timers get their remaining time adjusted; an empty list returns without touching
     * the adapter.
     */
    private void onCreateAdjustTimerRemainingTimes() {
        // Update to correct the timer after closing the app
        if (!timerList.isEmpty()) {
            for (int i = 0; i < timerList.size(); i++) {
                if (timerList.get(i).getIsActive()) {
                    timerList.get(i).adjustTimerTimeRemaining();
                }
            }
            elAdapter.notifyDataSetChanged();
            elAdapter.notifyDataSetInvalidated();
        } else return;
    }

    /**
     * Used by both onPause and onDestroy; removing callbacks drops any tick already queued.
     */
    private void onDestroyKillTimerRunnable() {
        runnableRunning = false;
        killTimerRunnable = true;
        timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Each run counts down every active timer once and refreshes the rows. For example, with three
     * timers of which one is active, only that one changes, yet all rows are redrawn.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {

            if (!timerList.isEmpty()) {
                for (int i = 0; i < timerList.size(); i++) {
                    MyTimer rowTimer = timerList.get(i);
                    if (rowTimer.getIsActive()) {
                        rowTimer.countDown();
                    }
                }
                elAdapter.notifyDataSetChanged();
            }

            // The flag is checked after the work, so a run already under way still completes its
            // tick.
            if (!killTimerRunnable) {
                timerHandler.postDelayed(this, MConstants.SECOND);
            }
        }
    };


/* dialog for adding a new timer */

    private void addTimerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setTitle("Set your timer");
        // Inflated without a parent because the dialog supplies its own container through setView.
        View adView = inflater.inflate(R.layout.timer_add_new_dialog, null);
        final EditText etTimerTitle = (EditText) adView.findViewById(R.id.et_timer_title_dialog);
        final CheckBox chbStartImmediately = (CheckBox) adView.findViewById(R.id.chb_start_immediately);
        final CheckBox cbRepeat = (CheckBox) adView.findViewById(R.id.cb_repeat);
        etTimerTitle.setFocusable(true);
        etTimerTitle.requestFocus();
        final EditText etTimerHours = (EditText) adView.findViewById(R.id.et_timer_hours);
        final EditText etTimerMinutes = (EditText) adView.findViewById(R.id.et_timer_minutes);
        final EditText etTimerSeconds = (EditText) adView.findViewById(R.id.et_timer_seconds);
        builder.setView(adView)
                .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // A blank title becomes "Timer"; each empty number field below becomes 0.
                        String tempTitle = etTimerTitle.getText().toString().trim();
                        if (tempTitle.isEmpty()) {
                            tempTitle = "Timer";
                        }
                        Integer tempHours;
                        if (!etTimerHours.getText().toString().isEmpty()) {
                            tempHours = Integer.valueOf(etTimerHours.getText().toString());
                        } else {
                            tempHours = 0;
                        }
                        Integer tempMinutes;
                        if (!etTimerMinutes.getText().toString().isEmpty()) {
                            tempMinutes = Integer.valueOf(etTimerMinutes.getText().toString());
                        } else {
                            tempMinutes = 0;
                        }
                        Integer tempSeconds;
                        if (!etTimerSeconds.getText().toString().isEmpty()) {
                            tempSeconds = Integer.valueOf(etTimerSeconds.getText().toString());
                        } else {
                            tempSeconds = 0;
                        }
                        // The long multipliers keep the sum from overflowing int. For example, 1 h
                        // 30 min 15 s gives 3600000 + 1800000 + 15000 = 5415000 ms.
                        Long timeInMilli = Long.valueOf(tempHours * 3600000L + tempMinutes * 60000L + tempSeconds * 1000L);

                        // keep the timer from overflowing
                        if (timeInMilli > Integer.MAX_VALUE) {
                            timeInMilli = Integer.MAX_VALUE - 1L;
                        }
                        // Takes two ids, each from a separate assignAlarmId call.
                        MyTimer tempMyTimer = new MyTimer(tempTitle, timeInMilli, AlarmManagementService.assignAlarmId(getActivity()), AlarmManagementService.assignAlarmId(getActivity()));
                        tempMyTimer.setIsIntervalState(cbRepeat.isChecked());
                        // An alarm is scheduled only for a timer started right away; an unstarted
                        // timer gets none here.
                        if (chbStartImmediately.isChecked()) {
                            tempMyTimer.startTimer();
                            AlarmManagementService.createTimerAlarm(getActivity(), tempMyTimer, false);
                        }

                        // add the new timer to the timer list, save the timer list and refresh
                        timerList.add(tempMyTimer);
                        sortAndSaveTimerList(false);
                        elAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertdialog = builder.create();
        alertdialog.show();
    }


    private void setUpDeleteOnLongPressforListView() {
        myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {


                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Delete this timer?");
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "Delete",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // User clicked OK button
                                AlarmManagementService.permanentlyDeleteTimerAlarm(getActivity(), timerList.get(position));
                                elAdapter.removeGroup(position);
                                sortAndSaveTimerList(false);
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked Cancel button
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                return false;
            }
        });


    }


    private void deleteAllTimersDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Delete all timers?");
        builder.setMessage("Are you sure you want to delete all timers?");
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Each timer has its alarm removed and is stopped before the list is
                        // cleared; saving then writes the empty list and shows the empty layout.
                        for (int i = 0; i < timerList.size(); i++) {
                            AlarmManagementService.permanentlyDeleteTimerAlarm(getActivity(), timerList.get(i));
                            timerList.get(i).stopTimer();
                        }
                        timerList.clear();
                        elAdapter.notifyDataSetChanged();
                        sortAndSaveTimerList(false);
                        dialog.dismiss();
                    }
                }
        )
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                    }
                });
        AlertDialog alertdialog = builder.create();
        alertdialog.show();
    }

    private void resetAllTimers() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Reset all timers?");
        builder.setMessage("This will stop and reset all active timers");
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Each timer's alarm is removed, then the timer is stopped and reset; the
                        // list is not saved here, so the change reaches the file on the next save,
                        // such as in onPause.
                        for (int i = 0; i < timerList.size(); i++) {
                            AlarmManagementService.deleteTimerAlarm(getActivity(), timerList.get(i));
                            timerList.get(i).stopTimer();
                            timerList.get(i).resetTimer();
                        }
                        elAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                }
        )
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertdialog = builder.create();
        alertdialog.show();
    }

    /**
     * Anything changed in memory and not yet saved is discarded by this reload.
     */
    private void restoreTimers() {
        timerList = FileIOService.loadTimerListFromFile(SAVED_TIMERS, getActivity());
        setupListAndAdapter();
        updateViewVisibilities();
    }

    /**
     * Builds new adapters around the current timerList and sets the click listener again, because
     * the ListView gets a new adapter each time.
     */
    private void setupListAndAdapter() {
        elAdapter = new CustomTimerListAdapter(getActivity(), timerList, myListView);
        selAdapter =
                new SlideExpandableListAdapter(
                        elAdapter,
                        R.id.expandable_toggle_button,
                        R.id.expandable_layout);
        myListView.setAdapter(selAdapter);
        setUpSingleClickAction();
    }

    /**
     * When manual is true (the sort menu item), the list is always sorted; otherwise it is sorted
     * only if auto-sort is on. A null or empty list skips sorting but is still saved and the
     * adapters rebuilt.
     */
    private void sortAndSaveTimerList(boolean manual) {
        if (timerList != null && !timerList.isEmpty()) {
            if (manual || Preferences.getAutoSortTimers(getActivity())) {
                timerList = AlarmManagementService.sortTimerList(getActivity(), timerList);
            }
            FileIOService.saveTimerListToFile(SAVED_TIMERS, timerList, getActivity());
            setupListAndAdapter();
        } else {
            FileIOService.saveTimerListToFile(SAVED_TIMERS, timerList, getActivity());
            setupListAndAdapter();
        }
        updateViewVisibilities();
    }


    /**
     * A tap anywhere on a row clicks that row's expand toggle, so the whole row opens or closes
     * its expandable area.
     */
    private void setUpSingleClickAction() {
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {


                selAdapter.getExpandToggleButton(v).performClick();

            }
        });
    }

    /**
     * Rounds to the nearest pixel. For example, 10 dp at density 1.75 gives 17.5 + 0.5 = 18 px.
     */
    public int getPixelsFromDips(float dips) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dips * scale + 0.5f);
    }

    /**
     * Public way to reload the list from the file and rebuild the view.
     */
    public void refreshListView() {
        restoreTimers();
    }

    /**
     * Chooses its action by comparing the intent's action string; an action that matches none is
     * only logged.
     */
    private class handlerStateChangeListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(START_TIMER_HANDLER)) {
                startTimerRunnable();
            } else if (action.equals(STOP_TIMER_HANDLER)) {
                Log.d("TimerActivity", "Stoping timer");
                stopTimerRunnable();
            } else if (action.equals(REFRESH_TIMER_LIST)) {
                restoreTimers();
            } else if (action.equals(SAVE_TIMER_LIST)) {
                sortAndSaveTimerList(false);
            } else if (action.equals("ca.garbenia.simplyalarmholo.ADD_TIMER_ACTION")) {
                addTimerDialog();
            }

            Log.d("Timer Activity", "Triggering Handler State Change: " + action);
        }
    }

    /**
     * Shows the list when it has rows and the empty-state layout when it has none; any exception
     * is logged and not thrown, so callers continue.
     */
    private void updateViewVisibilities() {
        try {
            if (timerList.size() == 0) {
                myListView.setVisibility(View.GONE);
                emptyListLayout.setVisibility(View.VISIBLE);
            } else {
                myListView.setVisibility(View.VISIBLE);
                emptyListLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error updating view visibility: " + e.toString());
        }

    }
}
