/*
 * Tests the attendance section, menu 5, against DaycareServer's absences, vacations and
 * subscriptions. It builds the expected calendar from the server's own records. It then compares
 * that with the highlighted days and with the rows listed for a tapped day. The UI helpers open,
 * cell, highlighted and rows come from NutritionTest. The tests walk this month and the next for
 * every child, report an absence and take it back, and check the error dialog when the server
 * cannot be reached.
 */
package com.zenvatra.daycarechannelbase;

import static com.zenvatra.daycarechannelbase.NutritionTest.cell;
import static com.zenvatra.daycarechannelbase.NutritionTest.highlighted;
import static com.zenvatra.daycarechannelbase.NutritionTest.open;
import static com.zenvatra.daycarechannelbase.NutritionTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.Button;

import com.zenvatra.daycarechannelbase.data.ChildEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.dcetoiledunord.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class AttendanceTest extends AppTestCase {

	@Test
	public void monthsShowEachChildsAbsencesAndTheVacations() throws Exception {
		// Cleared first, so the assert below shows that opening the section marks attendance as
		// read.
		AppSettings.getInstance().setAttendanceRead(false);
		register();
		MainActivity main = open(5);
		assertEquals("Attendance", main.getSupportActionBar().getTitle().toString());
		assertTrue(AppSettings.getInstance().isAttendanceRead());
		List<ChildEntity> children = DAOManager.getChildren();
		ViewGroup panel = (ViewGroup) main.findViewById(R.id.children_panel);
		assertEquals(children.size(), panel.getChildCount());
		Calendar month = Calendar.getInstance();
		// Before any thumbnail is tapped, the calendar shows the first child returned by
		// DAOManager.getChildren.
		assertEquals(expected(month, children.get(0).childId), highlighted(main));

		// This month and the next one (fetched when paged to) hold the stand-in's coming vacations.
		int vacationsShown = 0;
		for (int page = 0; page < 2; page++) {
			// Tapped from last to first, so the first child's tap is a switch back from another
			// child, not a repeat.
			for (int i = children.size() - 1; i >= 0; i--) {
				panel.getChildAt(i).performClick();
				assertEquals(expected(month, children.get(i).childId), highlighted(main));
				assertEquals(expectedTimes(month, children.get(i).childId), timesShown(main, month));
			}
			for (Map<String, Object> vacation : server.getList("vacations")) {
				// dayIn gives 0 for a vacation outside the shown month, so only this month's
				// vacations are tapped.
				int day = dayIn(month, vacation.get("vacationDate"));
				if (day > 0) {
					cell(main, day).performClick();
					assertTrue(rows(main).contains(main.getString(R.string.str_vacation, vacation.get("reason"))));
					vacationsShown++;
				}
			}
			main.findViewById(R.id.next_month).performClick();
			// Paging must fetch the new month through exactly one service; the local calendar then
			// moves with it.
			assertEquals(1, runStartedServices());
			month.add(Calendar.MONTH, 1);
		}
		assertTrue(vacationsShown > 0);
	}

	@Test
	public void reportingAnAbsenceReachesTheServerAndShowsAfterTheRefetch() throws Exception {
		register();
		MainActivity main = open(5);
		int childId = DAOManager.getChildren().get(0).childId;
		Calendar month = Calendar.getInstance();
		TreeSet<Integer> marked = expected(month, childId);
		// The first day of the month with no absence or vacation for the child, so reporting it is
		// a real change.
		int day = 1;
		while (marked.contains(day)) {
			day++;
		}
		month.set(Calendar.DAY_OF_MONTH, day);
		String date = AppUtils.formatDate(month.getTime());
		Button button = (Button) main.findViewById(R.id.absence_button);

		cell(main, day).performClick();
		List<String> expectedTimes = rows(main);
		assertEquals(main.getString(R.string.str_report_absent), button.getText().toString());
		button.performClick();
		// The absence, then the month fetched again.
		assertEquals(2, runStartedServices());
		assertTrue(server.isAbsent(childId, date));
		// The day is now marked, and its rows gain the absent entry after the ones it showed
		// before.
		assertTrue(highlighted(main).contains(day));
		List<String> absent = new ArrayList<>(expectedTimes);
		absent.add(main.getString(R.string.str_absent));
		assertEquals(absent, rows(main));
		assertEquals(main.getString(R.string.str_report_present), button.getText().toString());

		// Pressing again on the same day reports presence; the month must come back to its first
		// marks and rows.
		button.performClick();
		assertEquals(2, runStartedServices());
		assertFalse(server.isAbsent(childId, date));
		assertEquals(marked, highlighted(main));
		assertEquals(expectedTimes, rows(main));
	}

	@Test
	public void aFailedFetchShowsTheErrorDialog() throws Exception {
		register();
		MainActivity main = open(5);
		// Nothing listens on loopback port 1, so the fetch started by refresh fails and the error
		// dialog must appear.
		AppSettings.getInstance().setServiceUrl("http://127.0.0.1:1/");
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		runStartedServices();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(main.getString(R.string.dialog_error_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The month's days with an absence of the child or a vacation, from the server's records. */
	private static TreeSet<Integer> expected(Calendar month, int childId) throws Exception {
		TreeSet<Integer> days = new TreeSet<>();
		// Absences count only for the given child; vacations count for every child.
		for (Map<String, Object> absence : server.getList("childAbsences")) {
			if (((Number) absence.get("childId")).intValue() == childId && dayIn(month, absence.get("childAbsenceDate")) > 0) {
				days.add(dayIn(month, absence.get("childAbsenceDate")));
			}
		}
		for (Map<String, Object> vacation : server.getList("vacations")) {
			if (dayIn(month, vacation.get("vacationDate")) > 0) {
				days.add(dayIn(month, vacation.get("vacationDate")));
			}
		}
		return days;
	}

	/**
	 * By the server's subscription id, the month's days that show its times: the chosen child's
	 * subscription on its weekdays within its period, the daycare open.
	 */
	private static Map<Object, TreeSet<Integer>> expectedTimes(Calendar month, int childId) throws Exception {
		// Indexed by Calendar.DAY_OF_WEEK minus 1, with Sunday as 1: a Monday reads the
		// subscription's "m" field.
		String[] weekdays = {"s", "m", "t", "w", "th", "f", "sat"};
		Map<Object, TreeSet<Integer>> days = new HashMap<>();
		// With childId -1, this holds the vacation days plus absences of any record whose childId
		// is -1.
		TreeSet<Integer> closed = expected(month, -1);
		for (Map<String, Object> subscription : server.getList("childSubscriptions")) {
			Calendar day = (Calendar) month.clone();
			for (int d = 1; d <= month.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
				day.set(Calendar.DAY_OF_MONTH, d);
				// Formatting and then parsing drops the time of day, so the start and end checks
				// compare dates only.
				Date date = AppUtils.parseDate(AppUtils.formatDate(day.getTime()));
				// Example: for this child, a subscription with "w" true that spans the month gives
				// every Wednesday that is not a vacation.
				if (((Number) subscription.get("childId")).intValue() == childId && !closed.contains(d)
						&& (Boolean) subscription.get(weekdays[day.get(Calendar.DAY_OF_WEEK) - 1])
						&& !date.before(AppUtils.parseDate((String) subscription.get("startDate")))
						&& !date.after(AppUtils.parseDate((String) subscription.get("endDate")))) {
					// Grouped by childSubscriptionId, so two subscriptions of one child are
					// checked apart.
					days.computeIfAbsent(subscription.get("childSubscriptionId"), id -> new TreeSet<>()).add(d);
				}
			}
		}
		return days;
	}

	/** By the server's subscription id, the days of the month shown whose rows give its times. */
	private static Map<Object, TreeSet<Integer>> timesShown(MainActivity main, Calendar month) throws Exception {
		Map<Object, TreeSet<Integer>> days = new HashMap<>();
		for (int d = 1; d <= month.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
			cell(main, d).performClick();
			for (Map<String, Object> subscription : server.getList("childSubscriptions")) {
				// A day counts for a subscription when a row equals str_expected built from that
				// subscription's check-in and check-out times.
				if (rows(main).contains(main.getString(R.string.str_expected, subscription.get("checkInTime"), subscription.get("checkOutTime")))) {
					days.computeIfAbsent(subscription.get("childSubscriptionId"), id -> new TreeSet<>()).add(d);
				}
			}
		}
		return days;
	}

	/** The day of month of a "dd-MM-yyyy" date in the given month, else 0. */
	private static int dayIn(Calendar month, Object date) throws Exception {
		Calendar day = Calendar.getInstance();
		day.setTime(AppUtils.parseDate((String) date));
		// Only the year and the month are compared with the shown month; any other date gives 0.
		boolean same = day.get(Calendar.YEAR) == month.get(Calendar.YEAR) && day.get(Calendar.MONTH) == month.get(Calendar.MONTH);
		return same ? day.get(Calendar.DAY_OF_MONTH) : 0;
	}
}
