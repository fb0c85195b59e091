/*
 * Shows a calendar for one month with the days that have meals highlighted, and a list of meals
 * for the chosen day. Month data come from CacheManager under a key for each year and month; on a
 * cache miss NutritionService is started. Its result reaches onResult, is parsed into mealsByDate
 * and is then written to the cache. currentMonth is the shared cursor: the month buttons move it,
 * loadDates redraws the month empty and then fills it, and parseNutritionData drops data for any
 * other month. selectedDate survives month changes and decides whether a selection is restored.
 */
package com.zenvatra.daycarechannelbase;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenvatra.daycarechannelbase.service.NutritionService;
import com.zenvatra.daycarechannelbase.service.ServiceResultReceiver;
import com.zenvatra.dcetoiledunord.R;
import com.squareup.timessquare.CalendarPickerView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NutritionFragment extends BaseFragment implements
		ServiceResultReceiver.ResultListener, CalendarPickerView.OnDateSelectedListener, CalendarPickerView.OnInvalidDateSelectedListener, View.OnClickListener {
	private static final String TAG = NutritionFragment.class.getSimpleName();

	/**
	 * The month is 1-based and not zero-padded, so the third month gives a key ending in _3.
	 */
	private static String CACHE_KEY_FORMAT = "NUTRITION_CALENDAR_%d_%d";

	private Date selectedDate;
	private View progressContainer;
	private CalendarPickerView calendarView;
	private Calendar currentMonth;
	private ServiceResultReceiver receiver;
	private ListView listView;
	/**
	 * Lookups need a Date with exactly the same milliseconds as the parsed key; a missing day
	 * gives null.
	 */
	private Hashtable<Date, List<String>> mealsByDate;
	private boolean refreshOnStart;
	private SectionSwitcher host;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		refreshOnStart = getArguments().getBoolean("EXTRA_REFRESH");
		View view = inflater.inflate(R.layout.nutrition, container, false);
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Drops the current month's cache when new meals were announced (read flag off) or a
		// refresh was asked for, so loadDates has to request fresh data.
		if (refreshOnStart || !AppSettings.getInstance().isNutritionRead()) {
			invalidateCache(new Date());
		}
		// Set after the check, so later openings read from the cache until new meals are announced
		// again.
		AppSettings.getInstance().setNutritionRead(true);
		progressContainer = getActivity().findViewById(
				R.id.attendanceProgressBarContainer);
		listView = (ListView) getActivity().findViewById(R.id.list);

       calendarView = (CalendarPickerView) getActivity().findViewById(R.id.calendar_view);

		getActivity().findViewById(R.id.previous_month).setOnClickListener(this);
		getActivity().findViewById(R.id.next_month).setOnClickListener(this);
		calendarView.setOnDateSelectedListener(this);
		calendarView.setOnInvalidDateSelectedListener(this);

		
		Locale locale = Locale.US;
		// Day 1 of the current month; it is both the calendar's start bound and the source of the
		// year and month for the cache key.
		Calendar current = Calendar.getInstance(locale);
		current.set(Calendar.HOUR, 0);
		current.set(Calendar.MINUTE, 0);
		current.set(Calendar.SECOND, 0);
		current.set(Calendar.DAY_OF_MONTH, 1);
		currentMonth = current;
		
		// The empty list draws the month at once without highlights, before any data arrive.
		loadDates(new ArrayList<Date>(), false);
	}
	
	private void showDates(List<Date> dates) {
		// The calendar covers currentMonth up to the same day one month later.
		Calendar next = (Calendar) currentMonth.clone();
		next.add(Calendar.MONTH, 1);

		calendarView.init(currentMonth.getTime(), next.getTime())
				.inMode(CalendarPickerView.SelectionMode.SINGLE)
				.withHighlightedDates(dates);
		Locale locale = Locale.US;
		Calendar currentDay = Calendar.getInstance(locale);
		currentDay.set(Calendar.HOUR_OF_DAY, 0);
		currentDay.set(Calendar.MINUTE, 0);
		currentDay.set(Calendar.SECOND, 0);
		currentDay.set(Calendar.MILLISECOND, 0);

		// The list starts on today's meals; it gets null when no data are loaded or today has no
		// entry.
		List<String> meals = mealsByDate != null ? mealsByDate
				.get(currentDay.getTime()) : null;
		listView.setAdapter(new NutritionListAdapter(meals, getActivity()));
	}
	
	private void loadDates(List<Date> dates, boolean selectDates) {
		showDates(dates);
		
		int year = currentMonth.get(Calendar.YEAR);
		// The +1 makes the month 1-based, matching the service extras and the check in
		// parseNutritionData.
		int month = currentMonth.get(Calendar.MONTH) + 1;

		String key = String.format(Locale.US, CACHE_KEY_FORMAT, year, month);

		String cached = CacheManager.read(key);
		// On a cache hit nothing is requested; if the cached text fails to parse, the exception is
		// swallowed and the month stays empty.
		if (cached != null) {
			try {
				JSONArray rawDates = new JSONArray(cached);
				parseNutritionData(rawDates, month, year,selectDates);
			} catch (Exception e) {
			}
		} else {
			requestNutritionData(year, month);
		}
	}
	
	private void requestNutritionData(int year, int month) {
		receiver = new ServiceResultReceiver(new Handler());
		receiver.setListener(this);

		Intent intent = new Intent(getActivity(), NutritionService.class);
		intent.putExtra("EXTRA_RECEIVER", receiver);
		intent.putExtra("EXTRA_YEAR", year);
		intent.putExtra("EXTRA_MONTH", month);
		getActivity().startService(intent);
	}
	
	private void parseNutritionData(JSONArray rawDates, int month,
			int year, boolean selectDates) throws ParseException, JSONException {
		// The local int currentMonth hides the field inside this method.
		Calendar currentCalendar = currentMonth;
		int currentYear = currentCalendar.get(Calendar.YEAR);
		int currentMonth = currentCalendar.get(Calendar.MONTH) + 1;

		// Example: moving from month 5 to month 6 while month 5 is still loading makes the late
		// month-5 result be ignored here.
		if (currentYear != year || currentMonth != month) {
			return;
		}

		mealsByDate = new Hashtable<Date, List<String>>();
		List<Date> eventDays = new ArrayList<Date>();
		for (int i = 0; i < rawDates.length(); i++) {
			// Each entry must hold a "date" string and a "meals" array; a missing one throws,
			// which the callers catch.
			JSONObject rawDate = rawDates.optJSONObject(i);
			Date date = AppUtils.parseDate(rawDate.getString("date"));
			JSONArray mealArray = rawDate.optJSONArray("meals");

			List<String> meals = new ArrayList<String>();
			for (int j = 0; j < mealArray.length(); j++) {
				meals.add(mealArray.optString(j));
			}

			// A date that appears twice is highlighted twice, but the map keeps only its last
			// meals.
			eventDays.add(date);
			mealsByDate.put(date, meals);
		}
		if(selectDates){
			showDatesWithSelection(eventDays);
		} else {
		showDates(eventDays);
		}
	}
	
	/**
	 * Restores the selection, falling back to today, and fills the list for that day.
	 */
	private void showDatesWithSelection(List<Date> eventDays) {
		Calendar next = (Calendar) currentMonth.clone();
		next.add(Calendar.MONTH, 1);

		Locale locale = Locale.US;
		Calendar currentDay = Calendar.getInstance(locale);
		currentDay.set(Calendar.HOUR_OF_DAY, 0);
		currentDay.set(Calendar.MINUTE, 0);
		currentDay.set(Calendar.SECOND, 0);
		currentDay.set(Calendar.MILLISECOND, 0);

		calendarView.init(currentMonth.getTime(), next.getTime())
				.inMode(CalendarPickerView.SelectionMode.SINGLE)
				.withHighlightedDates(eventDays)
				.withSelectedDate(selectedDate != null ? selectedDate : currentDay.getTime());

		List<String> meals = mealsByDate != null ? mealsByDate
				.get(selectedDate != null ? selectedDate : currentDay.getTime())
				: null;
		listView.setAdapter(new NutritionListAdapter(meals, getActivity()));
	}

	@Override
	public void onResult(int resultCode, Bundle data) {
		FragmentActivity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		// Hidden before the result is checked, so an error also removes the progress view.
		progressContainer.setVisibility(View.GONE);

		if (resultCode == 0) {
			DialogHelper.getInstance().showErrorDialog(getActivity());
		} else {
			String rawData = data.getString("EXTRA_NUTRITION_DATA");
			int month = data.getInt("EXTRA_MONTH");
			int year = data.getInt("EXTRA_YEAR");
			// A successful result without a nutrition payload changes nothing.
			if (rawData != null) {
				try {
					JSONArray rawDates = new JSONArray(rawData);
					// Parsing runs before the write, so a payload that fails to parse is never
					// cached.
					// The calendar refuses a selection outside the shown month.
					parseNutritionData(rawDates, month, year, AppUtils.isSameMonth(currentMonth, selectedDate != null ? selectedDate : new Date()));
					CacheManager.write(rawData,String.format(Locale.US,CACHE_KEY_FORMAT, year, month));
				} catch (Exception e) {
					DialogHelper.getInstance().showErrorDialog(getActivity());
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.previous_month) {
			showPreviousMonth();
		} else {
			showNextMonth();
		}
	}

	// previous month
	public void showPreviousMonth() {
		// The old month's meals are cleared right away, before the new month loads.
		listView.setAdapter(new NutritionListAdapter(new ArrayList<String>(),getActivity()));
		// Changes the shared cursor in place, so a late result for the old month is dropped by
		// parseNutritionData.
		currentMonth.add(Calendar.MONTH, -1);
		// The selection is restored only when selectedDate falls in the month being shown.
		if(isSelectedMonth(currentMonth)){
			loadDates(new ArrayList<Date>(),true);
		} else {
			loadDates(new ArrayList<Date>(),false);
		}
	}
	
	// next month
	public void showNextMonth() {
		listView.setAdapter(new NutritionListAdapter(new ArrayList<String>(),getActivity()));
		currentMonth.add(Calendar.MONTH, 1);
		if(isSelectedMonth(currentMonth)){
			loadDates(new ArrayList<Date>(),true);
		}  else {
			loadDates(new ArrayList<Date>(),false);
		}
	}
	
	@Override
	public void onDateSelected(Date date) {
        selectedDate = date;
        // Before any data are loaded the list is left unchanged; after that, a day without meals
        // shows an empty list.
        if(mealsByDate != null){
    		List<String> meals = mealsByDate.get(date);
    		meals = meals == null ? new ArrayList<String>() : meals;
    		listView.setAdapter(new NutritionListAdapter(meals, getActivity()));
        }
	}

	@Override
	public void onDateUnselected(Date date) {
		listView.setAdapter(new NutritionListAdapter(new ArrayList<String>(),getActivity()));
	}

	@Override
	public void onInvalidDateSelected(Date date) {
	}

	/**
	 * Static and built on the same key format as loadDates, so any month's cache entry can be
	 * dropped without a fragment.
	 */
	public static void invalidateCache(Date date) {
		Locale locale = Locale.US;
		Calendar calendar = Calendar.getInstance(locale);
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		String key = String.format(locale, CACHE_KEY_FORMAT, year, month);
		CacheManager.remove(key);
	}

    @Override
    public void onResume(){
    	super.onResume();
		host = (SectionSwitcher)getActivity();
		host.selectSection(7);
        getActivity().setTitle(R.string.menu_nutrition);
    }
    
    private boolean isSelectedMonth(Calendar current){
		return AppUtils.isSameMonth(current, selectedDate);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.refresh_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        if (item.getItemId() == R.id.action_refresh) {
        	// Shows progress, drops the cached month so it cannot be read in the meantime, then
        	// requests fresh data; onResult writes the new payload back.
        	progressContainer.setVisibility(View.VISIBLE);
			invalidateCache(currentMonth.getTime());
			
			requestNutritionData(currentMonth.get(Calendar.YEAR),currentMonth.get(Calendar.MONTH) + 1);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
	}

}
