/*
 * Shows received or sent messages in one list, switched by two radio buttons, loaded from
 * DAOManager. Refreshing starts a sync service and hands it a ServiceResultReceiver that reports
 * back to onResult. Views are looked up in onActivityCreated, and loadMessages, refreshMessages
 * and onClick rely on them afterwards. onResult stops the spinner, then either shows an error,
 * starts the sync again, or reloads the list. Tapping a received message goes through
 * onTextMessageClicked to AppUtils.showTextMessage with a receiver pointing back here.
 */
package com.zenvatra.daycarechannelbase;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.data.ParentMessageEntity;
import com.zenvatra.daycarechannelbase.data.TextMessageEntity;
import com.zenvatra.daycarechannelbase.messages.AddMessageActivity;
import com.zenvatra.daycarechannelbase.service.MessagesService;
import com.zenvatra.daycarechannelbase.service.ParentMessagesService;
import com.zenvatra.daycarechannelbase.service.ReachabilityManager;
import com.zenvatra.daycarechannelbase.service.ServiceResultReceiver;
import com.zenvatra.dcetoiledunord.R;

import java.util.ArrayList;
import java.util.List;

public class MessagesFragment extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,StringArrayCallback,
		ServiceResultReceiver.ResultListener {
	private static final String TAG = MessagesFragment.class.getSimpleName();
	private ListView listView;
	private SwipeRefreshLayout refreshLayout;
	private ServiceResultReceiver receiver;
	private SectionSwitcher host;
	private RadioButton receivedButton;
	private RadioButton sentButton;
	private boolean refreshOnStart = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fragment must be created with arguments; if getArguments returns null this line
		// throws.
		refreshOnStart = getArguments().getBoolean("EXTRA_REFRESH");
		View view = inflater.inflate(R.layout.text_messages_fragment,container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views are looked up through the activity, so the fragment's layout must already be
		// attached.
		listView = (ListView) getActivity().findViewById(R.id.messages_list);
		refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_container);

		refreshLayout.setOnRefreshListener(this);
	
		receivedButton = (RadioButton) getActivity().findViewById(R.id.received);
		sentButton = (RadioButton) getActivity().findViewById(R.id.sent);
		
		receivedButton.setOnClickListener(this);
		sentButton.setOnClickListener(this);
		// Received is checked before loadMessages so that the received list loads first.
		receivedButton.setChecked(true);
		
		DAOManager.setMessagesRead();
		loadMessages();

		if (refreshOnStart) {
			// setRefreshing(true) does not call onRefresh, so the spinner is shown and the sync is
			// started by hand.
			refreshLayout.setRefreshing(true);
			refreshMessages();
		}
	}

	@Override
	public void onRefresh() {
		refreshMessages();
	}

	private void loadMessages() {
		// If neither button is checked, the list is left as it was.
		if (receivedButton.isChecked()) {
			loadTextMessages();
		} else if(sentButton.isChecked()){
			loadParentMessages();
		}
	}
	
	private void loadTextMessages() {
		List<TextMessageEntity> textMessages;
		try {
			textMessages = DAOManager.getTextMessages();
		} catch (Exception e) {
			Log.e(TAG, "error loading messages from db", e);
			textMessages = new ArrayList<TextMessageEntity>();
		}
		AppUtils.showEmptyView(getActivity(), textMessages.size() == 0);
		listView.setAdapter(new MessageListAdapter(textMessages, getActivity(),this));
	}
	
	private void loadParentMessages() {
		List<ParentMessageEntity> parentMessages;
		try {
			parentMessages = DAOManager.getParentMessages();
		} catch (Exception e) {
			Log.e(TAG, "error loading parent messages from db", e);
			parentMessages = new ArrayList<ParentMessageEntity>();
		}
		AppUtils.showEmptyView(getActivity(), parentMessages.size() == 0);
		listView.setAdapter(new ParentMessageListAdapter(parentMessages, getActivity(),this));
	}

	private void refreshMessages() {
		startSyncService(receivedButton.isChecked());
	}

	private void startSyncService(boolean isReceived) {
		// true selects MessagesService (received), false selects ParentMessagesService (sent).
		Class<?> service = isReceived ? MessagesService.class: ParentMessagesService.class;
			// When offline no service starts, so onResult is not called for this request and the
			// spinner is stopped here.
			if (ReachabilityManager.getConnected()) {
				// Each request replaces the receiver field, but every receiver reports to this
				// fragment, so results from earlier requests still reach onResult.
				receiver = new ServiceResultReceiver(new Handler());
				receiver.setListener(this);
				Intent intent = new Intent(getActivity(),service);
				intent.putExtra("EXTRA_RECEIVER",receiver);
				getActivity().startService(intent);
			} else {
				refreshLayout.setRefreshing(false);
			}
		}
	@Override
	public void onResult(int resultCode, Bundle data) {
		// The spinner is stopped before the lifecycle check, so it stops even when the result is
		// then ignored.
		refreshLayout.setRefreshing(false);
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		// Code 0 shows an error dialog. Code 3 syncs again for the checked tab; for example, 3
		// with Sent checked starts ParentMessagesService. Any other code reloads the list from the
		// database.
		if (resultCode == 0) {
			DialogHelper.getInstance().showErrorDialog(getActivity());
		} else if (resultCode == 3) {
			refreshMessages();
		} else {
			loadMessages();
		}
	}
	@Override
	public void onTextMessageClicked(String messageText, int[] childDeviceTextMessageIds) {
		// The result of showing the message returns through onResult like a sync result.
		receiver = new ServiceResultReceiver(new Handler());
		receiver.setListener(this);
		AppUtils.showTextMessage(getActivity(), receiver, messageText,
				childDeviceTextMessageIds);
		
	}
    @Override
    public void onResume(){
    	super.onResume();
		host = (SectionSwitcher)getActivity();
		host.selectSection(3);
	    getActivity().setTitle(R.string.menu_messages);
	    // Every resume syncs sent messages (false), whichever tab is checked; the result then
	    // reloads the tab that is checked.
	    startSyncService(false);
    }
    
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.received){
			// Acts only when the tapped button ends up checked, so tapping a button that is
			// already selected reloads that list.
			if(((RadioButton) v).isChecked()){
				loadTextMessages();
			}
		} else if(id == R.id.sent){
			if(((RadioButton) v).isChecked()){
				loadParentMessages();
			}

		}
		
	}
	 
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Only the add item is handled here; any other item is passed to the superclass.
        if (item.getItemId() == R.id.action_add) {
    		Intent intent = new Intent(getActivity(),AddMessageActivity.class);
    		startActivity(intent);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

}
