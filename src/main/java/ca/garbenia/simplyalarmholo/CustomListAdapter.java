/*
 * Binds a list of Alarm objects to rows of a ListView and turns each row's switch, checkboxes, day
 * toggles, snooze button and time text into edits of the matching Alarm. Most edits follow the
 * same path. The Alarm in the list is changed first. Its system alarms are then scheduled or
 * cancelled through AlarmManagementService. Unless the alarm is flagged isAPebbleDailyOverview,
 * the notification is refreshed and a delayed re-sort is requested by broadcast. Finally
 * saveAlarmList persists the change. The list given to the constructor is held directly, so every
 * change made here is visible to the code that owns it.
 */
package ca.garbenia.simplyalarmholo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Row position and list index are the same number. Listeners created in getView keep that index
 * and look the alarm up again through alarmList.get when they fire.
 */
public class CustomListAdapter extends BaseAdapter {

    /**
     * File name used only when removeGroup persists the list after removing an overview alarm;
     * ordinary saves in saveAlarmList write "savedalarms" instead.
     */
    private static final String PDO_ALARMS = "savedpebbledailyoverviews";
    /**
     * The caller's own list, not a copy. removeGroup and the listeners change it in place, and
     * getCount and getItem read it live.
     */
    private ArrayList<Alarm> alarmList;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Boxed flags filled by loadPreferences from the default shared preferences. They stay null
     * until the first getView or editDialog call; the snooze handler reads deleteOneTimeAlarms
     * after getView has filled it.
     */
    Boolean deleteOneTimeAlarms, is24HFormat;
    /**
     * The list this adapter fills. invalidateViews on it redraws the visible rows after an edit
     * changes what they should show.
     */
    private ListView myListView;


    /**
     * Keeps the list and ListView references and builds an inflater from the context; nothing is
     * read from the list yet.
     */
    public CustomListAdapter (Context context, ArrayList<Alarm> alarms, ListView listView) {
        this.alarmList = alarms;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.myListView = listView;
    }

