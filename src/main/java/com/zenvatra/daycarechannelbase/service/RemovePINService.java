/*
 * Asks the server to remove the PIN of the contact given by EXTRA_CONTACT_ID. It reports code 11
 * to the caller's ResultReceiver on HTTP 200 and code 0 otherwise. When the call throws, the
 * exception is passed to AppUtils.logError with the result bundle.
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

public class RemovePINService extends IntentService {

    private static final String TAG = RemovePINService.class.getSimpleName();

    public RemovePINService(String name) {
        super(name);
    }

    public RemovePINService() {
        super("RemovePINService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int resultCode = 0;
        ResultReceiver resultReceiver = intent.getParcelableExtra("EXTRA_RECEIVER");
        Bundle bundle = new Bundle();

        try {

            // A missing extra yields contact id 0, which is still sent to the server.
            int contactId = intent.getIntExtra("EXTRA_CONTACT_ID", 0);

            // Only the status code is examined; the response body is not read.
            ResponseEntity response = ApiClient.getInstance().removePin(contactId);
            if (response.getStatusCode() == HttpStatus.OK) {
                resultCode = 11;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            AppUtils.logError(e, bundle);
            AppUtils.handleException(e);
        }

        resultReceiver.send(resultCode, bundle);
    }
}
