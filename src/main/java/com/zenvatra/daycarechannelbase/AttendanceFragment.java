/*
 * Attendance calendar for one month and one child at a time. loadMonth takes the month's JSON from
 * CacheManager or starts AttendanceService, whose answer arrives in onResult and is cached and
 * drawn by showMonth. showMonth turns the JSON into absence and vacation day maps, loads the
 * chosen child's subscriptions for the month and rebuilds the calendar, and showDay then fills the
 * list and the report button for the chosen date. These steps share currentMonth, selectedDate,
 * selectedChild and the parsed maps, which onActivityCreated must set up before any of them runs.
 * Reports go through ChildAbsenseService, and a result code of 2 drops the month's cache and
 * fetches it again.
 */
package com.zenvatra.daycarechannelbase;

import android.content.Intent;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.squareup.timessquare.CalendarPickerView;
import com.zenvatra.daycarechannelbase.data.ChildEntity;
import com.zenvatra.daycarechannelbase.data.ChildSubscriptionEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.service.AttendanceService;
import com.zenvatra.daycarechannelbase.service.ChildAbsenseService;
import com.zenvatra.daycarechannelbase.service.ServiceResultReceiver;
import com.zenvatra.dcetoiledunord.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Shows one month at a time for the chosen child: the days with an absence of the child or a
 * vacation of the daycare are highlighted, and the chosen day lists the times the child's
 * subscriptions expect it, and its absence or vacation with the reason. The button reports the
 * child absent on the chosen day, or present again.
 * Each month's data is cached under its own key.
 */
