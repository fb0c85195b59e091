/*
 * Tests the Nutrition section's month calendar: which days are highlighted, which meals the day
 * list shows, paging between months through a cache, and refresh and failure handling. Expected
 * data is fetched from the same server through ApiClient, so the screen is compared against the
 * server's answer for that month rather than against fixed values. Day cells are found by walking
 * the calendar's view tree and reading their drawable state. Cache entries are keyed by year and
 * one-based month.
 */
package com.zenvatra.daycarechannelbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.timessquare.CalendarCellView;
import com.zenvatra.dcetoiledunord.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class NutritionTest extends AppTestCase {

	@Test
	public void monthShowsMealDaysAndTodaysThenTappedDaysMeals() throws Exception {
		register();
		// Section 7 opens Nutrition, as the title check confirms.
		MainActivity main = open(7);
		assertEquals("Nutrition", main.getSupportActionBar().getTitle().toString());
		Calendar month = Calendar.getInstance();
		TreeMap<Integer, List<String>> meals = serverMeals(month);
		assertFalse(meals.isEmpty());
		assertEquals(meals.keySet(), highlighted(main));
		int today = month.get(Calendar.DAY_OF_MONTH);
		// Today's meals are listed on entry, or an empty list when today has no meals.
		assertEquals(meals.containsKey(today) ? meals.get(today) : new ArrayList<String>(), rows(main));
		// A highlighted day shows the selector's highlight colour.
		int other = meals.firstKey() != today ? meals.firstKey() : meals.lastKey();
		// getCurrent picks the drawable for the cell's present state from its state-list
		// background.
		assertEquals(0xFFFFCC80, ((ColorDrawable) cell(main, other).getBackground().getCurrent()).getColor());

		cell(main, other).performClick();
		idle();
		assertEquals(meals.get(other), rows(main));
	}

	@Test
	public void pagingFetchesAnotherMonthAndComesBackFromTheCache() throws Exception {
		register();
		MainActivity main = open(7);
		Calendar month = Calendar.getInstance();
		TreeMap<Integer, List<String>> meals = serverMeals(month);
		// The earliest meal day of the month becomes the chosen day that must survive paging.
		int chosen = meals.firstKey();
		cell(main, chosen).performClick();
		idle();

		// The next month holds neither today nor the chosen day: it is fetched, shown and cached.
		main.findViewById(R.id.next_month).performClick();
		assertEquals(1, runStartedServices());
		// Calendar.add rolls December into January of the next year, and key and serverMeals
		// follow that.
		month.add(Calendar.MONTH, 1);
		assertEquals(serverMeals(month).keySet(), highlighted(main));
		// Opening the month stored it under its key, which the way back relies on.
		assertNotNull(CacheManager.read(key(month)));

		main.findViewById(R.id.previous_month).performClick();
		// No service starts, so the month came from the cache filled when it was first opened.
		assertEquals(0, runStartedServices());
		month.add(Calendar.MONTH, -1);
		assertEquals(meals.keySet(), highlighted(main));
		// The chosen day is selected again and its meals listed.
		assertTrue(cell(main, chosen).isSelected());
		assertEquals(meals.get(chosen), rows(main));
	}

	@Test
	public void refreshFetchesTheMonthAgainAndAFailureShowsTheErrorDialog() throws Exception {
		register();
		MainActivity main = open(7);
		Calendar month = Calendar.getInstance();
		// An empty cached month would highlight no days, so the checks below prove the refresh
		// fetched and replaced it.
		CacheManager.write("[]", key(month));
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		assertEquals(1, runStartedServices());
		assertEquals(serverMeals(month).keySet(), highlighted(main));
		assertFalse("[]".equals(CacheManager.read(key(month))));

		// Pointing the app at an address that fails makes the next fetch end in the error dialog.
		AppSettings.getInstance().setServiceUrl("http://127.0.0.1:1/");
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		runStartedServices();
		assertEquals(main.getString(R.string.dialog_error_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the failure, the calendar still shows the last good data.
		assertEquals(serverMeals(month).keySet(), highlighted(main));
	}

	/** Opens MainActivity on the section as a notification does, and runs the fetches it starts. */
	static MainActivity open(int menuId) throws Exception {
		// setup takes the activity through create, start and resume, so the fetches it starts are
		// queued before they are run.
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app(), MainActivity.class).putExtra("EXTRA_MENU", menuId)).setup().get();
		runStartedServices();
		return main;
	}

	/** The month's meals by day, as the server hands them to any client. */
	private static TreeMap<Integer, List<String>> serverMeals(Calendar month) throws Exception {
		String url = AppSettings.getInstance().getServiceUrl();
		// The app's URL is saved and restored around the call, because a test may have pointed it
		// elsewhere, while the expected data must always come from the server.
		AppSettings.getInstance().setServiceUrl(server.getBaseUrl());
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> days = (List<Map<String, Object>>) ApiClient.getInstance()
				.getNutrition(month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1).getBody().get("dailyMeals");
		AppSettings.getInstance().setServiceUrl(url);
		TreeMap<Integer, List<String>> meals = new TreeMap<>();
		for (Map<String, Object> day : days) {
			Calendar date = Calendar.getInstance();
			date.setTime(AppUtils.parseDate((String) day.get("date")));
			@SuppressWarnings("unchecked")
			List<String> names = (List<String>) day.get("meals");
			// Only the day of month is kept, so the map's keys match the day numbers printed on
			// the cells.
			meals.put(date.get(Calendar.DAY_OF_MONTH), names);
		}
		return meals;
	}

	private static String key(Calendar month) {
		// Calendar.MONTH is zero-based, so January gives 1 here, matching the month number the app
		// uses in its key.
		return "NUTRITION_CALENDAR_" + month.get(Calendar.YEAR) + "_" + (month.get(Calendar.MONTH) + 1);
	}

	/** The shown month's days whose cell is drawn highlighted. */
	static TreeSet<Integer> highlighted(MainActivity main) {
		// Idling first applies pending updates, so the drawable states reflect the latest data.
		idle();
		TreeSet<Integer> days = new TreeSet<>();
		int state = com.squareup.timessquare.R.attr.tsquare_state_highlighted;
		for (CalendarCellView cell : cells(main.findViewById(R.id.calendar_view), new ArrayList<CalendarCellView>())) {
			for (int s : cell.getDrawableState()) {
				// isCurrentMonth skips neighbouring months' days shown in the grid, which would
				// repeat day numbers.
				if (s == state && cell.isCurrentMonth()) {
					days.add(Integer.valueOf(cell.getDayOfMonthTextView().getText().toString()));
				}
			}
		}
		return days;
	}

	static CalendarCellView cell(MainActivity main, int day) {
		idle();
		for (CalendarCellView cell : cells(main.findViewById(R.id.calendar_view), new ArrayList<CalendarCellView>())) {
			if (cell.isCurrentMonth() && cell.getDayOfMonthTextView().getText().toString().equals(String.valueOf(day))) {
				return cell;
			}
		}
		// Fails the test at once instead of returning null to a click.
		throw new AssertionError("no cell for day " + day);
	}

	/**
	 * Depth-first walk that adds every CalendarCellView to out and returns it, so callers can loop
	 * over the result directly.
	 */
	private static List<CalendarCellView> cells(View view, List<CalendarCellView> out) {
		if (view instanceof CalendarCellView) {
			out.add((CalendarCellView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				cells(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}

	/** The texts of the day list's rows. */
	static List<String> rows(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row of the day list is itself a TextView.
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return rows;
	}
}
