/*
 * Maps a list of text messages to ListView rows that show the formatted date and title of each
 * message. Each row is styled as read or unread from the per-child copies in childrenMessage.
 * Tapping a row hands the message text and the ids of its child copies to the fragment, which is
 * cast to StringArrayCallback only at click time. The list is held by reference and observer
 * registration does nothing, so the list view is never told of changes; MessagesFragment builds a
 * new adapter on each load.
 */
package com.zenvatra.daycarechannelbase;

import android.annotation.TargetApi;
import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zenvatra.daycarechannelbase.data.ChildDeviceMessageEntity;
import com.zenvatra.daycarechannelbase.data.TextMessageEntity;
import com.zenvatra.dcetoiledunord.R;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MessageListAdapter implements ListAdapter {
	private StringArrayCallback listener;
	private List<TextMessageEntity> messages;
	private Activity activity;
	/**
	 * Must implement StringArrayCallback; otherwise a ClassCastException is thrown only when a row
	 * is tapped.
	 */
	private Fragment fragment;

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	public MessageListAdapter(List<TextMessageEntity> messages, Activity activity,Fragment fragment) {
		this.messages = messages;
		this.activity = activity;
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	public TextMessageEntity getMessage(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Because hasStableIds reports true, these entity ids must stay unique and fixed for each
		// message.
		return getMessage(position).id;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final TextMessageEntity message = getMessage(position);
		// Rows are recycled, so every style set below must be set again on each call. Inflating
		// with a null parent ignores the root's layout params.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater
					.from(DaycareApplication.getInstance());
			convertView = inflater.inflate(R.layout.text_message_item, null);
		}

		ImageView arrow = (ImageView) convertView
				.findViewById(R.id.text_message_arrow);
		View container = convertView
				.findViewById(R.id.text_message_container);
		TextView date = (TextView) convertView.findViewById(R.id.text_message_date);
		TextView title = (TextView) convertView
				.findViewById(R.id.text_message_title);

		// The children are copied so that the id array can be sized to match them before the loop.
		List<ChildDeviceMessageEntity> messagesList = new ArrayList<ChildDeviceMessageEntity>();
		messagesList.addAll(message.childrenMessage);
		int length = messagesList.size();

		final int childDeviceIds[] = new int[length];
		int i = 0;
		// The row shows as unread once any child's copy is unread; a later read copy does not
		// restyle it.
		boolean unread = false;
		// Example with copies [read, unread, read]: the first sets the normal style, the second
		// switches to bold, and the third is skipped because unread is already true. With no
		// copies, neither branch runs, so a recycled row keeps its previous style and the id array
		// is empty.
		for (ChildDeviceMessageEntity child : messagesList) {
			if (!child.isRead) {
				unread = true;
				// Both branches apply the same styles; setBackground is used on API 16 and later,
				// setBackgroundDrawable below that.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					title.setTypeface(null, Typeface.BOLD);
					date.setTypeface(null, Typeface.BOLD);
					title.setTextColor(activity.getResources().getColor(
							R.color.message_title_unread));
					convertView.setBackground(activity.getResources()
							.getDrawable(R.drawable.bg_text_message_item_notread));
				} else {
					title.setTypeface(null, Typeface.BOLD);
					title.setTextColor(activity.getResources().getColor(
							R.color.message_title_unread));
					date.setTypeface(null, Typeface.BOLD);
					convertView.setBackgroundDrawable(activity.getResources()
							.getDrawable(R.drawable.bg_text_message_item_notread));
				}
				arrow.setImageResource(R.drawable.arrow_orange);
			} else if (!unread) {
				title.setTextColor(activity.getResources().getColor(
						R.color.message_title_read));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					title.setTypeface(null, Typeface.NORMAL);
					date.setTypeface(null, Typeface.NORMAL);
					convertView.setBackground(activity.getResources()
							.getDrawable(R.drawable.bg_text_message_item_normal));
				} else {
					title.setTypeface(null, Typeface.NORMAL);
					date.setTypeface(null, Typeface.NORMAL);
					convertView.setBackgroundDrawable(activity.getResources()
							.getDrawable(R.drawable.bg_text_message_item_normal));
				}
				arrow.setImageResource(R.drawable.arrow_grey);
			}
			// Ids are collected in child order whatever the read state, so the callback receives
			// every copy.
			childDeviceIds[i] = child.childDeviceTextMessageId;
			i++;
		}

		// The listener captures the final message and id array, so a recycled row gets a new
		// listener for its current message.
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener = (StringArrayCallback)fragment;
				listener.onTextMessageClicked(message.text, childDeviceIds);							
			}
		});

		date.setText(AppUtils.formatMessageDate(message.messageDate));
		title.setText(message.title);

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// A single type, to match getItemViewType returning 0 for every position.
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return (messages.size() == 0);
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
