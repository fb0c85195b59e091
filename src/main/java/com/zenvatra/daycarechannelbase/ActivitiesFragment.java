/*
 * Shows the activities of a day-care in one list that switches between upcoming and past entries
 * with two radio buttons, and reads both lists from DAOManager. Pull-to-refresh or an
 * EXTRA_REFRESH argument starts ActivitiesService with a ServiceResultReceiver. Its onResult
 * reloads the lists from the database and keeps the current scroll offset. Joining or rating
 * changes reported by the adapters start JoinActivityService or RateActivityService the same way,
 * so every service call ends in onResult. An EXTRA_ACTION_ID argument picks the tab that holds
 * that activity and scrolls to it, only on the first load.
 */
package com.zenvatra.daycarechannelbase;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import com.zenvatra.daycarechannelbase.data.ActivityChildEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.service.ActivitiesService;
import com.zenvatra.daycarechannelbase.service.JoinActivityService;
import com.zenvatra.daycarechannelbase.service.RateActivityService;
import com.zenvatra.daycarechannelbase.service.ReachabilityManager;
import com.zenvatra.daycarechannelbase.service.ServiceResultReceiver;
import com.zenvatra.dcetoiledunord.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activities feed fragment
 */
public class ActivitiesFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, DateRangeListener, AmountChangeListener, ServiceResultReceiver.ResultListener {
	private static final String TAG = RequestsFragment.class.getSimpleName();
	/**
	 * List view
	 */
	private ListView listView;
	/**
	 * Activity list
	 */
	private List<ActivityChildEntity> upcomingActivities;
	private List<ActivityChildEntity> historyActivities;
	/**
	 * Swipe refresh layout
	 */
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Service result receiver
	 */
	private ServiceResultReceiver resultReceiver;
	/**
	 * Callbacks
	 */
	private SectionSwitcher callbacks;
	/**
	 * Refresh required
	 */
	private boolean refreshRequested;
	
	/**
	 * Id of the activity to reveal, taken from EXTRA_ACTION_ID. Any value of 0 or below, including
	 * the default -1, means none. updateSelection resets it to -1 after its first use, so later
	 * reloads keep the tab the user chose.
	 */
	private int actionId;
	private RadioButton upcomingButton;
	private RadioButton previousButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getArguments() must be non-null: the fragment has to be created with an arguments
		// bundle, or this line throws.
		refreshRequested = getArguments().getBoolean("EXTRA_REFRESH");
		actionId = getArguments().getInt("EXTRA_ACTION_ID", -1);
		return inflater.inflate(R.layout.activity_view, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// List view
		listView = (ListView) getActivity().findViewById(R.id.list);
		
		// Swipe refresh layout
		refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_container);
		refreshLayout.setOnRefreshListener(this);
		
		this.upcomingButton = (RadioButton) getActivity().findViewById(R.id.upcoming);
		this.previousButton = (RadioButton) getActivity().findViewById(R.id.previous);
		
		getActivity().findViewById(R.id.upcoming).setOnClickListener(this);
		getActivity().findViewById(R.id.previous).setOnClickListener(this);
		
		// Marks the activities as read through DAOManager each time the fragment's activity is
		// created.
		DAOManager.setActivitiesRead();
		
		// Refresh
		if (refreshRequested) {
			// The service starts before the database read below, so the stored lists appear at
			// once and are replaced when onResult arrives.
			refreshLayout.setRefreshing(true);
			refreshActivities();
		}
		
