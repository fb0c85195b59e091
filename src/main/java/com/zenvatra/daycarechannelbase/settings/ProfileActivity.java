/*
 * Lets the user view, edit or create a contact and save it through background services. onCreate
 * fills the form from DAOManager when a positive contact id arrives in the intent, or prepares an
 * empty form for id 0. After that, every text edit or spinner change calls markChanged, which
 * raises hasChanges and retitles the done item. Pressing done closes the screen when nothing
 * changed; otherwise it validates and starts EditProfileService for field changes or
 * UploadImageService for an image-only change. Both services answer through a
 * ServiceResultReceiver into onResult, which chains the upload after a save when a picked image is
 * pending and closes the screen on success.
 */
package com.zenvatra.daycarechannelbase.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvatra.android.displayingbitmaps.ui.ImageDetailActivity;
import com.zenvatra.daycarechannelbase.DaycareApplication;
import com.zenvatra.daycarechannelbase.data.ContactEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.DialogHelper;
import com.zenvatra.daycarechannelbase.AppSettings;
import com.zenvatra.daycarechannelbase.AppUtils;
import com.zenvatra.daycarechannelbase.service.EditProfileService;
import com.zenvatra.daycarechannelbase.service.ServiceResultReceiver;
import com.zenvatra.daycarechannelbase.service.UploadImageService;
import com.zenvatra.dcetoiledunord.R;

import java.sql.SQLException;

/**
 * Activity for showing details of a contact
 */
public class ProfileActivity extends ActionBarActivity implements TextWatcher, View.OnClickListener, AdapterView.OnItemSelectedListener, ServiceResultReceiver.ResultListener {

    /**
     * 0 stands for a new contact; onResult replaces it with the id the save returns, which the
     * image upload then uses.
     */
    private int contactId;
    /**
     * Null for a new contact; the image helpers and the delete-button check receive it as is.
     */
    private ContactEntity contact;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private TextView relationshipText;
    private EditText emailEdit;
    /**
     * Typed as TextView but holds the phone EditText, so it takes a text watcher like the other
     * fields.
     */
    private TextView phoneNumberEdit;
    private EditText birthYearEdit;
    private Spinner birthDaySpinner;
    private Spinner birthMonthSpinner;
    private ImageView userImage;
    private View editImageButton;
    private View deleteImageButton;
    /**
     * Set when the user deletes the picture; it is sent to the save as EXTRA_REMOVE_LINK and makes
     * the preview load with no path.
     */
    private boolean imageRemoved;
    /**
     * Only markChanged sets this and nothing clears it; it decides whether done runs the profile
     * save.
     */
    private boolean hasChanges;
    /**
     * True while a picked picture is waiting to upload; setImageEditing(false) clears it.
     */
    private boolean imageChanged;
    /**
     * Null until onCreateOptionsMenu runs; markChanged and setImageEditing do nothing before then.
     */
    private MenuItem doneMenuItem;
    /**
     * One dialog field shared by save and upload; uploadImage replaces it, and onResult or
     * onDestroy dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Replaced by each service start, so only the latest receiver is kept here.
     */
    private ServiceResultReceiver resultReceiver;
    /**
     * File path of the picture picked from the gallery, or null when none is pending;
     * refreshUserImage prefers it over the stored image.
     */
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setBackgroundDrawable(AppSettings.getInstance().getActionBarBackground());
        setContentView(R.layout.activity_profile);

        hasChanges = false;
        imageChanged = false;
        imageRemoved = false;
        // A missing extra yields 0, which the whole screen treats as a new contact.
        contactId = getIntent().getIntExtra("EXTRA_CONTACT_ID", 0);

        firstNameEdit = (EditText) findViewById(R.id.first_name_edit_txt);
        lastNameEdit = (EditText) findViewById(R.id.last_name_edit_txt);
        phoneNumberEdit = (EditText) findViewById(R.id.phone_number_txt);
        relationshipText = (TextView) findViewById(R.id.relationship_txt);
        emailEdit = (EditText) findViewById(R.id.email_edit_txt);
        userImage = (ImageView) findViewById(R.id.image_user);
        birthDaySpinner = (Spinner) findViewById(R.id.birth_day_spinner);
        birthMonthSpinner = (Spinner) findViewById(R.id.birth_month_spinner);
        birthYearEdit = (EditText) findViewById(R.id.birth_year_edit_txt);
        editImageButton = findViewById(R.id.edit_image_btn);
        deleteImageButton = findViewById(R.id.delete_image_btn);

