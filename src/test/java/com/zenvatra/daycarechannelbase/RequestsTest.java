/*
 * Exercises the Requests section (menu 2): the pending and completed tabs, row details, jumping to
 * a tab from a feed id, and reminders set through RequestReminderActivity. Each test opens the
 * section through openRequests, which registers and runs exactly one sync. The reminder helpers
 * walk the date and time dialogs, and requestAlarm finds the alarm whose pending intent targets
 * RequestAlarm, so other alarms are ignored. The server's seeded requests decide the labels and
 * ids asserted.
 */
package com.zenvatra.daycarechannelbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.data.RequestEntity;
import com.zenvatra.daycarechannelbase.request.RequestDetailsActivity;
import com.zenvatra.daycarechannelbase.request.RequestReminderActivity;
import com.zenvatra.daycarechannelbase.util.RequestAlarm;
import com.zenvatra.dcetoiledunord.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Requests section (2): lists, details, reminder alarm, against the stand-in's seeded requests. */
public class RequestsTest extends AppTestCase {

	@Test
	public void refreshListsPendingAndCompletedRequestsInTheirTabs() throws Exception {
		MainActivity main = openRequests();
		assertEquals(main.getString(R.string.menu_requests), main.getSupportActionBar().getTitle());
		ListView list = (ListView) main.findViewById(R.id.list);
		// The pending tab shows two labels in this order, and the completed tab replaces the same
		// list's content.
		assertEquals(List.of("Diapers", "Sunscreen"), labels(list));
		main.findViewById(R.id.completed).performClick();
		assertEquals(List.of("Spare clothes", "Wipes"), labels(list));

		// A row opens its details with its child's picture.
		list.getAdapter().getView(0, null, list).performClick();
		Intent details = shadowOf(main).getNextStartedActivity();
		// The first pending row belongs to child 126, and its details panel shows that single
		// child.
		assertEquals(126, details.getIntExtra("EXTRA_CHILD_ID", -1));
		RequestDetailsActivity screen = Robolectric.buildActivity(RequestDetailsActivity.class, details).setup().get();
		assertEquals(1, ((ViewGroup) screen.findViewById(R.id.children_panel)).getChildCount());

		// A feed tap (server requestId of a completed request) opens the section on that tab.
		main.findViewById(R.id.pending).performClick();
		main.onSelectionChanged(2, false, 404, true);
		idle();
		// The section found 404 among the completed requests and checked that tab.
		assertTrue(((RadioButton) main.findViewById(R.id.completed)).isChecked());
		assertEquals(List.of("Spare clothes", "Wipes"), labels((ListView) main.findViewById(R.id.list)));
	}

	@Test
	public void futureReminderSchedulesAlarmWhoseFiringNotifiesAndClearsIt() throws Exception {
		MainActivity main = openRequests();
		// Builds tomorrow at exactly 9:30:00.000. The pickers set no seconds, so the stored time
		// and the alarm trigger can be compared for equality.
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_MONTH, 1);
		when.set(Calendar.HOUR_OF_DAY, 9);
		when.set(Calendar.MINUTE, 30);
		when.set(Calendar.SECOND, 0);
		when.set(Calendar.MILLISECOND, 0);
		RequestReminderActivity reminder = setReminder(main, 0, when);
		assertTrue(reminder.isFinishing());
		// The first of getRequests(false) is the request behind row 0 here.
		RequestEntity diapers = DAOManager.getRequests(false).get(0);
		assertTrue(diapers.isReminderSet);
		assertEquals(when.getTime(), diapers.reminderTime);

