// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging), a Google
// Play service that no registry serves here. Only the members the app calls.
package com.zenvatra.daycarechannelbase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Gives this install a registration id and tells the type of an incoming push intent.
 */
public class GcmClient {
	private static final String PREFS_NAME = "gcm_client";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	private final Context context;

	private GcmClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GcmClient from(Context context) {
		return new GcmClient(context);
	}

	/**
	 * The registration id of this install: made once and kept in the app's preferences, so every
	 * call returns the same id.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String registrationId = prefs.getString(KEY_REGISTRATION_ID, null);
		if (registrationId == null) {
			// The id is made locally from a random UUID and senderIds is ignored, whereas
			// GoogleCloudMessaging.register obtains the id from the GCM servers.
			registrationId = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
		}
		return registrationId;
	}

	/**
	 * The "message_type" extra of a push intent ("send_error", "deleted_messages", ...), or "gcm"
	 * for a plain message that carries none.
	 */
	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra("message_type");
		return messageType == null ? "gcm" : messageType;
	}
}
