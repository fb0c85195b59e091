/*
 * Reports a drop-off or pick-up of some children to the API. The child ids and a dropping flag
 * come from the intent and go straight to ApiClient.checkIn. The receiver, if given, gets 14 for a
 * 200 response and 0 otherwise, with an empty bundle.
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

public class CheckInService extends IntentService {

	private static final String TAG = CheckInService.class.getSimpleName();

	/**
	 * Constructor for a subclass.
	 * 
	 * @param name
	 */
	public CheckInService(String name) {
		super(name);
	}

	public CheckInService() {
		super("CheckInService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		
		final ResultReceiver receiver = intent
				.getParcelableExtra("EXTRA_RECEIVER");

		int[] childIds = intent.getIntArrayExtra("EXTRA_CHILD_IDS");
		// Reads as false when the extra is missing.
		boolean dropping = intent.getBooleanExtra("EXTRA_DROPPING", false);
		final Bundle bundle = new Bundle();
        
        int returnCode = 0;

        try {
        	
			@SuppressWarnings("rawtypes")
			ResponseEntity<LinkedHashMap> response = ApiClient.getInstance().checkIn(dropping , childIds);
			
			// Only HTTP 200 counts. Any other status leaves the code at 0.
			if (response.getStatusCode() == HttpStatus.OK) {
				returnCode = 14;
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