        if (contactId > 0) //existing contact
        {
            try {
                // A database error is only printed; contact then stays null and the check below
                // closes the screen.
                contact = DAOManager.getContact(contactId);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Ends the activity before any listener or image is set up when no contact was loaded.
            if (contact == null) {
                finish();
                return;
            }

            firstNameEdit.setText(contact.firstName);
            lastNameEdit.setText(contact.lastName);
            phoneNumberEdit.setText(contact.phoneNumber);
            relationshipText.setText(contact.relationship);
            emailEdit.setText(contact.email);
            // Stored day and month are used directly as spinner positions, and validateForm reads
            // position 0 as not set.
            birthDaySpinner.setSelection(contact.birthDay);
            birthMonthSpinner.setSelection(contact.birthMonth);
            // A year of 0 or less leaves the field empty, which validateForm reads back as 0.
            if (contact.birthYear > 0)
                birthYearEdit.setText(String.valueOf(contact.birthYear));
            // Only existing contacts get tap-to-enlarge on the picture.
            userImage.setOnClickListener(this);
        } else //creating new contact
        {
            relationshipText.setText(getResources().getString(R.string.str_authorized));
            birthDaySpinner.setSelection(0);
            birthMonthSpinner.setSelection(0);
            // Only a new contact enables the phone field here; an existing one keeps the enabled
            // state the layout gives it.
            phoneNumberEdit.setEnabled(true);
        }

        editImageButton.setOnClickListener(this);
        deleteImageButton.setOnClickListener(this);
        // A new contact, or one without a stored image URL, starts with the delete button hidden.
        if ((contact == null) || (contact.fullImageUrl() == null)) {
            deleteImageButton.setVisibility(View.GONE);
        }

        // At this point imagePath is null and imageRemoved false, so the stored image is shown.
        refreshUserImage();

        // Watchers are added only after the fields are filled, so the setText calls above are not
        // counted as edits.
        firstNameEdit.addTextChangedListener(this);
        lastNameEdit.addTextChangedListener(this);
        phoneNumberEdit.addTextChangedListener(this);
        birthYearEdit.addTextChangedListener(this);
        emailEdit.addTextChangedListener(this);
        // listeners are attached after layout so the initial selection doesn't count as a change
        birthDaySpinner.post(new Runnable() {
            @Override
            public void run() {
                birthDaySpinner.setOnItemSelectedListener(ProfileActivity.this);
            }
        });
        // Same deferral as the day spinner, so the initial month selection does not mark the form
        // changed.
        birthMonthSpinner.post(new Runnable() {
            @Override
            public void run() {
                birthMonthSpinner.setOnItemSelectedListener(ProfileActivity.this);
            }
        });
    }

