/*
 * Lets the user set, change or clear a reminder on the request held by the application object. One
 * Calendar, trimmed to the whole minute, is the shared state. It starts at now or at the saved
 * reminder time, is handed to the date and time pickers, and is changed through the
 * DateTimeListener callbacks, which redraw the date or time views. The Set action saves it only
 * when it lies in the future, storing the request and then scheduling an alarm. Clearing cancels
 * the alarm and wipes the reminder. Both saving and clearing close the screen after the request is
 * updated.
 */
package com.zenvatra.daycarechannelbase.request;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvatra.daycarechannelbase.AppUtils;
import com.zenvatra.daycarechannelbase.DateTimeListener;
import com.zenvatra.daycarechannelbase.DatePickerFragment;
import com.zenvatra.daycarechannelbase.DaycareApplication;
import com.zenvatra.daycarechannelbase.TimePickerFragment;
import com.zenvatra.daycarechannelbase.data.RequestEntity;
import com.zenvatra.daycarechannelbase.util.RequestAlarm;
import com.zenvatra.dcetoiledunord.R;

import java.util.Calendar;
import java.util.Date;

public class RequestReminderActivity extends ActionBarActivity implements DateTimeListener {
	
	
	/**
	 * Shared with other screens through DaycareApplication, so the fields changed here are changed
	 * on that same object before it is written through the DAO.
	 */
	private RequestEntity request;
	
	private TextView dateTextTop;
	private TextView dateTextMiddle;
	private TextView dateTextBottom;
	private TextView timeTextTop;
	private TextView timeTextMiddle;
	private TextView timeTextBottom;
	private TextView setDateText;
	private TextView setTimeText;
	private TextView notSetText;
	private ImageView reminderOffIcon;
	private ImageView reminderOnIcon;
	private View timeContainer;
	
	/**
	 * Holds the date and time being edited. Only saveReminder copies it into the request.
	 */
	private Calendar reminderCalendar;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setTitle(R.string.request_reminder_title);
        setContentView(R.layout.request_reminder);

		// Without a request there is nothing to edit, so the activity closes before any view is
		// looked up. The return keeps the rest of onCreate from running against a null request.
		request = DaycareApplication.getInstance().getRequest();
		if (request == null) {
			finish();
			return;
		}

		dateTextTop = (TextView) findViewById(R.id.reminder_date_text_top);
		dateTextMiddle = (TextView) findViewById(R.id.reminder_date_text_middle);
		dateTextBottom = (TextView) findViewById(R.id.reminder_date_text_bottom);
		timeTextTop = (TextView) findViewById(R.id.reminder_time_text_top);
		timeTextMiddle = (TextView) findViewById(R.id.reminder_time_text_middle);
		timeTextBottom = (TextView) findViewById(R.id.reminder_time_text_bottom);
		setDateText = (TextView) findViewById(R.id.reminder_set_date);
		setTimeText = (TextView) findViewById(R.id.reminder_set_time);
		notSetText = (TextView) findViewById(R.id.reminder_not_set_text);
		notSetText.setVisibility(View.VISIBLE);
		reminderOffIcon = (ImageView) findViewById(R.id.reminder_off);
		reminderOnIcon = (ImageView) findViewById(R.id.reminder_on);
		timeContainer = findViewById(R.id.reminder_time_view);
		
		reminderCalendar = Calendar.getInstance();
        // Zeroing seconds and milliseconds puts the reminder on a whole minute, since the pickers
        // only set hour and minute. Opened at 10:30:47, for example, the calendar starts at
        // 10:30:00.000.
        reminderCalendar.set(Calendar.SECOND, 0);
        reminderCalendar.set(Calendar.MILLISECOND, 0);

        // check if a reminder is set and update the UI.
        // otherwise show the current date and time but off.
		if (request.isReminderSet) {
			// When a reminder exists the calendar is moved to it, so the pickers open on the saved
			// value rather than on now.
			reminderCalendar.setTime(request.reminderTime);
			notSetText.setVisibility(View.GONE);
			timeContainer.setVisibility(View.VISIBLE);
			reminderOnIcon.setVisibility(View.VISIBLE);
			reminderOffIcon.setVisibility(View.GONE);
			setDateText.setText(AppUtils.formatDate(request.reminderTime));
			setTimeText.setText(AppUtils.formatTime(request.reminderTime));
		}
		
