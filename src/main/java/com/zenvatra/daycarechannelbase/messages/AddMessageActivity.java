/*
 * Runs one screen in two modes chosen by the EXTRA_PARENT_MESSAGE_ID extra: 0 composes a new
 * preprogrammed parent message, any other id shows a stored one read-only. In compose mode, the
 * stored message items fill a spinner that has a trailing hint entry. The selection drives the
 * validity-window and comments views, and tapping child avatars edits selectedChildIds. Send
 * checks the selection, the time window and the children, then starts AddParentMessageService with
 * a ServiceResultReceiver; onResult closes the screen. parentMessage being null marks compose mode
 * and also picks the action-bar menu.
 */
package com.zenvatra.daycarechannelbase.messages;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvatra.daycarechannelbase.AppUtils;
import com.zenvatra.daycarechannelbase.DialogHelper;
import com.zenvatra.daycarechannelbase.data.ChildEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.data.ParentMessageChildEntity;
import com.zenvatra.daycarechannelbase.data.ParentMessageEntity;
import com.zenvatra.daycarechannelbase.data.ParentMessageItemEntity;
import com.zenvatra.daycarechannelbase.service.AddParentMessageService;
import com.zenvatra.daycarechannelbase.service.ServiceResultReceiver;
import com.zenvatra.dcetoiledunord.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Activity for adding a parent message (preprogrammed) and viewing those that were sent.
 * 
 */
