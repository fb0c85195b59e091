/*
 * Exercises the Pick-ups section of MainActivity and the beacon-driven check-in flow under
 * Robolectric. Static helpers open the section with a refresh and register with the Bluetooth LE
 * feature turned on, so the beacon library monitors the daycare's regions. Another helper feeds
 * region entry or exit through BeaconIntentProcessor the way the library delivers it. Tests then
 * read the beacon icon in the options menu and the posted notifications through shadows to see how
 * the app reacts. The server fixture is shared by the whole class, so a test that adds a pick-up
 * record removes it before it returns.
 */
package com.zenvatra.daycarechannelbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvatra.android.displayingbitmaps.ui.ImageDetailActivity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.data.PickUpEntity;
import com.zenvatra.daycarechannelbase.pickup.PickupActivity;
import com.zenvatra.daycarechannelbase.settings.ProfileActivity;
import com.zenvatra.dcetoiledunord.R;

import org.altbeacon.beacon.BeaconIntentProcessor;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.MonitoringData;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PickupsTest extends AppTestCase {
	/**
	 * Starts MainActivity on menu 9 with EXTRA_REFRESH so the section loads from the server, then
	 * runs the services that start queued. Every test here registers before calling it.
	 */
	static MainActivity openPickups() throws Exception {
		MainActivity main = startMain(new Intent(app(), MainActivity.class).putExtra("EXTRA_MENU", 9).putExtra("EXTRA_REFRESH", true));
		runStartedServices();
		// A frame redraws the drawer's unread marks.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return main;
	}

	/** Registers with monitoring on (BLE present) and returns the regions the library monitors. */
	static List<Region> registerWithBeacons() throws Exception {
		// The feature is set before register() so that registration already sees Bluetooth LE as
		// present.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		register();
		// Copies the monitored regions into a list so tests can pick a region by index; the second
		// test expects exactly two.
		return new ArrayList<Region>(BeaconManager.getInstanceForApplication(app()).getMonitoredRegions());
	}

	/** Delivers a region state the way the library does: its BeaconIntentProcessor with the monitoring data. */
	static void report(boolean inside, Region region) throws Exception {
		// The MonitoringData bundle under the "monitoringData" extra is what the processor reads.
		// Running it through runService means the app's reaction is in place when report returns,
		// which the assertions right after each call rely on.
		runService(new Intent(app(), BeaconIntentProcessor.class).putExtra("monitoringData", new MonitoringData(inside, region).toBundle()));
	}

	static MenuItem beaconItem(MainActivity main) {
		// Looks the beacon action up in the options menu Robolectric recorded for the activity;
		// tests compare its icon before and after each region change.
		return shadowOf(main).getOptionsMenu().findItem(R.id.action_beacon);
	}

	static int iconOf(MenuItem item) {
		// Identifies the icon by the drawable resource it was created from, so it can be compared
		// with R.drawable.beacon_enabled and beacon_disabled.
		return shadowOf(item.getIcon()).getCreatedFromResId();
	}

	static List<Notification> notifications() {
		// Returns every notification posted to the shadow NotificationManager, so counts include
		// any still showing from earlier steps of the same test.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Checks the list order, the first row's text and photo tap, then a feed-driven reopen that
	 * scrolls the list and clears the unread flag.
	 */
	@Test
	public void pickupsListShowsStandInRecordsNewestFirst() throws Exception {
		register();
		MainActivity main = openPickups();
		assertEquals(main.getString(R.string.menu_pickups), main.getSupportActionBar().getTitle());
		ListView list = (ListView) main.findViewById(R.id.list);
		// The adapter holds every pick-up the server lists, with none filtered out.
		assertEquals(server.getList("pickups").size(), list.getAdapter().getCount());
		PickUpEntity newest = (PickUpEntity) list.getAdapter().getItem(0);
		assertEquals(904, newest.childTrackingId);
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			// Each row's date must not be after the row above it, so equal dates next to each
			// other still pass.
			assertFalse(((PickUpEntity) list.getAdapter().getItem(i)).date.after(((PickUpEntity) list.getAdapter().getItem(i - 1)).date));
		}
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Pick-up", ((TextView) row.findViewById(R.id.top_label)).getText().toString());
		assertEquals("Hugo Martin was picked up by Julien Martin", ((TextView) row.findViewById(R.id.description_label)).getText().toString());

		// The photo opens the image viewer on the record's picture.
		row.performClick();
		assertEquals(ImageDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The row click also stores the image URL list in the application, and its first entry is
		// the record's photo under the server base URL.
		assertEquals(server.getBaseUrl() + "media/pickup-904.jpg", DaycareApplication.getInstance().getImageUrls()[0]);

		// Back from the feed, whose pick-up row passes its childTrackingId: the section scrolls to
		// that row and marks the pick-ups read.
		assertTrue(DAOManager.hasUnreadPickups());
		// Switching to section 0 first leaves Pick-ups, so the next call reopens it as a fresh
		// selection.
		main.onSelectionChanged(0, false, -1, true);
		idle();
		// 905 is the tracking id handed over from the feed. The test expects the resulting scroll
		// to end with the first row still at the top and row 4 as the last visible one.
		main.onSelectionChanged(9, false, 905, true);
		idle();
		// Looked up again because reopening the section builds a new list view.
		list = (ListView) main.findViewById(R.id.list);
		assertEquals(0, list.getFirstVisiblePosition());
		// The scroll completes over looper time, so the loop advances the clock 50 ms at a time,
		// at most 60 times (3 s), until row 4 is visible.
		for (int i = 0; i < 60 && list.getLastVisiblePosition() < 4; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		assertEquals(4, list.getLastVisiblePosition());
		// Idling the looper does not clear the read flag, so the test polls in real time, at most
		// 50 times at 20 ms (about 1 s).
		for (int i = 0; i < 50 && DAOManager.hasUnreadPickups(); i++) {
			Thread.sleep(20);
		}
		assertFalse(DAOManager.hasUnreadPickups());
	}

	/**
	 * Entry posts one notification and enables the beacon icon, and exit cancels it and disables
	 * the icon. A second entry soon after turns the icon on again without a new notification.
	 */
	@Test
	public void regionEntryPostsNotificationAndSetsIconExitCancels() throws Exception {
		List<Region> regions = registerWithBeacons();
		// One region per beacon id of the daycare.
		assertEquals(2, regions.size());
		MainActivity main = openPickups();
		assertEquals(R.drawable.beacon_disabled, iconOf(beaconItem(main)));

		report(true, regions.get(1));
		assertEquals(1, notifications().size());
		assertEquals(main.getString(R.string.beacon_notification_title), notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.beacon_enabled, iconOf(beaconItem(main)));

		// Its tap opens the check-in screen over the main screen.
		Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		// Starting MainActivity with the intent saved in the notification's PendingIntent mirrors
		// the tap, and that screen forwards at once to PickupActivity.
		MainActivity fromNotification = startMain(tap);
		assertEquals(PickupActivity.class.getName(), shadowOf(fromNotification).getNextStartedActivity().getComponent().getClassName());

		// That new task's main screen is now the one shown.
		main = fromNotification;
		// Exit leaves the notification list empty, so exit cancels the notification rather than
		// leaving it showing.
		report(false, regions.get(1));
		assertTrue(notifications().isEmpty());
		assertEquals(R.drawable.beacon_disabled, iconOf(beaconItem(main)));

		// Within 30 minutes a new entry does not notify again.
		report(true, regions.get(0));
		assertTrue(notifications().isEmpty());
		assertEquals(R.drawable.beacon_enabled, iconOf(beaconItem(main)));
	}

	/**
	 * Follows a check-in from the beacon menu action to the server's record and back into the
	 * refreshed list.
	 */
	@Test
	public void checkInReachesServerAndShowsInPickups() throws Exception {
		List<Region> regions = registerWithBeacons();
		MainActivity main = openPickups();
		// Reporting entry first makes the check-in screen open in its available state.
		report(true, regions.get(0));
		// Runs the beacon menu action as if tapped; it starts PickupActivity instead of acting in
		// place.
		shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_beacon, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(PickupActivity.class.getName(), open.getComponent().getClassName());
		// setup() takes the activity through create, start and resume with the intent the menu
		// action built.
		PickupActivity pickup = Robolectric.buildActivity(PickupActivity.class, open).setup().get();
		assertEquals(View.VISIBLE, pickup.findViewById(R.id.pickup_available_view).getVisibility());
		LinearLayout children = (LinearLayout) pickup.findViewById(R.id.children_panel);
		assertEquals(2, children.getChildCount());
		// Send stays disabled until an action and a child are chosen, which the next two clicks
		// do.
		assertFalse(pickup.findViewById(R.id.pickup_available_send_button).isEnabled());

		pickup.findViewById(R.id.pickup).performClick();
		// Picks the second of the two children shown.
		children.getChildAt(1).performClick();
		pickup.findViewById(R.id.pickup_available_send_button).performClick();
		// The send queues a service; running it delivers the record, and the screen finishes.
		runStartedServices();
		assertTrue(pickup.isFinishing());
		List<Map<String, Object>> records = server.getList("pickups");
		// The new record is appended at the end of the server's list, and its childId of 126
		// matches the child chosen.
		Map<String, Object> record = records.get(records.size() - 1);
		assertEquals(126, record.get("childId"));
		assertEquals("Picking", record.get("action"));

		// Pull to refresh brings the new record to the top of Pick-ups.
		((PickupsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onRefresh();
		runStartedServices();
		ListView list = (ListView) main.findViewById(R.id.list);
		// The server-assigned childTrackingId of the new record is matched with the list's first
		// row, which shows the newest-first order.
		assertEquals(record.get("childTrackingId"), ((PickUpEntity) list.getAdapter().getItem(0)).childTrackingId);
		// The stand-in lives for the whole class: the other tests see its seed records only.
		records.remove(record);
	}

	/**
	 * Opened outside any region, the check-in screen shows Bluetooth and nursery as off. A retry
	 * after entry sends a user with no photo to the profile, and a result returned with a photo
	 * reveals the children.
	 */
	@Test
	public void checkInScreenOutsideRegionThenWithoutPhoto() throws Exception {
		Map<String, Object> user = server.getContact(501);
		// put returns the previous photo, which is kept so it can be restored for the class's
		// other tests.
		Object photo = user.put("img", null);
		try {
			List<Region> regions = registerWithBeacons();
			// Built without an intent and before any region report, so the screen starts in its
			// unavailable state.
			PickupActivity pickup = Robolectric.buildActivity(PickupActivity.class).setup().get();
			assertEquals(View.VISIBLE, pickup.findViewById(R.id.pickup_unavailable_view).getVisibility());
			assertEquals(View.GONE, pickup.findViewById(R.id.pickup_available_view).getVisibility());
			assertEquals(pickup.getString(R.string.bluetooth_off), ((TextView) pickup.findViewById(R.id.bluetooth_text_view)).getText().toString());
			assertEquals(pickup.getString(R.string.nursery_off), ((TextView) pickup.findViewById(R.id.nursery_text_view)).getText().toString());

			// Retry once inside: a user without a profile photo is sent to edit the profile first.
			report(true, regions.get(0));
			pickup.findViewById(R.id.pickup_unavailable_retry_button).performClick();
			assertEquals(View.VISIBLE, pickup.findViewById(R.id.pickup_edit_profile_view).getVisibility());
			pickup.findViewById(R.id.pickup_edit_profile_button).performClick();
			Intent edit = shadowOf(pickup).getNextStartedActivity();
			assertEquals(ProfileActivity.class.getName(), edit.getComponent().getClassName());
			assertEquals(501, edit.getIntExtra("EXTRA_CONTACT_ID", 0));

			// Back with a photo, the refreshed details show the children.
			user.put("img", photo);
			// Returning RESULT_OK for the profile intent makes the screen fetch its details again,
			// and running the started services completes that fetch.
			shadowOf(pickup).receiveResult(edit, android.app.Activity.RESULT_OK, null);
			runStartedServices();
			assertEquals(View.VISIBLE, pickup.findViewById(R.id.pickup_available_view).getVisibility());
		} finally {
			// Restores the photo even when an assertion fails, because the server data outlives
			// this test.
			user.put("img", photo);
		}
	}
}
