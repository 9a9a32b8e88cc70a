package ca.garbenia.simplyalarmholo;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Java-serialized; keep serialVersionUID unchanged or alarms stored by earlier builds of this
 * class fail to deserialize.
 */
public class Alarm implements Serializable {
    private static final String TAG = "Alarm Class";
    /**
	 * Essentially the main alarm class used by the whole system. Holds all the information about a single alarm.
	 */
	private static final long serialVersionUID = 3749422673074316685L;
	protected String alarmTitle;
	protected Integer alarmHour;
	protected Integer alarmMinutes;
	protected Integer alarmCategory;
	protected Integer[] alarmIDs;
	/**
	 * Slots 0-6 are Sunday to Saturday (Calendar day code minus 1). Slot 7 is the one-time alarm,
	 * reached with day code 8.
	 */
	protected Boolean[] alarmOnStatuses = new Boolean[8];
	protected Boolean isRepeatingAlarm;
	protected Boolean isSnoozing;
	protected Boolean isOn;
	protected Integer amPm;
	protected Integer oneTimeAlarmDay;
	protected Integer rowPosition;
	protected Boolean isAPebbleDailyOverview;
	/**
	 * The ID index constants are 1-based like day codes, because getAlarmID and setAlarmID
	 * subtract 1. So 8 reaches alarmIDs[7] (one-time) and 9 reaches alarmIDs[8] (snooze).
	 */
	protected static int ONE_TIME_ALARM_ID_INDEX = 8;
	protected static int SNOOZE_ID_INDEX = 9;
	protected static int ALARM_CATEGORY = 0;
	protected static int NAP_CATEGORY = 1;
	protected static int TASK_CATEGORY = 2;
	protected static int TIMER_CATEGORY = 3;
	protected static int PEBBLE_OVERVIEW_CATEGORY = 4;
	protected static int TODAY_DAY_NUMBER = 0;
	/**
	 * Changed by plus or minus one on every setAlarmOnStatus call, with no check of the slot's
	 * previous value. Setting the same day on twice counts it twice.
	 */
	private int alarmCount;
	// options for daily overview
	protected static Integer TODAY = 0;
	protected static Integer TODAY_AND_TOMORROW = 1;
	protected static Integer ALL = 2;
    private String alarmRingSound = ""; // an empty string means no custom ring sound is set
    private Boolean silentAlarm;


    public Alarm(String title, Integer hour, Integer minutes, Integer oneTimeCode, Integer snoozeCode, Integer categoryCode, Integer dayCode, Boolean isThisAPebbleDailyOverviewAlarm) {
        Arrays.fill(alarmOnStatuses, false);    // make all array fields default to false/off
        // Nine slots: 0-6 for weekdays, 7 for the one-time code, 8 for the snooze code.
        alarmIDs = new Integer[9];  // 0 is the alarm code for sunday, 1 is mon...then 7 is the specific one time alarm code, 8 is the index for snoozing
        Arrays.fill(alarmIDs, -99); // make it so we know the IDs expired/off
        // Starts at 1 because slot 7, the one-time alarm, is switched on below.
        alarmCount = 1; // the one time alarm is on by default
        alarmTitle = title;
		alarmHour = hour;
		alarmMinutes = minutes;
		alarmCategory = categoryCode;
		alarmIDs[7] = oneTimeCode;
		alarmIDs[8] = snoozeCode;
		alarmOnStatuses[7] = true; // turn onetime alarm on
		isRepeatingAlarm = false;
		isSnoozing = false;
		isOn = true;
		// Hours 12-23 give amPm 1 and 0-11 give 0. Any hour of 24 or more already takes the first
		// branch.
		if (alarmHour >= 12) {
			amPm = 1;
		} else if (alarmHour == 24) {
			amPm = 0;
		} else {
			amPm = 0;
		}
		oneTimeAlarmDay = dayCode;
		isAPebbleDailyOverview = isThisAPebbleDailyOverviewAlarm;
        setSilentAlarm(false); // not silent by default
    }
	
