/*
 * Fills a read-only details screen from the ActivityEntity held by the application, and closes
 * without showing anything when there is none. onCreate sets the title, inflates the layout and
 * writes each field into its view. Dates go through formatDate, which chooses date-only or
 * date-and-time formatting. The cancellation block appears only for a cancelled activity, and the
 * options menu has one Done item that finishes the screen.
 */
package com.zenvatra.daycarechannelbase.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvatra.daycarechannelbase.AppSettings;
import com.zenvatra.daycarechannelbase.AppUtils;
import com.zenvatra.daycarechannelbase.DaycareApplication;
import com.zenvatra.daycarechannelbase.data.ActivityEntity;
import com.zenvatra.dcetoiledunord.R;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the activity held by DaycareApplication.getActivity(); the intent carries no extras.
 */
public class ActivityDetailActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityEntity activity = DaycareApplication.getInstance().getActivity();
		// finish() is followed by a return before setContentView, so no view is looked up when
		// there is no activity.
		if (activity == null) {
			finish();
			return;
		}

		getSupportActionBar().setTitle(AppSettings.getInstance().getAppTitle());
		// Activity and registration dates show only the date, while arrival and departure also
		// show the time. The fee uses the default locale's number format, so 1234.5 shows as
		// 1,234.5 in English. Places show as attending / needed, for example 12 / 15.
		setContentView(R.layout.activity_detail);

		((TextView) findViewById(R.id.activity_name)).setText(activity.name);
		((TextView) findViewById(R.id.activity_type)).setText(activity.activityType);
		((ImageView) findViewById(R.id.activity_type_image)).setImageResource(AppUtils.getIconResource(activity.activityTypeLink));
		((TextView) findViewById(R.id.activity_description)).setText(activity.description);

		((TextView) findViewById(R.id.activity_date_value)).setText(formatDate(activity.activityDate, false));
		((TextView) findViewById(R.id.activity_arrival_value)).setText(formatDate(activity.arrivalDate, true));
		((TextView) findViewById(R.id.activity_departure_value)).setText(formatDate(activity.departureDate, true));
		((TextView) findViewById(R.id.activity_registration_value)).setText(formatDate(activity.registrationDate, false));

		((TextView) findViewById(R.id.activity_fee_value)).setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(activity.fee));
		((TextView) findViewById(R.id.activity_fee_label)).setText(AppSettings.getInstance().getFeeLabel());
		((TextView) findViewById(R.id.activity_places_value)).setText(activity.childrenAttending + " / " + activity.childrenNeeded);
		((TextView) findViewById(R.id.activity_equipment_value)).setText(activity.equipment);

		TextView cancelation = (TextView) findViewById(R.id.activity_cancelation);
		if (activity.isCanceled) {
			String text = getString(R.string.str_canceled);
			// The cancellation note goes on its own line under the canceled label, and only when
			// it has text.
			if (!TextUtils.isEmpty(activity.cancelationText)) {
				text += "\n" + activity.cancelationText;
			}
			cancelation.setText(text);
			cancelation.setVisibility(View.VISIBLE);
		} else {
			cancelation.setVisibility(View.GONE);
		}
	}

	/**
	 * An unset date shows as an empty value.
	 */
	private String formatDate(Date date, boolean withTime) {
		if (date == null) {
			return "";
		}
		return withTime ? AppUtils.formatDateTime(date) : AppUtils.formatDate(date);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.done_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_done) {
			// Done only closes the screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