public class AddMessageActivity extends ActionBarActivity implements View.OnClickListener,
        ServiceResultReceiver.ResultListener {
    /** The list with children for this account. */
    private List<ChildEntity> children;

    /** The list with the children selected to go with the message. */
    private List<Integer> selectedChildIds;

    /** The list with possible parent messages. */
    private List<ParentMessageItemEntity> messageItems;

    /** The parent message that was sent (or null if this is for sending). */
    private ParentMessageEntity parentMessage;

    /** The layout used in case of sending a message. */
    private View addLayout;

    /** The layout used in case of viewing a message. */
    private View sentLayout;

    /** The dropdown listing possible message items to send. */
    private Spinner messageItemSpinner;

    /** The layout with additional details for the add layout. */
    private View addDetailsLayout;

    /** Text displayed to the user in case the message cannot be sent at the moment. */
    private TextView invalidDateView;

    /** The label that states "valid before". */
    private TextView validBeforeLabel;

    /** The text describing the "valid before" date info. */
    private TextView validBeforeText;

    /** The label that states "valid after". */
    private TextView validAfterLabel;

    /** The text describing the "valid after" date info. */
    private TextView validAfterText;

    /** The separator between the two. */
    private View validSeparator;

    /** The time icon. */
    private View timeIcon;

    /** EditText for comments. */
    private EditText commentsInput;

    /** The dialog that is shown while the data is being sent. */
    private ProgressDialog progressDialog;

    /** The receiver for feedback coming from the service. */
    private ServiceResultReceiver resultReceiver;

    /** Panel containing the children. */
    private LinearLayout childrenPanel;

    /** View describing the item that was sent. */
    private TextView itemView;

    /** View describing the sent comments (if any). */
    private TextView commentsView;

    /** View describing the date when the message was sent. */
    private TextView sentDateView;

    /** View describing the date when the message was read. */
    private TextView readDateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_parent_message);
        setContentView(R.layout.activity_add_message);

        childrenPanel = (LinearLayout) findViewById(R.id.children_panel);

        addLayout = findViewById(R.id.add_layout);
        messageItemSpinner = (Spinner) findViewById(R.id.message_item_spinner);
        addDetailsLayout = findViewById(R.id.add_details_layout);
        invalidDateView = (TextView) findViewById(R.id.message_invalid_date);
        validBeforeLabel = (TextView) findViewById(R.id.message_valid_before_label);
        validBeforeText = (TextView) findViewById(R.id.message_valid_before_txt);
        validAfterLabel = (TextView) findViewById(R.id.message_valid_after_label);
        validAfterText = (TextView) findViewById(R.id.message_valid_after_txt);
        validSeparator = findViewById(R.id.message_valid_separator);
        timeIcon = findViewById(R.id.message_valid_time_icon);
        commentsInput = (EditText) findViewById(R.id.message_comments);

        sentLayout = findViewById(R.id.view_layout);
        itemView = (TextView) findViewById(R.id.message_item_view);
        commentsView = (TextView) findViewById(R.id.message_comments_view);
        sentDateView = (TextView) findViewById(R.id.message_sent_date_view);
        readDateView = (TextView) findViewById(R.id.message_read_date_view);

        // 0 is both the value returned when the extra is absent and the compose-mode marker; any
        // other value is looked up as a stored parent message.
        int parentMessageId = getIntent().getIntExtra("EXTRA_PARENT_MESSAGE_ID", 0);
        selectedChildIds = new ArrayList<Integer>();
        if (parentMessageId == 0) {
            parentMessage = null;
            addLayout.setVisibility(View.VISIBLE);
            sentLayout.setVisibility(View.GONE);
            try {
                // A database failure is treated like an empty list, which then closes the screen,
                // because nothing can be sent without items.
                messageItems = DAOManager.getParentMessageItems();
            } catch (SQLException e) {
                messageItems = new ArrayList<ParentMessageItemEntity>();
            }
            if (messageItems.size() == 0) {
                // no message item - we cannot add
                finish();
            } else {
                // The adapter hides its last entry: getCount reports one fewer than were added, so
                // the dropdown never lists it, yet it can still be selected. For example, with 3
                // items plus the hint, 4 strings are stored, getCount returns 3, and position 3 is
                // the hint.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);

                        // The position equal to the reduced count is the hint entry; it is drawn
                        // with empty text and the hint string as the view's hint, so it appears as
                        // a placeholder.
                        if (position == getCount()) {
                            ((TextView) v.findViewById(android.R.id.text1)).setText("");
                            ((TextView) v.findViewById(android.R.id.text1)).setHint(getItem(
                                    position));
                        }

                        return v;
                    }

                    @Override
                    public int getCount() {
                        return super.getCount() - 1; // you don't display last item. It is
                                                        // used as hint.
                    }

                };
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                for (ParentMessageItemEntity messageItem : messageItems) {
                    adapter.add(messageItem.text);
                }
                // The hint must be added last so that its index equals messageItems.size();
                // updateItemDetails and the send check rely on that to detect that no item has
                // been chosen.
                adapter.add(getString(R.string.str_message_choose_item));

                messageItemSpinner.setAdapter(adapter);
                // Selects the hint index, so the screen starts with no message item chosen.
                messageItemSpinner.setSelection(adapter.getCount());
                messageItemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,
                            long id) {
                        updateItemDetails();

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // An explicit first call makes the details panel match the hint selection (hidden)
                // without waiting for a selection callback.
                updateItemDetails();
            }
        } else {
            addLayout.setVisibility(View.GONE);
            sentLayout.setVisibility(View.VISIBLE);
            try {
                // A lookup failure is treated like a missing message and closes the screen below.
                parentMessage = DAOManager.getParentMessageById(parentMessageId);
            } catch (SQLException e) {
                parentMessage = null;
            }
            if (parentMessage == null) {
                // message has disappeared - we can leave
                finish();
            } else {
                // Collects the ids of the attached children so that the avatar loop below shows
                // only those children in view mode.
                for (ParentMessageChildEntity pmcEntity : parentMessage.children) {
                    selectedChildIds.add(pmcEntity.child.childId);
                }
                itemView.setText(parentMessage.parentMessageItem.text);
                // The main user's own messages use the "sent at" text; messages from other
                // contacts use the variant that adds the sender's first and last name.
                if (parentMessage.contact.isMainUser) {
                    // this was sent by us
                    sentDateView
                            .setText(String.format(
                                    Locale.getDefault(),
                                    getString(R.string.str_sent_at),
                                    AppUtils.formatDateTime(parentMessage.messageDate)));
                } else {
                    String senderName = String.format("%s %s", parentMessage.contact.firstName,
                            parentMessage.contact.lastName);
                    sentDateView.setText(String.format(Locale.getDefault(),
                            getString(R.string.str_sent_at_by),
                            AppUtils.formatDateTime(parentMessage.messageDate), senderName));
                }

                // The read time is shown only when the message is flagged read and also carries a
                // read date.
                if (parentMessage.isRead && parentMessage.readDate != null) {
                    readDateView.setVisibility(View.VISIBLE);
                    readDateView.setText(String
                            .format(Locale.getDefault(), getString(R.string.str_read_at),
                                    AppUtils.formatDateTime(parentMessage.readDate)));
                } else {
                    readDateView.setVisibility(View.GONE);
                }

                // TextUtils.isEmpty treats both null and "" as no comments, which hides the view.
                if (TextUtils.isEmpty(parentMessage.comments)) {
                    commentsView.setVisibility(View.GONE);
                } else {
                    commentsView.setText(parentMessage.comments);
                    commentsView.setVisibility(View.VISIBLE);
                }
            }
        }
        try {
            // In view mode, children not attached to the message are skipped; in compose mode
            // every child of the account gets an avatar.
            children = DAOManager.getChildren();
            for (ChildEntity child : children) {
                if (parentMessageId != 0 && !selectedChildIds.contains(child.childId)) {
                    // nothing to do here
                    continue;
                }
                ImageView childView = new ImageView(this);
                int sizeInDp = 45;
                // Converts dp to pixels with the display density; at density 2.0 the 45dp avatar
                // becomes 90px and the 10dp left margin below becomes 20px.
                int sizeInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        sizeInDp, getResources().getDisplayMetrics());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizeInPx,
                        sizeInPx);
                // add margins to the layout params
                sizeInDp = 10;
                int marginInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        sizeInDp,
                        getResources().getDisplayMetrics());
                params.leftMargin = marginInPx;

                childView.setLayoutParams(params);
                // Click listeners and auto-selection apply only in compose mode, so avatars on a
                // sent message cannot be toggled.
                if (parentMessage == null) {
                    childView.setOnClickListener(this);
                    // With exactly one child, the loop runs once, and selectedChildIds ends up
                    // holding just that id, so the user can send without tapping.
                    if (children.size() == 1) {
                        // only one child: automatically select it
                        selectedChildIds.add(child.childId);
                    }
                }
                // The tag holds the child id as a boxed Integer; toggleChildSelection reads it
                // back to edit selectedChildIds.
                childView.setTag(child.childId);
                AppUtils.loadChildImage(this, child, childView);
                // Selected children are drawn fully opaque and the others at half opacity;
                // toggleChildSelection keeps the same convention.
                if (selectedChildIds.contains(child.childId)) {
                    setViewAlpha(childView, 1f);
                } else {
                    setViewAlpha(childView, 0.5f);
                }
                childrenPanel.addView(childView);
            }
        } catch (SQLException e) {
            // On a query failure, children becomes empty, but any avatars already added to the
            // panel stay.
            children = new ArrayList<ChildEntity>();
        }
    }

    /**
     * Update message details when message item selection is changed.
     */
    private void updateItemDetails() {
        // An index at or past messageItems.size() can only be the hint entry, so the details are
        // hidden. A smaller index maps directly to messageItems, because the adapter was filled in
        // list order.
        if (messageItemSpinner.getSelectedItemPosition() >= messageItems.size()) {
            addDetailsLayout.setVisibility(View.GONE);
        } else {
            addDetailsLayout.setVisibility(View.VISIBLE);
            ParentMessageItemEntity messageItem = messageItems.get(messageItemSpinner
                    .getSelectedItemPosition());

            if (messageItem.allowComments) {
                commentsInput.setVisibility(View.VISIBLE);
            } else {
                commentsInput.setVisibility(View.GONE);
            }

            // show valid days/hours
            validSeparator.setVisibility(View.VISIBLE);
            // The separator stays visible only when both bounds exist, because either null bound
            // hides it below. The time icon shows when at least one bound exists.
            timeIcon.setVisibility(View.GONE);
            if (messageItem.validAfter == null) {
                validAfterLabel.setVisibility(View.GONE);
                validAfterText.setVisibility(View.GONE);
                validSeparator.setVisibility(View.GONE);
            } else {
                validAfterLabel.setVisibility(View.VISIBLE);
                validAfterText.setVisibility(View.VISIBLE);
                timeIcon.setVisibility(View.VISIBLE);
                // Each bound is formatted with the item's own timezone, the same one
                // isWithinValidPeriod uses.
                validAfterText.setText(AppUtils
                        .formatTime(messageItem.validAfter, messageItem.timezone));
            }
            if (messageItem.validBefore == null) {
                validBeforeLabel.setVisibility(View.GONE);
                validBeforeText.setVisibility(View.GONE);
                validSeparator.setVisibility(View.GONE);
            } else {
                validBeforeLabel.setVisibility(View.VISIBLE);
                validBeforeText.setVisibility(View.VISIBLE);
                timeIcon.setVisibility(View.VISIBLE);
                validBeforeText.setText(AppUtils.formatTime(
                        messageItem.validBefore, messageItem.timezone));
            }

            // The warning only informs the user; sending is blocked separately by the same check
            // in onOptionsItemSelected.
            if (isWithinValidPeriod(messageItem)) {
                invalidDateView.setVisibility(View.GONE);
            } else {
                invalidDateView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Whether or not the message item is valid at the moment.
     * 
     * @param messageItem The message item.
     * @return true if valid, false otherwise
     */
    private boolean isWithinValidPeriod(ParentMessageItemEntity messageItem) {
        // The result is valid unless isBeforeTimeOfDay is true for validAfter or false for
        // validBefore, both checked against the current time in the item's timezone. A null bound
        // adds no limit, so an item with neither bound is always valid.
        boolean validDay = true;
        Date date = new Date();
        if (messageItem.validAfter != null
                && AppUtils.isBeforeTimeOfDay(date, messageItem.validAfter, messageItem.timezone)) {
            validDay = false;
        }
        if (messageItem.validBefore != null
                && !AppUtils.isBeforeTimeOfDay(date, messageItem.validBefore, messageItem.timezone)) {
            validDay = false;
        }
        return validDay;
    }

    /**
     * Toggle the selected state for the clicked child.
     * 
     * @param selectedView The selected child view.
     */
    private void toggleChildSelection(View selectedView) {
        // The cast keeps the id boxed, so remove below calls List.remove(Object) and deletes by
        // value; with a primitive int it would call remove(int) and delete by index.
        Integer childId = (Integer) selectedView.getTag();

        if (selectedChildIds.contains(childId)) {
            selectedChildIds.remove(childId);
            setViewAlpha(selectedView, 0.5f);
        } else {
            setViewAlpha(selectedView, 1f);
            selectedChildIds.add(childId);
        }
    }

    /**
     * Set the alpha level for a particular view.
     * 
     * @param view The view to animate.
     * @param alpha The new alpha level.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setViewAlpha(View view, float alpha) {
        // View.setAlpha does not exist before Honeycomb. A zero-length AlphaAnimation with equal
        // start and end values and fillAfter set holds the alpha on the view with no visible fade.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AlphaAnimation alphaAnim = new AlphaAnimation(alpha, alpha);
            alphaAnim.setDuration(0);
            alphaAnim.setFillAfter(true);
            view.startAnimation(alphaAnim);
        } else {
            view.setAlpha(alpha);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Compose mode gets the send and cancel actions; view mode gets only done.
        if (parentMessage == null) {
            inflater.inflate(R.menu.send_cancel_menu, menu);
        } else {
            inflater.inflate(R.menu.done_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean consumed;
        if (id == R.id.action_cancel
                || id == R.id.action_done) {
            finish();
            consumed = true;
        } else if (id == R.id.action_send) {
            // send message
            if (messageItems.size() == messageItemSpinner.getSelectedItemPosition()) {
                AppUtils.showAlert(this, R.string.str_error, R.string.str_message_select_message);
            } else {
                ParentMessageItemEntity messageItem = messageItems.get(messageItemSpinner
                        .getSelectedItemPosition());
                // The window is checked again at send time, because the clock may have moved past
                // a bound since the item was selected.
                if (!isWithinValidPeriod(messageItem)) {
                    AppUtils.showAlert(this, R.string.str_error, R.string.str_message_invalid_date);
                } else {
                    if (selectedChildIds.size() == 0) {
                        AppUtils.showAlert(this, R.string.str_error, R.string.str_message_select_kid);
                    } else {
                        // Comments stay null unless the item allows them; when they are allowed,
                        // an empty input is sent as an empty string.
                        String comments = null;
                        if (messageItem.allowComments) {
                            comments = commentsInput.getText().toString();
                        }
                        // Skips creating a new dialog while one is still showing, so repeated taps
                        // on send do not stack dialogs.
                        if (progressDialog == null || !progressDialog.isShowing()) {
                            progressDialog = ProgressDialog.show(this,
                                    getString(R.string.str_please_wait),
                                    getString(R.string.str_sending_message), true);
                            progressDialog.setCancelable(false);
                        }
                        // The Handler is created on the UI thread, so onResult is delivered there
                        // and can touch the dialog and views.
                        resultReceiver = new ServiceResultReceiver(new Handler());
                        resultReceiver.setListener(this);

                        Intent service = new Intent(this, AddParentMessageService.class);
                        service.putExtra("EXTRA_RECEIVER", resultReceiver);
                        // The boxed id list is copied into an int array, because the intent extra
                        // takes a primitive array.
                        int[] childIds = new int[selectedChildIds.size()];
                        for (int i = 0; i < selectedChildIds.size(); i++) {
                            childIds[i] = selectedChildIds.get(i);
                        }
                        service.putExtra("EXTRA_CHILD_IDS", childIds);
                        service.putExtra("EXTRA_PARENT_MESSAGE_ITEM_ID",
                                messageItem.parentMessageItemId);
                        service.putExtra("EXTRA_COMMENTS", comments);
                        startService(service);
                    }
                }
            }
            // Send is always reported as consumed, including when one of the alerts above was
            // shown instead of sending.
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onClick(View v) {
        // Only child avatars in compose mode register this listener, so every click here is a
        // child toggle.
        toggleChildSelection(v);
    }

    @Override
    public void onResult(int resultCode, Bundle b) {
        // Code 0 shows the error dialog and code 13 closes the screen, after dismissing the
        // progress dialog. Any other code only dismisses the progress dialog.
        if (resultCode == 0) {
            DialogHelper.getInstance().showErrorDialog(this);
        } else if (resultCode == 13) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            finish();
        }
        // The isFinishing check skips the second dismiss after code 13, which already dismissed
        // the dialog before calling finish().
        if (progressDialog != null && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

}
