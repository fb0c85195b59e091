/*
 * Sends the token from EXTRA_TOKEN to the server through ApiClient.registerToken. When the intent
 * carries a receiver, it reports code 1 on HTTP 200 or 0 otherwise. Errors are logged and passed
 * to AppUtils.handleException, and the bundle sent back is always empty.
 */
package com.zenvatra.daycarechannelbase.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.zenvatra.daycarechannelbase.ApiClient;
import com.zenvatra.daycarechannelbase.AppUtils;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class UpdateDeviceRegistration extends IntentService {

    private static final String TAG = UpdateDeviceRegistration.class.getSimpleName();

    public UpdateDeviceRegistration() {
        super("UpdateDeviceRegistration");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int resultCode = 0;
        ResultReceiver resultReceiver = intent.getParcelableExtra("EXTRA_RECEIVER");
        // A missing extra means null is passed to registerToken.
        String token = intent.getStringExtra("EXTRA_TOKEN");
        Bundle bundle = new Bundle();

        try {
            ResponseEntity response = ApiClient.getInstance().registerToken(token);
            if (response.getStatusCode() == HttpStatus.OK) {
                resultCode = 1;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            AppUtils.handleException(e);
        }

        // The receiver is optional, and without one the result is not delivered.
        if (resultReceiver != null) {
            resultReceiver.send(resultCode, bundle);
        }
    }
}
