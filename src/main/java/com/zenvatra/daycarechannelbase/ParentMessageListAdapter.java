/*
 * Renders parent messages as rows. Unread ones are bold with an orange arrow and highlighted
 * background, read ones use normal style with a grey arrow, and tapping a row opens
 * AddMessageActivity for that message. It implements ListAdapter directly, keeps no data set
 * observers and reads rows straight from the list it was given, so it never notifies the list view
 * when that list changes.
 */
package com.zenvatra.daycarechannelbase;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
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

import com.zenvatra.daycarechannelbase.data.ParentMessageEntity;
import com.zenvatra.daycarechannelbase.messages.AddMessageActivity;
import com.zenvatra.dcetoiledunord.R;

import java.util.List;

/**
 * TargetApi silences lint for the JELLY_BEAN-only setBackground call. getView still checks the
 * version at run time.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ParentMessageListAdapter implements ListAdapter {

    private List<ParentMessageEntity> messages;
    private Activity activity;
    private Fragment fragment;

    @Override
    public Object getItem(int pos) {
        return getMessage(pos);
    }

    /**
     * Create a new ParentMessageListAdapter instance
     *
     * @param messages the parent messages to show
     * @param activity the current hosting Activity
     * @param fragment the current hosting Fragment
     */
    public ParentMessageListAdapter(List<ParentMessageEntity> messages, Activity activity,
                                    Fragment fragment) {
        this.messages = messages;
        this.activity = activity;
        this.fragment = fragment;

    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    public ParentMessageEntity getMessage(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The message id is the row id, which hasStableIds relies on.
        return getMessage(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ParentMessageEntity message = getMessage(position);
        if (convertView == null) {
            // Recycled rows come back through convertView, so both branches below set every style.
            // This keeps an unread look from carrying over to a read message.
            convertView = LayoutInflater.from(DaycareApplication.getInstance()).inflate(R.layout.parent_message_item, null);
        }

        ImageView arrow = (ImageView) convertView.findViewById(R.id.parent_message_arrow);
        View container = convertView.findViewById(R.id.parent_message_container);
        TextView message_date = (TextView) convertView.findViewById(R.id.parent_message_date);
        TextView message_title = (TextView) convertView.findViewById(R.id.parent_message_title);
        // Unread rows get a bold title and date, the unread title colour, the not-read background
        // and an orange arrow. setBackgroundDrawable covers versions before JELLY_BEAN.
        if (message.isRead == false) {
            message_title.setTypeface(null, Typeface.BOLD);
            message_date.setTypeface(null, Typeface.BOLD);
            message_title.setTextColor(activity.getResources().getColor(R.color.message_title_unread));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                convertView.setBackground(activity.getResources().getDrawable(R.drawable.bg_text_message_item_notread));
            } else {
                convertView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bg_text_message_item_notread));
            }
            arrow.setImageResource(R.drawable.arrow_orange);
        } else {
            message_title.setTextColor(activity.getResources().getColor(R.color.message_title_read));
            message_title.setTypeface(null, Typeface.NORMAL);
            message_date.setTypeface(null, Typeface.NORMAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                convertView.setBackground(activity.getResources().getDrawable(R.drawable.bg_text_message_item_normal));
            } else {
                convertView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bg_text_message_item_normal));
            }
            arrow.setImageResource(R.drawable.arrow_grey);
        }

        // The listener sits on the inner container, not the row. It is replaced on every bind, so
        // it always carries the id of the message currently shown.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, AddMessageActivity.class);
                i.putExtra("EXTRA_PARENT_MESSAGE_ID", message.id);
                activity.startActivity(i);
            }
        });

        // Set the Texts fields
        message_date.setText(AppUtils.formatMessageDate(message.messageDate));
        // Each message must have parentMessageItem set, since its text becomes the title.
        message_title.setText(message.parentMessageItem.text);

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
        return (messages.size() == 0);
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Observers are discarded, so the list view is never told when the messages change.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

}
