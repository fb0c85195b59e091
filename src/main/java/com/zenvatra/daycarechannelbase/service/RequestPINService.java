/*
 * Requests a PIN for one contact and returns it to the caller's ResultReceiver. On HTTP 200 the
 * body's "value" entry is parsed into an int and stored under EXTRA_CONTACT_PIN. The
 * EXTRA_IS_MAIN_USER flag from the request is echoed back unchanged and code 10 is sent. Otherwise
 * code 0 is sent.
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

public class RequestPINService extends IntentService {

    private static final String TAG = RequestPINService.class.getSimpleName();

    public RequestPINService(String name) {
        super(name);
    }

    public RequestPINService() {
        super("RequestPINService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        int resultCode = 0;
        ResultReceiver resultReceiver = intent.getParcelableExtra("EXTRA_RECEIVER");
        Bundle bundle = new Bundle();

        try {

            int contactId = intent.getIntExtra("EXTRA_CONTACT_ID", 0);
            // This flag is not sent to the server; it is only copied into the result.
            boolean isMainUser = intent.getBooleanExtra("EXTRA_IS_MAIN_USER", false);

            ResponseEntity response = ApiClient.getInstance().requestPin(contactId);
            if (response.getStatusCode() == HttpStatus.OK) {
                // The value is parsed through its string form, so a numeric 1234 or the text
                // "1234" both become 1234. A non-numeric value throws NumberFormatException and
                // the request reports 0.
                bundle.putInt("EXTRA_CONTACT_PIN", Integer.valueOf(((LinkedHashMap) response.getBody()).get("value").toString()));
                bundle.putBoolean("EXTRA_IS_MAIN_USER", isMainUser);
                resultCode = 10;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            AppUtils.logError(e, bundle);
            AppUtils.handleException(e);
        }

        resultReceiver.send(resultCode, bundle);
    }
}
