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

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class AttendanceTest extends AppTestCase {

	@Test
	public void monthsShowEachChildsAbsencesAndTheVacations() throws Exception {
		AppSettings.getInstance().setAttendanceRead(false);
		register();
		MainActivity main = open(5);
		assertEquals("Attendance", main.getSupportActionBar().getTitle().toString());
		assertTrue(AppSettings.getInstance().isAttendanceRead());
		List<ChildEntity> children = DAOManager.getChildren();
		ViewGroup panel = (ViewGroup) main.findViewById(R.id.children_panel);
		assertEquals(children.size(), panel.getChildCount());
		Calendar month = Calendar.getInstance();
		assertEquals(expected(month, children.get(0).childId), highlighted(main));

		// This month and the next one (fetched when paged to) hold the stand-in's coming vacations.
		int vacationsShown = 0;
		for (int page = 0; page < 2; page++) {
			for (int i = children.size() - 1; i >= 0; i--) {
				panel.getChildAt(i).performClick();
				assertEquals(expected(month, children.get(i).childId), highlighted(main));
			}
			for (Map<String, Object> vacation : server.getList("vacations")) {
				int day = dayIn(month, vacation.get("vacationDate"));
				if (day > 0) {
					cell(main, day).performClick();
					assertTrue(rows(main).contains(main.getString(R.string.str_vacation, vacation.get("reason"))));
					vacationsShown++;
				}
			}
			main.findViewById(R.id.next_month).performClick();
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
		int day = 1;
		while (marked.contains(day)) {
			day++;
		}
		month.set(Calendar.DAY_OF_MONTH, day);
		String date = AppUtils.formatDate(month.getTime());
		Button button = (Button) main.findViewById(R.id.absence_button);

		cell(main, day).performClick();
		assertEquals(main.getString(R.string.str_report_absent), button.getText().toString());
		button.performClick();
		// The absence, then the month fetched again.
		assertEquals(2, runStartedServices());
		assertTrue(server.isAbsent(childId, date));
		assertTrue(highlighted(main).contains(day));
		assertEquals(Arrays.asList(main.getString(R.string.str_absence, "")), rows(main));
		assertEquals(main.getString(R.string.str_report_present), button.getText().toString());

		button.performClick();
		assertEquals(2, runStartedServices());
		assertFalse(server.isAbsent(childId, date));
		assertEquals(marked, highlighted(main));
		assertTrue(rows(main).isEmpty());
	}

	@Test
	public void aFailedFetchShowsTheErrorDialog() throws Exception {
		register();
		MainActivity main = open(5);
		AppSettings.getInstance().setServiceUrl("http://127.0.0.1:1/");
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		runStartedServices();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(main.getString(R.string.dialog_error_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The month's days with an absence of the child or a vacation, from the server's records. */
	private static TreeSet<Integer> expected(Calendar month, int childId) throws Exception {
		TreeSet<Integer> days = new TreeSet<>();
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

	/** The day of month of a "dd-MM-yyyy" date in the given month, else 0. */
	private static int dayIn(Calendar month, Object date) throws Exception {
		Calendar day = Calendar.getInstance();
		day.setTime(AppUtils.parseDate((String) date));
		boolean same = day.get(Calendar.YEAR) == month.get(Calendar.YEAR) && day.get(Calendar.MONTH) == month.get(Calendar.MONTH);
		return same ? day.get(Calendar.DAY_OF_MONTH) : 0;
	}
}
