/*
 * Drives the Schedules section of MainActivity through its views. openSchedules registers and
 * opens the section, showWeekday steps the title to a wanted weekday with the right arrow, and
 * rows turns every adapter row into a "time  description" string so a whole day compares as one
 * list. The tests check three things: rows come out in start-time order even when the server's
 * list is reversed, a day without entries shows the empty view, and tapping another child in the
 * children panel swaps in that child's class schedule.
 */
package com.zenvatra.daycarechannelbase;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvatra.dcetoiledunord.R;

import org.junit.Test;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class SchedulesTest extends AppTestCase {

	/** Opens Schedules as the drawer does (no refresh asked) on a fresh registration. */
	static MainActivity openSchedules() throws Exception {
		register();
		// The activity starts on menu section 12. Its started services run before the helper
		// returns, so tests read the list only after those services finish.
		MainActivity main = startMain(new Intent(app(), MainActivity.class).putExtra("EXTRA_MENU", 12));
		runStartedServices();
		return main;
	}

	static void showWeekday(MainActivity main, int weekday) {
		// getWeekdays is indexed by Calendar's DAY_OF_WEEK (1 = Sunday), so Calendar.MONDAY picks
		// the locale's name for Monday.
		String name = DateFormatSymbols.getInstance().getWeekdays()[weekday];
		// Presses the right arrow at most seven times, which covers a week, stopping once the
		// title shows the wanted name. If the name never appears, the assert after the loop fails.
		for (int i = 0; i < 7 && !name.equals(((TextView) main.findViewById(R.id.title)).getText().toString()); i++) {
			main.findViewById(R.id.right_image).performClick();
		}
		assertEquals(name, ((TextView) main.findViewById(R.id.title)).getText().toString());
	}

	/** The rows shown, as "time  description". */
	static List<String> rows(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing no recycled view makes getView build a fresh row for every position, whether
			// or not the ListView has laid it out.
			View row = list.getAdapter().getView(i, null, list);
			// Narrow no-break spaces (U+202F), which some locales' time formats put before AM/PM,
			// become plain spaces so the expected strings can use ordinary spaces.
			rows.add((((TextView) row.findViewById(R.id.schedule_item_time)).getText() + "  "
					+ ((TextView) row.findViewById(R.id.schedule_item_description)).getText()).replace('\u202f', ' '));
		}
		return rows;
	}

	@Test
	public void childWeekdayShowsStandInEntriesInTimeOrder() throws Exception {
		// The stand-in answers in reverse: the order shown is the app's.
		Collections.reverse(server.getList("classSchedules"));
		MainActivity main = openSchedules();
		assertEquals(main.getString(R.string.menu_schedules), main.getSupportActionBar().getTitle());
		// It opens on today, for the first child (Hugo, class Bumblebees).
		assertEquals(DateFormatSymbols.getInstance().getWeekdays()[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)],
				((TextView) main.findViewById(R.id.title)).getText().toString());

		showWeekday(main, Calendar.MONDAY);
		assertEquals(Arrays.asList("8:00 AM – 9:30 AM  Welcome and free play", "9:30 AM – 10:00 AM  Morning snack",
				"10:00 AM – 11:30 AM  Nap", "11:45 AM – 12:30 PM  Lunch", "1:00 PM – 3:00 PM  Nap", "3:15 PM – 4:00 PM  Outdoor play"), rows(main));
		ListView list = (ListView) main.findViewById(R.id.list);
		View first = list.getAdapter().getView(0, null, list).findViewById(R.id.schedule_item_layout);
		// Casting to ColorDrawable means the row background must be a solid colour; any other
		// drawable type makes this test throw instead of fail.
		assertEquals(Color.parseColor("#8BC34A"), ((ColorDrawable) first.getBackground()).getColor());
		// The empty view stays hidden while rows are present; the Sunday check below expects the
		// reverse.
		assertEquals(View.GONE, main.findViewById(R.id.empty_view).getVisibility());

		// A day without entries shows an empty list.
		showWeekday(main, Calendar.SUNDAY);
		assertEquals(0, rows(main).size());
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());
	}

	@Test
	public void switchingChildSwitchesClass() throws Exception {
		MainActivity main = openSchedules();
		showWeekday(main, Calendar.WEDNESDAY);
		// The first child's Wednesday has six rows, so getting four rows after the tap proves the
		// list really changed.
		assertEquals(6, rows(main).size());

		// Louise is in the Ladybirds, whose Wednesday is shorter.
		((LinearLayout) main.findViewById(R.id.children_panel)).getChildAt(1).performClick();
		assertEquals(Arrays.asList("8:00 AM – 9:00 AM  Welcome and free play", "9:00 AM – 9:30 AM  Morning snack",
				"9:30 AM – 11:00 AM  Music and stories", "11:30 AM – 12:30 PM  Lunch"), rows(main));
	}
}
