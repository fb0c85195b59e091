/*
 * Sends a device reset request to the server. When the intent carries a receiver, it reports code
 * 15 on HTTP 200 or code 0 on any other status or exception. Failures are logged and passed to
 * AppUtils.handleException, and the bundle sent back is always empty.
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

public class ResetDeviceService extends IntentService {

    private static final String TAG = ResetDeviceService.class.getSimpleName();

    public ResetDeviceService(String name) {
        super(name);
    }

    public ResetDeviceService() {
        super("ResetDeviceService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int resultCode = 0;
        ResultReceiver resultReceiver = intent.getParcelableExtra("EXTRA_RECEIVER");
        Bundle bundle = new Bundle();

        try {

            // Only the status code matters; the response body is ignored.
            ResponseEntity response = ApiClient.getInstance().resetDevice();
            if (response.getStatusCode() == HttpStatus.OK) {
                resultCode = 15;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            AppUtils.handleException(e);
        }

        // The receiver is optional, and without one the outcome is not reported.
        if (resultReceiver != null) {
            resultReceiver.send(resultCode, bundle);
        }
    }


}
