/*
 * Builds the home-screen widget's views and wires its three buttons: the overview button sends a
 * broadcast to PDOWidgetReceiver, and the alarm and timer buttons start MainActivity with an
 * add-alarm or add-timer action. onUpdate runs once per widget id. onAppWidgetOptionsChanged
 * rebuilds the views from the widget's current minimum width and height, using getRemoteViews to
 * turn those sizes into a layout through getCellsForSize. Because a new RemoteViews carries no
 * click handlers, each rebuild must reattach the same three PendingIntents before updateAppWidget.
 */
package ca.garbenia.simplyalarmholo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

public class MyWidgetProvider extends AppWidgetProvider {
	/**
	 * Set as the action of the add-alarm intent; NotificationService builds its add-alarm intent
	 * with the same string literal.
	 */
	static final String ADD_ALARM_ACTION = "ca.garbenia.simplyalarmholo.ADD_ALARM_ACTION";

	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		Log.d("MyWidgetProvider", "Changed dimensions");
		
		// The sizes are read back from the manager's stored options rather than from newOptions;
		// the min width and height are in dp.
		Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
		int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		RemoteViews newRView = getRemoteViews(context, minWidth, minHeight);
		// The new RemoteViews has no click handlers, so the buttons are rewired before the update
		// replaces the widget's views; skipping this leaves the buttons unresponsive after a
		// resize.
		refactorOnClickPendingIntents(newRView, appWidgetId, context);
		appWidgetManager.updateAppWidget(appWidgetId, newRView);
		
	    super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
	            newOptions);
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			Log.d("onUpdate Widget", "Widget ID: " + String.valueOf(appWidgetId));
			
			Intent pdoIntent = new Intent(context, PDOWidgetReceiver.class);
			Intent addAlarmIntent = new Intent(context, MainActivity.class);
			addAlarmIntent.setAction(ADD_ALARM_ACTION);
			
			Intent addTimerIntent = new Intent(context, MainActivity.class);
			addTimerIntent.setAction("ca.garbenia.simplyalarmholo.ADD_TIMER_ACTION");

			// Request code 1 with FLAG_UPDATE_CURRENT shares one timer PendingIntent with the
			// notification, which also uses code 1 for this intent.
			PendingIntent addTimerPendingIntent = PendingIntent.getActivity(context, 1, addTimerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// The widget id as the request code gives each widget its own overview and add-alarm
			// PendingIntent, and FLAG_UPDATE_CURRENT reuses an existing one for that id.
			PendingIntent pdoPendingIntent = PendingIntent.getBroadcast(context,
					appWidgetId, pdoIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent addAlarmPendingIntent = PendingIntent.getActivity(context,
					appWidgetId, addAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// A widget whose size is known gets the size-matched layout, as on an options change;
			// one with no size yet, or before Jelly Bean, starts with the 2x1 layout.
			Bundle options = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
					? appWidgetManager.getAppWidgetOptions(appWidgetId) : new Bundle();
			RemoteViews views = options.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
					? getRemoteViews(context, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
							options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT))
					: new RemoteViews(context.getPackageName(), R.layout.widget_layout_2_1);
			// The button ids must exist in both the 2x1 and the 2x2 layout, since either may be
			// inflated here.
			views.setOnClickPendingIntent(R.id.wb_pdo, pdoPendingIntent);
			views.setOnClickPendingIntent(R.id.wb_add_alarm, addAlarmPendingIntent);
			views.setOnClickPendingIntent(R.id.wb_timer, addTimerPendingIntent);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * Recreates exactly the PendingIntents from onUpdate, with the same intents and request codes
	 * (widget id for overview and add alarm, 1 for timer), so a resized widget keeps the same
	 * targets.
	 */
	private void refactorOnClickPendingIntents(RemoteViews newRView, int aWId, Context con) {
		Log.d("WidgetProvider", "Refactoring Widget ID: " + String.valueOf(aWId));
		Intent pdoIntent = new Intent(con, PDOWidgetReceiver.class);
		Intent addAlarmIntent = new Intent(con, MainActivity.class);
		addAlarmIntent.setAction(ADD_ALARM_ACTION);
		PendingIntent pdoPendingIntent = PendingIntent.getBroadcast(con,
				aWId, pdoIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent addAlarmPendingIntent = PendingIntent.getActivity(con,
				aWId, addAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent addTimerIntent = new Intent(con, MainActivity.class);
		addTimerIntent.setAction("ca.garbenia.simplyalarmholo.ADD_TIMER_ACTION");
		PendingIntent addTimerPendingIntent = PendingIntent.getActivity(con, 1, addTimerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		newRView.setOnClickPendingIntent(R.id.wb_pdo, pdoPendingIntent);
		newRView.setOnClickPendingIntent(R.id.wb_add_alarm, addAlarmPendingIntent);
		newRView.setOnClickPendingIntent(R.id.wb_timer, addTimerPendingIntent);
	}
	
	/**
	 * Maps dp sizes to a layout: for example, minWidth 146 gives 2 columns and minHeight 72 gives
	 * 1 row, so the 2x1 layout is chosen; 2x2 and every other combination, such as 3 columns, use
	 * the 2x2 layout.
	 */
	private RemoteViews getRemoteViews(Context context, int minWidth, int minHeight){
		int rows = getCellsForSize(minHeight);
		int columns = getCellsForSize(minWidth);
		
		if(columns==2 && rows==2){
			return new RemoteViews(context.getPackageName(), R.layout.widget_layout_2_2);
		} else if (columns ==2 && rows ==1){
			return new RemoteViews(context.getPackageName(), R.layout.widget_layout_2_1);
		}
		else return new RemoteViews(context.getPackageName(), R.layout.widget_layout_2_2);
	}
	
	/**
	 * Converts a dp size to a cell count by thresholds: 250 or more gives 4, 180 to 249 gives 3,
	 * 110 to 179 gives 2, anything smaller, including 0 or negative, gives 1.
	 */
	private int getCellsForSize(int size) {
	    if (size >= 250) return 4;
	    if (size >= 180) return 3;
	    if (size >= 110) return 2;
	    return 1;
	}
}

//SIZE	CELLS
//110		2
//180		3
//250		4
