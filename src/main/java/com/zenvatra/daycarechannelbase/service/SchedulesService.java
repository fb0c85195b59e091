/*
 * Downloads class schedules, stores them locally, then reports to the caller's ResultReceiver. On
 * HTTP 200 every schedule activity is written through DAOManager.addUpdateClassScheduleActivity,
 * then every class schedule through addUpdateClassSchedule. The first ResponseTime header value is
 * saved in AppSettings before code 1 is reported. Any other status, or an exception at any step,
 * reports code 0 with an empty bundle.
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
import com.zenvatra.daycarechannelbase.data.ClassScheduleActivityEntity;
import com.zenvatra.daycarechannelbase.data.ClassScheduleEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.service.mapping.ClassSchedulesResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class SchedulesService extends IntentService {

    private static final String TAG = SchedulesService.class.getSimpleName();

    public SchedulesService(String name) {
        super(name);
    }

    public SchedulesService() {
        super("SchedulesService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        int resultCode = 0;
        ResultReceiver resultReceiver = intent.getParcelableExtra("EXTRA_RECEIVER");
        Bundle bundle = new Bundle();

        try {
            ResponseEntity<ClassSchedulesResponse> response = ApiClient.getInstance().getClassSchedules();
            if (response.getStatusCode() == HttpStatus.OK) {
                ClassSchedulesResponse classSchedulesResponse = response.getBody();

                // Both lists must be non-null, since a null list throws here and stops processing
                // before the response time is saved.
                for (ClassScheduleActivityEntity classScheduleActivity : classSchedulesResponse.classScheduleActivities) {
                    DAOManager.addUpdateClassScheduleActivity(classScheduleActivity);
                }
                for (ClassScheduleEntity classSchedule : classSchedulesResponse.classSchedules) {
                    DAOManager.addUpdateClassSchedule(classSchedule);
                }

                // Saving the response time comes after all writes, so it is recorded only when
                // every entity above was stored without an exception; a missing header throws
                // after the writes and reports 0.
                AppSettings.getInstance().setSchedulesResponseTime(response.getHeaders().get("ResponseTime").get(0));
                resultCode = 1;
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            AppUtils.handleException(e);
        }

        resultReceiver.send(resultCode, bundle);
    }
}