		// The daycare edits the request; after a refresh the reminder set again carries the new text.
		Map<String, Object> onServer = server.getList("requests").get(0);
		onServer.put("comments", "Size 5, please.");
		// A newer modifyDate makes the refresh take the edited comments.
		onServer.put("modifyDate", System.currentTimeMillis());
		((RequestsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onRefresh();
		assertEquals(1, runStartedServices());
		// Setting the reminder again after the refresh makes the alarm carry the edited text.
		setReminder(main, 0, when);

		ShadowAlarmManager alarms = alarms();
		// Found by its RequestAlarm target; its trigger must equal the millisecond value chosen.
		ShadowAlarmManager.ScheduledAlarm alarm = requestAlarm(alarms);
		assertEquals(when.getTimeInMillis(), alarm.getTriggerAtMs());
		// Firing sends the alarm's pending intent, and idle lets the receiver post its
		// notification.
		alarms.fireAlarm(alarm);
		idle();

		List<Notification> posted = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Diapers", shadowOf(posted.get(0)).getContentTitle());
		// The title is the request's label, and the text is the comments as edited on the server.
		assertEquals("Size 5, please.", shadowOf(posted.get(0)).getContentText());
		// Firing also clears the reminder flag.
		assertFalse(DAOManager.getRequests(false).get(0).isReminderSet);
		// Its tap opens the requests section.
		MainActivity opened = startMain(shadowOf(posted.get(0).contentIntent).getSavedIntent());
		assertTrue(opened.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RequestsFragment);
	}

	@Test
	public void pastReminderIsRefusedWithDialogAndClearingCancelsAlarm() throws Exception {
		MainActivity main = openRequests();
		Calendar when = Calendar.getInstance();
		// Yesterday at the current time, so Set must refuse it.
		when.add(Calendar.DAY_OF_MONTH, -1);
		RequestReminderActivity reminder = setReminder(main, 0, when);
		// The refused screen stays open and shows the dialog.
		assertFalse(reminder.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.reminder_in_past_dialog_message), shadowOf(dialog).getMessage().toString());
		assertFalse(DAOManager.getRequests(false).get(0).isReminderSet);
		assertNull(requestAlarm(alarms()));

		// Two days after yesterday is tomorrow, so this reminder is accepted.
		when.add(Calendar.DAY_OF_MONTH, 2);
		setReminder(main, 0, when);
		assertNotNull(requestAlarm(alarms()));
		reminder = openReminder(main, 0);
		// With a reminder set, tapping reminder_on clears it, closes the screen and cancels the
		// alarm.
		reminder.findViewById(R.id.reminder_on).performClick();
		assertTrue(reminder.isFinishing());
		assertNull(requestAlarm(alarms()));
		assertFalse(DAOManager.getRequests(false).get(0).isReminderSet);
	}

	/** Opens the reminder of the pending row, picks the date and time through the dialogs, and taps Set. */
	private static RequestReminderActivity setReminder(MainActivity main, int row, Calendar when) throws Exception {
		RequestReminderActivity reminder = openReminder(main, row);
		((View) reminder.findViewById(R.id.reminder_date_text_top).getParent()).performClick();
		idle();
		// Clicking the row that holds the date label opens the picker, which is the latest dialog
		// after idle.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar and updateDate both count months from zero, so the values pass through
		// unchanged.
		date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((View) reminder.findViewById(R.id.reminder_time_text_top).getParent()).performClick();
		idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Set is a menu action, clicked only after both dialogs have been confirmed.
		shadowOf(reminder).clickMenuItem(R.id.action_set);
		return reminder;
	}

	private static RequestReminderActivity openReminder(MainActivity main, int row) {
		ListView list = (ListView) main.findViewById(R.id.list);
		// share_view on the row opens the reminder; a click on the row itself opens the details
		// instead.
		list.getAdapter().getView(row, null, list).findViewById(R.id.share_view).performClick();
		return Robolectric.buildActivity(RequestReminderActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	private static ShadowAlarmManager.ScheduledAlarm requestAlarm(ShadowAlarmManager alarms) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Matches the component of the alarm's saved intent. It returns null when no request
			// alarm is scheduled, which the past-reminder test relies on.
			if (RequestAlarm.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				return alarm;
			}
		}
		return null;
	}

	private static List<String> labels(ListView list) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds each row view to read its label, so the labels follow the adapter's order
			// rather than what is on screen.
			labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.top_label)).getText().toString());
		}
		return labels;
	}

	/** Registers, opens the section as a notification does (with a refresh) and runs the sync it starts. */
	private static MainActivity openRequests() throws Exception {
		register();
		// EXTRA_REFRESH makes the start queue a sync, and the assertion below requires exactly one
		// service to run.
		MainActivity main = startMain(new Intent(app(), MainActivity.class).putExtra("EXTRA_MENU", 2).putExtra("EXTRA_REFRESH", true));
		assertEquals(1, runStartedServices());
		return main;
	}

}
