/*
 * Asks the server for registration data for a phone number and verification number, and returns
 * the body's url and c values to the caller through a ResultReceiver. The code is 5 on a 200
 * response and 0 otherwise. On an HTTP 400 the raw response body is added to the bundle as the
 * error message.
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

public class GetRegistrationEssentialsService extends IntentService {
    private static final String logTag = GetRegistrationEssentialsService.class.getSimpleName();

    public GetRegistrationEssentialsService(String name) {
        super(name);
    }

    public GetRegistrationEssentialsService() {
        super("GetRegistrationEssentialsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Sent to unconditionally at the end, so the caller must supply it.
        ResultReceiver receiver = intent.getParcelableExtra("EXTRA_RECEIVER");
        Bundle bundle = new Bundle();

        int resultCode = 0;
        String phoneNumber = intent.getStringExtra("EXTRA_PHONE_NUMBER");
        String verificationNumber = intent.getStringExtra("EXTRA_VERIFICATION_NUMBER");
        // Defaults to false and is echoed back in the success bundle next to the returned values.
        boolean forceRegister = intent.getBooleanExtra("EXTRA_FORCE_REGISTER", false);

        try {
            ResponseEntity<LinkedHashMap> response = ApiClient.getInstance().getRegistrationEssentials(phoneNumber, verificationNumber, forceRegister);
            if (response.getStatusCode() == HttpStatus.OK) {
                // Both keys must exist in the body; a missing one throws on toString, and the call
                // then reports 0.
                bundle.putString("EXTRA_URL", response.getBody().get("url").toString());
                bundle.putString("EXTRA_GUID", response.getBody().get("c").toString());
                bundle.putBoolean("EXTRA_FORCE_REGISTER", forceRegister);
                resultCode = 5;
            }
        } catch (Exception e) {
            Log.e(logTag, e.getMessage(), e);
            if (e instanceof HttpClientErrorException) {
                HttpClientErrorException ex = (HttpClientErrorException)e;
                    // Only a 400 body is passed back as text, so other client errors reach the
                    // receiver without a message.
                    if (ex.getStatusCode() == HttpStatus.BAD_REQUEST) {
                        bundle.putString("EXTRA_EXCEPTION_MESSAGE", ex.getResponseBodyAsString());
                    }
            }
            // Runs for every failure, including the 400 case above.
            AppUtils.handleException(e);
        }
        receiver.send(resultCode, bundle);
    }
}
