package ca.garbenia.simplyalarmholo;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;

public class AlarmRingService {

	private static MediaPlayer mMediaPlayer;
	private static String TAG = "Alarm Ring Service";
	static final Handler volumeHandler = new Handler();
	static Runnable volumeRunnable;
	static int currentVolume;
	static int stepCount;

	public static void playSound(Context myContext, boolean gentleSoundIncrease) {
		SharedPreferences mySharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(myContext);
		int ringSoundOption = 1;

		String ringSoundOptionString = mySharedPreferences.getString(
				"ring_sound_option", "1");

		// A stored value that is not a number makes parseInt throw here, outside the try block.
		ringSoundOption = Integer.parseInt(ringSoundOptionString);

		try {
			mMediaPlayer = new MediaPlayer();

			Uri soundLocation = getAlarmUri();
			// check for user set custom location or overriding with reminder
			if (ringSoundOption == Preferences.CUSTOM_SOUND) {
				// if you are getting custom alarm location set sound to user selected
				String uri = mySharedPreferences.getString("userchosenringsound", "android.resource://ca.garbenia.simplyalarmholo/raw/long_alarm_sound");
				soundLocation = Uri.parse(uri);
			} else if (ringSoundOption == Preferences.BUILT_IN_SOUND) {
				// force the sound to our standard reminder sound
				soundLocation = Uri
						.parse("android.resource://ca.garbenia.simplyalarmholo/raw/long_alarm_sound");
			}
			
			mMediaPlayer.setDataSource(myContext, soundLocation);
			Log.d(TAG, "Sound Location: " + soundLocation);

			mMediaPlayer.setLooping(true); // it should loop no matter what

			final AudioManager audioManager = (AudioManager) myContext
					.getSystemService(Context.AUDIO_SERVICE);
			// test for silence
			if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				if (gentleSoundIncrease) {
					// With gentle increase on, the ramp has ten steps per unit of the current
					// alarm stream volume, e.g. stream volume 7 gives 70 steps, one every 2
					// seconds after a 1 second delay, so full volume arrives after about 139
					// seconds.
					final int MAX_VOLUME = audioManager
							.getStreamVolume(AudioManager.STREAM_ALARM) * 10;
					mMediaPlayer.setVolume(0f, 0f);
					currentVolume = 0;
					stepCount = MAX_VOLUME;
					volumeRunnable = new Runnable() {
						@Override
						public void run() {
							// The runnable reposts itself until stepCount drops below zero, which
							// is one more run than MAX_VOLUME; the extra runs simply hold the
							// volume at 1.
							if (stepCount >= 0) {
								stepCount--;
								increaseVolume(MAX_VOLUME);
								volumeHandler.postDelayed(this, 2000); // 2 sec
							}
						}
					};

					volumeHandler.postDelayed(volumeRunnable, MConstants.SECOND);

				}
			} else {
				// alarm stream is silenced, do not play
				mMediaPlayer.release();
				mMediaPlayer = null;
				return;
			}
			// prepare() is synchronous, but the prepared event reaches the player's handler only
			// after it returns, so the listener attached below still starts the player.
			mMediaPlayer.prepare();
			mMediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							Log.d(TAG,
									"Media Player Prepared, Starting media player");
							mMediaPlayer.start();
						}
					});
		} catch (IOException e) {
			Log.d(TAG, "IO Exception in playSound()");
		}

	}

	protected static void increaseVolume(int maxVolume) {
		currentVolume++;

		// log will take care of starting increase faster and ending slower
		if (currentVolume < maxVolume) {
			// The player volume follows 1 - log(max - n) / log(max): with max 70 it is about 0.16
			// after 20 steps and 0.62 after 60, so the loudness rises slowly at first and faster
			// near the end. When n reaches max the log would be of zero, so the else branch sets 1
			// directly.
			float localVolume = (float) (Math.log(maxVolume - currentVolume) / Math
					.log(maxVolume));
			mMediaPlayer.setVolume(1 - localVolume, 1 - localVolume);
		} else {
			mMediaPlayer.setVolume(1, 1);
		}
	}

	public static void stopSound() {
		Log.d(TAG, "Stopping Media Player");
		// The pending ramp is removed first so that a later step cannot call setVolume on a player
		// that has been stopped.
		volumeHandler.removeCallbacks(volumeRunnable);
		// A player already released, or never kept because the stream was silent, is skipped.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public static void vibrateDevice(Context myContext, long vibTimeMilliseconds) {
		Vibrator v = (Vibrator) myContext
				.getSystemService(Context.VIBRATOR_SERVICE);

		// Vibrate for the requested duration
		v.vibrate(vibTimeMilliseconds);

		
	}
	
	private static Uri getAlarmUri() {
	    // Falls back from the alarm tone to the notification tone and then to the ringtone, in
	    // that order, and may still return null when none is set.
	    Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
	    if (alert == null) {
	        alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        if (alert == null) {
	                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
	      }
	    }
	    Log.d(TAG, "URI for Alarm Sound Retreived as: " + alert);
	    return alert;
	}


}
