/*
 * Tests MainActivity's navigation drawer and how it swaps sections in the content frame. The tests
 * cover the title and logo, which sections the settings leave out, the unread flag after a sync,
 * the back stack built by onSelectionChanged, and the intent a notification carries. AsyncTasks go
 * to a paused executor, so each test decides when they run. The static helpers take the activity
 * as an argument and keep no state. They open the drawer through the home button, tap rows and
 * read rows back from the adapter. settle is called between steps so the looper and the drawer's
 * slide have finished before anything is checked.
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
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.pickup.PickupActivity;
import com.zenvatra.daycarechannelbase.service.RequestsService;
import com.zenvatra.dcetoiledunord.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainScreenTest extends AppTestCase {

	/**
	 * Replaced before every test; overrideExecutor routes each AsyncTask to it, so nothing queued
	 * runs until runAll.
	 */
	private PausedExecutorService tasks;

	/** MainActivity's AsyncTasks (logo, push registration) run only when a test runs them. */
	@Before
	public void holdTasks() {
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	@Test
	public void showsDaycareTitleLogoAndEnabledSectionsAndATapOpensOne() throws Exception {
		register();
		MainActivity main = startMain(new Intent(app(), MainActivity.class));
		// Running the held tasks lets the logo task finish before the action bar background is
		// inspected.
		tasks.runAll();
		idle();

		assertEquals("Little Stars Daycare", main.getSupportActionBar().getTitle());
		View bar = main.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
		// The container keeps its background in the private field mBackground, read through
		// reflection; a BitmapDrawable there means the logo was applied.
		Field logo = bar.getClass().getDeclaredField("mBackground");
		logo.setAccessible(true);
		assertTrue(logo.get(bar) instanceof BitmapDrawable);
		assertEquals("[News, Agenda, Requests, Messages, Media, Attendance, Activities, Nutrition, Regulations, Schedules,"
				+ " Pick-ups, Invoices, Settings]", rows(main).toString());
		assertTrue(shown(main) instanceof FeedsFragment);

		tapRow(main, "Activities");
		assertTrue(shown(main) instanceof ActivitiesFragment);
		assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
		assertEquals("Activities", main.getSupportActionBar().getTitle());
		// The checked row's item id is compared rather than its position, so the check does not
		// depend on which rows are present.
		assertEquals(6, drawer(main).getAdapter().getItemId(drawer(main).getCheckedItemPosition()));
	}

	@Test
	public void disabledSectionsAreLeftOutAndTheirLinksOpenNews() throws Exception {
		register();
		// These two settings remove Requests and Invoices from the drawer, as the shorter list
		// below shows.
		AppSettings.getInstance().setRequestsEnabled(false);
		AppSettings.getInstance().setFrameworkId(0);
		// EXTRA_MENU 2 names Requests, which is now disabled, so the activity falls back to the
		// news feed and still passes EXTRA_REFRESH to it.
		MainActivity main = startMain(new Intent(app(), MainActivity.class).putExtra("EXTRA_MENU", 2));
		assertEquals("[News, Agenda, Messages, Media, Attendance, Activities, Nutrition, Regulations, Schedules,"
				+ " Pick-ups, Settings]", rows(main).toString());
		assertTrue(shown(main) instanceof FeedsFragment);
		assertTrue(shown(main).getArguments().getBoolean("EXTRA_REFRESH"));
	}

	@Test
	public void syncedUnreadItemFlagsItsRowAndOpeningTheSectionClearsIt() throws Exception {
		register();
		MainActivity main = startMain(new Intent(app(), MainActivity.class));
		// Position 2 is the Requests row; nothing unread exists before the sync.
		assertFalse(flagShown(main, 2));

		// call runs RequestsService directly, and its sync leaves unread requests that flag the
		// row.
		call(new Intent(app(), RequestsService.class));
		settle(main);
		assertTrue(flagShown(main, 2));

		tapRow(main, "Requests");
		assertTrue(shown(main) instanceof RequestsFragment);
		// The section marks its items read on a thread of its own, which then asks for a redraw.
		for (int i = 0; i < 50 && flagShown(main, 2); i++) {
			// Up to 50 rounds of 50 ms, about 2.5 s, ending as soon as the flag clears.
			Thread.sleep(50);
			settle(main);
		}
		assertFalse(DAOManager.hasUnreadRequests());
		assertFalse(flagShown(main, 2));
	}

	@Test
	public void sectionOpenedByMenuIdStacksAndADrawerPeekKeepsIt() throws Exception {
		register();
		MainActivity main = startMain(new Intent(app(), MainActivity.class));
		tapRow(main, "Requests");

		// Section 6 is opened with 42 passed to the fragment as EXTRA_ACTION_ID, and it goes on
		// the back stack above Requests, as the back press later proves.
		main.onSelectionChanged(6, false, 42, true);
		settle(main);
		assertTrue(shown(main) instanceof ActivitiesFragment);
		assertEquals(42, shown(main).getArguments().getInt("EXTRA_ACTION_ID"));
		assertEquals(6, drawer(main).getAdapter().getItemId(drawer(main).getCheckedItemPosition()));

		// Opening and closing the drawer without a tap must not reopen the last tapped section.
		DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		layout.openDrawer(GravityCompat.START);
		settle(main);
		layout.closeDrawer(GravityCompat.START);
		settle(main);
		assertTrue(shown(main) instanceof ActivitiesFragment);

		// Back pops Activities, and the drawer's checked row follows it back to Requests' id 2.
		main.onBackPressed();
		settle(main);
		assertTrue(shown(main) instanceof RequestsFragment);
		assertEquals(2, drawer(main).getAdapter().getItemId(drawer(main).getCheckedItemPosition()));
	}

	@Test
	public void notificationIntentOpensItsSectionAndExtraActivity() throws Exception {
		register();
		// Notification id 77 is the key later used to fetch and cancel it; section 5 and
		// PickupActivity come back as the Attendance section and the next started activity.
		NotificationHelper.showNotification(app(), 77, "Absence noted", "", 5, true, PickupActivity.class);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(77);
		// The saved intent is what a tap on the notification would deliver, so the activity is
		// started with it directly.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();

		MainActivity main = startMain(tap);
		assertTrue(shown(main) instanceof AttendanceFragment);
		assertTrue(shown(main).getArguments().getBoolean("EXTRA_REFRESH"));
		assertEquals(5, drawer(main).getAdapter().getItemId(drawer(main).getCheckedItemPosition()));
		assertEquals(PickupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		NotificationHelper.cancelNotification(app(), 77);
		// Cancelling id 77 leaves no notification posted.
		assertEquals(0, shadowOf(manager).size());
	}
	/** Runs the main looper and the drawer's slide animation, which the framework drives from its draw pass. */
	static void settle(MainActivity main) {
		DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// 60 frames of 16 ms, about 960 ms, long enough for an open or close slide to end;
		// computeScroll is called by hand each frame because no draw pass runs here.
		for (int i = 0; i < 60; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			layout.computeScroll();
		}
	}

	/** Opens the drawer with the home button and taps the row with this title, as a user does. */
	static void tapRow(MainActivity main, String title) {
		// The home button toggles the drawer; the assertion after settle makes sure it ended open
		// before a row is tapped.
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settle(main);
		assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
		List<String> rows = rows(main);
		// rows appends "*" to a flagged title, so both forms are looked up; if neither exists,
		// indexOf gives -1.
		int position = rows.contains(title) ? rows.indexOf(title) : rows.indexOf(title + "*");
		ListView drawer = drawer(main);
		// The row view, its position and the adapter's item id are passed as the list itself would
		// pass them on a real tap.
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, drawer.getAdapter().getItemId(position));
		settle(main);
	}

	static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static ListView drawer(MainActivity main) {
		return (ListView) main.findViewById(R.id.left_drawer);
	}

	/** Whether the drawer row on screen at this position shows its unread flag. */
	static boolean flagShown(MainActivity main, int position) {
		ListView drawer = drawer(main);
		// getChildAt counts only rows on screen, so the adapter position is shifted by the first
		// visible position; a row scrolled out of view yields null here.
		return drawer.getChildAt(position - drawer.getFirstVisiblePosition()).findViewById(R.id.drawer_item_flag).getVisibility() == View.VISIBLE;
	}

	/** The drawer rows' titles as the adapter draws them, each followed by "*" when its unread flag shows. */
	static List<String> rows(MainActivity main) {
		ListView drawer = drawer(main);
		ListAdapter adapter = drawer.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows built from a null convertView show the flag as the adapter computes it now,
			// unlike flagShown, which reads the views on screen.
			View row = adapter.getView(i, null, drawer);
			rows.add(((TextView) row.findViewById(R.id.drawer_item_text)).getText()
					+ (row.findViewById(R.id.drawer_item_flag).getVisibility() == View.VISIBLE ? "*" : ""));
		}
		return rows;
	}
}