		// Runs in both cases, filling the large date and time views from the calendar.
		showDate(reminderCalendar.getTime());
		showTime(reminderCalendar.getTime());
		
    }
    
    /**
     * Opens the date picker dialog.
     * 
     * @param view
     *            the view the user touched to open the picker.
     */
    public void showDatePicker(View view) {
    	DatePickerFragment fragment = new DatePickerFragment();
		// The picker gets the same Calendar instance the activity edits. The chosen values come
		// back through onDateSet.
		fragment.setCalendar(reminderCalendar);
		fragment.setListener(this);
		fragment.show(getSupportFragmentManager(), "DatePicker");
    }

    /**
     * Opens the time picker dialog.
     * 
     * @param view
     *            the view the user touched to open the picker.
     */
    public void showTimePicker(View view) {
    	TimePickerFragment fragment = new TimePickerFragment();
		// The chosen hour and minute come back through onTimeSet.
		fragment.setCalendar(reminderCalendar);
		fragment.setListener(this);
		fragment.show(getSupportFragmentManager(), "TimePicker");
    }
    
    /**
     * Cancels the alarm and removes the reminder from the request.
     * 
     * @param view
     *            the view the user touched.
     */
    public void clearReminder(View view) {
    	
		// The alarm is cancelled by request id before the reminder fields are cleared and stored,
		// so no alarm is left for a request that shows no reminder.
		RequestAlarm.cancelRequestAlarm(this, request.id);
    	
		request.isReminderSet = false;
		request.reminderTime = null;
        DaycareApplication.getDataManager().getRequestEntityDao().update(request);
        finish();
    	
    }
    
    public void saveReminder() {
    	
    	Calendar now = Calendar.getInstance();
    	// The reminder must be strictly later than now. If now is 10:30:15 and the reminder is
    	// 10:30:00, the check fails and the alert is shown instead. The activity then stays open
    	// so the user can pick again.
    	if (reminderCalendar.getTimeInMillis() > now.getTimeInMillis()) {
    		request.isReminderSet = true;
    		request.reminderTime = reminderCalendar.getTime();
            DaycareApplication.getDataManager().getRequestEntityDao().update(request);
            // Scheduled after the database update, using the request's id, item and comments and
            // the same time that was just stored.
            RequestAlarm.scheduleRequestAlarm(this, request.id, request.requestItem, request.comments, reminderCalendar.getTime());
            finish();
    	} else {
    		showPastDateAlert();
    	}
    	
    }
    
	@Override
	public void onTimeSet(int hour, int minute) {
    	// Only hour and minute change, so the date already chosen is kept.
    	reminderCalendar.set(Calendar.HOUR_OF_DAY, hour);
    	reminderCalendar.set(Calendar.MINUTE, minute);
		showTime(reminderCalendar.getTime());
	}

	@Override
	public void onDateSet(int year, int month, int day) {
		// Sets year, month and day but keeps hour and minute. The month follows Calendar's
		// numbering, where January is 0.
		reminderCalendar.set(year, month, day);
		showDate(reminderCalendar.getTime());
	}

    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.set_cancel_menu, menu);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        
        // Handle item selection
        switch (item.getItemId()) {
        
            case R.id.action_set:
            	saveReminder();
                handled = true;
                break;
                
            case R.id.action_cancel:
            	finish();
                handled = true;
                break;
                
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        
        return handled;
    }
    
	/**
	 * Displays the given date on the date view.
	 * 
	 * @param date
	 *            Display the date on the date view.
	 */
	private void showDate(Date date) {
		dateTextTop.setText(AppUtils.formatDayOfWeek(date));
		dateTextMiddle.setText(AppUtils.formatDayOfMonth(date));
		dateTextBottom.setText(AppUtils.formatMonthYear(date));
	}

	private void showTime(Date time) {
		String timeText = AppUtils.formatTime(time);
		// Splits the localized time on spaces. For example, "9:05 AM" puts "9:05" in the middle
		// view and "AM" in the bottom one. A format with no space, such as "21:05", yields one
		// part, and the bottom view is hidden.
		String[] parts = timeText.split(" ");
		timeTextTop.setText(getString(R.string.reminder_time_text));
		timeTextMiddle.setText(parts[0]);
		// IMPORTANT: not all languages show the AM/PM.
		if (parts.length > 1) {
			timeTextBottom.setText(parts[1]);
		} else {
			timeTextBottom.setVisibility(View.GONE);
		}
	}
    
	/**
	 * Shows an alert indicating that a date or time has 
	 * been set in the past. 
	 */
	private void showPastDateAlert() {
		// No dialog is built for an activity that is already finishing.
		if (!isFinishing()) {
			// The OK button has no listener, so tapping it only dismisses the dialog.
			new AlertDialog.Builder(this)
                .setMessage(getString(R.string.reminder_in_past_dialog_message))
                .setTitle(getString(R.string.reminder_in_past_dialog_title))
                .setPositiveButton(getString(R.string.dialog_ok_button), null)  
                .show();
		}
	}

}
