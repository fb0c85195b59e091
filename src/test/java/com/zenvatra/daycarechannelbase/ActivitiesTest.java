/*
 * Drives the activities section of MainActivity against DaycareServer. Each test registers, opens
 * the section with a refresh and runs the resulting sync. It then works the rows directly through
 * the list's adapter and checks the server's records after runStartedServices has sent each
 * change. Rows are found by activity name and child id, so no test depends on the order of the
 * list.
 */
package com.zenvatra.daycarechannelbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenvatra.daycarechannelbase.activity.ActivityDetailActivity;
import com.zenvatra.daycarechannelbase.data.ActivityChildEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.util.MySwitch;
import com.zenvatra.dcetoiledunord.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Activities section (6) against the stand-in's seeded activities of children 126 and 127. */
public class ActivitiesTest extends AppTestCase {

	@Test
	public void joiningChangesStatusOnServerAndInList() throws Exception {
		MainActivity main = openActivities();
		ListView list = (ListView) main.findViewById(R.id.list);
		int swimming = position(list, "Swimming pool", 126);
		View row = list.getAdapter().getView(swimming, null, list);
		assertEquals("7", ((TextView) row.findViewById(R.id.days_to_join_label_value)).getText().toString());
		assertEquals("9", ((TextView) row.findViewById(R.id.days_to_go_label_value)).getText().toString());
		((MySwitch) row.findViewById(R.id.switch_joining)).performClick();
		// Exactly one service starts from the switch; running it here changes both the server and
		// the local data before the checks.
		assertEquals(1, runStartedServices());

		assertEquals("ISATTENDING", server.getActivityStatus(302, 126));
		// The other child's link to the same activity stays PENDING, so joining acts per child.
		assertEquals("PENDING", server.getActivityStatus(302, 127));
		// The position is looked up again after the sync rather than reusing swimming, so the
		// check holds even if the refreshed adapter orders rows differently.
		row = list.getAdapter().getView(position(list, "Swimming pool", 126), null, list);
		assertTrue(((MySwitch) row.findViewById(R.id.switch_joining)).isChecked());
	}

	@Test
	public void recycledRowJoinsNothingAndClosedRegistrationExplains() throws Exception {
		MainActivity main = openActivities();
		ListView list = (ListView) main.findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		// A row of a pending link reused for an attending one: its switch turns on without joining anything.
		View row = adapter.getView(position(list, "Trip to the farm", 126), null, list);
		// Binds child 127's link into the row first built for child 126; the asserts below require
		// that no service starts and that 126's status stays PENDING.
		adapter.getView(position(list, "Trip to the farm", 127), row, list);
		assertNull(shadowOf(app()).getNextStartedService());
		assertEquals("PENDING", server.getActivityStatus(301, 126));

		row = adapter.getView(position(list, "Puppet show", 127), null, list);
		// For Puppet show of child 127 the overlay must be visible, and a tap on it must give the
		// registration-date toast and start nothing.
		View overlay = row.findViewById(R.id.switch_joining_overlay);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		overlay.performClick();
		assertEquals(main.getString(R.string.str_registration_date_surpassed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void ratingIsStoredOnServerAndLocally() throws Exception {
		MainActivity main = openActivities();
		// The previous button swaps the list to HistoryActivityAdapter, whose rows carry a rating
		// bar.
		main.findViewById(R.id.previous).performClick();
		ListView list = (ListView) main.findViewById(R.id.list);
		assertTrue(list.getAdapter() instanceof HistoryActivityAdapter);
		View row = list.getAdapter().getView(position(list, "Painting workshop", 126), null, list);
		((RatingBar) row.findViewById(R.id.rating_bar)).setRating(5);
		// setRating fires the bar's listener, which must start exactly one service; running it
		// sends the rating to the server.
		assertEquals(1, runStartedServices());

		assertEquals(5, server.getRating(305, 126));
		int workshop = position(list, "Painting workshop", 126);
		// The adapter's item must hold the new rating too, so a freshly built row shows 5 stars.
		assertEquals(5, ((ActivityChildEntity) list.getAdapter().getItem(workshop)).rating);
		row = list.getAdapter().getView(workshop, null, list);
		assertEquals(5f, ((RatingBar) row.findViewById(R.id.rating_bar)).getRating(), 0f);
	}

	@Test
	public void rowOpensDetailsOfThatActivityAndFeedTapOpensItsTab() throws Exception {
		MainActivity main = openActivities();
		ListView list = (ListView) main.findViewById(R.id.list);
		list.getAdapter().getView(position(list, "Trip to the farm", 127), null, list).performClick();
		// The details screen is built from the intent the row click started, so it checks what
		// that intent carries.
		ActivityDetailActivity details = Robolectric.buildActivity(ActivityDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("Trip to the farm", ((TextView) details.findViewById(R.id.activity_name)).getText().toString());
		assertEquals("8.5", ((TextView) details.findViewById(R.id.activity_fee_value)).getText().toString());
		assertEquals(AppSettings.getInstance().getFeeLabel(), ((TextView) details.findViewById(R.id.activity_fee_label)).getText().toString());
		assertEquals("7 / 12", ((TextView) details.findViewById(R.id.activity_places_value)).getText().toString());
		shadowOf(details).clickMenuItem(R.id.action_done);
		assertTrue(details.isFinishing());

		// A feed tap passes the server activityId: the Zoo is past, so the history tab opens.
		main.onSelectionChanged(6, false, 306, true);
		// Runs whatever the selection change posted to the main looper, before the tab and the
		// adapter are checked.
		idle();
		assertTrue(((RadioButton) main.findViewById(R.id.previous)).isChecked());
		assertTrue(((ListView) main.findViewById(R.id.list)).getAdapter() instanceof HistoryActivityAdapter);
	}

	/**
	 * Gives the adapter index of the row for that activity name and child id. A missing row fails
	 * with an AssertionError naming both, rather than returning -1.
	 */
	private static int position(ListView list, String name, int childId) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			ActivityChildEntity item = (ActivityChildEntity) adapter.getItem(i);
			if (item.activity.name.equals(name) && item.child.childId == childId) {
				return i;
			}
		}
		throw new AssertionError(name + " of child " + childId + " not listed");
	}

	/** Registers, opens the section as a notification does (with a refresh) and runs the sync it starts. */
	private static MainActivity openActivities() throws Exception {
		register();
		MainActivity main = startMain(new Intent(app(), MainActivity.class).putExtra("EXTRA_MENU", 6).putExtra("EXTRA_REFRESH", true));
		// Only the sync service should run; afterwards the database must hold upcoming child
		// activities, or the tests would find no rows.
		assertEquals(1, runStartedServices());
		assertTrue(DAOManager.getUpcomingChildActivities().size() > 0);
		return main;
	}

}
