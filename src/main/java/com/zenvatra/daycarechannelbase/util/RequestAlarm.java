/*
 * Handles one-shot alarms tied to a single request. scheduleRequestAlarm stores title, message and
 * request id in an intent and sets a wake-up alarm at the given date, using the request id as the
 * pending intent's request code so each request owns its own slot. cancelRequestAlarm rebuilds an
 * intent with the same target and request code, which matches that slot because extras are not
 * compared, and cancels it. When the alarm fires, onReceive clears the request's reminder flag and
 * time in the database, then shows a notification with the stored title and message.
 */
package com.zenvatra.daycarechannelbase.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.zenvatra.daycarechannelbase.AppUtils;
import com.zenvatra.daycarechannelbase.DaycareApplication;
import com.zenvatra.daycarechannelbase.NotificationHelper;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.data.RequestEntity;

import java.sql.SQLException;
import java.util.Date;

/**
 * Request Alarm
 *
 */
@SuppressLint("Wakelock")
public class RequestAlarm extends BroadcastReceiver {

	private String tag = RequestAlarm.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wl.acquire();

		String body = intent.getStringExtra("EXTRA_MESSAGE");
		String title = intent.getStringExtra("EXTRA_TITLE");
		// -1 is the default when the extra is missing, in which case the database step is skipped
		// but the notification is still shown.
		int request_id = intent.getIntExtra("EXTRA_REQUEST_ID", -1);

        if (request_id > -1) {
            try {
                RequestEntity reqEntity = DAOManager.getRequest(request_id);
                reqEntity.isReminderSet = false;
                reqEntity.reminderTime = null;
                DaycareApplication.getDataManager().getRequestEntityDao().update(reqEntity);
            } catch (RuntimeException e) {
                Log.e(tag, "error while receiving request alarm", e);
            }
        }

		NotificationHelper.showNotification(context, AppUtils.generateId(), title, body, 2, false, null);
		wl.release();
	}

	public static void scheduleRequestAlarm(Context context, int request_id, String title, String body, Date date) {
		// here we have to construct the intent that will be triggered
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, RequestAlarm.class);
		intent.putExtra("EXTRA_MESSAGE", body);
		intent.putExtra("EXTRA_TITLE", title);
		intent.putExtra("EXTRA_REQUEST_ID", request_id);
		// the pending intent will have the same action name as the intent
		// FLAG_UPDATE_CURRENT puts this title and message into a pending intent that already exists.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, request_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// set fires once; nothing here repeats the alarm.
		alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
	}

	public static void cancelRequestAlarm(Context context, int request_id){
		// the pending intent will have the same action name as the intent
		Intent intent = new Intent(context, RequestAlarm.class);
		// Flags 0 return the existing pending intent for this request id, or a new one, so cancel
		// removes the alarm set by scheduleRequestAlarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, request_id, intent
																, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

}
