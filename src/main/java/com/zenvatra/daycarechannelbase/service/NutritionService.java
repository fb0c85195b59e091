/*
 * Fetches the meal plan for a given year and month and hands it back to the caller as a JSON
 * string, without writing it to the database. Each dailyMeals entry becomes an object holding its
 * date and meals list. The bundle also echoes the year and month, and the code is 1 only for a 200
 * response.
 */
package com.zenvatra.daycarechannelbase.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.zenvatra.daycarechannelbase.ApiClient;
import com.zenvatra.daycarechannelbase.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class NutritionService extends IntentService {
    private static final String logTag = NutritionService.class.getSimpleName();

    public NutritionService(String name) {
        super(name);
    }

    public NutritionService() {
        super("NutritionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int resultCode = 0;
        ResultReceiver receiver = intent.getParcelableExtra("EXTRA_RECEIVER");
        // A missing year or month defaults to 0 and is sent to the server as is.
        int year = intent.getIntExtra("EXTRA_YEAR", 0);
        int month = intent.getIntExtra("EXTRA_MONTH",0);
        Bundle bundle = new Bundle();

        try {
            ResponseEntity<LinkedHashMap> responseEntity = ApiClient.getInstance().getNutrition(year,month);

            // The body is a generic map, so a dailyMeals value of another shape fails this cast,
            // and a missing key gives null, which makes the loop throw. Either way the catch
            // reports 0.
            List<LinkedHashMap> dailyMeals = (List<LinkedHashMap>) responseEntity.getBody().get("dailyMeals");
            JSONArray jsonArray =  new JSONArray();
            for (LinkedHashMap dailyMeal : dailyMeals) {
                JSONObject object = new JSONObject();
                object.put("date", dailyMeal.get("date"));
                ArrayList<LinkedHashMap> meals = (ArrayList<LinkedHashMap>)dailyMeal.get("meals");
                // A JSONArray built from a list wraps each map as a JSONObject, so nested meal
                // fields keep their keys in the output.
                object.put("meals", new JSONArray(meals));
                jsonArray.put(object);
            }
            bundle.putString("EXTRA_NUTRITION_DATA", jsonArray.toString());
            bundle.putInt("EXTRA_YEAR", year);
            bundle.putInt("EXTRA_MONTH", month);

            // The bundle is filled before this check, but only a 200 status sets code 1.
            if (responseEntity.getStatusCode() == HttpStatus.OK) {
                resultCode = 1;
            }
            AppUtils.refreshBadges();
        } catch (Exception e) {
            Log.e(logTag, e.getMessage(), e);
            AppUtils.handleException(e);
        }
        if (receiver != null) {
            receiver.send(resultCode, bundle);
        }
    }
}
