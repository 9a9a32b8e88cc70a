package ca.garbenia.simplyalarmholo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Despite its name, this receiver only reacts to power connect and disconnect to turn desk mode on
 * or off.
 */
public class DaylightSavingsRefactorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Intents with no action are ignored.
        if (action != null) {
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
