/*
 * Lets the stored contact choose which children to drop off or pick up, and sends that choice to
 * CheckInService. Each onResume runs refreshState, which shows one of three panels: an unavailable
 * panel when no region is active, an edit-profile panel when there is no contact or no full image
 * URL, or the children panel. loadChildren builds one tappable image per child returned by
 * DAOManager for the current mode. Taps add or remove ids in selectedChildIds, which also turns
 * the send button on or off. Service replies come back through a ServiceResultReceiver to
 * onResult, which closes dialogs, re-runs refreshState or closes the screen, depending on the
 * result code.
 */
package com.zenvatra.daycarechannelbase.pickup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenvatra.daycarechannelbase.DaycareApplication;
import com.zenvatra.daycarechannelbase.DialogHelper;
import com.zenvatra.daycarechannelbase.AppSettings;
import com.zenvatra.daycarechannelbase.AppUtils;
import com.zenvatra.daycarechannelbase.data.ChildEntity;
import com.zenvatra.daycarechannelbase.data.ContactEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.service.CheckInService;
import com.zenvatra.daycarechannelbase.service.RegistrationDetailsService;
import com.zenvatra.daycarechannelbase.service.ServiceResultReceiver;
import com.zenvatra.daycarechannelbase.settings.ProfileActivity;
import com.zenvatra.dcetoiledunord.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PickupActivity extends ActionBarActivity implements ServiceResultReceiver.ResultListener {

    private static final String TAG = PickupActivity.class.getName();
    /**
     * Reloaded from DAOManager.getUser on every refreshState and set to null when that read
     * throws. A null contact leads to the edit-profile panel unless no region is active, and it
     * makes the edit-profile button do nothing.
     */
    private ContactEntity contact;
    /**
     * Holds the children shown for the current mode, rebuilt by each loadChildren call.
     */
    private List<ChildEntity> childList;
    /**
     * Ids of tapped children, in tap order, sent as EXTRA_CHILD_IDS. A mode switch does not clear
     * it, so a pick survives the switch and a child that appears again is drawn at full opacity.
     */
    private List<Integer> selectedChildIds;
    /**
     * false means drop-off. The flag picks which children DAOManager returns and is sent inverted
     * as EXTRA_DROPPING.
     */
    private boolean isPickup;
    private View pickupUnavailableView;
    private Button retryButton;
    private TextView bluetoothTextView;
    private TextView nurseryTextView;
    private View editProfileView;
    private Button editProfileButton;
    private LinearLayout childrenPanel;
    private RadioButton dropoffRadio;
    private RadioButton pickupRadio;
    private Button sendButton;
    private View pickupAvailableView;
    private ProgressDialog progressDialog;
    /**
     * A new receiver is made for each service request. This activity is its listener, so every
     * reply lands in onResult.
     */
    private ServiceResultReceiver resultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setBackgroundDrawable(AppSettings.getInstance().getActionBarBackground());
        setContentView(R.layout.pickup_add);

        selectedChildIds = new ArrayList<Integer>();
        isPickup = false;

        childrenPanel = (LinearLayout) findViewById(R.id.children_panel);
        dropoffRadio = (RadioButton) findViewById(R.id.dropoff);
        pickupRadio = (RadioButton) findViewById(R.id.pickup);
        pickupUnavailableView = findViewById(R.id.pickup_unavailable_view);
        retryButton = (Button) findViewById(R.id.pickup_unavailable_retry_button);
        bluetoothTextView = (TextView) findViewById(R.id.bluetooth_text_view);
        nurseryTextView = (TextView) findViewById(R.id.nursery_text_view);
        editProfileView = findViewById(R.id.pickup_edit_profile_view);
        editProfileButton = (Button) findViewById(R.id.pickup_edit_profile_button);
        sendButton = (Button) findViewById(R.id.pickup_available_send_button);
        pickupAvailableView = findViewById(R.id.pickup_available_view);

        // The radios start in step with isPickup, so drop-off is checked when the screen opens.
        dropoffRadio.setChecked(!isPickup);
        pickupRadio.setChecked(isPickup);

        retryButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                refreshState();
            }
        });

        editProfileButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contact != null) {
                    Intent intent = new Intent(PickupActivity.this, ProfileActivity.class);
                    intent.putExtra("EXTRA_CONTACT_ID", contact.contactId);
                    // Request code 1 is the value onActivityResult checks before reloading
                    // registration details.
                    startActivityForResult(intent, 1);
                }
            }
        });

        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedChildIds.size() > 0) {
                    // A dialog that is already showing is reused, so repeated taps do not stack
                    // dialogs. The user cannot cancel it, and only onResult closes it.
                    if (progressDialog == null || !progressDialog.isShowing()) {
                        progressDialog = ProgressDialog.show(PickupActivity.this, getString(R.string.str_please_wait),
                                getString(R.string.str_processing), true);
                        progressDialog.setCancelable(false);
                    }
                    resultReceiver = new ServiceResultReceiver(new Handler());
                    resultReceiver.setListener(PickupActivity.this);
                    Intent intent = new Intent(PickupActivity.this, CheckInService.class);
                    intent.putExtra("EXTRA_RECEIVER", resultReceiver);

                    // Intent extras take an int[] rather than a List<Integer>, so the ids are
                    // unboxed one by one; picks [3, 8] become {3, 8}.
                    int[] childIds = new int[selectedChildIds.size()];
                    for (int i = 0; i < selectedChildIds.size(); i++) {
                        childIds[i] = selectedChildIds.get(i);
                    }
                    intent.putExtra("EXTRA_CHILD_IDS", childIds);
                    // The service takes a drop-off flag, which is the inverse of isPickup.
                    intent.putExtra("EXTRA_DROPPING", !isPickup);
                    startService(intent);
                }
            }
        });

        // The radios flip the flag and reload the children panel, since the list depends on
        // isPickup.
        dropoffRadio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isPickup = false;
                loadChildren();
            }
        });

        pickupRadio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isPickup = true;
                loadChildren();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including after ProfileActivity closes, so the panel
        // choice reflects the current regions and profile.
        refreshState();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void refreshState() {
        try {
            contact = DAOManager.getUser();
        } catch (SQLException e) {
            contact = null;
        }

        int state;
        // The region check comes first, so with no active region the unavailable panel wins even
        // when the profile is incomplete.
        if (!DaycareApplication.getInstance().isAnyRegionActive()) {
            // service is unavailable
            state = 2;
        } else if (contact == null || contact.fullImageUrl() == null) {
            // need to get user's profile image before displaying children
            state = 3;
        } else {
            // all good
            state = 1;
        }
        
        // Each case shows exactly one of the three panels and hides the other two. Children are
        // loaded only in the case where pickup is possible.
        switch (state) {
            case 1:
                pickupUnavailableView.setVisibility(View.GONE);
                editProfileView.setVisibility(View.GONE);
                pickupAvailableView.setVisibility(View.VISIBLE);
                loadChildren();
                break;

            case 2:
                pickupUnavailableView.setVisibility(View.VISIBLE);
                editProfileView.setVisibility(View.GONE);
                pickupAvailableView.setVisibility(View.GONE);
                // The Bluetooth and nursery labels are refreshed only on this path, for example
                // after the retry button calls refreshState.
                updateStatusLabels();
                break;

            case 3:
                pickupUnavailableView.setVisibility(View.GONE);
                editProfileView.setVisibility(View.VISIBLE);
                pickupAvailableView.setVisibility(View.GONE);
                break;
        }
    }

    private void updateStatusLabels() {
        if (AppUtils.isBluetoothOn()) {
            bluetoothTextView.setText(getString(R.string.bluetooth_on));
            bluetoothTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bluetooth_on, 0, 0);
        } else {
            bluetoothTextView.setText(getString(R.string.bluetooth_off));
            bluetoothTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bluetooth_off, 0, 0);
        }

        if (DaycareApplication.getInstance().isAnyRegionActive()) {
            nurseryTextView.setText(getString(R.string.nursery_on));
            nurseryTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nursery_on, 0, 0);
        } else {
            nurseryTextView.setText(getString(R.string.nursery_off));
            nurseryTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nursery_off, 0, 0);
        }
    }

    private void loadChildren() {
        // The panel is cleared first so that a rebuild after a mode switch or refresh leaves one
        // image per child.
        childrenPanel.removeAllViews();
        try {
            childList = DAOManager.getChildrenAvailableForPickup(isPickup);
            for (ChildEntity child : childList) {
                ImageView imageView = new ImageView(PickupActivity.this);
                // The 90 dp size and 10 dp margin are converted to pixels using the screen
                // density; at density 2.0 this gives 180 px squares with 20 px left margins.
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                imageView.setLayoutParams(params);
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleChildSelection(view);
                    }
                });
                // The tag carries the child id as an Integer, and toggleChildSelection reads it
                // back from the tapped view.
                imageView.setTag(child.childId);
                AppUtils.loadChildImage(PickupActivity.this, child, imageView);
                // Opacity marks selection: 1 for picked, 0.5 otherwise, the same values
                // toggleChildSelection uses.
                if (selectedChildIds.contains(child.childId)) {
                    setViewAlpha(imageView, 1f);
                } else {
                    setViewAlpha(imageView, 0.5f);
                }
                childrenPanel.addView(imageView);
            }
        } catch (SQLException e) {
            // On a database error the panel stays empty and the earlier picks are dropped, so the
            // send button turns off.
            childList = new ArrayList<ChildEntity>();
            selectedChildIds.clear();
        }
        // Runs after both success and failure, so the button always matches selectedChildIds.
        updateSendButton();
    }

    private void toggleChildSelection(View view) {
        Integer childId = (Integer) view.getTag();

        if (selectedChildIds.contains(childId)) {
            // childId is an Integer, so remove calls List.remove(Object) and deletes by value. An
            // int would remove by index, so taking id 7 out of [7] would throw.
            selectedChildIds.remove(childId);
            setViewAlpha(view, 0.5f);
        } else {
            setViewAlpha(view, 1f);
            selectedChildIds.add(childId);
        }
        // Each tap updates the send button, so it turns off as soon as the last pick is removed.
        updateSendButton();
    }

    private void updateSendButton() {
        if (selectedChildIds.size() == 0) {
            sendButton.setEnabled(false);
        } else {
            sendButton.setEnabled(true);
        }
    }

    /**
     * View.setAlpha exists only from Honeycomb on. Older devices get a zero-length AlphaAnimation,
     * and fillAfter keeps its alpha after it ends. TargetApi stops lint from flagging the newer
     * call.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setViewAlpha(View view, float alpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
            animation.setDuration(0);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        } else {
            view.setAlpha(alpha);
        }
    }

     @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cancel_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean retVal;

        int id = menuItem.getItemId();
        // Cancel closes the screen without any service call; other items are passed to the
        // superclass.
        if (id == R.id.action_cancel) {
            finish();
            retVal = true;
        } else {
            retVal = super.onOptionsItemSelected(menuItem);
        }
        return retVal;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the edit-profile request reloads registration details, and
        // it does so without forcing an update.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            resultReceiver = new ServiceResultReceiver(new Handler());
            resultReceiver.setListener(PickupActivity.this);
            Intent intent = new Intent(this, RegistrationDetailsService.class);
            intent.putExtra("EXTRA_RECEIVER", resultReceiver);
            intent.putExtra("EXTRA_FORCE_UPDATE", false);
            startService(intent);
        }
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        // Code 0 closes the helper dialog and the progress dialog but leaves the screen open. The
        // isFinishing check skips the dismissal once the activity is closing.
        if (resultCode == 0) {
            DialogHelper.getInstance().dismissDialog(this);
            if (progressDialog != null && !isFinishing()) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } else if (resultCode == 7) {
            // Code 7 re-runs refreshState, so the contact, panel choice and child list are read
            // again.
            refreshState();
        } else if (resultCode == 14) {
            if (progressDialog != null && !isFinishing()) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            // Code 14 closes the progress dialog and then the screen; result codes other than 0, 7
            // and 14 are ignored.
            finish();
        }
    }
}
