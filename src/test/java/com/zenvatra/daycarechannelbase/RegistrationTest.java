/*
 * Drives RegistrationActivity through phone entry, code request and registration against the test
 * server. Helpers pick a country in the picker dialog, press whichever of Next or Resend is shown
 * and run the service it starts. They then fill in the code, tick the terms and run the
 * registration service. Tests read the outcome from the latest dialog, AppSettings and the server.
 * The activity field is set at the top of each test, and every helper reads views from it.
 */
package com.zenvatra.daycarechannelbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvatra.daycarechannelbase.registration.RegistrationActivity;
import com.zenvatra.dcetoiledunord.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class RegistrationTest extends AppTestCase {

	/**
	 * Screen under test; button() and text() look views up in it, so it must be built before they
	 * are used.
	 */
	private RegistrationActivity activity;

	@Test
	public void newUserRegistersFromStartupAndMainOpensWithCredentials() throws Exception {
		// The screens' connectivity probe pings an outside host, out of reach here: no network while they
		// start, then online.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Only created, not resumed; the intent it starts next is used to build the registration
		// screen.
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).create().get();
		Intent next = shadowOf(startup).getNextStartedActivity();
		activity = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
		String phone = server.getUserPhoneNumber();
		// The tests strip the first three characters as the country code, which holds only for a
		// +33 number.
		assertTrue(phone.startsWith("+33"));

		assertFalse(button(R.id.phone_number_next_button).isEnabled());
		// The regex groups the nine digits left as 1-2-2-2-2, so 612345678 becomes "6 12 34 56
		// 78", showing that spaced input is accepted.
		enterNumber("France", phone.substring(3).replaceAll("(\\d)(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)", "$1 $2 $3 $4 $5"));
		assertEquals("+33", text(R.id.country_code_text_view).getText().toString());
		requestCode();
		// The stored number is the full international form, without the spaces typed.
		assertEquals(phone, AppSettings.getInstance().getPhoneNumber());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.verification_container).getVisibility());
		// After the code request, Next is hidden and Resend shown, so any later requestCode call
		// presses Resend.
		assertEquals(View.GONE, button(R.id.phone_number_next_button).getVisibility());
		assertEquals(View.VISIBLE, button(R.id.phone_number_resend_button).getVisibility());

		// Empty fields keep the buttons off.
		text(R.id.phone_number_edit_txt).setText("");
		assertFalse(button(R.id.phone_number_resend_button).isEnabled());
		// Restoring the number turns Resend back on.
		text(R.id.phone_number_edit_txt).setText(phone.substring(3));
		assertTrue(button(R.id.phone_number_resend_button).isEnabled());
		((CheckBox) activity.findViewById(R.id.terms_conditions_checkbox)).setChecked(true);
		// With the terms ticked but no code, Register stays off, so an empty code alone is enough
		// to disable it.
		text(R.id.verification_number_edit_txt).setText("");
		assertFalse(button(R.id.registration_button).isEnabled());

		register(server.getVerificationCode(phone));
		AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.str_thank_you_registering), shadowOf(thanks).getMessage().toString());
		// Nothing is started until the thank-you dialog is dismissed.
		assertNull(shadowOf(activity).getNextStartedActivity());
		thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// MainActivity is opened with EXTRA_REFRESH, so it syncs right away.
		assertTrue(main.getBooleanExtra("EXTRA_REFRESH", false));
		assertTrue(server.isTokenValid(AppSettings.getInstance().getAuthToken()));
		// Registration stores two child entities in the local database.
		assertEquals(2, DaycareApplication.getDataManager().getChildEntityDao().countOf());

		// The main screen's refresh syncs with the stored credentials.
		launchMain(main);
		runStartedServices();
		// A non-empty feeds response time shows that a feeds sync with the stored token got its
		// response.
		assertFalse(AppSettings.getInstance().getFeedsResponseTime().isEmpty());
	}

	@Test
	public void wrongCodeShowsTheServersMessage() throws Exception {
		activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		String phone = server.getUserPhoneNumber();
		enterNumber("France", phone.substring(3));
		requestCode();
		String code = server.getVerificationCode(phone);
		// Picks whichever of 1111 and 2222 is not the real code, so the code sent is always wrong.
		register(code.equals("1111") ? "2222" : "1111");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The message text comes from the server's error response, not from resources.
		assertEquals("The verification code is not valid.", shadowOf(dialog).getMessage().toString());
		assertEquals(activity.getString(R.string.dialog_ok_button), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// A failed registration stores neither an account id nor a token.
		assertTrue(AppSettings.getInstance().getAccountId().isEmpty());
		assertNull(AppSettings.getInstance().getAuthToken());

		// Essentials that name no service URL end the wait with the error dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		text(R.id.verification_number_edit_txt).setText(code);
		button(R.id.registration_button).performClick();
		// The latest dialog after the click is the progress dialog shown while registration runs.
		Dialog progress = ShadowDialog.getLatestDialog();
		// Instead of running the service, the test sends result 5 with an empty EXTRA_URL straight
		// to the receiver the service was started with.
		Bundle essentials = new Bundle();
		essentials.putString("EXTRA_URL", "");
		((ResultReceiver) shadowOf(app()).getNextStartedService().getParcelableExtra("EXTRA_RECEIVER")).send(5, essentials);
		idle();
		// The progress dialog is closed, and the generic error dialog takes its place.
		assertFalse(progress.isShowing());
		assertEquals(activity.getString(R.string.dialog_error_message), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void numberRegisteredElsewhereRegistersWhenForced() throws Exception {
		activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		// The seed's father is registered on another device.
		String phone = (String) server.getContact(502).get("pn");
		// Registers the same number on another device first; element 1 of the result is that
		// device's token, which is checked at the end.
		String[] other = server.registerDevice(phone);
		enterNumber("France", phone.substring(3));
		requestCode();
		register(server.getVerificationCode(phone));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The server refuses while the number is in use elsewhere, and nothing is stored.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("another device"));
		assertTrue(AppSettings.getInstance().getAccountId().isEmpty());

		Button force = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.dialog_force_register), force.getText().toString());
		// The positive button forces the registration. idle lets the click start its service,
		// which runStartedServices then runs.
		force.performClick();
		idle();
		runStartedServices();
		AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.str_thank_you_registering), shadowOf(thanks).getMessage().toString());
		assertTrue(server.isTokenValid(AppSettings.getInstance().getAuthToken()));
		// Forcing leaves the other device's token invalid.
		assertFalse(server.isTokenValid(other[1]));
		// The user id is that of contact 502, the owner of the number.
		assertEquals("502", AppSettings.getInstance().getUserId());
	}

	/** Picks the country in the picker by its name, then types the number. */
	private void enterNumber(String country, String number) {
		// Opening the picker shows a dialog fragment, which is found by its tag.
		text(R.id.select_country_text_view).performClick();
		idle();
		DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(CountryPicker.COUNTRY_PICKER_TAG);
		ListView list = ((AlertDialog) picker.getDialog()).getListView();
		int position = 0;
		// Rows read as a name followed by " ("; matching that suffix keeps a longer name with the
		// same start from being taken.
		while (!list.getAdapter().getItem(position).toString().startsWith(country + " (")) {
			position++;
		}
		// Clicks by position with no view; the picker closes and writes the name into the country
		// field, as the assertion checks.
		list.performItemClick(null, position, 0);
		idle();
		assertEquals(country, text(R.id.select_country_text_view).getText().toString());
		text(R.id.phone_number_edit_txt).setText(number);
	}

	/**
	 * Presses Next on the first request and Resend afterward, whichever is visible, and expects
	 * exactly one service to be started and run.
	 */
	private void requestCode() throws Exception {
		Button next = button(button(R.id.phone_number_next_button).getVisibility() == View.VISIBLE
				? R.id.phone_number_next_button : R.id.phone_number_resend_button);
		assertTrue(next.isEnabled());
		next.performClick();
		assertEquals(1, runStartedServices());
	}

	/** Types the code, ticks the terms and runs what Register starts. */
	private void register(String code) throws Exception {
		text(R.id.verification_number_edit_txt).setText(code);
		CheckBox terms = (CheckBox) activity.findViewById(R.id.terms_conditions_checkbox);
		// Unticking first proves that Register depends on the terms box even with a code typed.
		terms.setChecked(false);
		assertFalse(button(R.id.registration_button).isEnabled());
		assertTrue(terms.getText().toString().contains("terms and conditions"));
		terms.setChecked(true);
		assertTrue(button(R.id.registration_button).isEnabled());
		button(R.id.registration_button).performClick();
		// Runs the registration service so its result is in place when this helper returns.
		runStartedServices();
	}

	private Button button(int id) {
		return (Button) activity.findViewById(id);
	}

	private TextView text(int id) {
		return (TextView) activity.findViewById(id);
	}
}
