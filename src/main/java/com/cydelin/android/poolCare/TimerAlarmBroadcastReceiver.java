/*
 * Handles the timer alarm broadcast: it loads the shared alarm Timer and its Pool from the local
 * datastore, posts a notification naming both, and then calls Timer.setNextTimerAlarm. A
 * boot-completed broadcast skips the notification and only makes that final call. If the timer is
 * missing or either fetch throws, it logs, skips the notification and still calls
 * setNextTimerAlarm before returning, so every path ends in exactly one such call. When the timer
 * asks for new results, the notification opens CreateResultsActivity and the pool is handed over
 * through SharedParseObjectHelper.
 */
package com.cydelin.android.poolCare;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.parse.ParseException;
import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.parse.dto.Timer;
import com.cydelin.android.poolCare.util.helpers.SharedParseObjectHelper;

public class TimerAlarmBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "TimerAlarmBroadRec";
	
	public static final int REQUEST_TIMER_BROADCAST	= 7010;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A boot broadcast skips straight to the setNextTimerAlarm call at the end.
		if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Timer alarmTimer = SharedParseObjectHelper.getSharedAlarmTimer();
			
			try {
				if (alarmTimer != null) {
					alarmTimer.fetchFromLocalDatastore();
				} else {
					Log.e(TAG, "Timer was null!");
					
					Toast.makeText(context, "Error loading Pool Care timer!", Toast.LENGTH_LONG).show();
					
					Timer.setNextTimerAlarm(context);
					
					return;
				}
			} catch (ParseException e) {
				Log.e(TAG, "Could not fetch Timer: " + e.getMessage());
				
				Timer.setNextTimerAlarm(context);
				
				return;
			}
			
			String timerName = alarmTimer.getName();
			boolean createResults = alarmTimer.getOpenNewResults();
			
			Pool pool = alarmTimer.getPool();
			
			try {
				pool.fetchFromLocalDatastore();
			} catch (Exception e) {
				Log.e(TAG, "Could not fetch Pool: " + e.getMessage());
				
				Timer.setNextTimerAlarm(context);
				
				return;
			}
			
			String poolName = pool.getName();
			
			Log.i(TAG, "Timer went off for pool " + poolName + "!");
			
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Intent notificationIntent = new Intent();
			
			String notificationTitle = "Pool Care Timer - " + timerName;
			String expandedText = "Timer went off for pool " + poolName + "!";
			// Without the results option the notification carries an empty intent.
			if(createResults) {
				notificationIntent = new Intent(context, CreateResultsActivity.class);
				notificationIntent.putExtra("openFromNotification", true);
				// The pool is parked in the shared helper for CreateResultsActivity, which is
				// opened with the openFromNotification extra.
				SharedParseObjectHelper.setSharedOpenResultsPool(pool);
			}
			
			PendingIntent contentIntent = PendingIntent.getActivity(context, Timer.REQUEST_TIMER_ALARM, notificationIntent, 0);
			
			Notification notification = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.pc_status_bar_icon)
				.setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.pc_icon)).getBitmap())
				.setContentTitle(notificationTitle)
				.setContentText(expandedText)
				.setDefaults(Notification.DEFAULT_ALL)
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.build();
			
			// A fixed id of 1 means a new alarm replaces any earlier timer notification still
			// shown.
			manager.notify(1, notification);
		}
		
		Timer.setNextTimerAlarm(context);
	}
}
