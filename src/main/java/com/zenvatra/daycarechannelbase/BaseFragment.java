/*
 * Base for the app's screens. Once a fragment's activity is created, it reports a screen view to
 * the global analytics tracker. When beacon monitoring is on, it adds a beacon menu item that
 * opens PickupActivity. Subclasses that override onActivityCreated must call super, or the hit is
 * not sent.
 */
package com.zenvatra.daycarechannelbase;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zenvatra.daycarechannelbase.pickup.PickupActivity;
import com.zenvatra.dcetoiledunord.R;

import java.util.Hashtable;

public class BaseFragment extends Fragment {
	/**
	 * Menu item
	 */
	private MenuItem beaconItem;
	
	/**
	 * Screen names
	 */
	private static Hashtable<String, String> screenNames = new Hashtable<String, String>();
	
	static {
		// Keys are simple class names, matched against getClass().getSimpleName() in
		// onActivityCreated.
		screenNames.put(ActivitiesFragment.class.getSimpleName(), "ACTIVITIES");
		screenNames.put(FeedsFragment.class.getSimpleName(), "FEEDS");
		screenNames.put(AttendanceFragment.class.getSimpleName(), "ATTENDANCE");
		screenNames.put(AgendaFragment.class.getSimpleName(), "AGENDA");
		screenNames.put(MessagesFragment.class.getSimpleName(), "MESSAGES");
		screenNames.put(NutritionFragment.class.getSimpleName(), "NUTRITION");
		screenNames.put(RegulationsFragment.class.getSimpleName(), "REGULATIONS");
		screenNames.put(RequestsFragment.class.getSimpleName(), "REQUESTS");
		screenNames.put(SettingsFragment.class.getSimpleName(), "SETTINGS");
		screenNames.put(PickupsFragment.class.getSimpleName(), "PICKUPS");
		screenNames.put(InvoicesFragment.class.getSimpleName(), "INVOICES");
		screenNames.put(SchedulesFragment.class.getSimpleName(), "SCHEDULES");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Tracker tracker = DaycareApplication.getInstance().getTracker(DaycareApplication.TrackerId.GLOBAL_TRACKER);
		// A fragment missing from the table still sends a hit, carrying whatever screen name the
		// tracker was last given.
		if (screenNames.keySet().contains(getClass().getSimpleName())) {
			tracker.setScreenName(screenNames.get(getClass().getSimpleName()));
		}
		tracker.send(new AnalyticsHitBuilders.ScreenViewBuilder().build());
	}
	
	/**
	 * Création du menu
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The options menu is requested only when beacon monitoring is on. Otherwise
		// onCreateOptionsMenu is not called for this fragment.
		if (DaycareApplication.getInstance().isBeaconMonitoringEnabled()) {
			setHasOptionsMenu(true);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (DaycareApplication.getInstance().isBeaconMonitoringEnabled()) {
			inflater.inflate(R.menu.beacon_menu, menu);
			beaconItem = menu.findItem(R.id.action_beacon);
			beaconItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(getActivity(), PickupActivity.class);
					startActivity(intent);
					return false;
				}
			});
			// Sets the icon at once from the current region state. Later changes arrive through
			// updateBeaconIcon.
			updateBeaconIcon(DaycareApplication.getInstance().isAnyRegionActive());
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	

	public void updateBeaconIcon(boolean activated) {
		// beaconItem stays null until the menu is created, and for good when beacon monitoring is
		// off, so calls made before then do nothing.
		if (beaconItem != null) {
			if (activated) {
				beaconItem.setIcon(getResources().getDrawable(R.drawable.beacon_enabled));
			} else {
				beaconItem.setIcon(getResources().getDrawable(R.drawable.beacon_disabled));
			}
		}
	}
}
