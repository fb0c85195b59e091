/*
 * Downloads regulations text and passes it back under EXTRA_REGULATIONS_DATA through an optional
 * ResultReceiver, with code 1 on HTTP 200 and 0 otherwise. Badge counts are refreshed whenever the
 * call completes without throwing.
 */
package com.zenvatra.daycarechannelbase.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.zenvatra.daycarechannelbase.ApiClient;
import com.zenvatra.daycarechannelbase.AppUtils;

import java.util.LinkedHashMap;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class RegulationsService extends IntentService {

    private static final String TAG = RegulationsService.class.getSimpleName();

    public RegulationsService(String name) {
        super(name);
    }

    public RegulationsService() {
        super("RegulationsService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        int resultCode = 0;
        ResultReceiver resultReceiver = intent.getParcelableExtra("EXTRA_RECEIVER");
        Bundle bundle = new Bundle();

        try {
            ResponseEntity response = ApiClient.getInstance().getRegulations();
            // The body is read as a map and its "regulations" entry is turned into a string before
            // the status is checked. If the body or that key is absent, toString throws, the catch
            // runs, and code 0 is sent with no data.
            bundle.putString("EXTRA_REGULATIONS_DATA", ((LinkedHashMap) response.getBody()).get("regulations").toString());
            if (response.getStatusCode() == HttpStatus.OK) {
                resultCode = 1;
            }
            AppUtils.refreshBadges();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            AppUtils.handleException(e);
        }

        // The service may be started without a receiver, and then the result is dropped.
        if (resultReceiver != null) {
            resultReceiver.send(resultCode, bundle);
        }
    }
}
