/*
 * Posts a notification whose tap starts MainActivity in a fresh task carrying the section extras,
 * or cancels one, through the system NotificationManager. A notification posted by
 * showNotification is removed by passing the same id to cancelNotification.
 */
package com.zenvatra.daycarechannelbase;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.zenvatra.dcetoiledunord.R;

/**
 * Posts the app's notifications. A tap opens MainActivity on a section, with the extras its
 * onCreate reads.
 */
public class NotificationHelper {

	private NotificationHelper() {
	}

	/**
	 * @param id the notification's id, also the request code of its intent, so each id keeps its
	 *            own extras
	 * @param menuId the section MainActivity opens (EXTRA_MENU)
	 * @param refresh whether that section syncs when it opens (EXTRA_REFRESH)
	 * @param extraActivity an activity MainActivity starts on top of the section, or null
	 *            (EXTRA_ACTIVITY_CLASS)
	 */
	public static void showNotification(Context context, int id, String title, String text, int menuId, boolean refresh,
			Class<? extends Activity> extraActivity) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("EXTRA_MENU", menuId);
		intent.putExtra("EXTRA_REFRESH", refresh);
		if (extraActivity != null) {
			// The Class is stored as a Serializable extra.
			intent.putExtra("EXTRA_ACTIVITY_CLASS", extraActivity);
		}
		// MainActivity reads the extras only when it is created, so the tap starts a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// FLAG_UPDATE_CURRENT overwrites the extras of an existing pending intent with this
		// request code, so reposting an id with another menu keeps only the latest extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting an id already on screen replaces that notification instead of adding another.
		notificationManager.notify(id, builder.build());
	}

	public static void cancelNotification(Context context, int id) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}
}