		// Load activities
		loadActivities();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The host activity must implement SectionSwitcher, or this cast throws. 6 is the menu id
		// that MenuAdapter gives the activities entry.
		callbacks = (SectionSwitcher) getActivity();
		callbacks.selectSection(6);
		getActivity().setTitle(R.string.menu_activities);
	}
	
	/**
	 * Refresh activities
	 */
	public void refreshActivities() {
		if (ReachabilityManager.getConnected()) {
			// Each request gets a new receiver. Its Handler is created on the calling UI thread,
			// so onResult runs there.
			resultReceiver = new ServiceResultReceiver(new Handler());
			resultReceiver.setListener(this);
			Intent intent = new Intent(getActivity(), ActivitiesService.class);
			intent.putExtra("EXTRA_RECEIVER", resultReceiver);
			getActivity().startService(intent);
		} else {
			// When offline nothing is requested, so the spinner started by onActivityCreated or by
			// the swipe gesture is stopped here.
			refreshLayout.setRefreshing(false);
		}
	}
	
	@Override
	public void onRefresh() {
		refreshActivities();
	}
	
	@Override
	public void onResult(int resultCode, Bundle resultData) {
		refreshLayout.setRefreshing(false);
		// The result may arrive after the fragment has left its activity. In that case only the
		// spinner is stopped.
		if (getActivity() != null && !getActivity().isFinishing()) {
			// A nonzero code counts as success and reloads from the database. Code 0 shows the
			// error dialog.
			if (resultCode != 0) {
				// Saves the scroll state before the adapter is replaced. For example, if row 5 is
				// first visible with its top at -40 px, setSelectionFromTop(5, -40) puts it back
				// instead of jumping to the top.
				int index = listView.getFirstVisiblePosition();
				int top = 0;
				View v = listView.getChildAt(0);
				if (v != null) {
					top = v.getTop();
				}
				loadActivities();
				listView.setSelectionFromTop(index, top);
			} else {
				DialogHelper.getInstance().showErrorDialog(getActivity());
			}
		}
	}
	
	/**
	 * Load activities
	 */
	private void loadActivities() {
		try {
			historyActivities = DAOManager.getHistoryChildActivities();
			upcomingActivities = DAOManager.getUpcomingChildActivities();
			updateSelection();
		} catch (Exception e) {
			// On a database error both lists become empty. The list view keeps its previous
			// adapter, because updateSelection is skipped.
			Log.e(TAG, "error loading activities from db", e);
			historyActivities = new ArrayList<ActivityChildEntity>();
			upcomingActivities = new ArrayList<ActivityChildEntity>();
		}
	}
	
	private void updateSelection() {
		if (actionId > 0) {
			selectActivityById();
			actionId = -1;
		} else {
			this.showCheckedList();
		}
	}
	
	private void showCheckedList() {
		// If neither button is checked, no adapter is set.
		if (upcomingButton.isChecked()) {
			this.showUpcomingList();
		} else if (previousButton.isChecked()) {
			this.showHistoryList();
		}
	}
	
	/**
	 * Show history list
	 */
	private void showHistoryList() {
		// Empty state
		AppUtils.showEmptyView(getActivity(), this.historyActivities.size() == 0);
		// List view
		listView.setAdapter(new HistoryActivityAdapter(this.historyActivities, getActivity(), this));
	}
	
	/**
	 * Show upcoming list
	 */
	private void showUpcomingList() {
		// Empty state
		AppUtils.showEmptyView(getActivity(), this.upcomingActivities.size() == 0);
		// List view
		listView.setAdapter(new UpcomingActivityAdapter(this.upcomingActivities, getActivity(), this));
	}

	@Override
	public void onClick(View v) {
		if (v instanceof RadioButton) {
			// isChecked is read after the click has taken effect. Tapping the button that is
			// already checked therefore redraws that same list.
			boolean checked = ((RadioButton) v).isChecked();
			
			// Check which radio button was clicked
			switch (v.getId()) {
				case R.id.upcoming:
					if (checked) {
						showUpcomingList();
					}
					break;
				case R.id.previous:
					if (checked) {
						showHistoryList();
					}
					break;
			}
		}
	}

	@Override
	public void onJoiningChanged(int activityId, int childId, int activityChildId, boolean isJoining) {
		// The outcome comes back through onResult, which reloads both lists on success, the same
		// as a refresh.
		resultReceiver = new ServiceResultReceiver(new Handler());
		resultReceiver.setListener(this);
		Intent intent = new Intent(getActivity(), JoinActivityService.class);
		intent.putExtra("EXTRA_RECEIVER", resultReceiver);
		intent.putExtra("EXTRA_ACTIVITY_ID", activityId);
		intent.putExtra("EXTRA_CHILD_ID", childId);
		intent.putExtra("EXTRA_IS_JOINING", isJoining);
		intent.putExtra("EXTRA_ACTIVITY_CHILD_ID", activityChildId);
		getActivity().startService(intent);
	}

	@Override
	public void onRatingChanged(int activityId, int childId, int activityChildId, float rating) {
		resultReceiver = new ServiceResultReceiver(new Handler());
		resultReceiver.setListener(this);
		Intent intent = new Intent(getActivity(), RateActivityService.class);
		intent.putExtra("EXTRA_RECEIVER", resultReceiver);
		intent.putExtra("EXTRA_ACTIVITY_ID", activityId);
		intent.putExtra("EXTRA_CHILD_ID", childId);
		intent.putExtra("EXTRA_RATING", rating);
		intent.putExtra("EXTRA_ACTIVITY_CHILD_ID", activityChildId);
		getActivity().startService(intent);
	}
	
	private void selectActivityById() {
		if (actionId > 0) {
			boolean found = false;
			int position = 0;
			// Upcoming is searched first, so an id found in both lists opens the upcoming tab.
			// position counts the rows passed before the match: a match at the fourth entry leaves
			// position 3.
			Iterator<ActivityChildEntity> iterator = this.upcomingActivities.iterator();
			while(iterator.hasNext()) {
				ActivityChildEntity activityChild = iterator.next();
				if (activityChild.activity.activityId == actionId) {
					found = true;
					// The list is shown before the button is checked. setChecked does not call
					// onClick, so the adapter is set only once.
					showUpcomingList();
					upcomingButton.setChecked(true);
					break;
				} else {
					position++;
				}
			} 
			if(!found) {
				// Position within the history list
				position = 0;
				for(ActivityChildEntity activityChild : this.historyActivities) {
					if (activityChild.activity.activityId == actionId) {
						found = true;
						showHistoryList();
						previousButton.setChecked(true);
						break;
					} else {
						position++;
					}
				}	
			}
			if(found) {
				scrollToPosition(position);
			} else {
				// An id found in neither list falls back to whichever tab is checked.
				showCheckedList();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void scrollToPosition(final int position) {
		// The scroll is posted with a 500 ms delay, after the adapter set just before it. On API
		// 11 and newer the row is smoothly scrolled to the top edge, and older versions jump
		// straight to it.
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					listView.smoothScrollToPositionFromTop(position, 0);
				}else {
					listView.setSelection(position);
				}
            }
        }, 500L);
	}

}
