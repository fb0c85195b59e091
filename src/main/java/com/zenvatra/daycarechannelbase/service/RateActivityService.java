/*
 * Sends a child's rating for an activity to the server and writes the same rating into the local
 * activity data. It then reports 1 for a 200 response and 0 otherwise to a ResultReceiver, if one
 * was supplied.
 */
package com.zenvatra.daycarechannelbase.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.zenvatra.daycarechannelbase.ApiClient;
import com.zenvatra.daycarechannelbase.AppUtils;
import com.zenvatra.daycarechannelbase.data.DAOManager;

import java.util.LinkedHashMap;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class RateActivityService extends IntentService {
    private static final String logTag = RateActivityService.class.getSimpleName();

    public RateActivityService(String name) {
        super(name);
    }

    public RateActivityService() {
        super("RateActivityService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int resultCode = 0;
        ResultReceiver receiver = intent.getParcelableExtra("EXTRA_RECEIVER");

        int activityId = intent.getIntExtra("EXTRA_ACTIVITY_ID",0);
        int childId = intent.getIntExtra("EXTRA_CHILD_ID",0);
        // Falls back to 3 when the intent has no rating extra; missing ids fall back to 0.
        float rating = intent.getFloatExtra("EXTRA_RATING",3);
        int activityChildId = intent.getIntExtra("EXTRA_ACTIVITY_CHILD_ID", 0);

        Bundle bundle = new Bundle();
        try {
            ResponseEntity<LinkedHashMap> responseEntity = ApiClient.getInstance().rateActivity(childId, activityId, rating);
            // Runs right after the call returns and before the status check, so any non-throwing
            // response updates the local rating. A thrown request leaves the row unchanged.
            DAOManager.updateActivityRating(childId, activityId, rating, activityChildId);

            if (responseEntity.getStatusCode() == HttpStatus.OK) {
                resultCode = 1;
            }
        } catch (Exception e) {
            Log.e(logTag, e.getMessage(), e);
            AppUtils.handleException(e);
        }
        // When no receiver was supplied, the outcome is not reported.
        if (receiver != null) {
            receiver.send(resultCode, bundle);
        }
    }
}
