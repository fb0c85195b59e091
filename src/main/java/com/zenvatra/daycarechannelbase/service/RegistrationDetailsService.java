/*
 * Fetches the current registration details from the server on the IntentService worker thread and
 * reports to the caller's ResultReceiver. On HTTP 200 the body goes through
 * AppUtils.handleRegistrationResponse, the same path device registration uses. The force-update
 * setting is then cleared if the intent asked for it, and code 7 is sent. Otherwise code 0 is
 * sent.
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
import com.zenvatra.daycarechannelbase.service.mapping.RegisterParentResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class RegistrationDetailsService extends IntentService {

    private static final String TAG = RegistrationDetailsService.class.getSimpleName();

    public RegistrationDetailsService(String name) {
        super(name);
    }

    public RegistrationDetailsService() {
        super("RegistrationDetailsService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        int resultCode = 0;
        ResultReceiver resultReceiver = intent.getParcelableExtra("EXTRA_RECEIVER");
        boolean forceUpdate = intent.getBooleanExtra("EXTRA_FORCE_UPDATE", false);

        Bundle bundle = new Bundle();

        try {
            ResponseEntity<RegisterParentResponse> response = ApiClient.getInstance().getRegistrationDetails();
            if (response.getStatusCode() == HttpStatus.OK) {
                AppUtils.handleRegistrationResponse(response.getBody());
                // The setting is cleared only after a successful response, so a failed refresh
                // leaves AppSettings as it was.
                if (forceUpdate) {
                    AppSettings.getInstance().setForceUpdate(false);
                }
                resultCode = 7;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // The bundle given to logError is the one sent to the receiver below.
            AppUtils.logError(e, bundle);
            AppUtils.handleException(e);
        }

        resultReceiver.send(resultCode, bundle);
    }
}
