/*
 * Covers push messages delivered as GCM broadcasts and the push token registration done by
 * MainActivity. runPush grants the sender permission and broadcasts the RECEIVE intent, then
 * checks that GcmIntentService was started and runs it. Tests then inspect notifications by id,
 * the services started afterward and the latest wake lock. AsyncTasks go to a paused executor
 * before each test, so token registration happens only when a test calls tasks.runAll().
 */
package com.zenvatra.daycarechannelbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenvatra.daycarechannelbase.gcm.GcmIntentService;
import com.zenvatra.daycarechannelbase.service.FeedsService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

public class PushTest extends AppTestCase {
	/**
	 * Holds MainActivity's AsyncTasks between test steps; a new one is made before every test.
	 */
	private PausedExecutorService tasks;

	/** MainActivity's AsyncTasks (logo, push registration) run only when a test runs them. */
	@Before
	public void holdTasks() {
		tasks = new PausedExecutorService();
		// Sends every AsyncTask to this executor, so background work queued by activities waits
		// until runAll is called.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	@Test
	public void pushPostsNotificationThatOpensItsSectionAndSyncsFeeds() throws Exception {
		register();
		runPush("{\"type\":\"REQUEST_NEW\",\"message\":\"Bring boots\"}", null);
		// The push also starts FeedsService for a sync, and by the time the service has run, the
		// wake lock taken for the handling is released.
		assertEquals(FeedsService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Notification ids follow drawer positions: REQUEST_NEW posts under 2, which is Requests'
		// row and the drawer item checked below.
		Notification notification = notifications().getNotification(2);
		assertEquals("Bring boots", shadowOf(notification).getContentTitle());
		// Opening MainActivity with the notification's saved intent mirrors a tap on it.
		MainActivity main = startMain(shadowOf(notification.contentIntent).getSavedIntent());
		assertTrue(MainScreenTest.shown(main) instanceof RequestsFragment);
		assertEquals(2, MainScreenTest.drawer(main).getAdapter().getItemId(MainScreenTest.drawer(main).getCheckedItemPosition()));
	}

	@Test
	public void absenceMealsAndRegulationsPushesFlagTheirSections() throws Exception {
		register();
		runPush("{\"type\":\"VACATION\",\"message\":\"Vacation noted\"}", null);
		runPush("{\"type\":\"MEALS\",\"message\":\"New menu\"}", null);
		runPush("{\"type\":\"REGULATIONS\",\"message\":\"New rules\"}", null);
		// Each push type posts under its own id: VACATION under 5, MEALS under 7 and REGULATIONS
		// under 8, which are the indices of Attendance, Nutrition and Regulations in the row list
		// below.
		assertEquals("Vacation noted", shadowOf(notifications().getNotification(5)).getContentTitle());
		assertEquals("New menu", shadowOf(notifications().getNotification(7)).getContentTitle());
		assertEquals("New rules", shadowOf(notifications().getNotification(8)).getContentTitle());

		MainActivity main = startMain(new Intent(app(), MainActivity.class));
		// A trailing asterisk marks a row flagged unread, so the three pushes flag those three
		// rows and no other.
		assertEquals("[News, Agenda, Requests, Messages, Media, Attendance*, Activities, Nutrition*, Regulations*, Schedules,"
				+ " Pick-ups, Invoices, Settings]", MainScreenTest.rows(main).toString());
	}

	@Test
	public void deletedOrFailedMessagesPostNothing() throws Exception {
		register();
		// A message_type of deleted_messages or send_error makes the service post nothing and
		// start no sync, yet it still releases the wake lock.
		runPush("{\"type\":\"REQUEST_NEW\",\"message\":\"Bring boots\"}", "deleted_messages");
		runPush("{\"type\":\"REQUEST_NEW\",\"message\":\"Bring boots\"}", "send_error");
		assertEquals(0, notifications().size());
		assertNull(shadowOf(app()).getNextStartedService());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void pushTokenIsRegisteredOnResumeAndRetriedAfterAFailure() throws Exception {
		register();
		String serviceUrl = AppSettings.getInstance().getServiceUrl();

		// Gets the token for the sender id up front, so later assertions can compare it with what
		// the server and the settings hold.
		String token = GcmClient.from(app()).register(DaycareApplication.getInstance().getGcmSenderId());

		// Points the service at a path the server does not serve, so the first upload fails.
		AppSettings.getInstance().setServiceUrl(serviceUrl + "unreachable/");
		ActivityController<MainActivity> controller = launchMain(new Intent(app(), MainActivity.class));
		// Runs the logo and registration tasks queued by the launch. The failure leaves no token
		// stored locally, so a retry is still due.
		tasks.runAll();
		assertNotEquals(token, server.getPushToken());
		assertNull(AppSettings.getInstance().getGcmToken());

		AppSettings.getInstance().setServiceUrl(serviceUrl);
		// Pausing and resuming triggers a fresh attempt because the token is still unset; the URL
		// was restored first, so this one succeeds.
		controller.pause().resume();
		tasks.runAll();
		assertEquals(token, server.getPushToken());
		assertEquals(token, AppSettings.getInstance().getGcmToken());
	}

	/** Delivers a push as GCM does (a broadcast from a sender holding the SEND permission), then runs the service it starts. */
	private static void runPush(String notification, String messageType) throws Exception {
		// Carries the app's package as its category and a "from" sender, the shape of a GCM
		// delivery.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
				.putExtra("from", "sender").putExtra("notification", notification);
		if (messageType != null) {
			push.putExtra("message_type", messageType);
		}
		// Clearing first makes getNextStartedService below return the service this broadcast
		// started, not one left from an earlier push.
		shadowOf(app()).clearStartedServices();
		// Granted so the broadcast meets the permission the receiver requires of its sender.
		shadowOf(app()).grantPermissions("com.google.android.c2dm.permission.SEND");
		app().sendBroadcast(push);
		// Delivers the broadcast on the main looper.
		idle();
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		runService(started);
	}

	/**
	 * Returns the shadow rather than a list, so tests can fetch a notification by its id.
	 */
	private static org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
