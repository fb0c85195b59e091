/*
 * Downloads the activity list from the API on the IntentService worker thread, stores each
 * activity locally, records the server's response time and refreshes the badges. The caller's
 * ResultReceiver gets code 1 once a 200 response has been fully processed. Any other status, or an
 * exception at any step, leaves the code at 0. The bundle sent back is always empty.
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
import com.zenvatra.daycarechannelbase.data.ActivityEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.service.mapping.ActivitiesResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ActivitiesService extends IntentService {

	private static final String TAG = ActivitiesService.class.getSimpleName();

	/**
	 * Constructor for a subclass.
	 * 
	 * @param name
	 */
	public ActivitiesService(String name) {
		// The name is passed to IntentService, which uses it to name its worker thread.
		super(name);
	}

	/**
	 * Constructor 
	 */
	public ActivitiesService() {
		super("ActivitiesService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		final ResultReceiver receiver = intent.getParcelableExtra("EXTRA_RECEIVER");
        final Bundle bundle = new Bundle();
        
        int returnCode = 0;
        
        try {
        	
			ResponseEntity<ActivitiesResponse> response = ApiClient
					.getInstance().getActivities();

			// Only HTTP 200 counts as success. Any other status, even another 2xx, skips storage
			// and leaves the code at 0.
			if (response.getStatusCode() == HttpStatus.OK) {
				
				ActivitiesResponse activitiesResponse = response.getBody();
				
				for (ActivityEntity activity : activitiesResponse.activities) {
					DAOManager.addUpdateActivity(activity);
				}

				// Stores the first value of the ResponseTime header, and only after every activity
				// has been written.
				AppSettings.getInstance().setLastResponseTime(response.getHeaders().get("ResponseTime").get(0));
				
				// success return code.. call the receiver.
				returnCode = 1;
				
				AppUtils.refreshBadges();
			}

		} catch (Exception e) {
		    Log.e(TAG, e.getMessage(), e);
            AppUtils.handleException(e);
		}

        // Sent after the try block, so the receiver hears back on success and on failure alike.
        receiver.send(returnCode, bundle);
		
	}
	
}
