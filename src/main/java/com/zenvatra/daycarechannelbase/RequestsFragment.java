/*
 * Shows the locally stored requests, split into pending and completed, and syncs them through
 * RequestsService. Arguments are read in onCreateView, views are found in onActivityCreated, and
 * every onResume reloads both lists from DAOManager. A pull to refresh or an EXTRA_REFRESH start
 * runs the service; onResult reloads on success or shows the error dialog when the result code is
 * 0. showCheckedList picks a list by the Completed radio and sets a new adapter each time, while
 * actionId is used up by the first load that succeeds.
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
import android.widget.RadioButton;

import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.data.RequestEntity;
import com.zenvatra.daycarechannelbase.service.ReachabilityManager;
import com.zenvatra.daycarechannelbase.service.RequestsService;
import com.zenvatra.daycarechannelbase.service.ServiceResultReceiver;
import com.zenvatra.dcetoiledunord.R;

import java.util.List;

/**
 * Shows pending or completed requests from the local database, chosen by two radio buttons.
 * EXTRA_ACTION_ID (a server requestId) selects one request the first time the list is shown.
 */
public class RequestsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, ServiceResultReceiver.ResultListener {

	private static final String TAG = RequestsFragment.class.getSimpleName();

	private SwipeRefreshLayout refreshLayout;
	private RadioButton pendingRadio;
	private RadioButton completedRadio;
	private ListView listView;
	private List<RequestEntity> pendingRequests;
	private List<RequestEntity> completedRequests;
	private ServiceResultReceiver receiver;
	private SectionSwitcher host;
	/**
	 * A server requestId to select, or -1, which it also becomes after its first use; only values
	 * above 0 select anything.
	 */
	private int actionId;
	private boolean refreshOnStart;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		refreshOnStart = getArguments().getBoolean("EXTRA_REFRESH");
		actionId = getArguments().getInt("EXTRA_ACTION_ID", -1);
		return inflater.inflate(R.layout.requests_view, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView = (ListView) getActivity().findViewById(R.id.list);
		refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_container);
		pendingRadio = (RadioButton) getActivity().findViewById(R.id.pending);
		completedRadio = (RadioButton) getActivity().findViewById(R.id.completed);

		pendingRadio.setOnClickListener(this);
		completedRadio.setOnClickListener(this);
		refreshLayout.setOnRefreshListener(this);

		// All requests are marked read as soon as the screen is created, before any sync runs.
		DAOManager.setRequestsRead();
		if (refreshOnStart) {
			refreshLayout.setRefreshing(true);
			refreshRequests();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		host = (SectionSwitcher) getActivity();
		host.selectSection(2);
		getActivity().setTitle(R.string.menu_requests);

		// Reloaded on every resume, so a reminder set in RequestReminderActivity shows.
		loadRequests();
	}

	private void refreshRequests() {
		// With no connection the spinner stops at once, since no result will arrive; otherwise it
		// stops in onResult.
		if (ReachabilityManager.getConnected()) {
			receiver = new ServiceResultReceiver(new Handler());
			receiver.setListener(this);
			Intent intent = new Intent(getActivity(), RequestsService.class);
			intent.putExtra("EXTRA_RECEIVER", receiver);
			getActivity().startService(intent);
		} else {
			refreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onRefresh() {
		refreshRequests();
	}

	@Override
	public void onResult(int resultCode, Bundle resultData) {
		refreshLayout.setRefreshing(false);
		// The result may arrive after the fragment is detached or its activity is finishing. In
		// that case the spinner stops, but nothing is shown or loaded.
		if (getActivity() != null && !getActivity().isFinishing()) {
			if (resultCode == 0) {
				DialogHelper.getInstance().showErrorDialog(getActivity());
			} else {
				loadRequests();
			}
		}
	}

	@Override
	public void onClick(View view) {
		// A radio button is already checked by the time its click listener runs, so every click on
		// either radio redraws the list.
		if (view instanceof RadioButton && ((RadioButton) view).isChecked()) {
			showCheckedList();
		}
	}

	private void loadRequests() {
		try {
			pendingRequests = DAOManager.getRequests(false);
			completedRequests = DAOManager.getRequests(true);
		} catch (Exception e) {
			// On a database error the old lists and adapter stay as they were, and actionId is
			// kept for the next load.
			Log.e(TAG, "error loading requests from db", e);
			return;
		}

		// The action id is used once: its list is checked and scrolled to the request.
		if (actionId > 0) {
			// Pending is searched first. When the id is in neither list, no radio changes, pos
			// stays -1 and the current list shows unscrolled. Example: id 42 at index 3 of the
			// completed list checks Completed and scrolls to row 3.
			int pos = indexOf(pendingRequests, actionId);
			if (pos >= 0) {
				pendingRadio.setChecked(true);
			} else {
				pos = indexOf(completedRequests, actionId);
				if (pos >= 0) {
					completedRadio.setChecked(true);
				}
			}
			// The id is cleared before the list is shown, so later resumes and refreshes don't
			// jump back to the request.
			actionId = -1;
			showCheckedList();
			if (pos >= 0) {
				scrollToPosition(pos);
			}
		} else {
			showCheckedList();
		}
	}

	private static int indexOf(List<RequestEntity> requests, int requestId) {
		for (int i = 0; i < requests.size(); i++) {
			if (requests.get(i).requestId == requestId) {
				return i;
			}
		}
		return -1;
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

	private void showCheckedList() {
		List<RequestEntity> requests = completedRadio.isChecked() ? completedRequests : pendingRequests;
		AppUtils.showEmptyView(getActivity(), requests.size() == 0);
		listView.setAdapter(new RequestListAdapter(requests, getActivity()));
	}
}
