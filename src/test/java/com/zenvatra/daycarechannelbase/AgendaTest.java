/*
 * Checks the agenda section of MainActivity, which shows one child's daily form for one day in a
 * WebView, against the forms DaycareServer holds. The helpers take the expected body straight from
 * the server's dailyForms list. They take what is shown from the WebView's last
 * loadDataWithBaseURL call and from the title. The tests cover the default child and day,
 * switching child by thumbnail, stepping back a day with the fetch it starts, the empty state,
 * menu refresh, and a feed tap onto a form changed on the server.
 */
package com.zenvatra.daycarechannelbase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvatra.daycarechannelbase.data.ChildEntity;
import com.zenvatra.daycarechannelbase.data.DailyFormEntity;
import com.zenvatra.daycarechannelbase.service.DailyFormService;
import com.zenvatra.dcetoiledunord.R;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class AgendaTest extends AppTestCase {

	/**
	 * Set by open, so tests can still reach the activity's menu and fragments afterwards.
	 */
	private MainActivity main;

	/** MainActivity as launched (outside-host probe skipped); the services it started are run. */
	private View open(Intent intent) throws Exception {
		register();
		main = startMain(intent);
		runStartedServices();
		// Returns the view of whatever fragment sits in content_frame: the agenda for menu 1, the
		// feeds for an intent without a menu extra.
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	/**
	 * Today moved by offset days with the current time of day kept; callers compare only formatted
	 * dates.
	 */
	private static Date day(int offset) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, offset);
		return calendar.getTime();
	}

	/** The stand-in's form body for a child and day. */
	private static String body(int childId, Date date) {
		for (Map<String, Object> form : server.getList("dailyForms")) {
			// Matches on child id and on date text formatted by AppUtils.formatDate. Returns null
			// when the server has no form for that child and day.
			if (((Number) form.get("childId")).intValue() == childId && AppUtils.formatDate(date).equals(form.get("date"))) {
				return (String) form.get("body");
			}
		}
		return null;
	}

	private static String shownForm(View agenda) {
		return shadowOf((WebView) agenda.findViewById(R.id.agenda_web_view)).getLastLoadDataWithBaseURL().data;
	}

	private static String title(View agenda) {
		return ((TextView) agenda.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void formOfChildAndDayFromServerShowsAndThumbnailSwitchesChild() throws Exception {
		View agenda = open(new Intent(app(), MainActivity.class).putExtra("EXTRA_MENU", 1));
		assertEquals(AppUtils.formatTitleDate(day(0)), title(agenda));
		// With no choice made, the agenda shows child 127's form for today.
		assertEquals(body(127, day(0)), shownForm(agenda));

		ViewGroup thumbnails = (ViewGroup) agenda.findViewById(R.id.children_panel);
		// The second thumbnail must be child 126; clicking it starts a fetch, which is run next.
		View louise = thumbnails.getChildAt(1);
		assertEquals(126, ((ChildEntity) louise.getTag()).childId);
		louise.performClick();
		runStartedServices();
		assertEquals(body(126, day(0)), shownForm(agenda));
		// The chosen thumbnail is fully opaque and the others drop to half alpha.
		assertEquals(1f, louise.getAlpha(), 0f);
		assertEquals(0.5f, thumbnails.getChildAt(0).getAlpha(), 0f);
	}

	@Test
	public void steppingToDayWithoutFormShowsEmptyStateAndRefreshFetchesAgain() throws Exception {
		View agenda = open(new Intent(app(), MainActivity.class).putExtra("EXTRA_MENU", 1));
		View empty = agenda.findViewById(R.id.empty_view);
		agenda.findViewById(R.id.left_image).performClick();
		// The left arrow steps one day back; the DailyFormService intent is checked for that date
		// and child 127 before it runs.
		Intent fetch = shadowOf(app()).peekNextStartedService();
		assertEquals(DailyFormService.class.getName(), fetch.getComponent().getClassName());
		assertEquals(AppUtils.formatDate(day(-1)), fetch.getStringExtra("EXTRA_DATE"));
		assertEquals(127, fetch.getIntExtra("EXTRA_CHILD_ID", 0));
		runStartedServices();
		assertEquals(body(127, day(-1)), shownForm(agenda));
		assertEquals(View.GONE, empty.getVisibility());

		agenda.findViewById(R.id.left_image).performClick();
		runStartedServices();
		assertEquals(AppUtils.formatTitleDate(day(-2)), title(agenda));
		// Two days back, the title moves but the empty view is shown, because the fetch gave no
		// form.
		assertEquals(View.VISIBLE, empty.getVisibility());

		shadowOf(main).clickMenuItem(R.id.action_refresh);
		// Refresh asks again for the day on screen, not for today.
		assertEquals(AppUtils.formatDate(day(-2)), shadowOf(app()).getNextStartedService().getStringExtra("EXTRA_DATE"));
	}

	@Test
	public void feedDailyFormTapOpensThatChildsFormForThatDay() throws Exception {
		// Every form was read, so the agenda is not flagged (a flagged section is always rebuilt).
		for (Map<String, Object> form : server.getList("dailyForms")) {
			form.put("isRead", true);
		}
		View feeds = open(new Intent(app(), MainActivity.class));
		ListView list = (ListView) feeds.findViewById(R.id.list);
		// The feed reads its rows from the database in the background.
		for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
			Thread.sleep(50);
			idle();
		}
		int row = -1;
		// Finds child 126's form from two days back by comparing formatted dates, so the time of
		// day does not matter.
		for (int i = 0; i < list.getAdapter().getCount() && row < 0; i++) {
			Object data = ((FeedItem) list.getAdapter().getItem(i)).data;
			if (data instanceof DailyFormEntity && ((DailyFormEntity) data).child.childId == 126
					&& AppUtils.formatDate(day(-2)).equals(AppUtils.formatDate(((DailyFormEntity) data).date))) {
				row = i;
			}
		}
		// This form changed on the server since the feed synced it: the tap's refresh fetches it again.
		for (Map<String, Object> form : server.getList("dailyForms")) {
			if (((Number) form.get("childId")).intValue() == 126 && AppUtils.formatDate(day(-2)).equals(form.get("date"))) {
				form.put("body", "<p>Nap moved to 13:00</p>");
			}
		}
		list.getAdapter().getView(row, null, list).performClick();
		idle();
		runStartedServices();
		Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertEquals(AgendaFragment.class, shown.getClass());
		assertEquals(AppUtils.formatTitleDate(day(-2)), title(shown.getView()));
		// The edited body appears, which proves the tap fetched the form again instead of showing
		// the copy the feed synced.
		assertEquals("<p>Nap moved to 13:00</p>", shownForm(shown.getView()));
	}
}
