/*
 * Inflates nutrition_item rows, reusing recycled views, and sets one meal string in each. The list
 * is kept by reference, so later changes show after notifyDataSetChanged.
 */
package com.zenvatra.daycarechannelbase;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvatra.dcetoiledunord.R;

import java.util.List;

/**
 * One row per meal of a day. A null list shows no rows.
 */
public class NutritionListAdapter extends BaseAdapter {

	private List<String> meals;
	private Activity activity;

	public NutritionListAdapter(List<String> meals, Activity activity) {
		this.meals = meals;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return meals == null ? 0 : meals.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem and getView assume a non-null list; with a null one getCount is 0, so no rows
		// are requested.
		return meals.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.nutrition_item, parent, false);
		}
		TextView mealText = (TextView) convertView.findViewById(R.id.meal_text);
		mealText.setText(meals.get(position));
		return convertView;
	}
}
