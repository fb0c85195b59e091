/*
 * Loads pick-ups from the local database into a list, optionally after PickupsService syncs them.
 * onCreateView reads the arguments, and onActivityCreated wires swipe-to-refresh and marks
 * pick-ups read. onResume reloads from the database every time. A sync result stops the spinner,
 * then either shows an error or reloads.
 */
package com.zenvatra.daycarechannelbase;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.data.PickUpEntity;
import com.zenvatra.daycarechannelbase.service.PickupsService;
import com.zenvatra.daycarechannelbase.service.ReachabilityManager;
import com.zenvatra.daycarechannelbase.service.ServiceResultReceiver;
import com.zenvatra.dcetoiledunord.R;

import java.util.List;

/**
 * Lists the pick-ups and drop-offs, newest first. EXTRA_ACTION_ID (a childTrackingId) scrolls to
 * its row the first time the list is shown.
 */
public class PickupsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, ServiceResultReceiver.ResultListener {

	private static final String TAG = PickupsFragment.class.getSimpleName();

	private ListView listView;
	private SwipeRefreshLayout refreshLayout;
	private ServiceResultReceiver receiver;
	private SectionSwitcher host;
	private int actionId;
	private boolean refreshOnStart;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The creator must set arguments, or getArguments returns null and this throws;
		// EXTRA_ACTION_ID defaults to -1, meaning no row to scroll to.
		refreshOnStart = getArguments().getBoolean("EXTRA_REFRESH");
		actionId = getArguments().getInt("EXTRA_ACTION_ID", -1);
		return inflater.inflate(R.layout.fragment_list_main, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Views are looked up through the activity, so the fragment's layout must already be
		// attached there.
		listView = (ListView) getActivity().findViewById(R.id.list);
		refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_container);
		refreshLayout.setOnRefreshListener(this);

		// Marked read as soon as the section opens, whether or not a sync follows.
		DAOManager.setPickupsRead();
		if (refreshOnStart) {
			refreshLayout.setRefreshing(true);
			refreshPickups();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The cast throws unless the host activity implements SectionSwitcher.
		host = (SectionSwitcher) getActivity();
		host.selectSection(9);
		getActivity().setTitle(R.string.menu_pickups);
		loadPickups();
	}

	private void refreshPickups() {
		if (ReachabilityManager.getConnected()) {
			// The Handler is tied to the main thread's looper, the thread this runs on.
			receiver = new ServiceResultReceiver(new Handler());
			receiver.setListener(this);
			Intent intent = new Intent(getActivity(), PickupsService.class);
			intent.putExtra("EXTRA_RECEIVER", receiver);
			getActivity().startService(intent);
		} else {
			// Offline, no sync starts, so the spinner set by onActivityCreated or the swipe is
			// cleared here.
			refreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onRefresh() {
		refreshPickups();
	}

	@Override
	public void onResult(int resultCode, Bundle resultData) {
		refreshLayout.setRefreshing(false);
		if (getActivity() != null && !getActivity().isFinishing()) {
			// A result code of 0 counts as failure; any other code reloads from the database.
			if (resultCode == 0) {
				DialogHelper.getInstance().showErrorDialog(getActivity());
			} else {
				loadPickups();
			}
		}
	}

	private void loadPickups() {
		try {
			List<PickUpEntity> pickups = DAOManager.getAllPickUps();
			AppUtils.showEmptyView(getActivity(), pickups.size() == 0);
			listView.setAdapter(new PickUpListAdapter(pickups, getActivity()));

			// The action id is used once.
			if (actionId > 0) {
				for (int i = 0; i < pickups.size(); i++) {
					if (pickups.get(i).childTrackingId == actionId) {
						scrollToPosition(i);
						break;
					}
				}
				// Reset even when no row matched, so later resumes and syncs do not scroll again.
				actionId = -1;
			}
		} catch (Exception e) {
			// Any failure is only logged; the list keeps whatever adapter it had.
			Log.e(TAG, "error loading pickups from db", e);
		}
	}

	private void scrollToPosition(final int position) {
		// The delay lets the new adapter lay out its rows first.
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.smoothScrollToPositionFromTop(position, 0);
			}
		}, 500L);
	}
}
