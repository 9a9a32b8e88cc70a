package ca.garbenia.simplyalarmholo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reschedules all alarms on the daily daylight savings / time zone broadcast, which carries no
 * action, and turns desk mode on or off on power connect and disconnect.
 */
public class DaylightSavingsRefactorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The daily broadcast from createRepeatingDaylightSavingsTimeZoneRefactorAlarm has no action.
        if (action == null) {
            AlarmManagementService.daylightSavingsTimeZoneRefactor(context);
        } else {
            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                // Both options default to false, so nothing happens until the user enables them.
                if (mSharedPreferences.getBoolean("activate_dm_on_power", false)) {

                    Intent i = new Intent(context, DeskMode.class);
                    // NEW_TASK is required to start an activity from a receiver context.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);


                }
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                if (mSharedPreferences.getBoolean("disactivate_dm_on_power_disconnect", false)) {
                    // Desk mode is closed by broadcast rather than finished directly, since the
                    // receiver holds no reference to it.
                    Intent i = new Intent("ca.garbenia.simplyalarmholo.DESKMODE_OFF");
                    context.sendBroadcast(i);
                }
            }
        }
    }
}
