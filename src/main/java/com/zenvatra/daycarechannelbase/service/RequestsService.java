/*
 * Pulls the list of requests from the server and stores each one locally through
 * DAOManager.addUpdateRequest. It then saves the server's ResponseTime header in AppSettings and
 * refreshes badges before reporting code 1 to the caller's ResultReceiver. Any non-200 status or
 * exception reports code 0 with an empty bundle.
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
import com.zenvatra.daycarechannelbase.data.RequestEntity;
import com.zenvatra.daycarechannelbase.service.mapping.RequestsResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class RequestsService extends IntentService {

    private static final String TAG = RequestsService.class.getSimpleName();

    public RequestsService(String name) {
        super(name);
    }

    public RequestsService() {
        super("RequestsService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        int resultCode = 0;
        ResultReceiver resultReceiver = intent.getParcelableExtra("EXTRA_RECEIVER");
        Bundle bundle = new Bundle();

        try {
            ResponseEntity<RequestsResponse> response = ApiClient.getInstance().getRequests();
            if (response.getStatusCode() == HttpStatus.OK) {
                // Entries are written one at a time, so if one write throws, earlier entries stay
                // stored while the response time is not saved and code 0 is reported.
                for (RequestEntity request : response.getBody().requests) {
                    DAOManager.addUpdateRequest(request);
                }
                // Only the first value of the ResponseTime header is kept. A response without that
                // header throws here after the requests are already stored, so the call reports 0.
                AppSettings.getInstance().setRequestsResponseTime(response.getHeaders().get("ResponseTime").get(0));
                resultCode = 1;
                // Badges are refreshed only after the stored requests and the response time are
                // updated.
                AppUtils.refreshBadges();
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            AppUtils.handleException(e);
        }

        resultReceiver.send(resultCode, bundle);
    }
}
