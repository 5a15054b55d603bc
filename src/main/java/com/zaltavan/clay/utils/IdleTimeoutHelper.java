/*
 * Schedules and cancels one one-shot wall-clock alarm that broadcasts TIMEOUT_ACTION when it
 * fires. Both start and cancel rebuild the same broadcast PendingIntent from one action and a
 * fixed request code, so cancel matches what start scheduled, and a second start replaces the
 * earlier alarm. The AlarmManager is fetched lazily and kept in a static field for later calls.
 */
package com.zaltavan.clay.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class IdleTimeoutHelper {

	public static final String TIMEOUT_ACTION =	"com.zaltavan.clay.action.IDLE_TIMEOUT";
	
	private static final int REQUEST_ID = 0;
	
	private static PendingIntent buildIntent(Context context) {
		final Intent intent = new Intent(TIMEOUT_ACTION);
		// FLAG_CANCEL_CURRENT drops any matching existing PendingIntent before a new one is
		// created.
		return PendingIntent.getBroadcast(context, REQUEST_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private static AlarmManager alarmManager = null; // Cached
	
	public static void start(Context context, long timeoutFromNowInMillis) {
		// RTC needs an absolute wall-clock time, so the delay is added to the current time. For
		// example, 30000 becomes now plus 30 seconds.
		final long triggerAt = timeoutFromNowInMillis + System.currentTimeMillis();
		
		if (alarmManager == null)
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		alarmManager.set(AlarmManager.RTC, triggerAt, buildIntent(context));
	}
	
	public static void cancel(Context context) {
		if (alarmManager == null)
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		alarmManager.cancel(buildIntent(context));
	}
}
