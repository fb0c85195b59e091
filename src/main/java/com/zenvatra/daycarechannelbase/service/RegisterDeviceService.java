/*
 * Runs one device-registration request per queued intent on the IntentService worker thread and
 * reports the outcome to the caller's ResultReceiver. It reads the user id, phone number,
 * verification number and force flag from the intent and passes them to ApiClient.registerDevice.
 * On an HTTP 200 the body goes to AppUtils.handleRegistrationResponse and code 6 is sent. Any
 * other status or thrown exception sends code 0.
 */
package com.zenvatra.daycarechannelbase.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.zenvatra.daycarechannelbase.ApiClient;
import com.zenvatra.daycarechannelbase.AppUtils;
import com.zenvatra.daycarechannelbase.service.mapping.RegisterParentResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class RegisterDeviceService extends IntentService {

    private static final String TAG = RegisterDeviceService.class.getSimpleName();

    public RegisterDeviceService(String name) {
        super(name);
    }

    public RegisterDeviceService() {
        super("RegisterDeviceService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // 0 stays the result unless the call returns 200, so a non-OK status that throws nothing
        // still reports failure, with an empty bundle.
        int resultCode = 0;
        ResultReceiver resultReceiver = intent.getParcelableExtra("EXTRA_RECEIVER");
        Bundle bundle = new Bundle();

        String userId = intent.getStringExtra("EXTRA_USER_ID");
        String phoneNumber = intent.getStringExtra("EXTRA_PHONE_NUMBER");
        // -1 is what the server receives when the intent carries no verification number.
        int verificationNumber = intent.getIntExtra("EXTRA_VERIFICATION_NUMBER", -1);
        boolean forceRegister = intent.getBooleanExtra("EXTRA_FORCE_REGISTER", false);

        try {
            ResponseEntity<RegisterParentResponse> response = ApiClient.getInstance().registerDevice(userId, phoneNumber, verificationNumber, forceRegister);
            if (response.getStatusCode() == HttpStatus.OK) {
                AppUtils.handleRegistrationResponse(response.getBody());
                resultCode = 6;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // logError is handed the same bundle that is sent to the receiver below, so any error
            // details it adds reach the caller along with code 0.
            AppUtils.logError(e, bundle);
            AppUtils.handleException(e);
        }

        resultReceiver.send(resultCode, bundle);
    }
}
