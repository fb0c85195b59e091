/*
 * Turns ActivityChildEntity records into rows for upcoming activities: days left to register and
 * to departure, the fee coloured by payment state, a cancelled marker and a joining switch. For
 * each row, the number of days from today to the registration date is computed once. That count
 * decides the registration text, whether the overlay covers the switch and whether switch changes
 * are reported. Switch changes go to the hosting fragment through DateRangeListener. Overlay taps
 * after registration closes show a toast, and a row tap stores the activity on DaycareApplication
 * before opening ActivityDetailActivity.
 */
package com.zenvatra.daycarechannelbase;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvatra.daycarechannelbase.activity.ActivityDetailActivity;
import com.zenvatra.daycarechannelbase.data.ActivityChildEntity;
import com.zenvatra.daycarechannelbase.util.AutoResizeTextView;
import com.zenvatra.daycarechannelbase.util.MySwitch;
import com.zenvatra.dcetoiledunord.R;

import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UpcomingActivityAdapter implements ListAdapter {

	private List<ActivityChildEntity>	activities;
	private Fragment fragment;
	private DisplayMetrics		displayMetrics;
	private Activity			activity;
	private DateRangeListener attendanceListener;

	@Override
	public Object getItem(int position) {
		return getActivityChild(position);
	}

	public UpcomingActivityAdapter(List<ActivityChildEntity> activities, Activity activity, Fragment fragment) {
		
		this.activities = activities;
		this.activity = activity;
		this.fragment = fragment;
		
		displayMetrics = activity.getResources().getDisplayMetrics();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		return this.activities.size();
	}

	public ActivityChildEntity getActivityChild(int index) {
		return this.activities.get(index);
	}

	@Override
	public long getItemId(int position) {
		// Because hasStableIds returns true, entity ids must be unique and stay with the same
		// entry.
		return getActivityChild(position).id;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ActivityChildEntity item = getActivityChild(position);

		// A new row is inflated only when none is recycled; every text, colour, visibility and
		// listener below is set on both branches, because a recycled row keeps its previous
		// entry's state.
		if (convertView == null) {

			// The activity's AppCompat theme styles the switch; the application context has none.
			LayoutInflater inflater = LayoutInflater.from(activity);
			convertView = inflater.inflate(R.layout.upcoming_activity_item, null);
		}

		TextView topLabel = (TextView) convertView.findViewById(R.id.top_label);
		ImageView childImage = (ImageView) convertView.findViewById(R.id.child_image);
		ImageView imageFeed = (ImageView) convertView.findViewById(R.id.image_feed);
		
		AutoResizeTextView daysToGoValue = (AutoResizeTextView) convertView.findViewById(R.id.days_to_go_label_value);
		AutoResizeTextView daysToJoinValue = (AutoResizeTextView) convertView.findViewById(R.id.days_to_join_label_value);
		TextView daysToJoinLabel = (TextView) convertView.findViewById(R.id.days_to_join_label);
		AutoResizeTextView daysToPayValue = (AutoResizeTextView) convertView.findViewById(R.id.days_to_pay_label_value);
		TextView daysToPayLabel = (TextView) convertView.findViewById(R.id.days_to_pay_label);
		TextView toPayLabelTitle = (TextView) convertView.findViewById(R.id.to_pay_label_title);
		
		MySwitch joiningSwitch = (MySwitch) convertView.findViewById(R.id.switch_joining);
		View joiningOverlay = convertView.findViewById(R.id.switch_joining_overlay);
		TextView joiningLabel = (TextView) convertView.findViewById(R.id.joining_label);
		
		// Captured by the listeners below; a negative value is handled as registration closed: the
		// count shows "--", its label is hidden, the overlay covers the switch and switch changes
		// are not reported.
		final int daysToJoin = AppUtils.daysBetween(new Date(), item.activity.registrationDate);

		// 15sp converted to pixels with the application's display metrics sets the smallest size
		// the three counters may shrink to, e.g. 15sp at a scaled density of 2.0 is 30px.
		float minFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, DaycareApplication.getInstance().getResources().getDisplayMetrics());
		daysToGoValue.setMinTextSize(minFontSize);
		daysToJoinValue.setMinTextSize(minFontSize);
		daysToPayValue.setMinTextSize(minFontSize);
		
		topLabel.setText(item.activity.name);
		
		if (daysToJoin >= 0 ) {
			// Formatted with the default locale's grouping, e.g. 1234 shows as "1,234" in an
			// English locale.
			daysToJoinValue.setText( NumberFormat.getNumberInstance(Locale.getDefault()).format(daysToJoin));
			daysToJoinLabel.setVisibility(View.VISIBLE);
		} else {
			daysToJoinValue.setText("--");
			daysToJoinLabel.setVisibility(View.INVISIBLE);
		}
		
		daysToGoValue.setText(AppUtils.formatDaysBetween(new Date(),item.activity.departureDate));
		// The cast truncates the fee toward zero, e.g. 12.99 shows as 12.
		daysToPayValue.setText(String.format(Locale.getDefault(), "%d", (int)item.activity.fee));
		daysToPayLabel.setText(AppSettings.getInstance().getFeeLabel());
		
		// Paid fees are grey with the paid title; unpaid fees are orange with the to-pay title.
		if (item.hasPaid) {
			daysToPayLabel.setTextColor(this.activity.getResources().getColor(R.color.gray_3));
			daysToPayValue.setTextColor(this.activity.getResources().getColor(R.color.gray_3));
			toPayLabelTitle.setText(R.string.str_paid);
		} else {
			
			daysToPayLabel.setTextColor(this.activity.getResources().getColor(R.color.orange_3));
			daysToPayValue.setTextColor(this.activity.getResources().getColor(R.color.orange_3));
			toPayLabelTitle.setText(R.string.str_to_pay);
		}
		
		// A cancelled activity hides the switch, but the overlay below still depends only on the
		// registration count.
		if (item.activity.isCanceled) {
			joiningSwitch.setVisibility(View.GONE);
			joiningLabel.setText(R.string.str_canceled);
		} else {
			joiningSwitch.setVisibility(View.VISIBLE);
			joiningLabel.setText(R.string.str_joining);
		}

		imageFeed.setImageResource(AppUtils.getIconResource(item.activity.activityTypeLink));
		
		AppUtils.loadChildImage(this.activity, item.child, childImage);
		// Cleared first so that a recycled row does not fire the listener of the entry it showed before.
		joiningSwitch.setOnCheckedChangeListener(null);
		// The switch is on only when the status is exactly "ISATTENDING", compared
		// case-sensitively.
		joiningSwitch.setChecked(item.status.equals("ISATTENDING"));
		
		// once registration has closed, the overlay blocks the switch
		if (daysToJoin >= 0) {
			joiningOverlay.setVisibility(View.GONE);
		} else {
			joiningOverlay.setVisibility(View.VISIBLE);
		}
		
		joiningSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Repeats the registration check so that no change is reported once registration
				// has closed; the fragment is cast each time and must implement DateRangeListener.
				if (daysToJoin >= 0) {
					attendanceListener = (DateRangeListener) fragment;
					attendanceListener.onJoiningChanged(item.activity.activityId, item.child.childId, item.id, isChecked);
				}
			}
		});
		
		
		joiningOverlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The overlay can be clicked only while it is visible, which happens only when the
				// count is negative, so this check matches that state.
				if (daysToJoin < 0) {
					String message = activity.getResources().getString(R.string.str_registration_date_surpassed);
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The activity is handed over through the application singleton, not the intent,
				// so ActivityDetailActivity has to read it from there.
				DaycareApplication.getInstance().setActivity(item.activity);

				Intent intent = new Intent(activity, ActivityDetailActivity.class);
				activity.startActivity(intent);
			}
		});

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return this.activities.size() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