	public String getTitle() {
		return alarmTitle;
	}
	
	public Integer getAlarmCount() {
		return alarmCount;
	}
	
	/**
	 * calendar_day_code is 1-based: Calendar.SUNDAY (1) to SATURDAY (7), or 8 for the one-time
	 * slot. Anything else is out of range.
	 */
	public Boolean getAlarmOnStatus(int calendar_day_code) {
		return alarmOnStatuses[calendar_day_code-1];
	}
    public void setAlarmOnStatus(int calendar_day_code, boolean input) {
        alarmOnStatuses[calendar_day_code-1] = input;
        if (input) { alarmCount++; } else { alarmCount--; }
    }
	public void setRepeatingAlarmStatus(Boolean status) {
		isRepeatingAlarm = status;
	}
    public void setAlarmDay(Integer day) {
        oneTimeAlarmDay = day;
    }
	
	public Boolean getRepeatingAlarmStatus() {
		return isRepeatingAlarm;
	}
	
	public void setIsOnStatus(Boolean status) {
		isOn = status;
	}
	public void setIsSnoozing(Boolean status) {
		isSnoozing = status;
	}
	public Boolean getIsOnStatus() {
		return isOn;
	}
    public Integer getAlarmID(int index) { return alarmIDs[index-1]; }
	public void setAlarmID(int index, Integer id) { alarmIDs[index-1] = id; }
	public void setAlarmCategory(int category) {
		alarmCategory = category;
	}
	/**
	 * Converts only hours above 12, so 13 returns 1, but 0 returns 0, not 12.
	 */
	public Integer get12hh() {
		if (alarmHour > 12) {
			return (alarmHour - 12);
		} else {
			return alarmHour;
		}
	}
	public void setAlarmTime(Integer h, Integer m) {
		alarmHour = h;
		alarmMinutes = m; 
	}
	public void setAlarmTitle(String t) {
		alarmTitle = t;
	}

