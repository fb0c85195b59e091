/*
 * Lists the main user and the other contacts as rows, and runs the account services behind their
 * buttons. Every service start goes through serviceIntent, which opens a blocking progress dialog
 * and attaches a fresh receiver. Each reply therefore arrives in onResult, which dismisses the
 * dialog and branches on the result code. A profile saved with RESULT_OK, or a removed PIN, starts
 * RegistrationDetailsService, whose reply redraws the rows. A reset wipes local state and restarts
 * registration, and the rows are rebuilt from DAOManager on every resume.
 */
package com.zenvatra.daycarechannelbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvatra.daycarechannelbase.data.ContactEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.registration.RegistrationActivity;
import com.zenvatra.daycarechannelbase.service.RegistrationDetailsService;
import com.zenvatra.daycarechannelbase.service.RemovePINService;
import com.zenvatra.daycarechannelbase.service.RequestPINService;
import com.zenvatra.daycarechannelbase.service.ResetDeviceService;
import com.zenvatra.daycarechannelbase.service.ServiceResultReceiver;
import com.zenvatra.daycarechannelbase.settings.ProfileActivity;
import com.zenvatra.daycarechannelbase.settings.RemindersActivity;
import com.zenvatra.dcetoiledunord.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the main user and the other contacts (each opens its profile, and may request or remove
 * a PIN), and offers adding a contact, the reminders and resetting the device. After a profile
 * change or a removed PIN the registration details are fetched again and the list redraws.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener, ServiceResultReceiver.ResultListener {

	private static final String TAG = SettingsFragment.class.getSimpleName();

	/**
	 * Request code for ProfileActivity; onActivityResult acts only on this code together with
	 * RESULT_OK.
	 */
	private static final int REQUEST_PROFILE = 1;

	private LinearLayout contactsPanel;
	private ProgressDialog progressDialog;
	/**
	 * Holds only the latest receiver, since each service start replaces it with a new one.
	 */
	private ServiceResultReceiver receiver;
	private SectionSwitcher host;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		contactsPanel = (LinearLayout) getActivity().findViewById(R.id.contacts_panel);
		getActivity().findViewById(R.id.add_contact_button).setOnClickListener(this);
		getActivity().findViewById(R.id.reminders_button).setOnClickListener(this);
		getActivity().findViewById(R.id.reset_button).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		host = (SectionSwitcher) getActivity();
		host.selectSection(10);
		getActivity().setTitle(R.string.menu_settings);
		showContacts();
	}

	private void showContacts() {
		// Old rows are removed first, because this runs on every resume and after each details
		// refresh.
		contactsPanel.removeAllViews();
		try {
			List<ContactEntity> contacts = new ArrayList<ContactEntity>();
			// The main user always comes first. A database error stops adding rows at that point,
			// and the rows added so far stay.
			contacts.add(DAOManager.getUser());
			contacts.addAll(DAOManager.getOtherContacts());
			for (ContactEntity contact : contacts) {
				addContactRow(contact);
			}
		} catch (Exception e) {
			Log.e(TAG, "error loading contacts from db", e);
		}
	}

	private void addContactRow(final ContactEntity contact) {
		View row = LayoutInflater.from(getActivity()).inflate(R.layout.settings_contact_item, contactsPanel, false);
		AppUtils.loadContactImage(getActivity(), contact, (ImageView) row.findViewById(R.id.contact_image));
		((TextView) row.findViewById(R.id.contact_name)).setText(contact.firstName + " " + contact.lastName);
		((TextView) row.findViewById(R.id.contact_relationship)).setText(contact.relationship);

		// Rows that can't edit the profile get no click listener, so tapping them does nothing.
		if (contact.canEditProfile) {
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openProfile(contact.contactId);
				}
			});
		}

		View requestPinButton = row.findViewById(R.id.request_pin_button);
		// GONE takes the button out of the layout, so rows without PIN actions leave no gap.
		requestPinButton.setVisibility(contact.canRequestPin ? View.VISIBLE : View.GONE);
		requestPinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = serviceIntent(RequestPINService.class);
				intent.putExtra("EXTRA_CONTACT_ID", contact.contactId);
				// The reply carries the new PIN under EXTRA_CONTACT_PIN, and result code 10 shows
				// it.
				intent.putExtra("EXTRA_IS_MAIN_USER", contact.isMainUser);
				getActivity().startService(intent);
			}
		});

		View removePinButton = row.findViewById(R.id.remove_pin_button);
		removePinButton.setVisibility(contact.canRemovePin ? View.VISIBLE : View.GONE);
		removePinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = serviceIntent(RemovePINService.class);
				intent.putExtra("EXTRA_CONTACT_ID", contact.contactId);
				getActivity().startService(intent);
			}
		});

		contactsPanel.addView(row);
	}

	/**
	 * Contact id 0 adds a contact.
	 */
	private void openProfile(int contactId) {
		Intent intent = new Intent(getActivity(), ProfileActivity.class);
		intent.putExtra("EXTRA_CONTACT_ID", contactId);
		startActivityForResult(intent, REQUEST_PROFILE);
	}

	/**
	 * Shows the progress dialog and returns the service's intent with a receiver for this
	 * fragment.
	 */
	private Intent serviceIntent(Class<?> service) {
		// The dialog is indeterminate and not cancelable, so the screen stays blocked until
		// onResult dismisses it.
		progressDialog = ProgressDialog.show(getActivity(), getString(R.string.str_please_wait), getString(R.string.str_processing), true, false);
		receiver = new ServiceResultReceiver(new Handler());
		receiver.setListener(this);
		Intent intent = new Intent(getActivity(), service);
		intent.putExtra("EXTRA_RECEIVER", receiver);
		return intent;
	}

	private void refreshDetails() {
		Intent intent = serviceIntent(RegistrationDetailsService.class);
		intent.putExtra("EXTRA_FORCE_UPDATE", false);
		getActivity().startService(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PROFILE && resultCode == Activity.RESULT_OK) {
			// Other results, such as a cancelled profile screen, leave the list as it is.
			refreshDetails();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.add_contact_button) {
			openProfile(0);
		} else if (id == R.id.reminders_button) {
			startActivity(new Intent(getActivity(), RemindersActivity.class));
		} else if (id == R.id.reset_button) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.str_reset_device)
					.setMessage(R.string.str_reset_device_confirm)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The reset starts only after OK; Cancel just closes the dialog.
							getActivity().startService(serviceIntent(ResetDeviceService.class));
						}
					})
					.show();
		}
	}

	@Override
	public void onResult(int resultCode, Bundle resultData) {
		// The dialog is dismissed before the activity check, so it is closed even when the reply
		// comes too late to show anything.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		// Result codes not listed here are ignored once the dialog is closed.
		switch (resultCode) {
			case 0:
				DialogHelper.getInstance().showErrorDialog(getActivity());
				break;
			case 7: // registration details stored
				showContacts();
				break;
			case 10: // PIN issued
				// The PIN is formatted into the str_pin_message string as an int argument.
				new AlertDialog.Builder(getActivity())
						.setMessage(getString(R.string.str_pin_message, resultData.getInt("EXTRA_CONTACT_PIN")))
						.setPositiveButton(android.R.string.ok, null)
						.show();
				break;
			case 11: // PIN removed
				refreshDetails();
				break;
			case 15: // device reset: settings, data and cache are wiped, then registration opens
				AppSettings.getInstance().resetSettings();
				DaycareApplication.getDataManager().clearData();
				CacheManager.clearCache();

				// finish() only marks the activity as finishing, and getActivity() still returns
				// it here, so it can start RegistrationActivity next.
				getActivity().finish();
				Intent intent = new Intent(getActivity(), RegistrationActivity.class);
				getActivity().startActivity(intent);
				break;
		}
	}
}
