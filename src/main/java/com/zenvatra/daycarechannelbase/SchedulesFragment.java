/*
 * Shows one weekday of class schedules for one child. Arrows step the day and a thumbnail per
 * child switches the child. onActivityCreated builds the thumbnails from DAOManager.getChildren
 * and loads all schedules from the database. It runs SchedulesService on the first opening or when
 * asked, and a successful onResult loads again. Every change of day, child or data goes through
 * showSchedules, which looks up the list in schedules by class id and then by weekday, and sets a
 * new adapter.
 */
package com.zenvatra.daycarechannelbase;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvatra.daycarechannelbase.data.ChildEntity;
import com.zenvatra.daycarechannelbase.data.ClassScheduleObject;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.service.ReachabilityManager;
import com.zenvatra.daycarechannelbase.service.SchedulesService;
import com.zenvatra.daycarechannelbase.service.ServiceResultReceiver;
import com.zenvatra.dcetoiledunord.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the class schedule of one weekday for the chosen child's class. The weekday is a
 * Calendar.DAY_OF_WEEK value, the key AppUtils.convertWeekday gives the schedules; it starts
 * at today.
 */
public class SchedulesFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, ServiceResultReceiver.ResultListener {

	private static final String TAG = SchedulesFragment.class.getSimpleName();

	private ListView listView;
	private SwipeRefreshLayout refreshLayout;
	private TextView titleLabel;
	private LinearLayout childrenPanel;
	private ChildEntity selectedChild;
	private int weekday;
	/**
	 * The outer key is a class id and the inner key a Calendar weekday. The map is never null
	 * after loadSchedules, which falls back to an empty map.
	 */
	private HashMap<Integer, HashMap<Integer, List<ClassScheduleObject>>> schedules;
	private ServiceResultReceiver receiver;
	private SectionSwitcher host;
	private boolean refreshOnStart;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		refreshOnStart = getArguments().getBoolean("EXTRA_REFRESH");
		return inflater.inflate(R.layout.schedules, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView = (ListView) getActivity().findViewById(R.id.list);
		refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_container);
		titleLabel = (TextView) getActivity().findViewById(R.id.title);
		childrenPanel = (LinearLayout) getActivity().findViewById(R.id.children_panel);

		refreshLayout.setOnRefreshListener(this);
		getActivity().findViewById(R.id.left_image).setOnClickListener(this);
		getActivity().findViewById(R.id.right_image).setOnClickListener(this);

		// DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), which is also the index
		// DateFormatSymbols.getWeekdays uses for its names in showSchedules.
		weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

		// One 45dp thumbnail per child, tagged with its entity; the first child is chosen.
		try {
			// Pixel sizes are worked out from dp for this display; for example, 45dp is 90px at
			// density 2.
			int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
			for (ChildEntity child : DAOManager.getChildren()) {
				ImageView image = new ImageView(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
				params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
				image.setLayoutParams(params);
				image.setTag(child);
				image.setOnClickListener(this);
				AppUtils.loadChildImage(getActivity(), child, image);
				childrenPanel.addView(image);
				// The first child returned stays chosen. An empty list leaves selectedChild null,
				// and the schedule list stays empty.
				if (selectedChild == null) {
					selectedChild = child;
				}
			}
		} catch (Exception e) {
			// A database error keeps the thumbnails added so far, and the first of them stays
			// chosen.
			Log.e(TAG, "error loading children from db", e);
		}

		loadSchedules();
		// Schedules come with no other sync, so the first opening fetches them.
		if (refreshOnStart || AppSettings.getInstance().getSchedulesResponseTime() == null) {
			refreshLayout.setRefreshing(true);
			refreshSchedules();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		host = (SectionSwitcher) getActivity();
		host.selectSection(12);
		getActivity().setTitle(R.string.menu_schedules);
	}

	private void refreshSchedules() {
		if (ReachabilityManager.getConnected()) {
			receiver = new ServiceResultReceiver(new Handler());
			receiver.setListener(this);
			Intent intent = new Intent(getActivity(), SchedulesService.class);
			intent.putExtra("EXTRA_RECEIVER", receiver);
			getActivity().startService(intent);
		} else {
			refreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onRefresh() {
		refreshSchedules();
	}

	@Override
	public void onResult(int resultCode, Bundle resultData) {
		refreshLayout.setRefreshing(false);
		if (getActivity() != null && !getActivity().isFinishing()) {
			if (resultCode == 0) {
				DialogHelper.getInstance().showErrorDialog(getActivity());
			} else {
				loadSchedules();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.left_image) {
			// The day wraps around the week: left from SUNDAY goes to SATURDAY, and right from
			// SATURDAY goes to SUNDAY.
			weekday = weekday == Calendar.SUNDAY ? Calendar.SATURDAY : weekday - 1;
		} else if (v.getId() == R.id.right_image) {
			weekday = weekday == Calendar.SATURDAY ? Calendar.SUNDAY : weekday + 1;
		} else {
			// A child thumbnail.
			selectedChild = (ChildEntity) v.getTag();
		}
		showSchedules();
	}

	private void loadSchedules() {
		try {
			schedules = DAOManager.getAllClassSchedules();
		} catch (Exception e) {
			Log.e(TAG, "error loading class schedules from db", e);
			schedules = new HashMap<Integer, HashMap<Integer, List<ClassScheduleObject>>>();
		}
		showSchedules();
	}

	private void showSchedules() {
		titleLabel.setText(DateFormatSymbols.getInstance().getWeekdays()[weekday]);
		for (int i = 0; i < childrenPanel.getChildCount(); i++) {
			View v = childrenPanel.getChildAt(i);
			// Thumbnails are matched by the entity object stored as their tag, so the chosen one
			// shows at full alpha and the others at half.
			v.setAlpha(v.getTag() == selectedChild ? 1f : 0.5f);
		}

		List<ClassScheduleObject> daySchedules = null;
		// No child, no schedules for the child's class, or none for the day all give an empty
		// list, which shows the empty view.
		if (selectedChild != null && schedules.get(selectedChild.classId) != null) {
			daySchedules = schedules.get(selectedChild.classId).get(weekday);
		}
		if (daySchedules == null) {
			daySchedules = new ArrayList<ClassScheduleObject>();
		}
		AppUtils.showEmptyView(getActivity(), daySchedules.size() == 0);
		listView.setAdapter(new ClassScheduleAdapter(daySchedules));
	}
}
