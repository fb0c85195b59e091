/*
 * Maps pick-up and drop-off records to feed_item rows. Each row shows a title and phrase chosen by
 * the action, the child's picture, an image loaded from the record's link, and the date. Child and
 * contact are read from DAOManager for each row. Tapping a row stores the full link in the
 * application and opens ImageDetailActivity. Observer registration does nothing, so an adapter
 * shows a fixed list.
 */
package com.zenvatra.daycarechannelbase;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenvatra.android.displayingbitmaps.ui.ImageDetailActivity;
import com.zenvatra.daycarechannelbase.data.ChildEntity;
import com.zenvatra.daycarechannelbase.data.ContactEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.data.PickUpEntity;
import com.zenvatra.dcetoiledunord.R;

import java.util.List;
import java.util.Locale;

public class PickUpListAdapter implements ListAdapter {
	private List<PickUpEntity> pickUps;
	private Activity activity;
	private DisplayMetrics displayMetrics;

	@Override
	public Object getItem(int position) {
		return getPickUp(position);
	}

	public PickUpListAdapter(List<PickUpEntity> pickups, Activity activity) {
		this.pickUps = pickups;
		this.activity = activity;
		this.displayMetrics = activity.getResources().getDisplayMetrics();
	}

	@Override
	public int getCount() {
		return pickUps.size();
	}

	public PickUpEntity getPickUp(int position) {
		return pickUps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Because hasStableIds reports true, each record's id must be unique and fixed.
		return getPickUp(position).id;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PickUpEntity pickUp = getPickUp(position);
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(DaycareApplication.getInstance());
			convertView = inflater.inflate(R.layout.feed_item, null);
		}

		TextView top = (TextView) convertView.findViewById(R.id.top_label);
		ImageView image = (ImageView) convertView.findViewById(R.id.child_image);
		ImageView image2 = (ImageView) convertView.findViewById(R.id.child_image_2);
		ImageView image3 = (ImageView) convertView.findViewById(R.id.child_image_3);
		ImageView imageFeed = (ImageView) convertView.findViewById(R.id.image_feed);
		TextView description = (TextView) convertView.findViewById(R.id.description_label);
		TextView bottom = (TextView) convertView.findViewById(R.id.bottom_label);
		TextView date = (TextView) convertView.findViewById(R.id.date_label);
		View shareView = convertView.findViewById(R.id.share_view);
		// Recycled rows reset these views, since this layout's extra pictures, bottom label and
		// share view are not used for pick-ups.
		image2.setVisibility(View.GONE);
		image3.setVisibility(View.GONE);
		bottom.setVisibility(View.INVISIBLE);
		shareView.setVisibility(View.INVISIBLE);
		String descriptionText = "";
		// Any other action leaves the title as the recycled row had it and leaves the phrase
		// empty.
		if(pickUp.action.equals("Picking")){
			top.setText(R.string.title_pick_up);
			descriptionText = activity.getResources().getString(R.string.description_picked_up);
		} else if(pickUp.action.equals("Dropping")){
			top.setText(R.string.title_drop_off);
			descriptionText = activity.getResources().getString(R.string.description_dropped_off);
		}
		if(pickUp.date != null){
			date.setText(AppUtils.formatDate(pickUp.date));
		} else {
			date.setText("");
		}
		// Resolved once, so the image load and the click open the same URL.
		final String link = AppUtils.getFullUrl(pickUp.link);
		// If the child or contact lookup fails, the error is printed and the row's description and
		// pictures are cleared; the click listener is still set.
		try {
			ChildEntity childEntity =  DAOManager.getChild(pickUp.child.childId);
			ContactEntity contact = DAOManager.getContact(pickUp.contact.contactId);
			AppUtils.loadChildImage(activity, childEntity, image);
			// The format gets the child's name, the action phrase and the contact's full name, in
			// that order.
			description.setText(String.format(Locale.getDefault(), activity.getResources().getString(R.string.description_tracking), childEntity.childName, descriptionText, contact.firstName+" "+contact.lastName));
			
			// The placeholder follows the contact's gender and shows while the image is fetched at
			// size 400.
			int resId = AppUtils.getContactPlaceholder(pickUp.contact.gender);
	        Picasso.with(activity)
					.load(ImageUrlBuilder.getSizedUrl(link, 400))
					.placeholder(resId)
					.into(imageFeed);
		} catch (Exception e) {
			e.printStackTrace();
			description.setText("");
			AppUtils.loadChildImage(activity, null, image);
			// Cancelled so that a pending load started for this recycled view cannot fill it
			// later.
			Picasso.with(activity).cancelRequest(imageFeed);
			imageFeed.setImageDrawable(null);
		}

		
		
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The URL reaches the detail screen through the application singleton, not the
				// intent.
				DaycareApplication.getInstance().setImageUrls(new String[] { link });
				Intent intent = new Intent(activity, ImageDetailActivity.class);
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
		return pickUps.size() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
}
