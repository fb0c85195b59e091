/*
 * Sends a parent message for a set of children to the API and reports the outcome. The child ids,
 * the message item id and the comments come from intent extras and are passed unchanged to
 * ApiClient.addParentMessage. The receiver, when present, gets 13 for a 200 response. It gets 0
 * for any other status or an exception, always with an empty bundle.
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

public class AddParentMessageService extends IntentService {

	private static final String TAG = AddParentMessageService.class.getSimpleName();

	/**
	 * Constructor for a subclass.
	 * 
	 * @param name
	 */
	public AddParentMessageService(String name) {
		super(name);
	}
	
	public AddParentMessageService() {
		super("AddParentMessageService");
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		
		final ResultReceiver receiver = intent
				.getParcelableExtra("EXTRA_RECEIVER");

		int[] childIds = intent.getIntArrayExtra("EXTRA_CHILD_IDS");
		// Defaults to 0 when the extra is missing, and the value is sent as is.
		int parentMessageItemId = intent.getIntExtra("EXTRA_PARENT_MESSAGE_ITEM_ID", 0);
		String comments = intent.getStringExtra("EXTRA_COMMENTS");
		
        final Bundle bundle = new Bundle();
        
        int returnCode = 0;
        
		try {
			
			ApiClient apiClient = ApiClient.getInstance();

			@SuppressWarnings("rawtypes")
			ResponseEntity<LinkedHashMap> response = apiClient.addParentMessage(comments, childIds, parentMessageItemId);

			if (response.getStatusCode() == HttpStatus.OK) {
				returnCode = 13;
			}

		} catch (Exception e) {

			Log.e(TAG, e.getMessage(), e);
			// The exception is logged and handed on; the return code stays 0.
			AppUtils.handleException(e);
		}

		// The receiver extra is optional. Without it the result is dropped.
		if (receiver != null) {
			receiver.send(returnCode, bundle);
		}

	}

}
