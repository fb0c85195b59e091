/*
 * Asks the server for a verification number for the phone number in EXTRA_PHONE_NUMBER and reports
 * to the caller's ResultReceiver. On HTTP 200 the body's "code" entry is parsed into an int and
 * returned under EXTRA_VERIFICATION_NUMBER with code 4. Otherwise code 0 is sent.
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
import org.springframework.web.client.HttpClientErrorException;

public class VerificationNumberService extends IntentService {

    private static final String TAG = VerificationNumberService.class.getSimpleName();

    public VerificationNumberService(String name) {
        super(name);
    }

    public VerificationNumberService() {
        super("VerificationNumberService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int resultCode = 0;
        ResultReceiver resultReceiver = intent.getParcelableExtra("EXTRA_RECEIVER");
        Bundle bundle = new Bundle();
        String phoneNumber = intent.getStringExtra("EXTRA_PHONE_NUMBER");

        try {
            ResponseEntity response = ApiClient.getInstance().requestVerificationNumber(phoneNumber);
            if (response.getStatusCode() == HttpStatus.OK) {
                // Parsing goes through the string form, so a numeric 4821 or the text "4821" both
                // give 4821. A non-numeric code throws and the request reports 0 with an empty
                // bundle.
                bundle.putInt("EXTRA_VERIFICATION_NUMBER", Integer.valueOf(((LinkedHashMap) response.getBody()).get("code").toString()));
                resultCode = 4;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // Only an HttpClientErrorException whose status is 400 puts the server's response body
            // into the bundle as EXTRA_EXCEPTION_MESSAGE. Other client errors and all other
            // exceptions return an empty bundle with code 0.
            if (e instanceof HttpClientErrorException) {
                HttpClientErrorException ex = (HttpClientErrorException) e;
                if (ex.getStatusCode() == HttpStatus.BAD_REQUEST) {
                    bundle.putString("EXTRA_EXCEPTION_MESSAGE", ex.getResponseBodyAsString());
                }
            }
            AppUtils.handleException(e);
        }

        resultReceiver.send(resultCode, bundle);
    }
}