public class AttendanceFragment extends BaseFragment implements ServiceResultReceiver.ResultListener,
		CalendarPickerView.OnDateSelectedListener, View.OnClickListener {

	private static final String TAG = AttendanceFragment.class.getSimpleName();

	/**
	 * The month is 1-based, as the service takes it.
	 */
	private static final String CACHE_KEY_FORMAT = "ATTENDANCE_CALENDAR_%d_%d";

	private View progressContainer;
	private CalendarPickerView calendarView;
	private ListView listView;
	private Button absenceButton;
	private LinearLayout childrenPanel;
	private ChildEntity selectedChild;
	/**
	 * Always the first of the shown month at local midnight; isInMonth treats the month as
	 * [currentMonth, first of next month).
	 */
	private Calendar currentMonth;
	/**
	 * Kept when the month changes, so it may lie outside the shown month; every use checks
	 * isInMonth.
	 */
	private Date selectedDate;
	/**
	 * Null while the month is being fetched or when its text could not be parsed; the maps are
	 * then empty.
	 */
	private JSONObject monthData;
	/**
	 * Keyed by midnight dates as parseDate returns them, so lookups with the calendar's selected
	 * date match; the value is the reason, "" when there is none.
	 */
	private HashMap<Date, String> absences;
	private HashMap<Date, String> vacations;
	private List<ChildSubscriptionEntity> subscriptions;
	/**
	 * Replaced for every request, always with this fragment as listener.
	 */
	private ServiceResultReceiver receiver;
	private SectionSwitcher host;
	/**
	 * Read from the EXTRA_REFRESH argument, so getArguments() must not be null.
	 */
	private boolean refreshOnStart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to add the refresh item.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		refreshOnStart = getArguments().getBoolean("EXTRA_REFRESH");
		return inflater.inflate(R.layout.attendance, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Unread attendance (an ABSENCE or VACATION push) drops the current month's cache.
		if (refreshOnStart || !AppSettings.getInstance().isAttendanceRead()) {
			// Only the current month's key is dropped; other months cached earlier stay.
			invalidateCache(new Date());
		}
		// Marked read as soon as the screen opens, and the drawer then redraws its badges.
		AppSettings.getInstance().setAttendanceRead(true);
		AppUtils.refreshBadges();

		progressContainer = getActivity().findViewById(R.id.attendanceProgressBarContainer);
		calendarView = (CalendarPickerView) getActivity().findViewById(R.id.calendar_view);
		listView = (ListView) getActivity().findViewById(R.id.list);
		absenceButton = (Button) getActivity().findViewById(R.id.absence_button);
		childrenPanel = (LinearLayout) getActivity().findViewById(R.id.children_panel);

		getActivity().findViewById(R.id.previous_month).setOnClickListener(this);
		getActivity().findViewById(R.id.next_month).setOnClickListener(this);
		absenceButton.setOnClickListener(this);
		calendarView.setOnDateSelectedListener(this);

		// One 45dp thumbnail per child, tagged with its entity; the first child is chosen.
		try {
			int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
			// If reading fails, no thumbnails are shown and selectedChild stays null, which hides
			// the report button.
			for (ChildEntity child : DAOManager.getChildren()) {
				ImageView image = new ImageView(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
				params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
				image.setLayoutParams(params);
				image.setTag(child);
				image.setOnClickListener(this);
				AppUtils.loadChildImage(getActivity(), child, image);
				childrenPanel.addView(image);
				if (selectedChild == null) {
					selectedChild = child;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "error loading children from db", e);
		}

		// Today and the first of its month, both at midnight as the calendar's dates are.
		Calendar today = Calendar.getInstance();
		// Example: on 25 March, selectedDate becomes 25 March 00:00 and currentMonth 1 March
		// 00:00.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		selectedDate = today.getTime();
		currentMonth = (Calendar) today.clone();
		currentMonth.set(Calendar.DAY_OF_MONTH, 1);

		loadMonth();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The cast requires the hosting activity to implement SectionSwitcher.
		host = (SectionSwitcher) getActivity();
		host.selectSection(5);
		getActivity().setTitle(R.string.menu_attendance);
	}

	/**
	 * Shows the cached month, or asks the service for it.
	 */
	private void loadMonth() {
		// Cleared first, so a month still being fetched draws with empty maps instead of the
		// previous month's days.
		monthData = null;
		// The key uses the 1-based month, e.g. March 2015 reads ATTENDANCE_CALENDAR_2015_3.
		String cached = CacheManager.read(cacheKey(currentMonth.get(Calendar.YEAR), currentMonth.get(Calendar.MONTH) + 1));
		if (cached != null) {
			try {
				monthData = new JSONObject(cached);
			} catch (Exception e) {
				Log.e(TAG, "error parsing cached attendance", e);
			}
		} else {
			requestAttendanceData();
		}
		// Runs in both cases, so the calendar switches to the new month before the service
		// answers.
		showMonth();
	}

	private void requestAttendanceData() {
		progressContainer.setVisibility(View.VISIBLE);
		// Answers for a month no longer shown are filtered in onResult.
		receiver = new ServiceResultReceiver(new Handler());
		receiver.setListener(this);

		Intent intent = new Intent(getActivity(), AttendanceService.class);
		intent.putExtra("EXTRA_RECEIVER", receiver);
		intent.putExtra("EXTRA_YEAR", currentMonth.get(Calendar.YEAR));
		intent.putExtra("EXTRA_MONTH", currentMonth.get(Calendar.MONTH) + 1);
		getActivity().startService(intent);
	}

	private void showMonth() {
		// The chosen thumbnail is opaque and the others half-transparent, matched by identity with
		// the tagged entity.
		for (int i = 0; i < childrenPanel.getChildCount(); i++) {
			View v = childrenPanel.getChildAt(i);
			v.setAlpha(v.getTag() == selectedChild ? 1f : 0.5f);
		}
		absences = parseDays("childAbsences", "childAbsenceDate", true);
		vacations = parseDays("vacations", "vacationDate", false);
		// Absences and vacations get the same highlight.
		List<Date> highlighted = new ArrayList<Date>(absences.keySet());
		highlighted.addAll(vacations.keySet());

		Calendar next = (Calendar) currentMonth.clone();
		next.add(Calendar.MONTH, 1);
		subscriptions = new ArrayList<ChildSubscriptionEntity>();
		try {
			// Subscriptions for all children in the month are read, and only those whose child has
			// the chosen childId are kept.
			for (ChildSubscriptionEntity subscription : DAOManager.getChildSubscriptionsInPeriod(currentMonth.getTime(), next.getTime())) {
				if (selectedChild != null && subscription.child != null && subscription.child.childId == selectedChild.childId) {
					subscriptions.add(subscription);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "error loading subscriptions from db", e);
		}
		// init resets the calendar to this month, from the first up to but not including the first
		// of the next.
		CalendarPickerView.FluentInitializer init = calendarView.init(currentMonth.getTime(), next.getTime())
				.inMode(CalendarPickerView.SelectionMode.SINGLE)
				.withHighlightedDates(highlighted);
		// The calendar refuses a selection outside the shown month.
		if (isInMonth(selectedDate)) {
			init.withSelectedDate(selectedDate);
		}
		showDay();
	}

	/**
	 * Days of the month's list that are not deleted, with their reasons; absences only for the
	 * chosen child.
	 */
	private HashMap<Date, String> parseDays(String listKey, String dateKey, boolean childOnly) {
		HashMap<Date, String> days = new HashMap<Date, String>();
		JSONArray items = monthData != null ? monthData.optJSONArray(listKey) : null;
		// Vacations apply to the whole daycare, so only the absence list is filtered by child.
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item.optBoolean("deleted") || (childOnly && (selectedChild == null || item.optInt("childId") != selectedChild.childId))) {
				continue;
			}
			try {
				Date date = AppUtils.parseDate(item.getString(dateKey));
				if (isInMonth(date)) {
					// Dates outside the shown month are dropped, and a null reason becomes "",
					// which dayRow shows as the plain text; an item whose date cannot be parsed is
					// logged and skipped.
					days.put(date, item.isNull("reason") ? "" : item.getString("reason"));
				}
			} catch (Exception e) {
				Log.e(TAG, "error parsing " + listKey, e);
			}
		}
		return days;
	}

	/**
	 * Lists the chosen day's expected times, absence and vacation, and offers the report that
	 * fits the day.
	 */
	private void showDay() {
		List<String> rows = new ArrayList<String>();
		boolean inMonth = isInMonth(selectedDate);
		// A vacation day lists no expected times because the daycare is closed.
		if (inMonth && !vacations.containsKey(selectedDate)) {
			Calendar day = Calendar.getInstance();
			day.setTime(selectedDate);
			for (ChildSubscriptionEntity subscription : subscriptions) {
				boolean[] weekdays = {subscription.sunday, subscription.monday, subscription.tuesday, subscription.wednesday,
						subscription.thursday, subscription.friday, subscription.saturday};
				// DAY_OF_WEEK runs from 1 = Sunday to 7 = Saturday, so subtracting SUNDAY gives an
				// index 0–6 into the array, which uses the same order; a Wednesday gives 4 − 1 =
				// 3, the wednesday flag. The start date must be set and counts inclusively; the
				// end date is inclusive too, and a null end date is open-ended.
				if (weekdays[day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY] && !selectedDate.before(subscription.startDate)
						&& (subscription.endDate == null || !selectedDate.after(subscription.endDate))) {
					rows.add(getString(R.string.str_expected, subscription.checkInTime, subscription.checkOutTime));
				}
			}
		}
		if (inMonth && absences.containsKey(selectedDate)) {
			rows.add(dayRow(R.string.str_absent, R.string.str_absence, absences.get(selectedDate)));
		}
		if (inMonth && vacations.containsKey(selectedDate)) {
			rows.add(dayRow(R.string.str_closed, R.string.str_vacation, vacations.get(selectedDate)));
		}
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));

		// The button needs a chosen child and a day in the shown month; its label tells which
		// report a press sends, matching EXTRA_IS_GOING in reportAbsence.
		absenceButton.setVisibility(inMonth && selectedChild != null ? View.VISIBLE : View.GONE);
		absenceButton.setText(absences.containsKey(selectedDate) ? R.string.str_report_present : R.string.str_report_absent);
	}

	/**
	 * The plain text when the reason is empty, else the text with the reason.
	 */
	private String dayRow(int plain, int withReason, String reason) {
		// reason must be non-null, and parseDays never stores null.
		return reason.isEmpty() ? getString(plain) : getString(withReason, reason);
	}

	private boolean isInMonth(Date date) {
		Calendar next = (Calendar) currentMonth.clone();
		next.add(Calendar.MONTH, 1);
		// Half-open range: the first of the month at 00:00 is inside, the first of the next month
		// is not, and a null date never is.
		return date != null && !date.before(currentMonth.getTime()) && date.before(next.getTime());
	}

	private void reportAbsence() {
		progressContainer.setVisibility(View.VISIBLE);
		receiver = new ServiceResultReceiver(new Handler());
		receiver.setListener(this);

		// Going again when the day is already an absence.
		Intent intent = new Intent(getActivity(), ChildAbsenseService.class);
		intent.putExtra("EXTRA_RECEIVER", receiver);
		// Reached only while the button is visible, which requires a chosen child.
		intent.putExtra("EXTRA_CHILD_ID", selectedChild.childId);
		intent.putExtra("EXTRA_DATE", AppUtils.formatDate(selectedDate));
		// true reports the child present again, false reports it absent.
		intent.putExtra("EXTRA_IS_GOING", absences.containsKey(selectedDate));
		getActivity().startService(intent);
	}

	@Override
	public void onResult(int resultCode, Bundle data) {
		// The service may answer after the fragment has left its activity, and the result is then
		// dropped.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		progressContainer.setVisibility(View.GONE);

		// 0 is a failure, 2 a saved report, and any other code carries the month's data.
		if (resultCode == 0) {
			DialogHelper.getInstance().showErrorDialog(getActivity());
		} else if (resultCode == 2) {
			// The absence is saved: the month is fetched again.
			invalidateCache(currentMonth.getTime());
			requestAttendanceData();
		} else {
			String rawData = data.getString("EXTRA_ATTENDANCE_DATA");
			int year = data.getInt("EXTRA_YEAR");
			int month = data.getInt("EXTRA_MONTH");
			// Data for a month no longer on screen is dropped.
			if (rawData != null && year == currentMonth.get(Calendar.YEAR) && month == currentMonth.get(Calendar.MONTH) + 1) {
				try {
					monthData = new JSONObject(rawData);
					// Only text that parses is written to the cache.
					CacheManager.write(rawData, cacheKey(year, month));
				} catch (Exception e) {
					Log.e(TAG, "error parsing attendance", e);
				}
				showMonth();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.previous_month) {
			// Calendar.add rolls the year, so going back from January gives December of the year
			// before.
			currentMonth.add(Calendar.MONTH, -1);
			loadMonth();
		} else if (v.getId() == R.id.next_month) {
			currentMonth.add(Calendar.MONTH, 1);
			loadMonth();
		} else if (v.getId() == R.id.absence_button) {
			reportAbsence();
		} else {
			// A child thumbnail.
			selectedChild = (ChildEntity) v.getTag();
			showMonth();
		}
	}

	@Override
	public void onDateSelected(Date date) {
		// The calendar's date is at midnight, so it matches the map keys.
		selectedDate = date;
		showDay();
	}

	@Override
	public void onDateUnselected(Date date) {
	}

	private static String cacheKey(int year, int month) {
		// Locale.US keeps the digits the same whatever the device locale.
		return String.format(Locale.US, CACHE_KEY_FORMAT, year, month);
	}

	/**
	 * Removes the month that holds the date, whatever its day; e.g. 25 March 2015 removes
	 * ATTENDANCE_CALENDAR_2015_3.
	 */
	private static void invalidateCache(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		CacheManager.remove(cacheKey(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.refresh_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_refresh) {
			// The refresh drops only the shown month's cache and fetches it again, and the old
			// data stays on screen until the answer arrives.
			invalidateCache(currentMonth.getTime());
			requestAttendanceData();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
