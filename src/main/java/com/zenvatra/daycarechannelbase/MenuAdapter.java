/*
 * Builds the navigation drawer entries from the AppSettings feature switches and draws each one as
 * a row with a title, an icon and an unread flag. Each entry has a numeric menu id that code uses
 * to pick a section; ActivitiesFragment, for example, selects 6. getMenuIdAt and
 * getPositionOfMenuId convert between ids and list positions, which differ when features are
 * turned off. Unread flags are recomputed from DAOManager or AppSettings every time a row is
 * drawn, and stored on the entry for isFlagged.
 */
package com.zenvatra.daycarechannelbase;

import android.content.res.Resources;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.dcetoiledunord.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu adapter
 */
public class MenuAdapter implements ListAdapter {
	/**
	 * One drawer row. hasUnreadData holds the flag from the last time getView drew this row.
	 */
	class MenuEntry {
		public String title;
		public int iconResId;
		public int menuId;
		public boolean hasUnreadData = false;
		
		public MenuEntry(String title, int iconResId, int menuId) {
			this.title = title;
			this.iconResId = iconResId;
			this.menuId = menuId;
		}
	}
	
	private String logTag = MenuAdapter.class.getSimpleName();
	
	private List<MenuEntry> menuItems;
	
	public MenuAdapter() {
		// List order is drawer order and does not follow the ids: schedules (12) comes before
		// pickups (9) and invoices (11). Feeds and settings are always added, so the list is never
		// empty.
		menuItems = new ArrayList<MenuEntry>();
		Resources res = DaycareApplication.getInstance().getResources();
		menuItems.add(new MenuEntry(res.getString(R.string.menu_feeds), R.drawable.menu_feeds, 0));
		if (AppSettings.getInstance().isAgendaEnabled()) {
			menuItems.add(new MenuEntry(res.getString(R.string.menu_agenda), R.drawable.menu_agenda, 1));
		}
		if (AppSettings.getInstance().isRequestsEnabled()) {
			menuItems.add(new MenuEntry(res.getString(R.string.menu_requests), R.drawable.menu_request, 2));
		}
		if (AppSettings.getInstance().isMessagesEnabled()) {
			menuItems.add(new MenuEntry(res.getString(R.string.menu_messages), R.drawable.menu_message, 3));
		}
		if (AppSettings.getInstance().isMediaEnabled()) {
			menuItems.add(new MenuEntry(res.getString(R.string.menu_media), R.drawable.menu_media, 4));
		}
		if (AppSettings.getInstance().isAttendanceEnabled()) {
			menuItems.add(new MenuEntry(res.getString(R.string.menu_attendance), R.drawable.menu_attendance, 5));
		}
		if (AppSettings.getInstance().isActivitiesEnabled()) {
			menuItems.add(new MenuEntry(res.getString(R.string.menu_activities), R.drawable.menu_activities, 6));
		}
		if (AppSettings.getInstance().isNutritionEnabled()) {
			menuItems.add(new MenuEntry(res.getString(R.string.menu_nutrition), R.drawable.menu_nutrition, 7));
		}
		if (AppSettings.getInstance().isRegulationsEnabled()) {
			menuItems.add(new MenuEntry(res.getString(R.string.menu_regulations), R.drawable.menu_regulation, 8));
		}
		if (AppSettings.getInstance().isSchedulesEnabled()) {
			menuItems.add(new MenuEntry(res.getString(R.string.menu_schedules), R.drawable.menu_schedules, 12));
		}
		if (AppSettings.getInstance().isPickupsEnabled()) {
			menuItems.add(new MenuEntry(res.getString(R.string.menu_pickups), R.drawable.menu_pickups, 9));
		}
		if (AppSettings.getInstance().isInvoicesEnabled()) {
			menuItems.add(new MenuEntry(res.getString(R.string.menu_invoices), R.drawable.menu_invoices, 11));
		}
		menuItems.add(new MenuEntry(res.getString(R.string.menu_settings), R.drawable.menu_settings, 10));
	}
	
	public int getMenuIdAt(int position) {
		return menuItems.get(position).menuId;
	}
	
