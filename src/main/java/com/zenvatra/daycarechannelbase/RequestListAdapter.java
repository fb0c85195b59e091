/*
 * Binds a list of requests to reusable feed_item rows for a ListView, and starts the screens a row
 * leads to. getView fills each row from one RequestEntity and then sets two click listeners that
 * capture that entity. The row builds an HTML summary and passes it, with the child id, to
 * RequestDetailsActivity. The alarm icon stores the request in the application singleton before
 * starting RequestReminderActivity. The list is held as given and never changed here, so positions
 * match the caller's list.
 */
package com.zenvatra.daycarechannelbase;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvatra.daycarechannelbase.data.RequestEntity;
import com.zenvatra.daycarechannelbase.request.RequestDetailsActivity;
import com.zenvatra.daycarechannelbase.request.RequestReminderActivity;
import com.zenvatra.dcetoiledunord.R;

import java.util.Date;
import java.util.List;

/**
 * Shows requests in the feed_item layout, as the news feed does. A row opens the request's
 * details; the alarm icon of a pending request opens its reminder (dimmed while none is set).
 */
public class RequestListAdapter extends BaseAdapter {

	private List<RequestEntity> requests;
	private Activity activity;

	public RequestListAdapter(List<RequestEntity> requests, Activity activity) {
		this.requests = requests;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return requests.size();
	}

	@Override
	public Object getItem(int position) {
		return requests.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The entity's id field is returned here, not requestId, which is the field
		// RequestsFragment matches when it looks for a request.
		return requests.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final RequestEntity request = requests.get(position);
		// A recycled row still holds the texts, icons and listeners of an earlier request. Every
		// field below is set again and both listeners are replaced, so nothing from that request
		// shows or fires.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.feed_item, parent, false);
		}
		TextView top = (TextView) convertView.findViewById(R.id.top_label);
		TextView description = (TextView) convertView.findViewById(R.id.description_label);
		TextView date = (TextView) convertView.findViewById(R.id.date_label);
		TextView bottom = (TextView) convertView.findViewById(R.id.bottom_label);
		ImageView childImage = (ImageView) convertView.findViewById(R.id.child_image);
		ImageView image = (ImageView) convertView.findViewById(R.id.image_feed);
		ImageView reminderView = (ImageView) convertView.findViewById(R.id.share_view);

		Resources res = activity.getResources();
		top.setText(request.requestItem);
		description.setText(request.comments);
		date.setText(request.dueDate != null ? AppUtils.formatDate(request.dueDate) : "");
		image.setImageResource(AppUtils.getIconResource(request.requestItemLink));
		AppUtils.loadChildImage(activity, request.child, childImage);

		// Completed rows hide the alarm with INVISIBLE rather than GONE, so the row keeps its
		// layout; an invisible view receives no clicks.
		if (request.isCompleted) {
			bottom.setText(R.string.str_completed);
			bottom.setTextColor(res.getColor(R.color.blue_1));
			reminderView.setVisibility(View.INVISIBLE);
		} else {
			// A pending request has a due date: blue while it is ahead, orange once it has passed.
			bottom.setText(AppUtils.formatTimeUntil(new Date(), request.dueDate,
					res.getString(R.string.str_before), res.getString(R.string.str_immediately), true));
			bottom.setTextColor(res.getColor(request.dueDate.after(new Date()) ? R.color.blue_1 : R.color.orange));
			reminderView.setVisibility(View.VISIBLE);
			reminderView.setImageResource(android.R.drawable.ic_lock_idle_alarm);
			reminderView.setAlpha(request.isReminderSet ? 1f : 0.5f);
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request's own strings are HTML-escaped because RequestDetailsActivity
				// receives markup. A null item gives an empty heading, and a null comment or due
				// date leaves its paragraph out. Example: item "Diapers & wipes" with no comment
				// and no date gives "<h3>Diapers &amp; wipes</h3>".
				String details = "<h3>" + TextUtils.htmlEncode(request.requestItem != null ? request.requestItem : "") + "</h3>";
				if (request.comments != null) {
					details += "<p>" + TextUtils.htmlEncode(request.comments) + "</p>";
				}
				if (request.dueDate != null) {
					details += "<p>" + AppUtils.formatDate(request.dueDate) + "</p>";
				}
				Intent intent = new Intent(activity, RequestDetailsActivity.class);
				intent.putExtra("EXTRA_REQUEST_DETAILS", details);
				// The server child id, which DAOManager.getChild looks up; -1 shows no child.
				intent.putExtra("EXTRA_CHILD_ID", request.child != null ? request.child.childId : -1);
				activity.startActivity(intent);
			}
		});
		// This listener is set on every row, but only a pending row shows the icon, so only a
		// pending row can reach it.
		reminderView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RequestReminderActivity takes the request from the application.
				DaycareApplication.getInstance().setRequest(request);
				activity.startActivity(new Intent(activity, RequestReminderActivity.class));
			}
		});

		return convertView;
	}
}
