/*
 * Binds a list of MyTimer objects to a ListView and wires each row's controls to the timer at that
 * position. Start, pause, stop, reset and the play/pause toggle change the timer's state, create
 * or delete its scheduled alarm through AlarmManagementService, broadcast START or STOP
 * timer-handler intents, and write the whole list to the "savedtimers" file. Tapping the remaining
 * time opens an edit dialog that rewrites the title, duration and interval flag, then resets the
 * timer and can start it at once. The adapter keeps the caller's ArrayList rather than a copy, so
 * removals and edits made here are seen by whoever owns that list.
 */
package ca.garbenia.simplyalarmholo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class CustomTimerListAdapter extends BaseAdapter {
    /**
     * Adapter positions are indexes into this shared list, so any change to its order shifts which
     * timer each row shows.
     */
    private ArrayList<MyTimer> timerList;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Redrawn with invalidateViews after stop, reset and dialog edits, because those handlers
     * change state without touching the row's widgets directly.
     */
    private ListView myListView;

    public CustomTimerListAdapter(Context context, ArrayList<MyTimer> timerList, ListView myListView) {
        this.timerList = timerList;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.myListView = myListView;
    }

    /**
     * Removes by index, so every later timer moves down one position; notifyDataSetChanged then
     * rebuilds the rows. It neither deletes the timer's alarm nor saves the list. An index outside
     * the list throws IndexOutOfBoundsException.
     */
    public void removeGroup(int groupPos) {
        timerList.remove(groupPos);
        Log.d("Timer Adapter Remove Group", "Removing group:  new arraylist size: " + String.valueOf(timerList.size()));
        notifyDataSetChanged();
    }

    public void removeChild(long rowID, int child) {
    }

    @Override
    public int getCount() {
        return timerList.size();
    }

    @Override
    public Object getItem(int position) {
        return timerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is narrowed to an int by intValue and then widened to long.
        return timerList.get(position).getId0().intValue();
    }

    @Override
    public boolean hasStableIds() {
        // Tells the ListView that the id from getItemId identifies the same timer across data
        // changes.
        return true;
    }

    @Override
    public View getView(final int gPosition, View view, ViewGroup viewGroup) {
        final MyTimer rowTimer = timerList.get(gPosition);
        // A new row is inflated on every call and the passed-in view is ignored, so no listener
        // bound for one position can remain on a row shown for another.
        view = inflater.inflate(R.layout.timer_row, viewGroup, false);

        // Both typefaces are loaded from assets each time a row is built.
        Typeface robotoLight = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        Typeface robotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");


        TextView remainingTimeDisplay = (TextView) view.findViewById(R.id.tv_Display_Timer_Time);
        TextView timerTimeDisplay = (TextView) view.findViewById(R.id.tv_Timer_Time);
        TextView timerTitleDisplay = (TextView) view.findViewById(R.id.tv_Timer_Title);
        CheckBox chbxInterval = (CheckBox) view.findViewById(R.id.chbx_timer_interval);
        Button butStart = (Button) view.findViewById(R.id.b_start_timer);
        Button butPause = (Button) view.findViewById(R.id.b_pause_timer);
        Button butStop = (Button) view.findViewById(R.id.b_stop_timer);
        Button butReset = (Button) view.findViewById(R.id.b_reset_timer);
        final CheckBox cbSilent = (CheckBox) view.findViewById(R.id.cb_silent_timer);
        final ImageButton playPause = (ImageButton) view.findViewById(R.id.ib_play_pause_timer);

        final ImageView repeat = (ImageView) view.findViewById(R.id.iv_repeating_timer);

        remainingTimeDisplay.setTypeface(robotoLight);
        timerTimeDisplay.setTypeface(robotoRegular);
        timerTitleDisplay.setTypeface(robotoLight);
        chbxInterval.setTypeface(robotoLight);
        cbSilent.setTypeface(robotoLight);


        // Remove focus from the checkbox.
        chbxInterval.setFocusable(false);
        chbxInterval.setFocusableInTouchMode(false);

        timerTimeDisplay.setText(timerList.get(gPosition).getMyTimerTimeDisplay());
        timerTitleDisplay.setText(timerList.get(gPosition).getTitle());
        remainingTimeDisplay.setText(timerList.get(gPosition).getMyTimerRemainingTimeDisplay());

        // These values are set before the listeners below are attached, so filling in the row
        // fires no listener and causes no save.
        chbxInterval.setChecked(rowTimer.getIsIntervalTimer());
        cbSilent.setChecked(rowTimer.isSilentTimer());

        // While the timer runs, the interval box and the remaining-time display are disabled, so
        // interval and duration can only be edited on a timer that is not active.
        chbxInterval.setEnabled(!rowTimer.getIsActive());

        // Running shows the pause icon and paused with time left shows the play icon; otherwise
        // the layout's own background stays.
        if (rowTimer.getIsActive()) {
            playPause.setBackgroundResource(R.drawable.ic_av_pause);
        } else {
            if (!rowTimer.getIsActive() && rowTimer.getPauseTimeRemaining() > 0) {
                playPause.setBackgroundResource(R.drawable.ic_av_play);
            }
        }

        if (rowTimer.getIsIntervalTimer()) {
            repeat.setVisibility(View.VISIBLE);
        } else {
            repeat.setVisibility(View.GONE);
        }

        // Changes the interval flag in memory only; unlike the silent box it does not save, so the
        // change reaches the file with the next save from another control.
        chbxInterval.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("Timer Adapter", "Checkbox Changed");
                if (isChecked) {
                    rowTimer.setIsIntervalState(true);
                } else {
                    rowTimer.setIsIntervalState(false);
                }
            }
        });

        cbSilent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads the timer by position from the list when the box is clicked, rather than
                // using the rowTimer captured when the row was built.
                timerList.get(gPosition).setSilentTimer(isChecked);
                saveTimerStates();
            }
        });

        remainingTimeDisplay.setEnabled(!rowTimer.getIsActive());

        remainingTimeDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTimerDialog(gPosition, rowTimer);
            }
        });

        butStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only a timer that is not running and still has time left can start; a timer with
                // no remaining time is left untouched.
                if (!rowTimer.getIsActive() && rowTimer.getPauseTimeRemaining() > 0) {
                    rowTimer.startTimer();
                    // The alarm is created after startTimer so it is scheduled from the state
                    // startTimer has just set.
                    AlarmManagementService.createTimerAlarm(context, rowTimer, false);

                    // Start the timer handler
                    Intent i = new Intent();
                    i.setAction("ca.garbenia.simplyalarmholo.START_TIMER_HANDLER");
                    // An implicit broadcast with only an action set; it reaches any receiver
                    // registered for that action.
                    context.sendBroadcast(i);

                    saveTimerStates();

                }
            }


        });

        butPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rowTimer.getIsActive()) {
                    // Deleting the alarm right after pausing keeps the pending alarm from firing
                    // for a timer that is no longer counting down.
                    rowTimer.pauseTimer();

                    AlarmManagementService.deleteTimerAlarm(context, rowTimer);

                    saveTimerStates();
                }

            }
        });

        butStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only on a running timer; a paused timer is not stopped by this button.
                if (rowTimer.getIsActive()) {
                    rowTimer.stopTimer();

                    AlarmManagementService.deleteTimerAlarm(context, rowTimer);

                    // Stop the timer handler
                    Intent i = new Intent();
                    i.setAction("ca.garbenia.simplyalarmholo.STOP_TIMER_HANDLER");
                    context.sendBroadcast(i);
                    // This handler does not change the play/pause icon itself, so all rows are
                    // rebuilt to show the stopped timer's icon and enabled controls.
                    myListView.invalidateViews();
                    saveTimerStates();
                }
            }
        });

        butReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset works in any state; the alarm is deleted first so a running timer leaves
                // no pending alarm. No STOP broadcast is sent here.
                AlarmManagementService.deleteTimerAlarm(context, rowTimer);

                rowTimer.resetTimer();
                myListView.invalidateViews();
                saveTimerStates();
            }
        });

        // Unlike stop and reset, the toggle updates its own icon directly instead of redrawing the
        // list.
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle between paused and running
                if (rowTimer.getIsActive()) {
                    rowTimer.pauseTimer();
                    AlarmManagementService.deleteTimerAlarm(context, rowTimer);
                    saveTimerStates();
                    playPause.setBackgroundResource(R.drawable.ic_av_play);
                } else {

                    if (!rowTimer.getIsActive() && rowTimer.getPauseTimeRemaining() > 0) {
                        rowTimer.startTimer();
                        AlarmManagementService.createTimerAlarm(context, rowTimer, false);

                        // Start the timer handler
                        Intent i = new Intent();
                        i.setAction("ca.garbenia.simplyalarmholo.START_TIMER_HANDLER");
                        context.sendBroadcast(i);

                        saveTimerStates();

                        playPause.setBackgroundResource(R.drawable.ic_av_pause);

                    }
                }
            }
        });



        return view;
    }

    /**
     * The dialog edits rowTimer in place; position is not read.
     */
    private void editTimerDialog(final int position, final MyTimer rowTimer) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Change your timer");
        final View adView = inflater.inflate(R.layout.timer_add_new_dialog, null);
        final EditText etTimerTitle = (EditText) adView.findViewById(R.id.et_timer_title_dialog);
        final CheckBox chbStartImmediately = (CheckBox) adView.findViewById(R.id.chb_start_immediately);
        final CheckBox cbRepeat = (CheckBox) adView.findViewById(R.id.cb_repeat);

        etTimerTitle.setFocusable(true);
        etTimerTitle.requestFocus();
        final EditText etTimerHours = (EditText) adView.findViewById(R.id.et_timer_hours);
        final EditText etTimerMinutes = (EditText) adView.findViewById(R.id.et_timer_minutes);
        final EditText etTimerSeconds = (EditText) adView.findViewById(R.id.et_timer_seconds);

        // Only the title and repeat flag are prefilled; hours, minutes and seconds are not set
        // here, and a blank field counts as 0.
        etTimerTitle.setText(rowTimer.getTitle());
        cbRepeat.setChecked(rowTimer.getIsIntervalTimer());

        builder.setView(adView)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Integer tempHours, tempMinutes, tempSeconds;

                        String tempTitle = etTimerTitle.getText().toString();
                        if (tempTitle.isEmpty()) {
                            tempTitle = "Timer";
                        }
                        if (!etTimerHours.getText().toString().isEmpty()) {
                            // Integer.valueOf throws NumberFormatException if the text is not a
                            // valid int.
                            tempHours = Integer.valueOf(etTimerHours.getText().toString());
                        } else {
                            tempHours = 0;
                        }

                        if (!etTimerMinutes.getText().toString().isEmpty()) {
                            tempMinutes = Integer.valueOf(etTimerMinutes.getText().toString());
                        } else {
                            tempMinutes = 0;
                        }

                        if (!etTimerSeconds.getText().toString().isEmpty()) {
                            tempSeconds = Integer.valueOf(etTimerSeconds.getText().toString());
                        } else {
                            tempSeconds = 0;
                        }

                        // Each part is cast to long before multiplying so the product cannot
                        // overflow int. Hours use 3600000 ms each: 1000 hours gives 3,600,000,000,
                        // which exceeds Integer.MAX_VALUE.
                        Long timeInMilli = (long) tempHours * 3600000 + (long) tempMinutes * MConstants.MINUTE + (long) tempSeconds * MConstants.SECOND;

                        // Keep the duration within int range
                        if (timeInMilli > Integer.MAX_VALUE) {
                            // The 1000-hour example is clamped to 2,147,483,646.
                            timeInMilli = (long) Integer.MAX_VALUE - 1;
                        }
                        rowTimer.setTitle(tempTitle);
                        rowTimer.setTimerTimeInMilli(timeInMilli);
                        rowTimer.setIsIntervalState(cbRepeat.isChecked());
                        // The reset comes after the new duration is set, so the remaining time
                        // restarts from the edited value.
                        rowTimer.resetTimer();


                        // Starting here follows the reset, so the timer runs from the full new
                        // duration.
                        if (chbStartImmediately.isChecked()) {
                            rowTimer.startTimer();
                            AlarmManagementService.createTimerAlarm(context, rowTimer, false);

                            // Start the timer handler
                            Intent i = new Intent();
                            i.setAction("ca.garbenia.simplyalarmholo.START_TIMER_HANDLER");
                            context.sendBroadcast(i);
                        }


                        myListView.invalidateViews();

                        // Writes to the same file name that saveTimerStates uses.
                        FileIOService.saveTimerListToFile("savedtimers", timerList, context);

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

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Only delegates to BaseAdapter.
        super.registerDataSetObserver(observer);
    }

    public void triggerToastMessage(String m) {
        Toast.makeText(context, m, Toast.LENGTH_SHORT).show();
    }

    private void saveTimerStates() {
        // Every save rewrites the entire list under the fixed name "savedtimers", not just the
        // changed timer.
        FileIOService.saveTimerListToFile("savedtimers", timerList, context);
    }
}
