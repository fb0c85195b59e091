/*
 * Fetches parent messages and their items from the server, upserts each into the local database,
 * stores the ResponseTime header and refreshes badges. It then reports 1 or 0 to the caller's
 * ResultReceiver. The writes run without a transaction, so a failure partway keeps the rows that
 * were already written.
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
import com.zenvatra.daycarechannelbase.data.ParentMessageEntity;
import com.zenvatra.daycarechannelbase.data.ParentMessageItemEntity;
import com.zenvatra.daycarechannelbase.service.mapping.ParentMessagesResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ParentMessagesService extends IntentService {
    private static final String logTag = ParentMessagesService.class.getSimpleName();
    public ParentMessagesService(String name) {
        super(name);
    }

    public ParentMessagesService() {
        super("ParentMessagesService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("EXTRA_RECEIVER");
        Bundle bundle = new Bundle();
        int resultCode = 0;

        try {
            ResponseEntity<ParentMessagesResponse> responseEntity = ApiClient.getInstance().getParentMessages();
            // A non-200 status that does not throw skips every write and reports 0.
            if(responseEntity.getStatusCode() == HttpStatus.OK) {
                ParentMessagesResponse response = responseEntity.getBody();
                // Message items are written before the messages themselves.
                for (ParentMessageItemEntity parentMessageItemEntity : response.messageItems) {
                    DAOManager.addUpdateParentMessageItem(parentMessageItemEntity);
                }
                for (ParentMessageEntity parentMessageEntity : response.messages) {
                    DAOManager.addUpdateParentMessage(parentMessageEntity);
                }

                // Saved only once both lists were written; a missing ResponseTime header throws
                // here, and the code stays 0.
                AppSettings.getInstance().setParentMessagesResponseTime(responseEntity.getHeaders().get("ResponseTime").get(0));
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
