/*
 * Shows cached regulations HTML at once, then may start RegulationsService to fetch fresh text.
 * onResult caches and shows the result, marks the regulations read and refreshes badges. The
 * menu's refresh item and the EXTRA_REFRESH argument both trigger the same request.
 */
package com.zenvatra.daycarechannelbase;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenvatra.daycarechannelbase.service.RegulationsService;
import com.zenvatra.daycarechannelbase.service.ServiceResultReceiver;
import com.zenvatra.dcetoiledunord.R;

/**
 * Shows the daycare's regulations in a WebView. The text is cached, so it shows offline; it is
 * fetched again on refresh, when nothing is cached or when the regulations are unread.
 */
public class RegulationsFragment extends BaseFragment implements ServiceResultReceiver.ResultListener {

	private static final String CACHE_KEY = "REGULATIONS";

	private WebView webView;
	private View progressContainer;
	private ServiceResultReceiver receiver;
	private SectionSwitcher host;
	private boolean refreshOnStart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the refresh item is missing.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		refreshOnStart = getArguments().getBoolean("EXTRA_REFRESH");
		return inflater.inflate(R.layout.regulations, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		webView = (WebView) getActivity().findViewById(R.id.regulations_web_view);
		progressContainer = getActivity().findViewById(R.id.regulationsProgressBarContainer);

		// Reading first lets a cached copy show while a newer one loads.
		String cached = CacheManager.read(CACHE_KEY);
		if (cached != null) {
			showRegulations(cached);
		}
		// e.g. cached text, no EXTRA_REFRESH and regulations already read: no request is made and
		// only the cache shows.
		if (refreshOnStart || cached == null || !AppSettings.getInstance().isRegulationsRead()) {
			requestRegulations();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		host = (SectionSwitcher) getActivity();
		host.selectSection(8);
		getActivity().setTitle(R.string.menu_regulations);
	}

	private void requestRegulations() {
		progressContainer.setVisibility(View.VISIBLE);
		// Each request makes a new receiver; an earlier request still running also reports to this
		// fragment.
		receiver = new ServiceResultReceiver(new Handler());
		receiver.setListener(this);

		Intent intent = new Intent(getActivity(), RegulationsService.class);
		intent.putExtra("EXTRA_RECEIVER", receiver);
		getActivity().startService(intent);
	}

	private void showRegulations(String text) {
		// With a null base URL, relative links in the HTML have nothing to resolve against.
		webView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
	}

	@Override
	public void onResult(int resultCode, Bundle resultData) {
		// The result may arrive after the fragment has left its activity; then nothing is touched.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		progressContainer.setVisibility(View.GONE);
		// On failure the cached text, if any, stays on screen.
		if (resultCode == 0) {
			DialogHelper.getInstance().showErrorDialog(getActivity());
		} else {
			String text = resultData.getString("EXTRA_REGULATIONS_DATA");
			CacheManager.write(text, CACHE_KEY);
			showRegulations(text);
			// Marked read only after a successful fetch, so after a failure every later open
			// requests again.
			AppSettings.getInstance().setRegulationsRead(true);
			AppUtils.refreshBadges();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.refresh_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_refresh) {
			requestRegulations();
			// Returning true ends menu handling for the refresh item.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
