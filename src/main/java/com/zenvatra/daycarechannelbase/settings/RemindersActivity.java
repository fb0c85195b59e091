/*
 * Lets the user choose, for three reminder kinds (activities, requests and vacations), how many
 * days ahead to be reminded, and the time of day reminders go out. Each kind's day count lives in
 * AppSettings under index 0, 1 or 2; 0 means off and 1 to 3 are the choices offered. Each row's
 * switch and label are always redrawn from that stored count by refreshReminderViews, never from
 * the widget's own state. Tapping a row opens a radio dialog, and toggling a switch writes either
 * the default or 0. Picking a new time stores it, then broadcasts to RemindersReceiver so the
 * daily alarm is rebuilt with the new time.
 */
package com.zenvatra.daycarechannelbase.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zenvatra.daycarechannelbase.AppSettings;
import com.zenvatra.daycarechannelbase.AppUtils;
import com.zenvatra.daycarechannelbase.util.MySwitch;
import com.zenvatra.daycarechannelbase.util.RemindersReceiver;
import com.zenvatra.dcetoiledunord.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reminders Activity
 *
 */
public class RemindersActivity extends ActionBarActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    // Activities
    private View activitiesRow;
    private MySwitch activitiesSwitch;
    private TextView activitiesText;

    // Requests
    private View requestsRow;
    private MySwitch requestsSwitch;
    private TextView requestsText;

    // Vacations
    private View vacationsRow;
    private MySwitch vacationsSwitch;
    private TextView vacationsText;

    // ---------------- CONSTANTS ---------------

    private final int indexActivities = 0;
    private final int indexRequests = 1;
    private final int indexVacations = 2;

    /**
     * Used when a reminder is switched on or opened while its stored count is 0, so the dialog
     * always has a valid radio button to preselect.
     */
    private final int defaultDays = 1;

    private View timeRow;
    private TextView timeText;

    // --------------  LIFECYCLE ---------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setBackgroundDrawable(AppSettings.getInstance().getActionBarBackground());
        setContentView(R.layout.activity_reminders);

        activitiesRow = findViewById(R.id.reminder_activities);
        activitiesSwitch = (MySwitch) findViewById(R.id.reminder_activities_switch);
        activitiesText = (TextView) findViewById(R.id.reminder_activities_text);

        requestsRow = findViewById(R.id.reminder_requests);
        requestsSwitch = (MySwitch) findViewById(R.id.reminder_requests_switch);
        requestsText = (TextView) findViewById(R.id.reminder_requests_text);

        vacationsRow = findViewById(R.id.reminder_vacations);
        vacationsSwitch = (MySwitch) findViewById(R.id.reminder_vacations_switch);
        vacationsText = (TextView) findViewById(R.id.reminder_vacations_text);

        timeRow = findViewById(R.id.reminder_time);
        timeText = (TextView) findViewById(R.id.reminder_time_text);

        activitiesRow.setOnClickListener(this);
        activitiesSwitch.setOnCheckedChangeListener(this);

        requestsRow.setOnClickListener(this);
        requestsSwitch.setOnCheckedChangeListener(this);

        vacationsRow.setOnClickListener(this);
        vacationsSwitch.setOnCheckedChangeListener(this);

        timeRow.setOnClickListener(this);

        // Draws all three rows from the stored counts before the user can touch them.
        refreshReminderViews(indexActivities, indexRequests, indexVacations);

        // The time label is filled separately because the time is one shared setting, not per
        // reminder kind.
        refreshTimeText();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.done_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The done item simply closes the screen; every change has already been written to
        // AppSettings as it was made.
        if (item.getItemId() == R.id.action_done) {
            finish();
            result = true;
        }
        else
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public void onClick(View v) {

        // The time row sets no id, so id stays -1 and only the time picker opens, skipping the day
        // dialog below.
        int id = -1;

        int viewId = v.getId();
        if (viewId == R.id.reminder_activities)
            id = indexActivities;
        else if (viewId == R.id.reminder_requests)
            id = indexRequests;
        else if (viewId == R.id.reminder_vacations)
            id = indexVacations;
        else if (viewId == R.id.reminder_time)
            showTimePicker();

        if (id != -1) {
            int days = AppSettings.getInstance().getReminderDays(id);
            // A switched-off reminder (0 days) opens with the 1-day button checked; e.g. a stored
            // 3 opens with remind_3_days checked.
            showReminderPicker(id, (days==0)?defaultDays:days);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        int id = -1;

        int viewId = buttonView.getId();
        if (viewId == R.id.reminder_activities_switch)
            id = indexActivities;
        else if (viewId == R.id.reminder_requests_switch)
            id = indexRequests;
        else if (viewId == R.id.reminder_vacations_switch)
            id = indexVacations;

        if (id != -1) {
            // Switching on keeps an existing nonzero count, but switching off stores 0, so turning
            // a reminder back on always starts from defaultDays.
            if (isChecked) {
                if (AppSettings.getInstance().getReminderDays(id) == 0)
                    AppSettings.getInstance().setReminderDays(id, defaultDays);
            }
            else
                AppSettings.getInstance().setReminderDays(id, 0);
            // Only the changed row is redrawn, which syncs its label with the value just stored.
            refreshReminderViews(id);
        }
    }

    // -------------- PRIVATE METHODS ---------

    private void showReminderPicker(final int id, int days) {

        // days must be 1..3. Any other value makes get(days - 1) throw
        // IndexOutOfBoundsException.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the AlertDialog hosts it through setView.
        View dialogView = inflater.inflate(R.layout.dialog_reminder_picker, null);

        // The list order matches the day values, so a button's list position plus one is the
        // number of days it stands for.
        final List<RadioButton> radioButtons = new ArrayList<>();
        radioButtons.add((RadioButton) dialogView.findViewById(R.id.remind_1_day));
        radioButtons.add((RadioButton) dialogView.findViewById(R.id.remind_2_days));
        radioButtons.add((RadioButton) dialogView.findViewById(R.id.remind_3_days));

        // For example, days 2 selects index 1, the remind_2_days button.
        radioButtons.get(days -1).setChecked(true);

        // Both builder listeners are empty; the positive one is replaced after show() so the
        // dialog's own dismiss-on-press does not run and the handler below decides when to close.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(this.getResources().getString(R.string.dialog_reminder_picker_title))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                .setView(dialogView)
                .create();

        // The dialog is shown only while the activity is not finishing.
        if (!this.isFinishing()) {
            dialog.show();
        }

        // Override button behavior

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the first checked button is acted on; if none is checked the dialog stays
                // open and nothing is stored.
                for (RadioButton rb : radioButtons) {
                    if (!rb.isChecked())
                        continue;

                    // Update Settings

                    int index = radioButtons.indexOf(rb);
                    // Position 0..2 maps to 1..3 days, e.g. remind_3_days at position 2 stores 3.
                    AppSettings.getInstance().setReminderDays(id, index+1);
                    refreshReminderViews(id);

                    // Exit

                    if (!isFinishing())
                        dialog.dismiss();
                    break;
                }
            }
        });

    }

    /**
     * Takes any number of reminder indexes so onCreate can redraw all three rows in one call and
     * the handlers just the one they changed.
     */
    private void refreshReminderViews(Integer ... indexes) {

        for (Integer index : indexes) {
            int reminder = AppSettings.getInstance().getReminderDays(index);

            MySwitch reminderSwitch = null;
            TextView reminderText = null;

            // The index constants are compile-time constants, so they can serve as case labels; an
            // index outside 0..2 leaves both views null and the row is skipped.
            switch (index) {
                case indexActivities:
                    reminderSwitch = activitiesSwitch;
                    reminderText = activitiesText;
                    break;
                case indexRequests:
                    reminderSwitch = requestsSwitch;
                    reminderText = requestsText;
                    break;
                case indexVacations:
                    reminderSwitch = vacationsSwitch;
                    reminderText = vacationsText;
                    break;
            }

            if (reminderSwitch != null) {
                if (reminder == 0) {
                    reminderSwitch.setChecked(false);
                    reminderText.setText(getResources().getString(R.string.str_reminder_off));
                } else {
                    reminderSwitch.setChecked(true);
                    // The stored count fills the format slot of str_reminder_before, using the
                    // device locale.
                    reminderText.setText(String.format(Locale.getDefault(), getResources().getString(R.string.str_reminder_before), reminder));
                }
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void showTimePicker() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.dialog_time_picker, null);
        final TimePicker timePicker = (TimePicker) popupView.findViewById(R.id.dialog_time_picker);

        try {
            // Only hour and minute of the stored time are applied to the picker; its date part is
            // ignored.
            Date reminderTime = AppSettings.getInstance().getReminderTime();
            Calendar c = Calendar.getInstance();
            c.setTime(reminderTime);
            timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
        } catch (ParseException e) {
            // If the stored time cannot be parsed, the picker keeps its own starting time.
            e.printStackTrace();
        }

        try {
            // Blocks focus from reaching the picker's inner fields; any exception this raises is
            // swallowed so the dialog still opens.
            timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        } catch (Exception e) {
            // Ignored when not supported
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(this.getResources().getString(R.string.dialog_reminder_time_picker_title))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The picker's hour and minute are combined with the current date passed
                        // in here before being stored.
                        Date newDate = AppUtils.getTimeFromPicker(timePicker, new Date());
                        AppSettings.getInstance().setReminderTime(newDate);

                        // The label is reread from AppSettings, so it shows the stored value
                        // rather than the raw picker value.
                        refreshTimeText();

                        // Refresh Alarm
                        RemindersReceiver.scheduleReminders(RemindersActivity.this);

                    }
                })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do not change
                            }
                        })
                .setView(popupView)
                .create();

        if (!this.isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * On a ParseException the label keeps whatever text it already had.
     */
    private void refreshTimeText() {
        try {
            String time = AppSettings.getInstance().getReminderTimeText();
            timeText.setText(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
