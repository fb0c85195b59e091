/*
 * Turns an incoming push intent into a user notification. The message type comes from GcmClient,
 * and the "notification" extra is parsed as JSON for a "type" and a "message" string. The type
 * string is mapped to an integer category; absences, meals and regulations also clear a read flag
 * in AppSettings. For every handled push, FeedsService is started and NotificationHelper shows the
 * message. Whatever path is taken, GcmBroadcastReceiver.completeWakefulIntent is called last to
 * hand the wakeful intent back to the receiver.
 */
package com.zenvatra.daycarechannelbase.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenvatra.daycarechannelbase.GcmClient;
import com.zenvatra.daycarechannelbase.AppSettings;
import com.zenvatra.daycarechannelbase.NotificationHelper;
import com.zenvatra.daycarechannelbase.service.FeedsService;

import org.json.JSONObject;

/**
 * Service to help with translating a GCM push notification into a notification.
 * 
 */
public class GcmIntentService extends IntentService {
    /** The TAG for logging purposes. */
    private String logTag = GcmIntentService.class.getSimpleName();

    /** Constructor. */
    public GcmIntentService() {
        // The string names the IntentService worker thread; onHandleIntent runs on that thread,
        // one queued intent at a time, so the blocking JSON and settings work below stays off the
        // UI thread.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GcmClient gcm = GcmClient.from(this);
        // The type comes from GcmClient, not from the extras; a "gcm" type is the only one
        // processed below.
        String messageType = gcm.getMessageType(intent);

        // continue only if we have actual push intent data
        if (!extras.isEmpty()) {
            if (!"send_error".equals(messageType)
                    && !"deleted_messages".equals(messageType)) {
                // only regular GCM messages are handled
                if ("gcm".equals(messageType)) {
                    String notificationData = extras.getString("notification");
                    // Empty defaults matter when parsing fails: no flag below matches "", so
                    // notificationType stays 0 and an empty message is still shown, and
                    // FeedsService is still started.
                    String gcmMessage = "";
                    String gcmMessageDescription = "";

                    try {
                        JSONObject jObj = new JSONObject(notificationData);
                        // optString returns an empty string for a missing key, so
                        // gcmMessageDescription is never null and the equals chain below cannot
                        // throw even when "type" is absent.
                        gcmMessageDescription = jObj.optString("type");
                        gcmMessage = jObj.optString("message");
                    } catch (Exception e) {
                        Log.e(logTag, "error reading notification data", e);
                    }

                    // Matching is exact and case-sensitive, so "activity_new" falls through every
                    // group and ends up with the fallback category 0.
                    boolean isNewActivity = gcmMessageDescription
                            .equals("ACTIVITY_CANCEL")
                            || gcmMessageDescription
                            .equals("ACTIVITY_CHILD_PAID")
                            || gcmMessageDescription.equals("ACTIVITY_EDIT")
                            || gcmMessageDescription.equals("ACTIVITY_NEW")
                            || gcmMessageDescription.equals("ACTIVITY_JOIN")
                            || gcmMessageDescription.equals("ACTIVITY_RATE");

                    boolean isNewRequest = gcmMessageDescription
                            .equals("REQUEST_COMPLETED")
                            || gcmMessageDescription.equals("REQUEST_REMINDER")
                            || gcmMessageDescription.equals("REQUEST_NEW")
                            || gcmMessageDescription.equals("REQUEST_EDIT");

                    boolean isNewForm = gcmMessageDescription
                            .equals("DAILY_FORM_SUBMITTED");

                    boolean isNewAbsence = gcmMessageDescription
                            .equals("VACATION")
                            || gcmMessageDescription.equals("ABSENCE");
                    boolean isMeals= gcmMessageDescription.equals("MEALS");

                    boolean isRegulations = gcmMessageDescription
                            .equals("REGULATIONS");
                    boolean isTextMessage = gcmMessageDescription
                            .equals("TEXT_MESSAGE_NEW");

                    boolean isMediaTag = gcmMessageDescription
                            .equals("MEDIA_TAG_IMAGE");

                    boolean isChildTracking = gcmMessageDescription
                            .equals("CHILD_TRACKING");
                    boolean isPayment = gcmMessageDescription
                            .equals("INVOICE_NEW")
                            || gcmMessageDescription.equals("INVOICE_EDIT")
                            || gcmMessageDescription.equals("INVOICE_REMIND");
                    // 0 is the fallback for any unrecognised type. Each type string belongs to
                    // only one group, so the order of the else-if chain does not change the
                    // result; for example "REQUEST_REMINDER" sets only isNewRequest and yields 2.
                    int notificationType = 0;
                    if (isNewActivity) {
                        notificationType = 6;
                    } else if (isNewRequest) {
                        notificationType = 2;
                    } else if (isNewForm) {
                        notificationType = 1;
                    } else if (isNewAbsence) {
                        notificationType = 5;
                        // Only absences, meals and regulations clear a read flag. Other
                        // categories change no stored read state here.
                        AppSettings.getInstance().setAttendanceRead(false);
                    }else if (isMeals) {
                        notificationType = 7;
                        AppSettings.getInstance().setNutritionRead(false);
                    }
                    else if (isRegulations) {
                        notificationType = 8;
                        AppSettings.getInstance().setRegulationsRead(false);
                    } else if (isTextMessage) {
                        notificationType = 3;
                    } else if (isMediaTag) {
                        notificationType = 4;
                    } else if (isChildTracking) {
                        notificationType = 9;
                    } else if (isPayment) {
                        notificationType = 11;
                    }
                    // The refresh is started for every handled push, recognised or not, so the
                    // stored feeds are updated before the user opens the notification.
                    Intent serviceIntent = new Intent(this, FeedsService.class);
                    startService(serviceIntent);
                    // The same notificationType value is passed in both the second and the fifth
                    // argument positions. The text shown is the raw "message" field from the
                    // payload.
                    NotificationHelper.showNotification(this, notificationType, gcmMessage, "",
                            notificationType, true, null);
                }
            }
        }

        // Signal that the work for this intent is done.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

}
