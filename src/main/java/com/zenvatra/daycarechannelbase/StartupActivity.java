/*
 * Decides the first screen after AppInitializer runs. If no account id or auth token is stored,
 * connectivity is checked and registration opens; otherwise MainActivity opens.
 */
package com.zenvatra.daycarechannelbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenvatra.daycarechannelbase.registration.RegistrationActivity;
import com.zenvatra.daycarechannelbase.service.ReachabilityManager;

public class StartupActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StartupOptions options = new StartupOptions();
		AppInitializer.init(this, options);
		// MainActivity checks the user token too and finishes itself if that token is empty.
		if (AppSettings.getInstance().getAccountId().isEmpty() || TextUtils.isEmpty(AppSettings.getInstance().getAuthToken())) {
			ReachabilityManager.checkConnectivity(DaycareApplication.getInstance());
			startActivity(new Intent(this, RegistrationActivity.class));
		}

		else {
			startActivity(new Intent(this, MainActivity.class));
		}
	}

}
