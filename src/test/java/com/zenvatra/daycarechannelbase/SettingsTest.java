/*
 * Exercises the Settings section of MainActivity and the screens it opens: profile editing with a
 * photo, birth date and name validation, PIN request and removal, the activities reminder with its
 * daily alarm and notification, and the device reset. Each test registers, drives views and
 * dialogs through Robolectric shadows, then runs the services the screens started. It checks both
 * the state the server recorded and what the app shows or stores. openSettings fills the main and
 * contacts fields, and every test except the validation one calls it first.
 */
package com.zenvatra.daycarechannelbase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.registration.RegistrationActivity;
import com.zenvatra.daycarechannelbase.service.ActivitiesService;
import com.zenvatra.daycarechannelbase.settings.ProfileActivity;
import com.zenvatra.daycarechannelbase.settings.RemindersActivity;
import com.zenvatra.daycarechannelbase.util.RemindersReceiver;
import com.zenvatra.dcetoiledunord.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsTest extends AppTestCase {

	/**
	 * Set by openSettings; stays null in the test that opens ProfileActivity directly.
	 */
	private MainActivity main;
	private LinearLayout contacts;

	/** Registers and opens Settings (section 10) on the main screen, as a notification or the drawer does. */
	private void openSettings() throws Exception {
		register();
		// Section 10 opens Settings, as the title assert that follows confirms.
		main = startMain(new Intent(app(), MainActivity.class).putExtra("EXTRA_MENU", 10));
		assertEquals("Settings", main.getSupportActionBar().getTitle());
		contacts = (LinearLayout) main.findViewById(R.id.contacts_panel);
	}

	private String name(int row) {
		// Reads the name shown in one row of the contacts panel, which holds a row per contact in
		// display order.
		return ((TextView) contacts.getChildAt(row).findViewById(R.id.contact_name)).getText().toString();
	}

	/**
	 * Clicks the positive button of the most recent dialog, then idles so its click handler and
	 * any work it posted run before the test continues.
	 */
	private static void positive() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void profileEditWithPhotoReachesServerAndListRedraws() throws Exception {
		openSettings();
		assertEquals(List.of("Claire Martin", "Julien Martin", "Nadia Benali"), List.of(name(0), name(1), name(2)));
		contacts.getChildAt(0).performClick();
		// Tapping row 0 starts ProfileActivity for a result. The test builds that activity from
		// the same intent, so it receives exactly the extras the row passed.
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(501, open.getIntExtra("EXTRA_CONTACT_ID", -1));
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
		idle();
		((EditText) profile.findViewById(R.id.first_name_edit_txt)).setText("Claire-Anne");
		((Spinner) profile.findViewById(R.id.birth_day_spinner)).setSelection(29);
		((Spinner) profile.findViewById(R.id.birth_month_spinner)).setSelection(2);
		((EditText) profile.findViewById(R.id.birth_year_edit_txt)).setText("1988");
		// The photo button must start an ACTION_GET_CONTENT picker; the test then feeds back the
		// picker's result itself.
		profile.findViewById(R.id.edit_image_btn).performClick();
		Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File photo = new File(app().getCacheDir(), "photo.jpg");
		byte[] bytes = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3};
		Files.write(photo.toPath(), bytes);
		// Returns the cache file as the picked content, through a file: Uri.
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		shadowOf(profile).clickMenuItem(R.id.action_done);

		// Nothing reaches the server before these services run, so every server check comes after
		// this line.
		assertEquals(2, runStartedServices()); // EditProfileService, then UploadImageService
		assertTrue(profile.isFinishing());
		// The uploaded file must reach the server byte for byte.
		assertArrayEquals(bytes, server.getLastUpload());
		Map<String, Object> sent = server.getContact(501);
		// The server keeps contacts under short keys: f is the first name, and bd, bm and by are
		// the birth day, month and year.
		assertEquals("Claire-Anne", sent.get("f"));
		// Spinner positions 29 and 2 are expected to arrive as day 29 and month 2, so position
		// equals value on both spinners.
		assertEquals(List.of(29, 2, 1988), List.of(sent.get("bd"), sent.get("bm"), sent.get("by")));

		// Hands MainActivity the profile's OK result together with the original request intent;
		// this starts the refresh counted on the next line.
		shadowOf(main).receiveResult(open, Activity.RESULT_OK, null);
		assertEquals(1, runStartedServices()); // RegistrationDetailsService
		// The redrawn row joins the new first name to the unchanged last name.
		assertEquals("Claire-Anne Martin", name(0));
		// The server stores a relative image link; the stored user must hold the full URL that
		// AppUtils.getFullUrl builds from it.
		assertEquals(AppUtils.getFullUrl((String) sent.get("img")), DAOManager.getUser().fullImageUrl());
		assertEquals(29, DAOManager.getUser().birthDay);
	}

	@Test
	public void impossibleDateOrEmptyNameIsRefusedAndNothingSent() throws Exception {
		register();
		// Copied before any edit, so the equality check at the end proves the server's contact was
		// never changed.
		Map<String, Object> stored = new HashMap<>(server.getContact(501));
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
				new Intent(app(), ProfileActivity.class).putExtra("EXTRA_CONTACT_ID", 501)).setup().get();
		idle();
		((Spinner) profile.findViewById(R.id.birth_day_spinner)).setSelection(31);
		((Spinner) profile.findViewById(R.id.birth_month_spinner)).setSelection(2);
		((EditText) profile.findViewById(R.id.birth_year_edit_txt)).setText("1990");
		// Day 31 of month 2 never exists, so Done must show the birth date toast.
		shadowOf(profile).clickMenuItem(R.id.action_done);
		assertEquals(profile.getString(R.string.birth_date_error), ShadowToast.getTextOfLatestToast());

		((Spinner) profile.findViewById(R.id.birth_day_spinner)).setSelection(29);
		((EditText) profile.findViewById(R.id.birth_year_edit_txt)).setText("1991"); // not a leap year
		// Clears the recorded toasts so the next assert sees the toast from the second Done, not
		// the one left from the first.
		ShadowToast.reset();
		// 29 February 1991 is refused because 1991 is not divisible by 4.
		shadowOf(profile).clickMenuItem(R.id.action_done);
		assertEquals(profile.getString(R.string.birth_date_error), ShadowToast.getTextOfLatestToast());

		((Spinner) profile.findViewById(R.id.birth_day_spinner)).setSelection(28);
		EditText first = (EditText) profile.findViewById(R.id.first_name_edit_txt);
		// With a valid date (28 February) the only fault left is the empty first name, which is
		// reported as the field's error rather than as a toast.
		first.setText("");
		shadowOf(profile).clickMenuItem(R.id.action_done);
		assertEquals(profile.getString(R.string.empty_field_error), first.getError().toString());

		// None of the three refusals may start a service, close the screen, or change the server's
		// contact.
		assertNull(shadowOf(app()).getNextStartedService());
		assertFalse(profile.isFinishing());
		assertEquals(stored, server.getContact(501));
	}

	@Test
	public void pinRequestShowsServerPinAndRemovalRedraws() throws Exception {
		openSettings();
		// Row 0 hides the PIN request button; row 2, contact 503, shows it.
		assertEquals(View.GONE, contacts.getChildAt(0).findViewById(R.id.request_pin_button).getVisibility());
		contacts.getChildAt(2).findViewById(R.id.request_pin_button).performClick();
		assertEquals(1, runStartedServices());
		// The dialog must show the PIN the server issued for contact 503, read back from the
		// server.
		String pin = server.getPin(503);
		assertNotNull(pin);
		assertEquals("PIN: " + pin, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		contacts.getChildAt(2).findViewById(R.id.remove_pin_button).performClick();
		assertEquals(2, runStartedServices()); // RemovePINService, then RegistrationDetailsService
		assertNull(server.getPin(503));
		// The redraw still lists three rows: removing a PIN leaves the contact in place.
		assertEquals(3, contacts.getChildCount());
	}

	@Test
	public void activitiesReminderAlarmPostsDueActivities() throws Exception {
		openSettings();
		// Fetches activities first, so the alarm has stored activities to remind about when it
		// fires.
		call(new Intent(app(), ActivitiesService.class));
		main.findViewById(R.id.reminders_button).performClick();
		// Builds RemindersActivity from the intent the reminders button started.
		RemindersActivity reminders = Robolectric.buildActivity(RemindersActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((CompoundButton) reminders.findViewById(R.id.reminder_activities_switch)).setChecked(true);
		reminders.findViewById(R.id.reminder_activities).performClick();
		// Choosing 2 days and confirming must store 2 as reminder days for kind 0 and show that
		// count in the row's text.
		AlertDialog days = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((RadioButton) days.findViewById(R.id.remind_2_days)).setChecked(true);
		positive();
		assertEquals(2, AppSettings.getInstance().getReminderDays(0));
		assertEquals(String.format(reminders.getString(R.string.str_reminder_before), 2),
				((TextView) reminders.findViewById(R.id.reminder_activities_text)).getText().toString());

		// This very minute, already past today.
		Calendar tomorrow = Calendar.getInstance();
		// Keeps the current hour and minute but moves one day on. A time already past today should
		// first fire tomorrow at that minute, with seconds and milliseconds at zero as the trigger
		// check expects.
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow.set(Calendar.SECOND, 0);
		tomorrow.set(Calendar.MILLISECOND, 0);
		reminders.findViewById(R.id.reminder_time).performClick();
		TimePicker picker = (TimePicker) ShadowAlertDialog.getLatestDialog().findViewById(R.id.dialog_time_picker);
		// setCurrentHour takes a 24-hour value, which matches HOUR_OF_DAY.
		picker.setCurrentHour(tomorrow.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(tomorrow.get(Calendar.MINUTE));
		positive();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		List<ShadowAlarmManager.ScheduledAlarm> daily = new ArrayList<>();
		// Keeps only alarms whose PendingIntent targets RemindersReceiver, so alarms aimed at
		// other components do not count.
		for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
			if (shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName().equals(RemindersReceiver.class.getName())) {
				daily.add(scheduled);
			}
		}
		assertEquals(1, daily.size());
		ShadowAlarmManager.ScheduledAlarm alarm = daily.get(0);
		// The alarm must repeat every INTERVAL_DAY and first fire at the minute computed above.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertEquals(tomorrow.getTimeInMillis(), alarm.getTriggerAtMs());

		// Fires the alarm at once; idle then lets the receiver post its notifications.
		alarms.fireAlarm(alarm);
		idle();
		List<String> posted = new ArrayList<>();
		for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			// Each notification becomes "title: text", so the whole set compares as one list.
			posted.add(shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
		}
		// Puppet show (in 2 days) is attended; the farm trip (in 5 days, sign-up in 3) is beyond 2 days.
		assertEquals(List.of("Few more days to go!: Puppet show"), posted);
	}

	@Test
	public void resetWipesEverythingAndOpensRegistration() throws Exception {
		openSettings();
		// Kept so the test can ask the server afterwards whether it still accepts this token.
		String token = AppSettings.getInstance().getAuthToken();
		main.findViewById(R.id.reset_button).performClick();
		positive();
		assertEquals(1, runStartedServices());
		// After the reset the server must refuse the old token. The main screen must finish and
		// open RegistrationActivity, and the stored tokens, contacts and children must all be
		// gone.
		assertFalse(server.isTokenValid(token));
		assertTrue(main.isFinishing());
		assertEquals(RegistrationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull(AppSettings.getInstance().getAuthToken());
		assertNull(AppSettings.getInstance().getUserToken());
		assertTrue(DAOManager.getOtherContacts().isEmpty());
		assertTrue(DAOManager.getChildren().isEmpty());
	}
}
