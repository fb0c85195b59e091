/*
 * Fetches attendance for one year and month, stores every child subscription in it, and hands the
 * whole response back to the caller as JSON. The response body is converted with Jackson's
 * ObjectMapper and placed in the bundle. The year and month are echoed back beside it, so the
 * receiver knows which month the data covers. The code is 1 for a 200 status and 0 otherwise, and
 * an exception leaves it at 0.
 */
package com.zenvatra.daycarechannelbase.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.zenvatra.daycarechannelbase.ApiClient;
import com.zenvatra.daycarechannelbase.AppUtils;
import com.zenvatra.daycarechannelbase.data.ChildSubscriptionEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.service.mapping.AttendanceResponse;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class AttendanceService extends IntentService {

	private static final String TAG = AttendanceService.class.getSimpleName();

	/**
	 * Constructor for a subclass.
	 * 
	 * @param name
	 */
	public AttendanceService(String name) {
		super(name);
	}

	/**
	 * Constructor 
	 */
	public AttendanceService() {
		super("AttendanceService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		final ResultReceiver receiver = intent.getParcelableExtra("EXTRA_RECEIVER");
        // Both default to 0 when missing and are passed to getAttendance unchanged.
        int year = intent.getIntExtra("EXTRA_YEAR", 0);
        int month = intent.getIntExtra("EXTRA_MONTH", 0);

        final Bundle bundle = new Bundle();
        
        int returnCode = 0;
        
        try {
        	
			ResponseEntity<AttendanceResponse> response = ApiClient
					.getInstance().getAttendance(year, month);

			AttendanceResponse attendanceResponse = response.getBody();
			
			// Each subscription is added or updated one at a time, before the JSON is built.
			for (ChildSubscriptionEntity childSubscriptionEntity : attendanceResponse.childSubscriptions) {
				DAOManager.addUpdateChildSubscription(childSubscriptionEntity);
			}
			
			bundle.putString("EXTRA_ATTENDANCE_DATA", new ObjectMapper().writeValueAsString(attendanceResponse));
			bundle.putInt("EXTRA_YEAR", year);
			bundle.putInt("EXTRA_MONTH", month);
			
			// success return code.. call the receiver.
			if (response.getStatusCode() == HttpStatus.OK) {
				returnCode = 1;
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
