/*
 * Runs one daily-form sync per intent on the IntentService worker thread. The start date string
 * and child id come from extras and go straight to the API. Badges are refreshed only after every
 * form has been written. Any exception is logged and passed to AppUtils.handleException, and the
 * receiver, when supplied, is still called with an empty bundle.
 */
package com.zenvatra.daycarechannelbase.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.zenvatra.daycarechannelbase.ApiClient;
import com.zenvatra.daycarechannelbase.AppUtils;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.data.DailyFormEntity;
import com.zenvatra.daycarechannelbase.service.mapping.DailyFormsResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Fetches daily forms for one child from a start date, stores each one and refreshes the drawer
 * badges. It reports 1 on HTTP 200, otherwise 0.
 */
public class DailyFormService extends IntentService {

	private static final String TAG = DailyFormService.class.getSimpleName();

	/**
	 * Constructor for a subclass.
	 * 
	 * @param name
	 */
	public DailyFormService(String name) {
		super(name);
	}

	/**
	 * Constructor 
	 */
	public DailyFormService() {
		super("DailyFormService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		final ResultReceiver receiver = intent
				.getParcelableExtra("EXTRA_RECEIVER");
		String startDate = intent.getStringExtra("EXTRA_DATE");
		// Defaults to 0 when the extra is missing.
		int childId = intent.getIntExtra("EXTRA_CHILD_ID", 0);

		final Bundle bundle = new Bundle();

        int returnCode = 0;
        
		try {

			ResponseEntity<DailyFormsResponse> response = ApiClient.getInstance().getDailyForms(startDate, childId);
			
			if (response.getStatusCode() == HttpStatus.OK) {
				DailyFormsResponse dailyFormsResponse = response.getBody();
				for(DailyFormEntity dailyFormEntity : dailyFormsResponse.dailyForms) {
					DAOManager.addUpdateDailyForm(dailyFormEntity);
				}
				// Set after the loop. A failure while storing any form therefore leaves the code
				// at 0, even though the forms before it were already saved.
				returnCode = 1;
				
				AppUtils.refreshBadges();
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
