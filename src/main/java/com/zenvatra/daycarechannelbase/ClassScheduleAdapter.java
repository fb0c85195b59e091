/*
 * Builds list rows for class schedule entries: each row inflates the schedule_item layout, shows
 * the entry's description, paints its background from the entry's color string and shows a time
 * formatted by AppUtils. Rows are read by position from the list given to the constructor.
 */
package com.zenvatra.daycarechannelbase;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvatra.daycarechannelbase.data.ClassScheduleObject;
import com.zenvatra.dcetoiledunord.R;

import java.util.List;

public class ClassScheduleAdapter extends BaseAdapter {

    /**
     * Holds the caller's list by reference, so getCount and getView see later changes to it.
     */
    private List<ClassScheduleObject> classSchedules;

    public ClassScheduleAdapter(List<ClassScheduleObject> classSchedules) {
        this.classSchedules = classSchedules;
    }

    @Override
    public int getCount() {
        return classSchedules.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ClassScheduleObject classSchedule = classSchedules.get(i);

        // A recycled row already has the layout, so inflation happens only when no view is passed
        // in.
        if (view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(DaycareApplication
                                                                        .getInstance());
            view = layoutInflater.inflate(R.layout.schedule_item, null);
        }
        TextView scheduleItemDescription = (TextView) view
                .findViewById(R.id.schedule_item_description);
        TextView time = (TextView) view.findViewById(R.id.schedule_item_time);
        View layout = view.findViewById(R.id.schedule_item_layout);

        scheduleItemDescription.setText(classSchedule.description);

        // Color.parseColor accepts strings such as "#FF8800" and throws IllegalArgumentException
        // for an unparseable color, which fails this row.
        layout.setBackgroundColor(Color.parseColor(classSchedule.color));

        time.setText(AppUtils.formatTime(classSchedule));
        return view;

    }
}
