package ca.garbenia.simplyalarmholo;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * Base of the app's fragment screens, with the toast helpers shared by the fragments, adapters and
 * settings.
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * Static so any Context can show a toast without holding this activity, including services and
	 * adapters.
	 */
	public static void triggerToastMessage(Context context, String m) {
		Toast.makeText(context, m, Toast.LENGTH_SHORT).show();
	}

	public static void triggerLongToastMessage(Context context, String m) {
		Toast.makeText(context, m, Toast.LENGTH_LONG).show();
	}
}
