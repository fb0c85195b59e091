/*
 * Sends a child's join or leave choice for an activity to the server and mirrors it in the local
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

public class JoinActivityService extends IntentService {
    private static final String logTag = JoinActivityService.class.getSimpleName();

    public JoinActivityService(String name) {
        super(name);
    }

    public JoinActivityService() {
        super("JoinActivityService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int resultCode = 0;
        ResultReceiver receiver = intent.getParcelableExtra("EXTRA_RECEIVER");

        // A missing id defaults to 0 and is passed on unchanged to both the server and the local
        // update.
        int activityId = intent.getIntExtra("EXTRA_ACTIVITY_ID",0);
        int childId = intent.getIntExtra("EXTRA_CHILD_ID",0);
        boolean isJoining = intent.getBooleanExtra("EXTRA_IS_JOINING", false);
        int activityChildId = intent.getIntExtra("EXTRA_ACTIVITY_CHILD_ID", 0);

        Bundle bundle = new Bundle();
        try {
            ResponseEntity<LinkedHashMap> responseEntity = ApiClient.getInstance().joinActivity(childId, activityId, isJoining);
            // The local update runs as soon as the call returns and before the status check, so
            // any response that does not throw changes the row. If the request throws, the local
            // row stays as it was.
            DAOManager.updateActivityJoining(childId, activityId, isJoining, activityChildId);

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