    /**
     * Removes the alarm at groupPos and tells observers the data changed. The overview flag is
     * read before the removal, because afterwards the same index holds the next alarm, or nothing
     * if the last one was removed.
     */
    public void removeGroup(int groupPos)
    {
        //if original PDO alarm list arrays need updating
        Boolean isAPDO = false;
        if(this.alarmList.get(groupPos).isAPebbleDailyOverview){
            isAPDO = true;
        }
        this.alarmList.remove(groupPos);
        if(isAPDO){
            try {
                // Only overview removals write here, and the list written is the already shortened
                // one. Saving after an ordinary removal is left to the caller, such as the snooze
                // handler.
                FileIOService.saveAlarmListToFile(PDO_ALARMS, alarmList, context);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        Log.d("Adapter Remove Group","Removing group: "+groupPos + " PDOStatus:" + isAPDO.toString() + " new arraylist size: " +String.valueOf(alarmList.size()));
        // removeChild only logs, so the real work is the removal above and notifyDataSetChanged
        // below.
        removeChild(groupPos, 1);
        notifyDataSetChanged();
    }

    /**
     * Writes a debug log line and changes no data.
     */
    public void removeChild(long rowID, int child)
    {
        Log.d("Adapter", "Removing child " + child + " in group " + rowID);
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }


    /**
     * Builds a fresh row for gPosition on every call and ignores the recycled view passed in, so
     * no listener from an earlier binding is ever attached to it. Widget states are set before
     * their listeners are attached, which keeps the binding itself from firing those listeners and
     * rescheduling alarms.
     */
    @Override
    public View getView(final int gPosition, View view, ViewGroup viewGroup) {

        View currentView = inflater.inflate(R.layout.alarm_list_row_parent, viewGroup, false);

        // Refreshes deleteOneTimeAlarms and is24HFormat, so the snooze handler below sees the
        // setting as of this bind.
        loadPreferences();

        // Captured once at bind time. The day-label colours read this object, while the other
        // handlers look up alarmList.get(gPosition) again when they run.
        final Alarm a = alarmList.get(gPosition);
        final Switch mySwitch = (Switch)currentView.findViewById(R.id.sw_alarm_onoff);

        final TextView textViewTitle = ((TextView)currentView.findViewById(R.id.row_alarm_title));
        final TextView textViewTime = ((TextView)currentView.findViewById(R.id.row_alarm_time));
        final ImageView categoryImage = ((ImageView)currentView.findViewById(R.id.iv_alarm_icon_category));
        final ImageView repeatingAlarmImage = ((ImageView)currentView.findViewById(R.id.iv_repeating_alarm));
        final ImageButton snoozingImageButton = ((ImageButton)currentView.findViewById(R.id.ib_snooze_button));
        final TextView tvDayOfWeekDisplay = ((TextView)currentView.findViewById(R.id.tv_groupview_dayofweek));
        final TextView tvMon = ((TextView)currentView.findViewById(R.id.tvMon));
        final TextView tvTue = ((TextView)currentView.findViewById(R.id.tvTue));
        final TextView tvWed = ((TextView)currentView.findViewById(R.id.tvWed));
        final TextView tvThu = ((TextView)currentView.findViewById(R.id.tvThu));
        final TextView tvFri = ((TextView)currentView.findViewById(R.id.tvFri));
        final TextView tvSat = ((TextView)currentView.findViewById(R.id.tvSat));
        final TextView tvSun = ((TextView)currentView.findViewById(R.id.tvSun));
        final LinearLayout weekDayRow = ((LinearLayout)currentView.findViewById(R.id.daysOfWeek));
        final LinearLayout layout = ((LinearLayout)currentView.findViewById(R.id.expandable));
        // Both fonts are loaded from the app's assets on every row bind.
        Typeface timeFont = Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Light.ttf");
        Typeface dayFont = Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Regular.ttf");
        textViewTime.setTypeface(timeFont);
        tvDayOfWeekDisplay.setTypeface(dayFont);
        tvDayOfWeekDisplay.setAllCaps(true);
        textViewTitle.setTypeface(timeFont);

        // For one-time alarms the repeat icon is set to GONE, so it takes no space in the row.
        if (alarmList.get(gPosition).isRepeatingAlarm) {
            repeatingAlarmImage.setVisibility(View.VISIBLE);
            repeatingAlarmImage.setImageResource(R.drawable.repeating_alarm);
        } else {
            repeatingAlarmImage.setVisibility(View.GONE);
        }
        if (alarmList.get(gPosition).isSnoozing) {
            snoozingImageButton.setVisibility(View.VISIBLE);
            snoozingImageButton.setImageResource(R.drawable.snooze_alarm);
        } else {
            snoozingImageButton.setVisibility(View.GONE);
        }

        textViewTitle.setText(alarmList.get(gPosition).getTitle());
        String time = alarmList.get(gPosition).getTimeString(context);
        textViewTime.setText(time);
        // Picks the row icon by category constant. A value matching none of the five leaves
        // whatever image the layout defines.
        if (alarmList.get(gPosition).alarmCategory == Alarm.ALARM_CATEGORY) {
            categoryImage.setImageResource(R.drawable.clock_alarm_row_icon);
        } else if (alarmList.get(gPosition).alarmCategory == Alarm.NAP_CATEGORY) {
            categoryImage.setImageResource(R.drawable.zzz_alarm_row_icon);
        } else if (alarmList.get(gPosition).alarmCategory == Alarm.TASK_CATEGORY) {
            categoryImage.setImageResource(R.drawable.task_alarm_row_icon);
        } else if (alarmList.get(gPosition).alarmCategory == Alarm.TIMER_CATEGORY) {
            categoryImage.setImageResource(R.drawable.timer_row_icon);
        } else if (alarmList.get(gPosition).alarmCategory == Alarm.PEBBLE_OVERVIEW_CATEGORY) {
            categoryImage.setImageResource(R.drawable.rectangle_transparent);
        }

        // Set the color for each day identifier in the alarm
        tvMon.setTextColor(getDayIdentifierColor(a.getAlarmOnStatus(Calendar.MONDAY)));
        tvTue.setTextColor(getDayIdentifierColor(a.getAlarmOnStatus(Calendar.TUESDAY)));
        tvWed.setTextColor(getDayIdentifierColor(a.getAlarmOnStatus(Calendar.WEDNESDAY)));
        tvThu.setTextColor(getDayIdentifierColor(a.getAlarmOnStatus(Calendar.THURSDAY)));
        tvFri.setTextColor(getDayIdentifierColor(a.getAlarmOnStatus(Calendar.FRIDAY)));
        tvSat.setTextColor(getDayIdentifierColor(a.getAlarmOnStatus(Calendar.SATURDAY)));
        tvSun.setTextColor(getDayIdentifierColor(a.getAlarmOnStatus(Calendar.SUNDAY)));

        // Set the alarm day of week display row to be invisible if this is a one-time alarm.
        if (!a.isRepeatingAlarm) {
            // One-time alarms hide the whole row of weekday labels.
            weekDayRow.setVisibility(View.GONE);
        } else {
            weekDayRow.setVisibility(View.VISIBLE);
        }

        // The next-ring day text is shown only while the alarm is on; an alarm that is off gets an
        // empty string.
        if (alarmList.get(gPosition).isOn) {
            tvDayOfWeekDisplay.setText(alarmList.get(gPosition).getNextDayString());
        } else {
            tvDayOfWeekDisplay.setText("");
        }

        // Keeps the switch from taking focus inside the list row.
        mySwitch.setFocusable(false);
        mySwitch.setFocusableInTouchMode(false);

        Log.d("Adapter", "Row: " + String.valueOf(gPosition) + " has alarm isOn state: " + alarmList.get(gPosition).isOn);
        // The checked state is set before the listener is attached, so binding does not trigger
        // any scheduling.
        mySwitch.setChecked(alarmList.get(gPosition).isOn);
        // Turning the switch off cancels every scheduled instance, clears the one-time flag and
        // drops any snooze. Turning it on schedules one repeating alarm per enabled day, or a
        // single one-time alarm. Both paths then refresh the notification and request a delayed
        // sort unless the alarm is an overview, redraw the rows and save.
        mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                alarmList.get(gPosition).setIsOnStatus(b);
                Log.d("Switch change", "Alarm isOn status: " + alarmList.get(gPosition).isOn);

                if (!b) {
                    // Delete all selected day of week alarms (if a repeating set)
                    // and any one-time alarm instance (if a one-time alarm)
                    AlarmManagementService.deleteAllAlarmIntentsForAlarm(context, alarmList.get(gPosition));
                    // Clears the on flag kept at ONE_TIME_ALARM_ID_INDEX, alongside the per-day
                    // flags.
                    alarmList.get(gPosition).setAlarmOnStatus(Alarm.ONE_TIME_ALARM_ID_INDEX, false);
                    alarmList.get(gPosition).setIsOnStatus(false);

                    // This alarm is turned OFF so delete any upcoming snoozes if there are any.
                    if (alarmList.get(gPosition).isSnoozing) {
                        AlarmManagementService.deleteSnoozeAlarm(context, alarmList.get(gPosition));
                        triggerToastMessage("Snooze dismissed");
                    }

                    // This alarm is off so re-sort the list.
                    if (!alarmList.get(gPosition).isAPebbleDailyOverview) {
                        NotificationService.createNotification(alarmList, context);
                        waitThenSortAlarmList();
                    }
                    myListView.invalidateViews();   // Force the View to refresh
                } else if (b) {
                    alarmList.get(gPosition).setIsOnStatus(true);
                    if (alarmList.get(gPosition).isRepeatingAlarm) {
                        // Calendar day constants run from SUNDAY = 1 to SATURDAY = 7, so j visits
                        // each weekday once, and a day whose flag is off gets no alarm. For an
                        // alarm set for Monday and Friday, only j = 2 and j = 6 are scheduled.
                        for (int j = 1; j < 8; j++) {
                            if (alarmList.get(gPosition).getAlarmOnStatus(j)) {
                                AlarmManagementService.createRepeatingAlarm(context, alarmList.get(gPosition), j);
                            }
                        }
                    } else {
                        AlarmManagementService.createOneTimeAlarm(context, alarmList.get(gPosition));
                    }
                    if (!alarmList.get(gPosition).isAPebbleDailyOverview) {
                        NotificationService.createNotification(alarmList, context);
                        waitThenSortAlarmList();
                    }
                    myListView.invalidateViews();   // Force the View to refresh
                }
                // Saved after either branch, so every switch change reaches storage or the save
                // broadcast.
                saveAlarmList(alarmList.get(gPosition));
            }
        });
        textViewTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Asks for any pending delayed sort to be cancelled before the edit dialog
                    // opens on this position.
                    killWaitThenSortAlarmList();
                    editDialog(gPosition);
                }
        });
        // Dismisses a pending snooze. A one-time alarm is then either deleted outright, when the
        // delete_one_time_alarms preference is set, or switched off. A repeating alarm keeps its
        // schedule, and only the rows are redrawn.
        snoozingImageButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // Kept before removeGroup can shift the rows, so the change below is saved to this alarm's file.
               Alarm snoozedAlarm = alarmList.get(gPosition);
               // The snooze is cancelled before the branch, so every path drops it.
               AlarmManagementService.deleteSnoozeAlarm(context, alarmList.get(gPosition));
               triggerToastMessage("Snooze dismissed");
               if (!alarmList.get(gPosition).isRepeatingAlarm) {
                    if (deleteOneTimeAlarms) {
                        AlarmManagementService.permanentlyDeleteAllAlarmsForAlarm(context, alarmList.get(gPosition));
                        // The flag is read and the sort is requested while the alarm is still at
                        // gPosition, because removeGroup below shifts every later row up by one
                        // index.
                        if (!alarmList.get(gPosition).isAPebbleDailyOverview)
                            waitThenSortAlarmList();
                        // removeGroup also writes the overview file when the removed alarm is an
                        // overview.
                        removeGroup(gPosition);
                    } else {
                        alarmList.get(gPosition).setIsOnStatus(false);
                        if (!alarmList.get(gPosition).isAPebbleDailyOverview)
                            waitThenSortAlarmList();
                        myListView.invalidateViews();   // Force the View to refresh
                    }
               } else {
                   myListView.invalidateViews();
               }
               // saveAlarmList picks its storage path from this alarm's overview flag, but the
               // list it writes is the current one, which no longer holds a deleted alarm.
               saveAlarmList(snoozedAlarm);
           }
        });

        // Seven weekday toggles. Each is set from the alarm's per-day flag and wired to
        // handleWeekDayButtonToggled below.
        ToggleButton tbMonday  = (ToggleButton) currentView.findViewById(R.id.tb_monday);
        ToggleButton tbTuesday = (ToggleButton) currentView.findViewById(R.id.tb_tuesday);
        ToggleButton tbWednesday = (ToggleButton) currentView.findViewById(R.id.tb_wednesday);
        ToggleButton tbThursday  = (ToggleButton) currentView.findViewById(R.id.tb_thursday);
        ToggleButton tbFriday  = (ToggleButton) currentView.findViewById(R.id.tb_friday);
        ToggleButton tbSaturday  = (ToggleButton) currentView.findViewById(R.id.tb_saturday);
        ToggleButton tbSunday = (ToggleButton) currentView.findViewById(R.id.tb_sunday);
        tbMonday.setTypeface(dayFont);
        tbTuesday.setTypeface(dayFont);
        tbWednesday.setTypeface(dayFont);
        tbThursday.setTypeface(dayFont);
        tbFriday.setTypeface(dayFont);
        tbSaturday.setTypeface(dayFont);
        tbSunday.setTypeface(dayFont);

        final CheckBox repeatingAlarmCheckbox = ((CheckBox)currentView.findViewById(R.id.chkb_repeating));
        CheckBox cbSilent = ((CheckBox)currentView.findViewById(R.id.cb_silent_alarm));
        repeatingAlarmCheckbox.setTypeface(timeFont);
        cbSilent.setTypeface(timeFont);

        Log.d("Right before Rep Al Chkbx set", "Alarm at " + String.valueOf(gPosition) + " Array isOn status: " + alarmList.get(gPosition).isOn);

        // The repeat checkbox can only be changed while the alarm is on.
        repeatingAlarmCheckbox.setEnabled(alarmList.get(gPosition).isOn);

        // The silent-alarm option is hidden for overview alarms.
        if (alarmList.get(gPosition).isAPebbleDailyOverview)
            cbSilent.setVisibility(View.GONE);
        else
            cbSilent.setVisibility(View.VISIBLE);

        Log.d("Before setting checkbox", "Alarm at " + String.valueOf(gPosition) + " isRepeatingAlarm status: " + alarmList.get(gPosition).isRepeatingAlarm);

        repeatingAlarmCheckbox.setChecked(alarmList.get(gPosition).isRepeatingAlarm);
        cbSilent.setChecked(alarmList.get(gPosition).isSilentAlarm());

        tbMonday.setChecked(alarmList.get(gPosition).getAlarmOnStatus(Calendar.MONDAY));
        tbTuesday.setChecked(alarmList.get(gPosition).getAlarmOnStatus(Calendar.TUESDAY));
        tbWednesday.setChecked(alarmList.get(gPosition).getAlarmOnStatus(Calendar.WEDNESDAY));
        tbThursday.setChecked(alarmList.get(gPosition).getAlarmOnStatus(Calendar.THURSDAY));
        tbFriday.setChecked(alarmList.get(gPosition).getAlarmOnStatus(Calendar.FRIDAY));
        tbSaturday.setChecked(alarmList.get(gPosition).getAlarmOnStatus(Calendar.SATURDAY));
        tbSunday.setChecked(alarmList.get(gPosition).getAlarmOnStatus(Calendar.SUNDAY));

        // Weekday ToggleButtons are enabled only if the alarm is ON and repeating.
        if (alarmList.get(gPosition).isOn && alarmList.get(gPosition).isRepeatingAlarm) {
            setVisibilityAndEnabledStatus(View.VISIBLE, true, tbMonday, tbTuesday, tbWednesday, tbThursday, tbFriday, tbSaturday, tbSunday);
        } else {
            setVisibilityAndEnabledStatus(View.VISIBLE, false, tbMonday, tbTuesday, tbWednesday, tbThursday, tbFriday, tbSaturday, tbSunday);
        }

        // A snoozing alarm can't have its repeat settings changed.
        if (alarmList.get(gPosition).isSnoozing) {
            repeatingAlarmCheckbox.setEnabled(false);
            setVisibilityAndEnabledStatus(View.VISIBLE, false, tbMonday, tbTuesday, tbWednesday, tbThursday, tbFriday, tbSaturday, tbSunday);
        }

        // Switching repeat on drops the one-time alarm and checks every weekday toggle. Switching
        // it off schedules a one-time alarm and unchecks the toggles. In both cases, the toggles
        // whose state actually changes fire their own listeners, which schedule or cancel that day
        // and save.
        repeatingAlarmCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Weekday toggles become editable exactly when repeat is turned on. setChecked
                // below still works on a disabled toggle.
                setVisibilityAndEnabledStatus(View.VISIBLE, b, tbMonday, tbTuesday, tbWednesday, tbThursday, tbFriday, tbSaturday, tbSunday);

                if (b) {
                    alarmList.get(gPosition).setRepeatingAlarmStatus(true);
                    AlarmManagementService.deleteOneTimeAlarm(context, alarmList.get(gPosition));
                    // Toggles that were already checked do not fire, so only newly checked days
                    // get an alarm ID and a schedule.
                    toggleAllDayButtons(true, tbMonday, tbTuesday, tbWednesday, tbThursday, tbFriday, tbSaturday, tbSunday);
                    myListView.invalidateViews();
                } else {
                    alarmList.get(gPosition).setRepeatingAlarmStatus(false);
                    // The one-time alarm is scheduled before the day toggles are cleared below.
                    AlarmManagementService.createOneTimeAlarm(context, alarmList.get(gPosition));
                    // Each toggle that gets unchecked runs handleWeekDayButtonToggled. When the
                    // last enabled day is cleared, that method sets repeating to false and calls
                    // setChecked(false) on this box. The box is already unchecked, so this
                    // listener does not run a second time.
                    toggleAllDayButtons(false, tbMonday, tbTuesday, tbWednesday, tbThursday, tbFriday, tbSaturday, tbSunday);
                    myListView.invalidateViews();
                }
                if (!alarmList.get(gPosition).isAPebbleDailyOverview) {
                    NotificationService.createNotification(alarmList, context);
                    waitThenSortAlarmList();
                }
                //weekly day view change due to new status of "repeating"
                if (!alarmList.get(gPosition).isRepeatingAlarm) {
                    weekDayRow.setVisibility(View.GONE);
                } else {
                    weekDayRow.setVisibility(View.VISIBLE);
                }
                // Saved once more here, after each day listener above has already saved on its
                // own.
                saveAlarmList(alarmList.get(gPosition));
            }
        });

        // A silent-flag change only updates and saves the alarm; nothing is rescheduled.
        cbSilent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                alarmList.get(gPosition).setSilentAlarm(isChecked);
                saveAlarmList(alarmList.get(gPosition));
            }
        });


        ///MONDAY

        tbMonday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each day handler updates the alarm first, then recolours its label from the
                // alarm's new flag for that day.
                handleWeekDayButtonToggled(b, Calendar.MONDAY, gPosition, repeatingAlarmCheckbox);
                tvMon.setTextColor(getDayIdentifierColor(a.getAlarmOnStatus(Calendar.MONDAY)));
            }
        });

        //TUESDAY
        tbTuesday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                handleWeekDayButtonToggled(b, Calendar.TUESDAY, gPosition, repeatingAlarmCheckbox);
                tvTue.setTextColor(getDayIdentifierColor(a.getAlarmOnStatus(Calendar.TUESDAY)));
            }
        });


        //Wednesday
        tbWednesday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                handleWeekDayButtonToggled(b, Calendar.WEDNESDAY, gPosition, repeatingAlarmCheckbox);
                tvWed.setTextColor(getDayIdentifierColor(a.getAlarmOnStatus(Calendar.WEDNESDAY)));
            }
        });
        ///THURSDAY
        tbThursday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                handleWeekDayButtonToggled(b, Calendar.THURSDAY, gPosition, repeatingAlarmCheckbox);
                tvThu.setTextColor(getDayIdentifierColor(a.getAlarmOnStatus(Calendar.THURSDAY)));
            }
        });

        ///FRIDAY
        tbFriday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                handleWeekDayButtonToggled(b, Calendar.FRIDAY, gPosition, repeatingAlarmCheckbox);
                tvFri.setTextColor(getDayIdentifierColor(a.getAlarmOnStatus(Calendar.FRIDAY)));
            }
        });

        ///SATURDAY
        tbSaturday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                handleWeekDayButtonToggled(b, Calendar.SATURDAY, gPosition, repeatingAlarmCheckbox);
                tvSat.setTextColor(getDayIdentifierColor(a.getAlarmOnStatus(Calendar.SATURDAY)));
            }
        });


        ///SUNDAY
        tbSunday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                handleWeekDayButtonToggled(b, Calendar.SUNDAY, gPosition, repeatingAlarmCheckbox);
                tvSun.setTextColor(getDayIdentifierColor(a.getAlarmOnStatus(Calendar.SUNDAY)));
            }
        });

        return currentView;
    }

    /**
     * Returns blue for a day whose flag is on and grey otherwise, both from the app's colour
     * resources.
     */
    private int getDayIdentifierColor(Boolean alarmOn) {
        // return the color for each day identifier in the Alarm
        if(alarmOn){
            return context.getResources().getColor(R.color.SAHBlue);
        }else{
            return context.getResources().getColor(R.color.SAHGrey);
        }
    }

    /**
     * Opens a dialog to edit the time, title and day of the alarm at position, plus its category
     * for ordinary alarms. Overview alarms use a layout with no category spinner, so
     * changeCategory stays null for them; the OK handler reads it only when the alarm is not an
     * overview.
     */
    protected void editDialog(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View adView;
        final TimePicker changeAlarmTimePicker;
        final EditText changeAlarmTitle;
        final Spinner spAlarmDay;
        final Spinner changeCategory;


        //If Pebble Daily Overview
        if(alarmList.get(position).isAPebbleDailyOverview)
        {
            builder.setTitle("Change Pebble Daily Overview");
            adView = inflater.inflate(R.layout.change_pdo_dialog, null);
            changeAlarmTimePicker = (TimePicker)adView.findViewById(R.id.tp_pdo_dialog);
            changeAlarmTitle = ((EditText)adView.findViewById(R.id.et_pdo_name_dialog));
            changeCategory = null;
            spAlarmDay = (Spinner)adView.findViewById(R.id.sp_dayofweek_selection);
        }else
        {
            //else this is a normal alarm
            builder.setTitle("Change alarm");
            adView = inflater.inflate(R.layout.change_alarm_time_dialog, null);
            changeAlarmTimePicker = (TimePicker)adView.findViewById(R.id.tp_change_alarm_dialog);
            changeAlarmTitle = ((EditText)adView.findViewById(R.id.et_change_alarm_name_dialog));
            changeCategory = ((Spinner)adView.findViewById(R.id.sp_change_category_selection));
            spAlarmDay = (Spinner)adView.findViewById(R.id.sp_dayofweek_selection);
            // The category spinner position is the category constant itself, and the OK handler
            // stores the selected position back the same way.
            changeCategory.setSelection(alarmList.get(position).alarmCategory);
        }
        // Set the Spinner selections for the Alarm.
        if (alarmList.get(position).oneTimeAlarmDay == Alarm.TODAY_DAY_NUMBER) {
            // Spinner position 0 means TODAY_DAY_NUMBER, and positions 1 to 7 run Monday to
            // Sunday. Calendar numbers Sunday 1 and Monday to Saturday 2 to 7, so subtracting one
            // maps Monday (2) to 1 and Saturday (7) to 6. Sunday needs its own case, because 1 − 1
            // = 0 would select the today entry.
            spAlarmDay.setSelection(0);
        } else if (alarmList.get(position).oneTimeAlarmDay == Calendar.SUNDAY) {
            spAlarmDay.setSelection(7);
        } else {
            spAlarmDay.setSelection(alarmList.get(position).oneTimeAlarmDay - 1);
        }

        // Read again so the picker follows the current 24-hour preference.
        loadPreferences();
        changeAlarmTimePicker.setIs24HourView(is24HFormat);
        changeAlarmTimePicker.setCurrentHour(alarmList.get(position).alarmHour);
        changeAlarmTimePicker.setCurrentMinute(alarmList.get(position).alarmMinutes);
        changeAlarmTitle.setText(alarmList.get(position).getTitle());
        builder.setView(adView)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    // Applies the dialog values, turns the alarm on and reschedules it through
                    // refactorAlarm. It then tells the user, saves and redraws; for ordinary
                    // alarms it also refreshes the notification and asks for a delayed sort.
                    public void onClick(DialogInterface dialog, int id) {
                        int tempAlarmDay;
                        // Clearing focus commits any value still being typed into the picker's
                        // fields before the hour and minute are read.
                        changeAlarmTimePicker.clearFocus();

                        alarmList.get(position).setAlarmTime(changeAlarmTimePicker.getCurrentHour(), changeAlarmTimePicker.getCurrentMinute());
                        alarmList.get(position).setAlarmTitle(changeAlarmTitle.getText().toString());

                        if (!alarmList.get(position).isAPebbleDailyOverview) {
                            alarmList.get(position).setAlarmCategory(changeCategory.getSelectedItemPosition());
                        }
                        // Inverse of the mapping used when the dialog opened. For example,
                        // position 3 gives 3 + 1 = 4, which is Calendar.WEDNESDAY.
                        if (spAlarmDay.getSelectedItemPosition() == 0) {
                            tempAlarmDay = Alarm.TODAY_DAY_NUMBER;
                        } else if (spAlarmDay.getSelectedItemPosition() == 7) {
                            tempAlarmDay = Calendar.SUNDAY;
                        } else {
                            tempAlarmDay = spAlarmDay.getSelectedItemPosition() + 1;
                        }
                        alarmList.get(position).setOneTimeAlarmDay(tempAlarmDay);
                        // When an alarm time is modified, the user is going to want to see the
                        // countdown timer. So we can set the ON status to TRUE for the modified alarm.
                        alarmList.get(position).setIsOnStatus(true);
                        // Cancel/delete all existing upcoming instances (including any snooze time)
                        // of this alarm and then re-create the alarm with the new time set.
                        AlarmManagementService.refactorAlarm(context, alarmList.get(position));
                        //Show message saying that the alarm is set to go off in X hours
                        if (alarmList.get(position).isAPebbleDailyOverview) {
                            // Overview alarms get a short toast with only the time; others get a
                            // long toast that adds the countdown.
                            triggerToastMessage("Notification time changed to " + alarmList.get(position).getTimeString(context));
                        }else {
                            BaseActivity.triggerLongToastMessage(context, "Alarm time changed to " + alarmList.get(position).getTimeString(context) +
                                    " and will ring in " + alarmList.get(position).getDaysHoursMinutesString());
                        }

                        saveAlarmList(alarmList.get(position));

                        //refresh the view
                        myListView.invalidateViews();
                        if (!alarmList.get(position).isAPebbleDailyOverview) {
                            NotificationService.createNotification(alarmList, context);
                            waitThenSortAlarmList();
                        }
                        // All done here
                        dialog.dismiss();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        AlertDialog alertdialog = builder.create();
        alertdialog.show();
    }

    // When a day of the week ToggleButton is changed by user, several things happen:
    //      - Alarm day status is set in the Alarms list()
    //      - Create new repeating alarm or delete the existing alarm for the specific day of the week.
    //      - Check if it's the last day of the week being toggled off, if so, toggle off the Repeating Alarm chkBox.
    //      - Refresh the notification and re-sort the list (if not a Pebble Overview)
    protected void handleWeekDayButtonToggled(boolean isChecked, int day, int gPos, CheckBox repAlChBx) {
        if (isChecked) {
            // If this is a newly-added repeating alarm for this particular alarm,
            // assign it an alarm ID so this one day can be deleted separately at a later time.
            if (alarmList.get(gPos).getAlarmID(day) == -99) {
                // -99 marks a day that has no alarm ID yet; a day that already has an ID keeps it.
                alarmList.get(gPos).setAlarmID(day, AlarmManagementService.assignAlarmId(context));
            }
            // The flag is set before createRepeatingAlarm, which receives the whole Alarm together
            // with the day.
            alarmList.get(gPos).setAlarmOnStatus(day, true);
            AlarmManagementService.createRepeatingAlarm(context, alarmList.get(gPos), day);

        } else if (!isChecked) {
            alarmList.get(gPos).setAlarmOnStatus(day, false);
            // The day's flag is cleared first, and the check below skips this day anyway, so only
            // the other days decide the result.
            AlarmManagementService.deleteSingleRepeatingAlarm(context, alarmList.get(gPos), day);

            // If the last day of the week was toggled off, the alarm is no longer
            // repeating and the repeating alarm checkbox is toggled off.
            if (isLastDayOfWeekToggleSetOn(gPos, day)) {
                // Example: with only Monday on, unchecking Monday leaves every other day off, so
                // the alarm stops repeating and the checkbox is unchecked. That checkbox change
                // runs its own listener, which schedules a one-time alarm; no toggle fires there,
                // because all of them are already off.
                alarmList.get(gPos).setRepeatingAlarmStatus(false);
                repAlChBx.setChecked(false);
                myListView.invalidateViews();   // Force the View to refresh
            }
        }
        //Re-sort alarms if an alarm's day of the week is toggled.
        if (!alarmList.get(gPos).isAPebbleDailyOverview) {
            NotificationService.createNotification(alarmList, context);
            waitThenSortAlarmList();
        }
        saveAlarmList(alarmList.get(gPos));
    }

    /**
     * Only delegates to BaseAdapter and adds no behaviour.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    public int getCount() {
        // Row count is the live size of the shared list.
        return alarmList.size();
    }

    public Object getItem(int position) {
        // Returns the Alarm object held in the list, not a copy, so changes made through it reach
        // this adapter's rows.
        return alarmList.get(position);
    }

    public long getItemId(int position) {
        // The row ID is the position itself, so an alarm's ID changes whenever the list is
        // reordered or shortened.
        return position;
    }

    public void triggerToastMessage(String m){
        // Uses the adapter's context and the short duration.
        Toast.makeText(context, m, Toast.LENGTH_SHORT).show();
    }
    //used to toggle all days of the week Toggle Buttons
    protected void toggleAllDayButtons(boolean state, ToggleButton tbMonday, ToggleButton tbTuesday,
                                       ToggleButton tbWednesday, ToggleButton tbThursday, ToggleButton tbFriday,
                                       ToggleButton tbSaturday, ToggleButton tbSunday) {
        // Each setChecked that changes a toggle's state fires that toggle's listener, so this call
        // both updates the UI and schedules or cancels that day.
        tbMonday.setChecked(state);
        tbTuesday.setChecked(state);
        tbWednesday.setChecked(state);
        tbThursday.setChecked(state);
        tbFriday.setChecked(state);
        tbSaturday.setChecked(state);
        tbSunday.setChecked(state);
    }

    /**
     * Applies one visibility value and one enabled value to all seven weekday toggles. Every
     * caller in getView passes VISIBLE, so only the enabled state varies.
     */
    protected void setVisibilityAndEnabledStatus(int vis, boolean enabledIsSame, ToggleButton tbMonday,
                                                 ToggleButton tbTuesday, ToggleButton tbWednesday, ToggleButton tbThursday,
                                                 ToggleButton tbFriday, ToggleButton tbSaturday, ToggleButton tbSunday) {
        tbMonday.setVisibility(vis);
        tbMonday.setEnabled(enabledIsSame);
        tbTuesday.setVisibility(vis);
        tbTuesday.setEnabled(enabledIsSame);
        tbWednesday.setVisibility(vis);
        tbWednesday.setEnabled(enabledIsSame);
        tbThursday.setVisibility(vis);
        tbThursday.setEnabled(enabledIsSame);
        tbFriday.setVisibility(vis);
        tbFriday.setEnabled(enabledIsSame);
        tbSaturday.setVisibility(vis);
        tbSaturday.setEnabled(enabledIsSame);
        tbSunday.setVisibility(vis);
        tbSunday.setEnabled(enabledIsSame);
    }
    /**
     * Returns true when no day other than dayOfWeek has its flag on. It scans indexes from 1 up
     * to, but not including, ONE_TIME_ALARM_ID_INDEX. With Monday and Friday on and dayOfWeek = 2,
     * index 6 is on, so the result is false.
     */
    private boolean isLastDayOfWeekToggleSetOn(int arrayListPosition, int dayOfWeek) { //dayOfWeek is the ToggleButton index ID
        boolean lastDOWAlarm = true;
        for (int i = 1; i < Alarm.ONE_TIME_ALARM_ID_INDEX; i++) {
            if (i != dayOfWeek) {
                if (alarmList.get(arrayListPosition).getAlarmOnStatus(i)) {
                    lastDOWAlarm = false;
                    break;
                }
            }
        }
        return lastDOWAlarm;
    }
    private void loadPreferences() {
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Both keys default to false when they have never been set.
        this.deleteOneTimeAlarms = mySharedPreferences.getBoolean("delete_one_time_alarms", false);
        this.is24HFormat = mySharedPreferences.getBoolean("24_hour_time", false);
    }

    /**
     * Overview alarms are saved by broadcasting a save request. For any other alarm the whole
     * list, not just a, is written to "savedalarms". A FileNotFoundException is only printed, so
     * the edit then lives in memory alone.
     */
    private void saveAlarmList(Alarm a) {
        if (a.isAPebbleDailyOverview) {
            Intent i = new Intent("ca.garbenia.simplyalarmholo.TRIGGER_SAVE_ALARMS");
            context.sendBroadcast(i);
        } else {
            try {
                FileIOService.saveAlarmListToFile("savedalarms", alarmList, context);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only sends the request. Any delay and the sort itself happen in its receiver, so alarmList
     * is never reordered here.
     */
    private void waitThenSortAlarmList() {
        //Let the main activity know that it needs to sort the alarm list in a bit
        Intent i = new Intent();
        i.setAction("ca.garbenia.simplyalarmholo.WAIT_THEN_SORT_ALARMS");
        context.sendBroadcast(i);
        Log.d("CustomAlarmAdapter","Ask MainActivity to Wait then sort alarms");
    }

    /**
     * Sent from the time-text click, just before editDialog opens.
     */
    private void killWaitThenSortAlarmList() {
        //Let the main activity know to cancel a pending wait-then-sort
        Intent i = new Intent();
        i.setAction("ca.garbenia.simplyalarmholo.KILL_WAIT_THEN_SORT_ALARMS");
        context.sendBroadcast(i);
        Log.d("CustomAlarmAdapter","Triggering Kill Wait Then Sort AlarmList");
    }

}
