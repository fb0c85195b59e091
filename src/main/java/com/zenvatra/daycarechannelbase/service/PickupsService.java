/*
 * Fetches pick-up records from the server, upserts each into the local database, stores the
 * ResponseTime header and refreshes badges. It then reports 1 on success or 0 on any failure to
 * the caller's ResultReceiver.
 */
package com.zenvatra.daycarechannelbase.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.zenvatra.daycarechannelbase.ApiClient;
import com.zenvatra.daycarechannelbase.AppSettings;
import com.zenvatra.daycarechannelbase.AppUtils;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.data.PickUpEntity;
import com.zenvatra.daycarechannelbase.service.mapping.PickupsResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class PickupsService extends IntentService {
    private static final String logTag = PickupsService.class.getSimpleName();
    public PickupsService(String name) {
        super(name);
    }

    public PickupsService() {
        super("PickupsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("EXTRA_RECEIVER");
        Bundle bundle = new Bundle();
        int resultCode = 0;

        try {
            ResponseEntity<PickupsResponse> responseEntity = ApiClient.getInstance().getPickups();
            // A non-200 status that does not throw skips the writes and leaves code 0.
            if(responseEntity.getStatusCode() == HttpStatus.OK) {
                PickupsResponse response = responseEntity.getBody();
                // Each record is written on its own with no transaction, so a failure midway keeps
                // the earlier rows.
                for (PickUpEntity pickUpEntity : response.pickups) {
                    DAOManager.addUpdatePickUp(pickUpEntity);
                }
                // Saved only after all pick-ups were written; a missing ResponseTime header throws
                // and the code stays 0.
                AppSettings.getInstance().setPickupsResponseTime(responseEntity.getHeaders().get("ResponseTime").get(0));
                resultCode = 1;
                AppUtils.refreshBadges();
            }
        } catch (Exception e) {
            Log.e(logTag, e.getMessage(), e);
            AppUtils.handleException(e);
        }

        // Called without a null check, so the caller must always supply a receiver.
        receiver.send(resultCode, bundle);
    }
}
