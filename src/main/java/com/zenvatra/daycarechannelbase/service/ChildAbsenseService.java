/*
 * Sends an attendance change for one child on one date to the API, using the date string, child id
 * and going flag from the intent. The receiver, if given, gets 2 after a 200 response. It gets 0
 * for any other status or an exception, with an empty bundle.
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

public class ChildAbsenseService extends IntentService {

	private static final String TAG = RateActivityService.class.getSimpleName();

	/**
	 * Constructor for a subclass.
	 * 
	 * @param name
	 */
	public ChildAbsenseService(String name) {
		super(name);
	}

	/**
	 * Provides a default name for the super class.
	 */
	public ChildAbsenseService() {
		super("ChildAbsenseService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		final ResultReceiver receiver = intent
				.getParcelableExtra("EXTRA_RECEIVER");

        // Defaults to true when the extra is missing. The child id below defaults to 0.
        boolean isGoing = intent.getBooleanExtra("EXTRA_IS_GOING", true);

        int childId = intent.getIntExtra("EXTRA_CHILD_ID", 0);

        // The date is passed on as a string, in whatever format the caller supplied.
        String  date = intent.getStringExtra("EXTRA_DATE");

		final Bundle bundle = new Bundle();
        
        int returnCode = 0;
        
		try {
			
			ApiClient apiClient = ApiClient.getInstance();

			@SuppressWarnings("rawtypes")
			ResponseEntity<LinkedHashMap> response = apiClient.childAbsence(date, childId, isGoing);

			if (response.getStatusCode() == HttpStatus.OK) {
				returnCode = 2;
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
