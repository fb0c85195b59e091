/*
 * Turns a list of ActivityChildEntity records into history rows, each showing the activity's name,
 * description and type icon, the child's picture and an editable rating bar. getView fills a new
 * or recycled row from the entry at that position. A rating change goes to the hosting fragment
 * through AmountChangeListener. Tapping a row stores the activity on DaycareApplication and opens
 * ActivityDetailActivity. The list is held as passed in, and item ids come from the entities.
 */
package com.zenvatra.daycarechannelbase;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenvatra.daycarechannelbase.activity.ActivityDetailActivity;
import com.zenvatra.daycarechannelbase.data.ActivityChildEntity;
import com.zenvatra.dcetoiledunord.R;

import java.util.List;

public class HistoryActivityAdapter implements ListAdapter {

	private List<ActivityChildEntity>	activities;

	private DisplayMetrics		displayMetrics;
	private Activity			activity;
	private Fragment			fragment;
	private AmountChangeListener ratingListener; 
	
	@Override
	public Object getItem(int position) {
		return getActivityChild(position);
	}

	public HistoryActivityAdapter(List<ActivityChildEntity> activities, Activity activity, Fragment fragment) {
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

		// A new row is inflated only when none is recycled; every field is set again below,
		// because a recycled row still shows its previous entry.
		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(DaycareApplication.getInstance());
			convertView = inflater.inflate(R.layout.history_activity_item, null);
		}

		TextView topLabel = (TextView) convertView.findViewById(R.id.top_label);
		ImageView childImage = (ImageView) convertView.findViewById(R.id.child_image);
		ImageView imageFeed = (ImageView) convertView.findViewById(R.id.image_feed);
		TextView descriptionLabel = (TextView) convertView.findViewById(R.id.description_label);
		RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.rating_bar);

		// Removed before setRating, so filling a recycled row does not fire the listener that
		// still holds the previous entry.
		ratingBar.setOnRatingBarChangeListener(null);
		
		topLabel.setText(item.activity.name);
		descriptionLabel.setText(item.activity.description);
		
		imageFeed.setImageResource(AppUtils.getIconResource(item.activity.activityTypeLink));

		AppUtils.loadChildImage(activity, item.child, childImage);

		// A stored rating of -1 is shown as 3 stars; any other value is shown as it is, e.g. 4.5
		// stays 4.5.
		float rating = item.rating != -1? item.rating : 3;
		ratingBar.setRating(rating);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// The fragment is cast on each change, so it must implement AmountChangeListener;
				// the bar's current rating is sent with the activity, child and entry ids.
				ratingListener = (AmountChangeListener) fragment;
				ratingListener.onRatingChanged(item.activity.activityId, item.child.childId, item.id, ratingBar.getRating());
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
