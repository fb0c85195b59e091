/*
 * Shows one child's daily form for one day as HTML in a WebView, with a strip of child avatars and
 * arrows for the previous and next day. The arguments give an optional start date, a child id and
 * a refresh flag, and onActivityCreated builds the avatar strip and selects a child. Child
 * selection, the arrows and the refresh menu item all end in loadDailyForm. That method shows the
 * stored form from DAOManager, or else clears the page and starts DailyFormService, whose answer
 * comes back through onResult via a ServiceResultReceiver. Both paths share date, selectedChild,
 * forceRefresh and showingLatest.
 */
package com.zenvatra.daycarechannelbase;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvatra.daycarechannelbase.data.ChildEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.data.DailyFormEntity;
import com.zenvatra.daycarechannelbase.service.DailyFormService;
import com.zenvatra.daycarechannelbase.service.ServiceResultReceiver;
import com.zenvatra.dcetoiledunord.R;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AgendaFragment extends BaseFragment implements View.OnClickListener, ServiceResultReceiver.ResultListener {

	private static final String TAG = AgendaFragment.class.getSimpleName();

	/**
	 * When true, the next loadDailyForm ignores any stored form and asks the service;
	 * requestDailyForm clears it once the service is started.
	 */
	private boolean forceRefresh;
	private boolean refreshRequested;
	/**
	 * True only when no usable start date was given; it lets the first empty result fall back to
	 * the most recent stored form, and is cleared once a load settles.
	 */
	private boolean showingLatest;
	private Date date;
	/**
	 * Read with getInt, so a missing argument gives 0; any value of 0 or below means no preferred
	 * child.
	 */
	private int initialChildId;

	private ImageView rightImage;

	private WebView webView;
	private TextView titleLabel;
	private ImageView leftImage;
	private LinearLayout childrenPanel;

	private View progressContainer;
	private List<ChildEntity> children;
	private ChildEntity selectedChild;

	private ServiceResultReceiver resultReceiver;
	private SectionSwitcher host;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The fragment must be created with an arguments Bundle; an unparsable EXTRA_DATE is only
		// logged and leaves date null, which later means today.
		refreshRequested = this.getArguments().getBoolean("EXTRA_REFRESH");
		String dateTemp = getArguments().getString("EXTRA_DATE");

		if (dateTemp != null) {
			try {
				this.date = AppUtils.parseDate(dateTemp);
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		this.initialChildId = this.getArguments().getInt("EXTRA_CHILD_ID");

		return inflater.inflate(R.layout.agenda, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.progressContainer = this.getActivity().findViewById(R.id.agendaProgressBarContainer);
		webView = (WebView) this.getActivity().findViewById(R.id.agenda_web_view);
		webView.getSettings().setJavaScriptEnabled(true);

		titleLabel = (TextView) this.getActivity().findViewById(R.id.title);
		leftImage = (ImageView) this.getActivity().findViewById(R.id.left_image);
		rightImage = (ImageView) this.getActivity().findViewById(R.id.right_image);
		childrenPanel = (LinearLayout) this.getActivity().findViewById(R.id.children_panel);

		leftImage.setOnClickListener(this);
		rightImage.setOnClickListener(this);

		// A null date here covers both a missing argument and a parse failure; both start on today
		// with the latest-form fallback enabled.
		if (date == null) {
			this.showingLatest = true;
			this.date = new Date();
		} else {
			this.showingLatest = false;
		}
		updateTitle();

		try {
			children = DAOManager.getChildren();
			if (children.size() > 0) {

				// Matching is on item.id, the local key, not on childId, which is what the service
				// receives; the loop does not stop, so the last match wins, and with no match the
				// first child is used.
				if ( initialChildId > 0) {

					for (ChildEntity item : children) {
						if (item.id == initialChildId) {
							this.selectedChild = item;
						}
					}
				}

				if (selectedChild == null) {
					selectedChild = this.children.get(0);
				}
			}

			// Each avatar is a 45dp square with a 10dp left margin, converted with the screen
			// density, e.g. 45dp at density 2.0 gives 90px; the child is kept as the view's tag
			// for onClick and selectChild.
			for (ChildEntity child : this.children) {

				ImageView image = new ImageView(this.getActivity());
				int dimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, this.getActivity().getResources().getDisplayMetrics());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimension, dimension);
				params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getActivity().getResources().getDisplayMetrics());
				image.setLayoutParams(params);
				image.setOnClickListener(this);
				image.setTag(child);

				AppUtils.loadChildImage(this.getActivity(), child, image);
				childrenPanel.addView(image);
			}

		} catch (SQLException e) {
			children = new ArrayList<>();
		}

		// Copied after setup so that a requested refresh applies to the first load, which
		// selectChild triggers just below.
		this.forceRefresh = this.refreshRequested;
		
		if ( children.size() > 0 ) {
			selectChild(selectedChild);
		}
	}

	/**
	 * Tags are compared by reference, so only the avatar built for this exact ChildEntity becomes
	 * opaque; the others drop to half opacity before the form for the current date loads.
	 */
	private void selectChild(ChildEntity child) {

		this.selectedChild = child;

		for (int i = 0; i < childrenPanel.getChildCount(); i++) {

			View v = childrenPanel.getChildAt(i);
			if (v.getTag() == child) {
				setViewAlpha(v, 1f);
			} else {
				setViewAlpha(v, 0.5f);
			}
		}

		Log.e(TAG, String.format("selectChild %d", child.childId));
		this.loadDailyForm();
	}

	/**
	 * View.setAlpha exists only from Honeycomb; older versions get a zero-length AlphaAnimation
	 * with fillAfter, which holds the view at the given alpha.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setViewAlpha(View item, float alpha) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
			animation.setDuration(0);
			animation.setFillAfter(true);
			item.startAnimation(animation);
		} else {
			item.setAlpha(alpha);
		}
	}

	private void updateTitle() {
		titleLabel.setText(AppUtils.formatTitleDate(date));
	}

	private void loadDailyForm() {
		try {
			// The date is formatted and parsed back with AppUtils, the same conversion onResult
			// uses, so both lookups ask for the same key.
			DailyFormEntity entity = DAOManager.getDailyForm(selectedChild, AppUtils.parseDate(AppUtils.formatDate(date)));
			// A stored form with a body is shown at once unless a refresh is forced; otherwise the
			// page is blanked, the spinner shown and the service asked, and onResult finishes the
			// work.
			if (this.forceRefresh || entity == null || entity.body == null) {

				Log.e(TAG, String.format("loadDailyForm %s refreshing", (entity == null ? "entity is null" : "body is null")));
				AppUtils.showEmptyView(this.getActivity(), true);
				webView.loadUrl("about:blank");
				progressContainer.setVisibility(View.VISIBLE);
				this.requestDailyForm(this.date, selectedChild.childId);

			} else {
				Log.e(TAG, "loadDailyForm loading entity");
				this.showDailyForm(entity);

				if (this.showingLatest) {
					this.showingLatest = false;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			progressContainer.setVisibility(View.GONE);
			if (this.showingLatest) {
				this.showingLatest = false;
			}
		}
	}

	private void requestDailyForm(Date date, int childId) {

		// Each request gets a new receiver with this fragment as listener; the date travels as the
		// same formatted text used for lookups.
		resultReceiver = new ServiceResultReceiver(new Handler());
		resultReceiver.setListener(this);

		Intent intent = new Intent(this.getActivity(), DailyFormService.class);
		intent.putExtra("EXTRA_RECEIVER", resultReceiver);
		intent.putExtra("EXTRA_DATE", AppUtils.formatDate(date));
		intent.putExtra("EXTRA_CHILD_ID", childId);

		getActivity().startService(intent);
		Log.e(TAG, String.format("refresh %s %d", date, childId));

		// Clearing the flag here limits a forced refresh to a single service request.
		if (this.forceRefresh) {
			this.forceRefresh = false;
		}
	}

	private void showDailyForm(DailyFormEntity entity) {
		AppUtils.showEmptyView(this.getActivity(), false);
		webView.loadUrl("about:blank");
		webView.loadDataWithBaseURL(null, entity.body, "text/html", "UTF-8", null);

		// Set all daily form to read
		DAOManager.setDailyFormsRead();

		Log.e(TAG, "loadData entity loaded");
	}

	@Override
	public void onResult(int resultCode, Bundle resultData) {
		// A result can arrive after the activity is gone or finishing; nothing is touched then.
		if (this.getActivity() != null && !this.getActivity().isFinishing()) {
			Log.e(TAG, String.format("onReceiveResult result code: %d", resultCode));
			// A cancelled result shows the error dialog, but the database is still checked for a
			// stored form below.
			if (resultCode == Activity.RESULT_CANCELED) {
				DialogHelper.getInstance().showErrorDialog(getActivity());
			}

			DailyFormEntity entity;
			try {
				entity = DAOManager.getDailyForm(selectedChild, AppUtils.parseDate(AppUtils.formatDate(date)));
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage(), e);
				entity = null;
			}

			// True only when a new service request was started below; while it is true, the
			// spinner stays up and showingLatest is kept.
			boolean isProcessing;
			if (entity != null && entity.body != null) {
				Log.e(TAG, "onReceiveResult loading entity");
				showDailyForm(entity);

				this.updateTitle();

				isProcessing = false;
			} else {
				Log.e(TAG, "onReceiveResult entity not found");
				// Only on a first load without a given date is the most recent stored form tried
				// in place of the requested day.
				if (showingLatest) {
					Log.e(TAG, "onReceiveResult getting latest");
					entity = DAOManager.getLatestDailyForm();
				}
				if (entity != null) {

					// The view jumps to the found form's date and, when its child is in the list
					// (matched by local id), to that child as well.
					date = entity.date;

					// the child the found daily form belongs to
					ChildEntity child = null;
					for (ChildEntity item : this.children) {
						if (item.id == entity.child.id) {
							child = item;
						}
					}

					isProcessing = false;
					if (entity != null && entity.body != null) {

						Log.e(TAG, "onReceiveResult loading latest");
						if (child != null) {
							this.selectChild(child);
						}
						showDailyForm(entity);
						this.updateTitle();
						isProcessing = false;
					} else if (resultCode != 1) {

						Log.e(TAG, "onReceiveResult cannot fetch latest");
						isProcessing = false;

					} else if (child != null) {
						Log.e(TAG, "onReceiveResult fetching latest");
						this.requestDailyForm(date, child.childId);
						isProcessing = true;
					}
				} else {
					if (showingLatest) {
						Log.e(TAG, "onReceiveResult latest not found");
					}
					// No form at all: the empty view is shown and the page cleared.
					AppUtils.showEmptyView(this.getActivity(), true);
					webView.loadData("", "text/html", null);
					isProcessing = false;
				}
			}

			if (!isProcessing) {
				progressContainer.setVisibility(View.GONE);
				if (showingLatest) {
					showingLatest = false;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {

		// The arrows move the date by one calendar day and reload; Calendar rolls over month and
		// year ends, e.g. back from March 1 gives the last day of February.
		if (v.getId() == R.id.left_image) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			calendar.add(Calendar.DATE, -1);
			this.date = calendar.getTime();
			this.updateTitle();
			this.loadDailyForm();
		} else if (v.getId() == R.id.right_image) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			calendar.add(Calendar.DATE, +1);
			this.date = calendar.getTime();
			this.updateTitle();
			this.loadDailyForm();

		} else {
			// Every other clicked view is an avatar, whose tag holds its ChildEntity.
			selectChild((ChildEntity) v.getTag());
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.refresh_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == R.id.action_refresh) {
			// Forces a service request for the current child and date even when a form is already
			// stored.
			this.forceRefresh = true;
			this.loadDailyForm();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The host activity must implement SectionSwitcher, or this cast throws
		// ClassCastException.
		host = (SectionSwitcher) this.getActivity();
		host.selectSection(1);
		this.getActivity().setTitle(R.string.menu_agenda);
	}

}
