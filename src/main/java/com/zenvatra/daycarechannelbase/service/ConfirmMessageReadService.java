/*
 * Marks a batch of messages as read on the server. The ids come from one int array extra and go to
 * ApiClient.confirmMessageRead. The receiver, if present, gets 3 for a 200 response and 0
 * otherwise, with an empty bundle.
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

public class ConfirmMessageReadService extends IntentService {

	private static final String TAG = ConfirmMessageReadService.class.getSimpleName();

	/**
	 * Constructor for a subclass.
	 * 
	 * @param name
	 */
	public ConfirmMessageReadService(String name) {
		super(name);
	}

	/**
	 * Provides a default name for the super class.
	 */
	public ConfirmMessageReadService() {
		super("ChildAbsenseService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		final ResultReceiver receiver = intent.getParcelableExtra("EXTRA_RECEIVER");

		// Null when the extra is absent. The array is passed on unchanged.
		int[] messageIds = intent.getIntArrayExtra("EXTRA_CHILD_DEVICE_TEXT_MESSAGE_ID");
		final Bundle bundle = new Bundle();

		int returnCode = 0;

		try {

			ApiClient apiClient = ApiClient.getInstance();

			@SuppressWarnings("rawtypes")
			ResponseEntity<LinkedHashMap> response = apiClient.confirmMessageRead(messageIds);

			// Success means HTTP 200 only; any other status, even another 2xx, leaves the code at
			// 0.
			if (response.getStatusCode() == HttpStatus.OK) {
				returnCode = 3;
			}

		} catch (Exception e) {

			Log.e(TAG, e.getMessage(), e);
			AppUtils.handleException(e);
		}

		if (receiver != null) {
			receiver.send(returnCode, bundle);
		}

	}

}