	/**
	 * Returns -1 when the feature for that id is off and has no entry, for example 6 when
	 * activities are disabled.
	 */
	public int getPositionOfMenuId(int menuId) {
		for (MenuEntry menu : menuItems) {
			if (menu.menuId == menuId) {
				return menuItems.indexOf(menu);
			}
		}
		return -1;
	}

	/**
	 * Observers are ignored. The entries never change after the constructor, so there is nothing
	 * to notify.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public int getCount() {
		return menuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the menu id, not the position.
		return ((MenuEntry) getItem(position)).menuId;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	public boolean isFlagged(int position) {
		// Until getView has drawn the row, hasUnreadData is still false, so this returns false for
		// it.
		if (position < getCount()) {
			MenuEntry mi = (MenuEntry) getItem(position);
			if (mi != null) {
				return mi.hasUnreadData;
			}
		}
		
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(DaycareApplication.getInstance());
			convertView = inflater.inflate(R.layout.drawer_list_item, null);
		}
		
		MenuEntry mi = (MenuEntry) getItem(position);
		TextView text = (TextView) convertView.findViewById(R.id.drawer_item_text);
		text.setText(mi.title);
		ImageView image = (ImageView) convertView.findViewById(R.id.drawer_item_image);
		image.setImageResource(mi.iconResId);
		
		// Flag shown when the menu item has unread data
		ImageView flag = (ImageView) convertView.findViewById(R.id.drawer_item_flag);
		flag.setVisibility(View.GONE);
		// Reset first, so a failed lookup below leaves the entry unflagged and the flag hidden.
		mi.hasUnreadData = false;
		try {
			// Ids 0 (feeds), 10 (settings) and 12 (schedules) never show a flag. The other ids
			// query DAOManager, except 5, 7 and 8, which use the read markers in AppSettings.
			switch (mi.menuId) {
				case 1:
					mi.hasUnreadData = DAOManager.hasUnreadDailyForms();
					flag.setVisibility((mi.hasUnreadData ? View.VISIBLE : View.GONE));
					break;
				case 2:
					mi.hasUnreadData = DAOManager.hasUnreadRequests();
					flag.setVisibility((mi.hasUnreadData ? View.VISIBLE : View.GONE));
					break;
				case 3:
					mi.hasUnreadData = DAOManager.hasUnreadMessages();
					flag.setVisibility((mi.hasUnreadData ? View.VISIBLE : View.GONE));
					break;
				case 4:
					mi.hasUnreadData = DAOManager.hasUnreadMedias();
					flag.setVisibility((mi.hasUnreadData ? View.VISIBLE : View.GONE));
					break;
				case 5:
					mi.hasUnreadData = AppSettings.getInstance().isAttendanceRead() ? false : true;
					flag.setVisibility((mi.hasUnreadData ? View.VISIBLE : View.GONE));
					break;
				case 6:
					mi.hasUnreadData = DAOManager.hasUnreadActivities();
					flag.setVisibility((mi.hasUnreadData ? View.VISIBLE : View.GONE));
					break;
				case 7:
					mi.hasUnreadData = AppSettings.getInstance().isNutritionRead() ? false : true;
					flag.setVisibility((mi.hasUnreadData ? View.VISIBLE : View.GONE));
					break;
				case 8:
					mi.hasUnreadData = AppSettings.getInstance().isRegulationsRead() ? false : true;
					flag.setVisibility((mi.hasUnreadData ? View.VISIBLE : View.GONE));
					break;
				case 9:
					mi.hasUnreadData = DAOManager.hasUnreadPickups();
					flag.setVisibility((mi.hasUnreadData ? View.VISIBLE : View.GONE));
					break;
				case 11:
					mi.hasUnreadData = DAOManager.hasUnreadInvoices();
					flag.setVisibility((mi.hasUnreadData ? View.VISIBLE : View.GONE));
					break;
				case 12:
					flag.setVisibility(View.GONE);
					break;
			}
		} catch (Exception e) {
			// A lookup failure is only logged, and the row is still returned.
			Log.e(logTag, "Error when showing menu has data", e);
		}
		
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return (menuItems.size() == 0);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

}
