/*
 * Sends a contact's profile changes to the API and returns the contact id the server gives back.
 * The profile fields come from intent extras. Birth day, month and year are boxed so that a
 * missing value can be sent as null. On a 200 response the id from the body is put in the bundle
 * and the code becomes 9. On an exception the error is recorded into the same bundle, which goes
 * to the receiver with code 0.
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

public class EditProfileService extends IntentService {

	private static final String TAG = EditProfileService.class.getSimpleName();

	/**
	 * Constructor for a subclass.
	 * 
	 * @param name
	 */
	public EditProfileService(String name) {
		super(name);
	}
	
	/**
	 * Default constructor.
	 */
	public EditProfileService() {
		super("EditProfileService");
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		
		final ResultReceiver receiver = intent
				.getParcelableExtra("EXTRA_RECEIVER");
		final Bundle bundle = new Bundle();
        
        int returnCode = 0;
        
		try {
			
			// required
			int contactId = intent.getIntExtra("EXTRA_CONTACT_ID", 0);
			String firstName = intent.getStringExtra("EXTRA_FIRST_NAME");
			String lastName = intent.getStringExtra("EXTRA_LAST_NAME");
			// Boxed so that the zero default can be replaced with null below. The comparison with
			// 0 unboxes the value.
			Integer birthDay = intent.getIntExtra("EXTRA_BIRTHDAY", 0);
			Integer birthMonth = intent.getIntExtra("EXTRA_BIRTHMONTH", 0);
			Integer birthYear = intent.getIntExtra("EXTRA_BIRTHYEAR", 0);
			String email = intent.getStringExtra("EXTRA_EMAIL");
			boolean removeLink = intent.getBooleanExtra("EXTRA_REMOVE_LINK", false);
			String cellPhone = intent.getStringExtra("EXTRA_CELL_PHONE");
			
			// the intent values for integers have default zero value so convert them to null.
			if (birthDay == 0) {
				birthDay = null;
			}

			if (birthMonth == 0) {
				birthMonth = null;
			}

			if (birthYear == 0) {
				birthYear = null;
			}
			
			ApiClient apiClient = ApiClient.getInstance();

			@SuppressWarnings("rawtypes")
			ResponseEntity<LinkedHashMap> response = apiClient.editProfile(contactId, firstName, lastName, 
					birthDay, birthMonth, birthYear, email, removeLink, cellPhone);

			
			if (response.getStatusCode() == HttpStatus.OK) {
				// profile was added and now we get the contactId 
				bundle.putInt("EXTRA_CONTACT_ID", Integer.valueOf(response.getBody().get("id").toString()));
				returnCode = 9;
			}

		} catch (Exception e) {

			Log.e(TAG, e.getMessage(), e);
			// logError receives the same bundle that is sent to the receiver below.
			AppUtils.logError(e, bundle);
		
            AppUtils.handleException(e);
		}

		// Runs after the try block, so the receiver gets the bundle with either the new id or the
		// recorded error.
		receiver.send(returnCode, bundle);
		
	}
	
}