    /**
     * Returns true only when both names are filled and the birth date is either wholly unset or a
     * complete, valid day and month with an optional year. Name errors appear inline on the
     * fields; date errors show a toast and return at once.
     */
    private boolean validateForm()
    {
        boolean result = true;
        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        Integer birthDay = birthDaySpinner.getSelectedItemPosition();
        Integer birthMonth = birthMonthSpinner.getSelectedItemPosition();
        // An empty year field counts as 0, meaning no year.
        Integer birthYear = 0;
        if (!TextUtils.isEmpty(birthYearEdit.getText().toString())) {
            birthYear = Integer.parseInt(birthYearEdit.getText().toString());
        }

        if (TextUtils.isEmpty(firstName)) {
            firstNameEdit.setError(getString(R.string.empty_field_error));
            result = false;
        }
        if (TextUtils.isEmpty(lastName)) {
            lastNameEdit.setError(getString(R.string.empty_field_error));
            result = false;
        }
        // The date is checked only once both names are present, so a form missing a name shows
        // name errors alone.
        if (result) {
            // If any part is set, day and month must both be; e.g. day 5, month 0, year 1990 is
            // rejected, while day 0, month 0, empty year passes.
            if (((birthDay > 0) || (birthMonth > 0) || (birthYear > 0)) && ((birthDay == 0) || (birthMonth == 0))) {
                Toast.makeText(this, getString(R.string.birth_date_error), Toast.LENGTH_SHORT).show();
                return false;
            }
            if ((birthDay > 0) && (birthMonth > 0)) {
                // With day and month set, AppUtils.isValidDate judges the combination; the year
                // may still be 0 here.
                if (!AppUtils.isValidDate(birthDay, birthMonth, birthYear)) {
                    Toast.makeText(this, getString(R.string.birth_date_error), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }

        return result;
    }

    /**
     * One-way switch: the first edit after the menu exists sets hasChanges and renames done to
     * save; later calls do nothing.
     */
    private void markChanged()
    {
        if (!hasChanges && (doneMenuItem != null))
        {
            hasChanges = true;
            doneMenuItem.setTitle(getString(R.string.action_save));
        }
    }

    /**
     * true means a freshly picked image is pending: it cancels any earlier delete and shows the
     * delete button; false drops the pending path and hides the button. Either way the done item
     * reads save and the preview reloads. hasChanges is left alone, so an image-only change goes
     * straight to the upload.
     */
    private void setImageEditing(boolean newValue)
    {
        if (doneMenuItem != null)
        {
            imageChanged = newValue;
            if (imageChanged)
            {
                imageRemoved = false;
                deleteImageButton.setVisibility(View.VISIBLE);
            }
            else
            {
                imagePath = null;
                deleteImageButton.setVisibility(View.GONE);
            }
            doneMenuItem.setTitle(getString(R.string.action_save));
            refreshUserImage();
        }
    }

    /**
     * Reads the form as it is now and starts EditProfileService; the answer reaches onResult
     * through a fresh receiver.
     */
    private void saveProfile()
    {
        // Keeps an already visible dialog instead of stacking a second one.
        if ((progressDialog == null) || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this,
                    getResources().getString(R.string.str_please_wait),
                    getResources().getString(R.string.str_edit_profile), true);
            progressDialog.setCancelable(false);
        }

        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        Integer birthDay = birthDaySpinner.getSelectedItemPosition();
        Integer birthMonth = birthMonthSpinner.getSelectedItemPosition();
        Integer birthYear = 0;
        if (!TextUtils.isEmpty(birthYearEdit.getText().toString())) {
            // Same empty-means-0 rule as validateForm, so the service gets 0 for an unset year.
            birthYear = Integer.parseInt(birthYearEdit.getText().toString());
        }
        String email = emailEdit.getText().toString();
        String phone = phoneNumberEdit.getText().toString();

        //start service
        resultReceiver = new ServiceResultReceiver(new Handler());
        // The receiver's Handler is created on the UI thread, so onResult runs there and may touch
        // views.
        resultReceiver.setListener(this);

        Intent serviceIntent = new Intent(this, EditProfileService.class);
        serviceIntent.putExtra("EXTRA_RECEIVER", resultReceiver);
        // Still 0 for a new contact; result code 9 brings back the id to use afterwards.
        serviceIntent.putExtra("EXTRA_CONTACT_ID", contactId);
        serviceIntent.putExtra("EXTRA_FIRST_NAME", firstName);
        serviceIntent.putExtra("EXTRA_LAST_NAME", lastName);
        serviceIntent.putExtra("EXTRA_BIRTHDAY", birthDay);
        serviceIntent.putExtra("EXTRA_BIRTHMONTH", birthMonth);
        serviceIntent.putExtra("EXTRA_BIRTHYEAR", birthYear);
        serviceIntent.putExtra("EXTRA_EMAIL", email);
        // Tells the save whether the stored picture was deleted.
        serviceIntent.putExtra("EXTRA_REMOVE_LINK", imageRemoved);
        serviceIntent.putExtra("EXTRA_CELL_PHONE", phone);

        startService(serviceIntent);
    }

    // UploadImageService

    private void uploadImage()
    {
        // The save's dialog, when the upload is chained after it, is closed before this one opens.
        if (progressDialog != null)
            progressDialog.dismiss();
        // Non-cancelable like the save dialog, so back does not dismiss it while the upload runs.
        progressDialog = ProgressDialog.show(this,
                getResources().getString(R.string.str_please_wait),
                getResources().getString(R.string.str_edit_profile), true);
        progressDialog.setCancelable(false);

        //start service
        resultReceiver = new ServiceResultReceiver(new Handler());
        resultReceiver.setListener(this);

        // Sends the picked file path with the contact id. A new contact reaches here only after
        // the save, because onCreateOptionsMenu already marked it changed.
        Intent serviceIntent = new Intent(this, UploadImageService.class);
        serviceIntent.putExtra("EXTRA_RECEIVER", resultReceiver);
        serviceIntent.putExtra("EXTRA_CONTACT_ID", contactId);
        serviceIntent.putExtra("EXTRA_IMAGE_PATH", imagePath);

        startService(serviceIntent);
    }

    /**
     * Chooses the preview source. A picked file path wins; failing that, a deleted picture loads
     * with a null path; otherwise the contact's stored image is loaded.
     */
    private void refreshUserImage()
    {
        if (imagePath == null)
        {
            if (imageRemoved)
                AppUtils.loadContactImageFromPath(this, contact, null, userImage);
            else
                AppUtils.loadContactImage(this, contact, userImage);
        }
        else
        {
            AppUtils.loadContactImageFromPath(this, contact,  imagePath, userImage);
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.image_user:
            {
                // Enlarges only a stored image that the user has neither deleted nor replaced with
                // an unsaved pick.
                if ((contact.fullImageUrl() == null) || imageRemoved || (imagePath != null)) {
                    return;
                }

                // The URL reaches ImageDetailActivity through the application singleton rather
                // than intent extras.
                DaycareApplication.getInstance().setImageUrls(new String[]{contact.fullImageUrl()});
                startActivity(new Intent(this, ImageDetailActivity.class));
                break;
            }
            case R.id.edit_image_btn:
            {
                //pick up image from gallery
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Request code 2 is the one onActivityResult accepts.
                startActivityForResult(intent, 2);
                break;
            }
            case R.id.delete_image_btn:
            {
                // Deleting counts as a field change, so done runs the save with EXTRA_REMOVE_LINK
                // true. setImageEditing(false) then discards any picked but unsent image.
                imageRemoved = true;
                markChanged();
                setImageEditing(false);
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.done_menu, menu);

        // Stored so markChanged and setImageEditing can retitle it; they skip work while it is
        // null.
        doneMenuItem = menu.findItem(R.id.action_done);
        // A new contact needs a save even if untouched, so done reads save at once.
        if (contactId == 0) //new contact - always needs saving
            markChanged();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_done) {
            // Nothing edited and no picture picked: done just closes.
            if (!hasChanges && !imageChanged) {
                finish();
            } else if (validateForm()) //has changes
            {
                // Field changes take priority, and a pending picture is uploaded afterwards from
                // onResult code 9. An image-only change uploads directly.
                if (hasChanges)
                    saveProfile();
                else if (imageChanged)
                    uploadImage();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles service answers: 0 is a failure, 9 a finished profile save, 12 closes the screen;
     * other codes change nothing.
     */
    @Override
    public void onResult(int resultCode, Bundle resultData) {
        boolean mustFinish = false;
        switch (resultCode) {
            case 0: {
                // On failure the screen stays open with its edits, so the user can press done
                // again.
                DialogHelper.getInstance().showErrorDialog(this);

                if ((progressDialog != null) && !isFinishing() && progressDialog.isShowing())
                    progressDialog.dismiss();
                break;
            }
            case 9: {
                // Overwrites contactId, giving a new contact its id before the upload needs it.
                contactId = resultData.getInt("EXTRA_CONTACT_ID");
                // e.g. a new contact saved with id 57 and a picture pending starts the upload;
                // with no picture or an id of 0 the screen closes.
                if (imageChanged && (contactId > 0))
                    uploadImage();
                else
                    mustFinish = true;
                break;
            }
            case 12: {
                mustFinish = true;
                break;
            }
        }

        if (mustFinish)
        {
            // Skips dismissing when the activity is already finishing.
            if ((progressDialog != null) && !isFinishing())
                progressDialog.dismiss();

            // getCallingActivity is null unless the screen was started for a result, so RESULT_OK
            // is only set then.
            if (getCallingActivity() != null)
                setResult(RESULT_OK, new Intent(this, getCallingActivity().getClass()));

            finish();
        }
    }

    /**
     * Dismisses a still-visible dialog so it does not outlive the window; any exception from that
     * is printed and ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try
        {
            if ((progressDialog != null) && progressDialog.isShowing())
                progressDialog.dismiss();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered only by the posted runnables in onCreate, so the initial selections are not
     * counted.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        markChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Every change to any watched field marks the form changed.
     */
    @Override
    public void afterTextChanged(Editable s) {
        markChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result of the image picker started from onClick
        if ((resultCode == RESULT_OK) && (requestCode == 2))
        {
            // The picked image is returned as a URI in the result intent.
            Uri imageUri = data.getData();

            // When AppUtils cannot turn the URI into a path, the result is null and the pick is
            // ignored.
            imagePath = AppUtils.getPathFromUri(this, imageUri);
            if (imagePath != null)
                setImageEditing(true);
        }
        // Passed to the superclass for every request code, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
