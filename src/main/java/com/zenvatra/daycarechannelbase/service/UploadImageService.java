/*
 * Uploads the image at EXTRA_IMAGE_PATH for the given contact and child through
 * ApiClient.uploadImage. It reports code 12 to the caller's ResultReceiver when that call returns
 * a non-null result, and code 0 otherwise.
 */
package com.zenvatra.daycarechannelbase.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.zenvatra.daycarechannelbase.ApiClient;
import com.zenvatra.daycarechannelbase.AppUtils;

public class UploadImageService extends IntentService {

    private static final String TAG = UploadImageService.class.getSimpleName();

    public UploadImageService(String name) {
        super(name);
    }

    public UploadImageService() {
        super("UploadImageService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        int resultCode = 0;
        ResultReceiver resultReceiver = intent.getParcelableExtra("EXTRA_RECEIVER");
        Bundle bundle = new Bundle();

        String path = intent.getStringExtra("EXTRA_IMAGE_PATH");
        // Missing contact or child ids default to 0 and are still sent with the upload.
        int contactId = intent.getIntExtra("EXTRA_CONTACT_ID", 0);
        int childId = intent.getIntExtra("EXTRA_CHILD_ID", 0);
        try {

            // Success is judged only by a non-null return; no status code is inspected here.
            if (ApiClient.getInstance().uploadImage(contactId, childId, path) != null) {
                resultCode = 12;
            } else {
                // A null result is treated like a thrown error: a message-less exception is
                // created so the same logError and handleException path runs, and the bundle sent
                // back carries whatever logError adds.
                Exception e = new Exception();
                AppUtils.logError(e, bundle);
                AppUtils.handleException(e);
            }


        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            AppUtils.logError(e, bundle);
            AppUtils.handleException(e);
        }

        resultReceiver.send(resultCode, bundle);
    }
}