    public String getTimeString(Context context) {
        // The "24_hour_time" preference falls back to 12-hour display when it is unset.
        Boolean use24HourFormat = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("24_hour_time", false);
        String time;
        if (use24HourFormat) {
            time = pad(alarmHour) + ":" + pad(alarmMinutes);
        } else {
            Integer tempAlarmHour;
            String amPm;
            // if statements for pm
            if (alarmHour > 12) {
                tempAlarmHour = alarmHour - 12;
            } else {
                if (alarmHour == 0) {
                    tempAlarmHour = 12;
                } else {
                    tempAlarmHour = alarmHour;
                }
            }
            if (alarmHour >= 12) {
                amPm = "PM";
            } else if (alarmHour == 24) {
                amPm = "AM";
            } else {
                amPm = "AM";
            }
            time = pad(tempAlarmHour) + ":" + pad(alarmMinutes) + " " + amPm;
        }
        return time;
    }
    // pad any time element < 10 with a 0
    private String pad(Integer c) {
        // Example: 7 becomes "07" and 42 stays "42".
        return c >= 10 ? String.valueOf(c) : "0" + c;
    }
	public String getArrayChildren() { // fixed placeholder text
		return "999 Child Title BLAH";
	}
	public void setOneTimeAlarmDay(Integer day) {
		oneTimeAlarmDay = day;
	}
	public void setIsAPebbleDailyOverview(Boolean b) {
		isAPebbleDailyOverview = b;
	}
	public long getNextRingTimeInMilliseconds() {
		return getNextAlarm().getTimeInMillis();
	}
	public String getDaysHoursMinutesString() {
		Date dat = new Date();
		Calendar calNow = Calendar.getInstance(); 
		
		calNow.setTime(dat);
		
		// Milliseconds until the next ring. Each unit is shown only when the remainder strictly
		// exceeds it. Example: 1 d 2 h 30 m 10 s gives "1 d 2 h 30 m". Anything at or under one
		// minute of remainder gives "1 m", so the text is never empty.
		long ms = 
				getNextAlarm().getTimeInMillis() 
				- calNow.getTimeInMillis();
		StringBuffer text = new StringBuffer("");
		if (ms > 1000*60*60*24) { 
		    text.append(ms/(1000*60*60*24)).append(" d ");
		    ms %= 1000*60*60*24; 
		}
		if (ms > 1000*60*60) { 
		    text.append(ms/(1000*60*60)).append(" h ");
		    ms %= 1000*60*60; 
		}
		if (ms > 1000*60) { 
		    text.append(ms/(1000*60)).append(" m");
		    ms %= 1000*60; 
		} else { text.append("1 m"); }
        return text.toString();
	}
	public String getNextDayString() {
		Date dat = new Date();
		Calendar calAlarm = Calendar.getInstance();
		Calendar calNow = Calendar.getInstance(); // this is the date and time right now
		Calendar calTomorrow = Calendar.getInstance(); // this is meant to hold a date and time that is 24hrs ahead of now

		calAlarm.setTime(dat);
		calNow.setTime(dat);
		calTomorrow.setTime(dat);
		calTomorrow.add(Calendar.DAY_OF_MONTH, 1);
				
		int todayDayNum = calNow.get(Calendar.DAY_OF_WEEK);
		int index = 0;
		boolean foundDay = false;
		if (isRepeatingAlarm) {
			// we will start at today and cycle through till we get a positive result
			index = todayDayNum;		
			// Walks forward from today, wrapping Saturday to Sunday, to the first enabled weekday.
			// If today's time has already passed, today is skipped. A single enabled day is found
			// directly by a scan.
			do {
				if (getRepeatingAlarmCount() == 1) { // if this repeating alarm only has 1 day, we just need to go through the array till we find the right day
					foundDay = false;
					for (int i=Calendar.SUNDAY; i < Calendar.SATURDAY+1; i++) {
						if (getAlarmOnStatus(i)) {
							index = i;
							foundDay = true;
							break;
						} 
					}
					break;
				}
				if (index == todayDayNum) { // if we're checking today and the alarm should be on now
										    // we need to make the hour and minute minutes are bigger than current time's hour and minute
					if (isHourAndMinuteBeforeCurrentTimeHourAndMinute(this)) {
						index += 1;
						if (index > Calendar.SATURDAY) {
							index = Calendar.SUNDAY;
						}
					}
				}
				if (getAlarmOnStatus(index)) { // if it's true we got our alarm
					foundDay = true;
					break;
				} 
				// if it wasn't on, and isn't tomorrow
				// let's see if the next day is on
				index += 1;
				// we'll circle around to sunday
				if (index > Calendar.SATURDAY) {
					index = Calendar.SUNDAY;
				}
			} while (foundDay == false);
			// "Today" only if the found day is today and its time is still ahead; the same test
			// that skipped today in the loop.
			if (index == calNow.get(Calendar.DAY_OF_WEEK) && !(isHourAndMinuteBeforeCurrentTimeHourAndMinute(this))) {
				return "Today"; 
			}
			if (index == calTomorrow.get(Calendar.DAY_OF_WEEK)) {
				return "Tomorrow";
			}
			Log.d(TAG, "Repeating alarm day index:" + String.valueOf(index));
			switch (index) { 
			case Calendar.SUNDAY:  return "Sunday";
			case Calendar.MONDAY:  return "Monday";
			case Calendar.TUESDAY:  return "Tuesday";
			case Calendar.WEDNESDAY:  return "Wednesday";
			case Calendar.THURSDAY:  return "Thursday";
			case Calendar.FRIDAY:  return "Friday";
			case Calendar.SATURDAY: return "Saturday";
			default: return "day error!";
			}
		} else { 
			// one time alarm
			int offset_day = 0;
			// we will get the current date and time and the alarm date and time and set them both to the same time
			// we have the day, hour, minute they want for the alarm.
			// we'll see which one is bigger and the difference between day offsets
			// we also have to make sure we use the correct year, month and day of month
			Calendar cal_alarm = Calendar.getInstance();
			Calendar  cal_now = Calendar.getInstance();
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.DAY_OF_WEEK, 1);
			cal_now.setTime(dat);
			cal_alarm.setTime(dat);
			// oneTimeAlarmDay 0 (TODAY_DAY_NUMBER) means no offset. Otherwise it is a Calendar day
			// code, and the offset is days ahead, wrapping the week. Example: Friday (6) to Monday
			// (2) gives 2 + (7 - 6) = 3.
			if (oneTimeAlarmDay != TODAY_DAY_NUMBER) { 
				if (oneTimeAlarmDay >= cal_now.get(Calendar.DAY_OF_WEEK)) {
					offset_day = oneTimeAlarmDay - cal_now.get(Calendar.DAY_OF_WEEK);
				} else {
					offset_day = oneTimeAlarmDay + (7 - cal_now.get(Calendar.DAY_OF_WEEK));
				}
			} 
			cal_alarm.set(Calendar.HOUR_OF_DAY, alarmHour);
			cal_alarm.set(Calendar.MINUTE, alarmMinutes);
			cal_alarm.set(Calendar.SECOND, 0);
			cal_alarm.add(Calendar.DAY_OF_WEEK, offset_day);
			// Snoozing wins over any day label, but only for one-time alarms.
			if (isSnoozing == true) {
				return "Snoozing";
			}
			// A one-time time that has passed is reported as "Tomorrow", matching getNextAlarm's
			// one-day push.
			if (cal_alarm.before(cal_now) || oneTimeAlarmDay == tomorrow.get(Calendar.DAY_OF_WEEK)) {
				return "Tomorrow";
			} else {
				if (cal_alarm.get(Calendar.DAY_OF_WEEK) == cal_now.get(Calendar.DAY_OF_WEEK)) {
					return "Today";
				} else {
					switch (oneTimeAlarmDay) { 
					case Calendar.SUNDAY:  return "Sunday";
					case Calendar.MONDAY:  return "Monday";
					case Calendar.TUESDAY:  return "Tuesday";
					case Calendar.WEDNESDAY:  return "Wednesday";
					case Calendar.THURSDAY:  return "Thursday";
					case Calendar.FRIDAY:  return "Friday";
					case Calendar.SATURDAY: return "Saturday";
					}
				}
			}
		}
		return "OTA DE! Report to dev";
	} 
	/**
	 * Returns the next ring as a Calendar at hour:minute:00 on the chosen day. Milliseconds keep
	 * the current value.
	 */
	public Calendar getNextAlarm() {
		Date dat = new Date();
		Calendar calAlarm = Calendar.getInstance(); // this gets next in such as way as to give the actual time and day (today or tomorrow for example)
		Calendar calNow = Calendar.getInstance(); // this is the date and time right now

		calAlarm.setTime(dat);
		calNow.setTime(dat);

		int todayDayNum = calNow.get(Calendar.DAY_OF_WEEK);
		int index = 0;
		boolean foundDay = false;
		int offset = 0;	 
		
		if (isRepeatingAlarm) {
			// we will start at today and cycle through till we get a positive result
			index = todayDayNum;		
			// Same day search as getNextDayString. Both must stay in step so the label and the
			// ring time agree.
			do {
				if (getRepeatingAlarmCount() == 1) { // if this repeating alarm only has 1 day, we just need to go through the array till we find the right day
					foundDay = false;
					for (int i=Calendar.SUNDAY; i < Calendar.SATURDAY+1; i++) {
						if (getAlarmOnStatus(i)) {
							index = i;
							foundDay = true;
							break;
						} 
					}
					break;
				}
				if (index == todayDayNum) { // if we're checking today and the alarm should be on now
										    // we need to make the hour and minute minutes are bigger than current time's hour and minute
					if (isHourAndMinuteBeforeCurrentTimeHourAndMinute(this)) {
						index += 1;
						if (index > Calendar.SATURDAY) {
							index = Calendar.SUNDAY;
						}
					}
				}
				if (getAlarmOnStatus(index)) { // if it's true we got our alarm
					foundDay = true;
					break;
				} 
				// if it wasn't on, and isn't tomorrow
				// let's see if the next day is on
				index += 1;
				// we'll circle around to sunday
				if (index > Calendar.SATURDAY) {
					index = Calendar.SUNDAY;
				}
			} while (foundDay == false);			
			// Days from today to the found weekday, wrapping. Example: today Thursday (5), index
			// Tuesday (3) gives 3 + (7 - 5) = 5.
			if (index >= todayDayNum) {
				offset = index - todayDayNum;
			} else {
				offset = (index) + (7 - todayDayNum); 
			}
		} else { 
			// one time alarm
			if (oneTimeAlarmDay != TODAY_DAY_NUMBER) { 
				if (oneTimeAlarmDay >= calNow.get(Calendar.DAY_OF_WEEK)) {
					offset = oneTimeAlarmDay - calNow.get(Calendar.DAY_OF_WEEK);
				} else {
					offset = oneTimeAlarmDay + (7 - calNow.get(Calendar.DAY_OF_WEEK));
				}
			} 
		} 
		calAlarm.set(Calendar.HOUR_OF_DAY, alarmHour);
		calAlarm.set(Calendar.MINUTE, alarmMinutes);
		calAlarm.set(Calendar.SECOND, 0);
		calAlarm.add(Calendar.DAY_OF_WEEK, offset);
		// A time already passed moves forward. A single-day repeating alarm moves a full week,
		// because its only day is today. Every other case moves one day.
		if (calAlarm.before(calNow)) {
            if (isRepeatingAlarm && getRepeatingAlarmCount() == 1) { // for repeating alarms we must be careful if there's only 1 day selected
                calAlarm.add(Calendar.DAY_OF_WEEK, 7); // we add a whole week to this one
            } else {
			    calAlarm.add(Calendar.DAY_OF_WEEK, 1); // if this time has already passed for the day the alarm is set for
            }
		}
		return calAlarm;
	} 
	/**
	 * Counts enabled weekdays 1-7 only; the one-time slot is not included.
	 */
	private int getRepeatingAlarmCount() {
		int repCount = 0;
		for (int i=Calendar.SUNDAY; i < Calendar.SATURDAY+1; i++) {
			if (getAlarmOnStatus(i)) {
				repCount += 1;
			} 
		} 
		return repCount;
	} 
	public boolean isBefore(Alarm sentAlarm) {
        Calendar sentAlarmDate = sentAlarm.getNextAlarm();
        Calendar thisAlarmDate = this.getNextAlarm();
		return (thisAlarmDate.before(sentAlarmDate));
	}
	/**
	 * Compares the given alarm's hour:minute:00 against now on today's date. It ignores the day,
	 * and it is true only when strictly earlier.
	 */
	public Boolean isHourAndMinuteBeforeCurrentTimeHourAndMinute(Alarm alarm) { 	// for checking whether or not hour:minute is before current hour:min. 
																					// This is seperate in order to give some freedom when we call this function, rather than only assuming it's about this.alarm
		Date dat = new Date();
		Calendar cal_alarm = Calendar.getInstance();
		Calendar  cal_now = Calendar.getInstance();
		cal_now.setTime(dat);
		cal_alarm.setTime(dat);
		cal_alarm.set(Calendar.HOUR_OF_DAY, alarm.alarmHour);
		cal_alarm.set(Calendar.MINUTE, alarm.alarmMinutes);
		cal_alarm.set(Calendar.SECOND, 0);
		if (cal_alarm.before(cal_now)) {
			return true;
		}
		return false;
	}
	public Boolean isToday() { // checks if the alarm is on today
		Date dat = new Date();
		Calendar cal_alarm = getNextAlarm();	// this should always get the next alarm -- if the sent alarm is a repeating alarm for today and tmrw, it will return the alarm object for which ever is closer to now
		Calendar  cal_now = Calendar.getInstance();
		cal_now.setTime(dat);
		// Requires the alarm to be on and its time not yet passed today, as well as the next ring
		// falling on today's weekday.
		if (cal_alarm.get(Calendar.DAY_OF_WEEK) == cal_now.get(Calendar.DAY_OF_WEEK) && isOn && !isHourAndMinuteBeforeCurrentTimeHourAndMinute(this)) {
			return true;
		}
		return false;
	}
	public Boolean isInNextXHours(int hours) { // checks for times in the next x hours
		Date dat = new Date();
		Calendar cal_alarm = getNextAlarm();	// this should always get the next alarm -- if the sent alarm is a repeating alarm for today and tmrw, it will return the alarm object for which ever is closer to now
		Calendar cal_x_hours = Calendar.getInstance();
		cal_x_hours.setTime(dat);
        cal_x_hours.add(Calendar.HOUR, hours);
		// Inclusive of the boundary: a ring exactly hours from now counts.
		if (cal_alarm.getTimeInMillis() <= cal_x_hours.getTimeInMillis() && isOn) {    // if the next alarm occurs before or at our next x hours
			return true;
		}
		return false;
	}
	public boolean isTomorrow() {
		Date dat = new Date();
		getNextAlarm();
		Calendar cal_tomorrow = Calendar.getInstance();
		Calendar cal_alarm = getNextAlarm();	// this should always get the next alarm -- if the sent alarm is a repeating alarm for today and tmrw, it will return the alarm object for which ever is closer to now
		cal_tomorrow.setTime(dat);
		cal_tomorrow.add(Calendar.DATE, 1);
		// Only the weekday is compared, not the full date.
		if (cal_alarm.get(Calendar.DAY_OF_WEEK) == cal_tomorrow.get(Calendar.DAY_OF_WEEK) && isOn) {
			return true;
		}
		return false;
	} 
	public Boolean isTodayOrTomorrow() {
		Date dat = new Date();
		getNextAlarm();
		Calendar  cal_now = Calendar.getInstance();
		Calendar cal_tomorrow = Calendar.getInstance();
		cal_now.setTime(dat);
		Calendar cal_alarm = getNextAlarm();	// this should always get the next alarm -- if the sent alarm is a repeating alarm for today and tmrw, it will return the alarm object for which ever is closer to now
		cal_tomorrow.setTime(dat);
		cal_tomorrow.add(Calendar.DATE, 1);
		// True when the next ring is later today or falls on tomorrow's weekday, and the alarm is
		// on.
		if ( ((cal_alarm.get(Calendar.DAY_OF_WEEK) == cal_now.get(Calendar.DAY_OF_WEEK) && !isHourAndMinuteBeforeCurrentTimeHourAndMinute(this)) || cal_alarm.get(Calendar.DAY_OF_WEEK) == cal_tomorrow.get(Calendar.DAY_OF_WEEK)) && isOn) {
			return true;
		}
		return false;
	}
	public Boolean meetsUserTimeCoverage(Context context) {
		// The default "1" selects TODAY_AND_TOMORROW. parseInt throws if the stored string is not
		// numeric.
		Integer timeCoverage = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("pebble_overview_option", "1"));
		if (timeCoverage.equals(TODAY) && isToday() && isOn) {
			return true;
		} 
		//TODAY_AND_TOMORROW
		if (timeCoverage.equals(TODAY_AND_TOMORROW) && isTodayOrTomorrow() && isOn) {
			return true;
		}
		//ALL
		if (timeCoverage.equals(ALL) && isOn) {
			return true;
		}
		return false;
	} 

    public String getAlarmRingSound() {
        // Null or empty means no custom sound. Callers get null in both cases.
        if (alarmRingSound != null && alarmRingSound.length() > 0) {
            return alarmRingSound;
        }
        return null;
    }

    public void setAlarmRingSound(String alarmRingSound) {
        this.alarmRingSound = alarmRingSound;
    }

    public Boolean isSilentAlarm() {
        // A null value, for example from an object stored before this field existed, reads as not
        // silent.
        return silentAlarm !=null ? silentAlarm : false;
    }

    public void setSilentAlarm(Boolean silentAlarm) {
        this.silentAlarm = silentAlarm;
    }
}
