/*
 * Schedules and delivers the daily reminder notifications, choosing its role from a boolean extra.
 * A plain broadcast, as sent by scheduleReminders, cancels the old alarm and registers a daily
 * repeating wake-up alarm whose intent carries EXTRA_SEND_REMINDERS. When that alarm fires,
 * sendReminders reads each kind's day count from AppSettings, queries DAOManager for matching
 * items and posts at most one notification per kind. Both pending intents use request code 1000000
 * and this class as target, so they refer to the same alarm slot.
 */
package com.zenvatra.daycarechannelbase.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import com.zenvatra.daycarechannelbase.AppLog;
import com.zenvatra.daycarechannelbase.AppSettings;
import com.zenvatra.daycarechannelbase.AppUtils;
import com.zenvatra.daycarechannelbase.NotificationHelper;
import com.zenvatra.daycarechannelbase.data.ActivityEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.data.RequestEntity;
import com.zenvatra.daycarechannelbase.service.mapping.Vacation;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reminders Receiver
 *
 */
@SuppressLint("Wakelock")
public class RemindersReceiver extends BroadcastReceiver {

    private String tag = RemindersReceiver.class.getSimpleName();

    // ----------------- CONSTANTS ---------
    private final int typeActivities = 0;
    private final int typeRequests = 1;
    private final int typeVacations = 2;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getBooleanExtra("EXTRA_SEND_REMINDERS", false)) {
            // Receiving Reminders
            sendReminders(context);
        }
        else {
            // Scheduling

            // Cancel the previous update.
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);;
            // This intent has no extra, but PendingIntent matching ignores extras, so with the
            // same request code and target it finds the alarm set below and FLAG_CANCEL_CURRENT
            // cancels it too.
            PendingIntent pendingRemindersIntent = PendingIntent.getBroadcast(context, 1000000,
                    new Intent(context, RemindersReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
            try {
                alarmManager.cancel(pendingRemindersIntent);
            }
            catch (Exception e) {
                AppLog.log(tag, "AlarmManager update was not canceled. " + e.toString());
            }

            // Reschedule new updates.
            Intent recvIntent = new Intent(context, RemindersReceiver.class);
            recvIntent.putExtra("EXTRA_SEND_REMINDERS", true);
            // FLAG_CANCEL_CURRENT drops any existing pending intent for this slot, so the new one
            // carries the extra.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1000000, recvIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            try {
                // Repeats once a day from the next moment at the stored reminder time.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                                    AppSettings.getInstance().getReminderTime().getTime(),
                                    AlarmManager.INTERVAL_DAY,
                                    pendingIntent);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void sendReminders(Context context) {

        // Activities
        List<ActivityEntity> activitiesOnlineList = new ArrayList<>();
        List<ActivityEntity> activitiesOfflineList = new ArrayList<>();
        int daysActivities = AppSettings.getInstance().getReminderDays(typeActivities);
        // A count of 0 means the reminder is off and no query runs; a failed query leaves its list
        // empty, so that kind is just not announced.
        if (daysActivities > 0) {
            try {
                // The same day count is queried twice, once with true and once with false, feeding
                // the online and offline notifications.
                activitiesOnlineList = DAOManager.getRemindersForActivities(daysActivities, true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                activitiesOfflineList = DAOManager.getRemindersForActivities(daysActivities, false);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Requests
        List<RequestEntity> requestsList = new ArrayList<>();
        int daysRequests = AppSettings.getInstance().getReminderDays(typeRequests);
        if (daysRequests > 0) {
            try {
                requestsList = DAOManager.getRemindersForRequests(daysRequests);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Vacations
        List<Vacation> vacationsList = new ArrayList<>();
        int daysVacations = AppSettings.getInstance().getReminderDays(typeVacations);
        if (daysVacations > 0) {
            // Vacations are not loaded here, so the list stays empty
        }

        // The wake lock is taken only when at least one list has entries, so an empty run posts
        // nothing.
        if (activitiesOnlineList.size() > 0 || activitiesOfflineList.size() > 0 || requestsList.size() > 0 || vacationsList.size() > 0) {

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            wl.acquire();

            // Online Activities Reminders
            if (activitiesOnlineList.size() > 0) {
                List<String> activities = new ArrayList<>();
                // Names are deduplicated in first-seen order, e.g. Picnic, Zoo, Picnic gives the
                // body "Picnic, Zoo".
                for (ActivityEntity act : activitiesOnlineList) {
                    if (!activities.contains(act.name))
                        activities.add(act.name);
                }
                String body = TextUtils.join(", ", activities);

                NotificationHelper.showNotification(context, AppUtils.generateId(), "RSVP to our invitation", body, 6, false, null);
            }
            // Offline Activities Reminders
            if (activitiesOfflineList.size() > 0) {
                // A HashSet also drops duplicates but gives no fixed order, so names may appear in
                // any order in the body.
                Set<String> activities = new HashSet<>();
                for (ActivityEntity act : activitiesOfflineList) {
                    activities.add(act.name);
                }
                String body = TextUtils.join(", ", activities);

                NotificationHelper.showNotification(context, AppUtils.generateId(), "Few more days to go!", body, 6, false, null);
            }

            // Requests Reminders
            if (requestsList.size() > 0) {
                Set<String> reqs = new HashSet<>();
                for (RequestEntity req : requestsList) {
                    reqs.add(req.requestItem);
                }
                String body = TextUtils.join(", ", reqs);

                NotificationHelper.showNotification(context, AppUtils.generateId(), "We urgently need this item", body, 2, false, null);
            }

            // Vacations Reminders
            if (vacationsList.size() > 0) {
                List<String> vacations = new ArrayList<>();
                for (Vacation vac : vacationsList) {
                    if (!vacations.contains(vac.reason))
                        vacations.add(vac.reason);
                }
                String body = TextUtils.join(", ", vacations);

                NotificationHelper.showNotification(context, AppUtils.generateId(), "Vacation coming soon", body, 5, false, null);
            }

            // Released after all notifications are posted.
            wl.release();
        }
    }

    /**
     * Sends a broadcast without EXTRA_SEND_REMINDERS, so onReceive takes the scheduling branch and
     * rebuilds the daily alarm.
     */
    public static void scheduleReminders(Context context) {
        Intent alarmIntent = new Intent(context, RemindersReceiver.class);
        context.sendBroadcast(alarmIntent);
    }
}
