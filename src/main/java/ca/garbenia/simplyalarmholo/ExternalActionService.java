package ca.garbenia.simplyalarmholo;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps a DaylightSavingsRefactorReceiver registered for power connect and disconnect while it
 * runs, since those external actions only reach receivers registered at run time.
 */
public class ExternalActionService extends Service {

	private DaylightSavingsRefactorReceiver powerReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		powerReceiver = new DaylightSavingsRefactorReceiver();
		IntentFilter powerFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
		powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		// The receiver lives exactly as long as this service. It is registered here and
		// unregistered in onDestroy.
		registerReceiver(powerReceiver, powerFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it, and onCreate then
		// registers the receiver again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(powerReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
