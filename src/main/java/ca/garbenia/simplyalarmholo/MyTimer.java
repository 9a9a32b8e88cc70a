package ca.garbenia.simplyalarmholo;

import android.util.Log;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Serialized into timer backups. Renaming or retyping a field breaks reading files already saved
 * under serialVersionUID 1.
 */
public class MyTimer implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private String title;
	private Long timerTimeInMilliSeconds; 								//How long the timer is initially set to
	private Boolean isIntervalTimer, isFinished, isRunning, isPaused; 	//Timer state values
	private Long systemTimeWhenTimerIsCompleteInMilliSeconds;			//Used to synchronize timer if wake up from auto dim
	private Long timeRemaining; 										//If paused, this holds the time remaining in the timer
	/**
	 * Two alarm IDs that getTimerAlarmId alternates between, so back-to-back firings use different
	 * slots.
	 */
	private Integer timerAlarmId[];										//Will trigger either one of two watch alarm slots
	private boolean usingAlarmId0;
	private Boolean silentTimer;
	private String timerRingSound = ""; 
	
	//Timer Constructor
	public MyTimer(String title, Long timeMili, Integer id0, Integer id1){
		this.title = title;
		this.timerTimeInMilliSeconds = timeMili;
		this.isIntervalTimer = false;
		this.timeRemaining = this.timerTimeInMilliSeconds;
		this.isPaused = false;
		this.isFinished = false;
		this.isRunning = false;
		this.timerAlarmId = new Integer[2];
		this.timerAlarmId[0] = id0;
		this.timerAlarmId[1] = id1;
		this.usingAlarmId0 = true;
		this.systemTimeWhenTimerIsCompleteInMilliSeconds = (long) 0;
		//By default all timers are not silent
		this.setSilentTimer(false);
	}
	
	//Returns the entire timer time as a HH:MM:SS string
	public String getMyTimerTimeDisplay(){
		// Example: 3 725 000 ms becomes 3725 s, which displays as "01:02:05". Hours are not
		// wrapped at 24.
		Long timeInMilli = timerTimeInMilliSeconds;
		String timerDisplay;
		String format = String.format("%%0%dd", 2);
		timeInMilli = timeInMilli/MConstants.SECOND;
		   String seconds = String.format(format, timeInMilli % 60);
	       String minutes = String.format(format, timeInMilli % 3600 / 60);
	       String hours = String.format(format, timeInMilli / 3600);
	       timerDisplay = hours + ":" + minutes + ":" + seconds;
		return timerDisplay;
	}
	
	//Returns the remaining timer time as a HH:MM:SS string
	public String getMyTimerRemainingTimeDisplay(){
		Long timeInMilli = timeRemaining;
		String timerDisplay;
		String format = String.format("%%0%dd", 2);
		// A negative remaining time would produce fields with minus signs.
		timeInMilli = timeInMilli/MConstants.SECOND;
		   String seconds = String.format(format, timeInMilli % 60);
	       String minutes = String.format(format, timeInMilli % 3600 / 60);
	       String hours = String.format(format, timeInMilli / 3600);
	       timerDisplay = hours + ":" + minutes + ":" + seconds;
		return timerDisplay;
	}
	
	//Notes the phone time at which the timer will complete
	private void setSystemTimeWhenTimerComplete() {

		Date dat;
		Calendar cal_timer;

		dat = new Date();
		cal_timer = Calendar.getInstance();
		cal_timer.setTime(dat);

		//Adds the time left in the timer to the current time
		cal_timer.add(Calendar.MILLISECOND, (timeRemaining.intValue()));

		systemTimeWhenTimerIsCompleteInMilliSeconds = cal_timer.getTimeInMillis();
		
	}
	
	/* 
	 *If the timer is currently running, adjust timer time remaining           
	 *                                                                              
	 *Every time the phone wakes up, in the event that we HAVE been running, check the 
	 *time left, until completion using the wakeup system time and the timer time     
	 *taken when the timer was started                                                       
	 */
	public void adjustTimerTimeRemaining() {
		//If timer is running
		if(getIsActive()) {
			Date dat;
			Calendar cal_now;
			Long wakeupSystemTime;
			Long elapsed;

			//Get the system time, right now
			dat = new Date();
			cal_now = Calendar.getInstance();
			cal_now.setTime(dat);
			
			//Convert it into a long
			wakeupSystemTime = cal_now.getTimeInMillis();

			//If the timer is an interval timer, set the time left accordingly   	
			if(isIntervalTimer){
				//If the system time is greater than the timer time when the timer is done
				if(wakeupSystemTime > systemTimeWhenTimerIsCompleteInMilliSeconds){
					//Calculate how much time has passed that wasn't included in the alarm intervals
					elapsed = ((wakeupSystemTime - systemTimeWhenTimerIsCompleteInMilliSeconds) % timerTimeInMilliSeconds);
					//Set the time remaining to the timer length minus the number of counted seconds
					timeRemaining = (timerTimeInMilliSeconds - elapsed);
				} else {
					//Set the time remaining normally
					timeRemaining = (systemTimeWhenTimerIsCompleteInMilliSeconds - wakeupSystemTime);
				}

				//Or if it IS a normal timer
			} else {
				//If we're destined to be finished, stop and set it as such
				if(wakeupSystemTime > systemTimeWhenTimerIsCompleteInMilliSeconds){
					stopTimer();
					//Otherwise calculate the time remaining to completion
				} else {
					elapsed = (systemTimeWhenTimerIsCompleteInMilliSeconds - wakeupSystemTime);
					timeRemaining = elapsed;
				}
			}
		}
	}
	
	//Timer accessors and mutators
	public String getTitle() {
		return title;
	}
	
	public Integer getId0() {
		return timerAlarmId[0];
	}
	
	public Boolean getIsIntervalTimer(){
		return isIntervalTimer;
	}
	
	public Boolean getIsActive() {
			return  isRunning && !isPaused ? true : false;
	}
	
	public Boolean getIsActiveFinishedIntervalTimer() {
		return( isIntervalTimer && getIsActive() && isFinished ? true : false);
	}
	
	public Boolean getIsFinished() {
		return isFinished;
	}
	
	public Long getTimerTimeInMilli() {
		return this.timerTimeInMilliSeconds;
	}
	
	public Long getPauseTimeRemaining(){
		return this.timeRemaining;
	}
	
	public void setIsIntervalState(Boolean isInterval) {
		Log.d("MyTimer", "Interval State set to: " + isInterval);
		this.isIntervalTimer = isInterval;
	}
	
	public void setTitle(String newTitle) {
		this.title = newTitle;
	}

	public void setTimerTimeInMilli(Long timeInMilli) {
		this.timerTimeInMilliSeconds = timeInMilli;
	}

	/**
	 * Has a side effect: each call flips the slot, so calling it twice returns both IDs.
	 */
	public Integer getTimerAlarmId() {
		Integer alarmId;
		if(usingAlarmId0){
			usingAlarmId0 = false;
    		alarmId = timerAlarmId[0];
    	} else {
    		usingAlarmId0 = true;
    		alarmId =  timerAlarmId[1];
    	}
		return alarmId;
	}
	
	public Boolean getIsRunning() {
		return isRunning;
	}
	
	/* 
	 * Controls for timer state handling 
	 */
	
	//Fires when the timer is started
	public void startTimer() {
		//Sets the value of how much time will have passed since the phone's time was 0, at the completion of the timer
		setSystemTimeWhenTimerComplete();
		isRunning = true;
		isFinished = false;
		isPaused = false;
	}
	
	//Fires when timer is paused
	public void pauseTimer() {
		//Save state
		isPaused = true;
	}
		
	//Fires when timer is stopped
	public void stopTimer() {
		isFinished = true;
		isRunning = false;
		timeRemaining = 0L;
	}
	
	/*
	 	Interval Timer Only: resets the time left of a running interval timer
	 */
	public void resetActiveRunningIntervalTimer() {
		//Reset the timer time left
		timeRemaining = timerTimeInMilliSeconds;
	}
	
	//Resets timer times left
	public void resetTimer() {
		//Reset the timer time left
		timeRemaining = timerTimeInMilliSeconds;
		isRunning = false;
		isFinished = true;
	}
	
	//Called every second while the timer is running
	public void countDown() {
		//Decrement one second
		timeRemaining = (timeRemaining - MConstants.SECOND);
		
		//If the time remaining has reached zero 
		if (timeRemaining <= 0) {
			//If it's an interval timer, just set the timer as finished
			if(isIntervalTimer) {
				// Interval timers stay running at 0 until resetActiveRunningIntervalTimer restarts
				// the count.
				isFinished = true; 
					isRunning = true; 
					timeRemaining = 0L;
					//If it's a normal timer, stop it and set as finished
			} else {
				stopTimer();
			}
		}
	} 
	
	public String getTimerRingSound() {
		// Treats an empty string and null the same way, as no custom sound.
		return (timerRingSound != null)&&(timerRingSound.length()>0) ? timerRingSound : null;
	}
	
	public void setTimerRingSound(String alarmRingSound) {
		this.timerRingSound = alarmRingSound;
		
	}
	
	public Boolean isSilentTimer() {
		// Null can come from backups written before this field existed, so it defaults to not
		// silent.
		return(silentTimer != null ? silentTimer : false);
	}
	
	public void setSilentTimer(Boolean silentTimer) {
		this.silentTimer = silentTimer;
	}
	

}
