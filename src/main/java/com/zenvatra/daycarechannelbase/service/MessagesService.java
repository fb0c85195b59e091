/*
 * Fetches text messages from the server, upserts each into the local database, stores the
 * ResponseTime header and refreshes badges. It then reports 1 on success or 0 on any failure to
 * the caller's ResultReceiver.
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
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.data.TextMessageEntity;
import com.zenvatra.daycarechannelbase.service.mapping.TextMessagesResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class MessagesService extends IntentService {
    private static final String logTag = MessagesService.class.getSimpleName();
    public MessagesService(String name) {
        super(name);
    }

    public MessagesService() {
        super("MessagesService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("EXTRA_RECEIVER");
        Bundle bundle = new Bundle();
        int resultCode = 0;

        try {
            ResponseEntity<TextMessagesResponse> responseEntity = ApiClient.getInstance().getTextMessages();
            // A non-200 status that does not throw skips the writes and leaves code 0.
            if(responseEntity.getStatusCode() == HttpStatus.OK) {
                TextMessagesResponse response = responseEntity.getBody();
                // Messages are written one at a time with no transaction, so a failure midway
                // keeps the earlier ones.
                for (TextMessageEntity textMessageEntity : response.textMessages) {
                    DAOManager.addUpdateTextMessages(textMessageEntity);
                }

                // Stored only after every message was written; a missing ResponseTime header
                // throws here and the code stays 0.
                AppSettings.getInstance().setTextMessagesResponseTime(responseEntity.getHeaders().get("ResponseTime").get(0));
                resultCode = 1;
                AppUtils.refreshBadges();
            }
        } catch (Exception e) {
            Log.e(logTag, e.getMessage(), e);
            AppUtils.handleException(e);
        }

        // Called without a null check, so the caller must always supply a receiver.
        receiver.send(resultCode, bundle);
    }
}
