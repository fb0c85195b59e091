/*
 * Registers the device in two stages: first phone verification, then registration. Next or Resend
 * sends the country code plus number to VerificationNumberService. Result 4 stores that number,
 * may prefill the code and reveals the verification fields. Register asks
 * GetRegistrationEssentialsService for a service URL and GUID using the stored number. Result 5
 * saves them and chains to RegisterDeviceService, and its result 6 shows a thank-you message and
 * then opens MainActivity. Any other result shows the service's error message, and a dialog answer
 * tagged action_force_register repeats the essentials request with forcing on.
 */
package com.zenvatra.daycarechannelbase.registration;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvatra.daycarechannelbase.AppSettings;
import com.zenvatra.daycarechannelbase.AppUtils;
import com.zenvatra.daycarechannelbase.CountryPicker;
import com.zenvatra.daycarechannelbase.CountryPickerListener;
import com.zenvatra.daycarechannelbase.DialogHelper;
import com.zenvatra.daycarechannelbase.DialogResultListener;
import com.zenvatra.daycarechannelbase.MainActivity;
import com.zenvatra.daycarechannelbase.service.GetRegistrationEssentialsService;
import com.zenvatra.daycarechannelbase.service.RegisterDeviceService;
import com.zenvatra.daycarechannelbase.service.ServiceResultReceiver;
import com.zenvatra.daycarechannelbase.service.VerificationNumberService;
import com.zenvatra.dcetoiledunord.R;

import java.util.HashMap;

public class RegistrationActivity extends ActionBarActivity implements OnClickListener, DialogResultListener,
        CountryPickerListener, ServiceResultReceiver.ResultListener {

    private EditText phoneNumberEdit;
    private Button nextButton;
    private Button resendButton;
    private EditText verificationNumberEdit;
    private Button registerButton;
    private TextView verificationDescription;
    private TextView verificationNumberLabel;
    private TextView countryCodeView;
    private TextView countryNameView;
    private View verificationContainer;
    private Animation slideDownAnimation;
    /**
     * One watcher is shared by the phone, country code and verification fields, and each change
     * re-runs updateButtonStates.
     */
    private TextWatcher textWatcher;
    private ProgressDialog progressDialog;
    private CountryPicker countryPicker;
    private CheckBox termsCheckBox;
    /**
     * A new receiver is made for every service request, and replies from all three services come
     * back to onResult.
     */
    private ServiceResultReceiver serviceResultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_view);
        getSupportActionBar().setBackgroundDrawable(AppSettings.getInstance().getActionBarBackground());
        phoneNumberEdit = (EditText) findViewById(R.id.phone_number_edit_txt);
        nextButton = (Button) findViewById(R.id.phone_number_next_button);
        resendButton = (Button) findViewById(R.id.phone_number_resend_button);
        verificationContainer = findViewById(R.id.verification_container);
        verificationNumberEdit = (EditText) findViewById(R.id.verification_number_edit_txt);
        registerButton = (Button) findViewById(R.id.registration_button);
        verificationDescription = (TextView) findViewById(R.id.verification_description);
        verificationNumberLabel = (TextView) findViewById(R.id.verification_number_label);
        countryCodeView = (TextView) findViewById(R.id.country_code_text_view);
        countryNameView = (TextView) findViewById(R.id.select_country_text_view);

        countryPicker = CountryPicker.newInstance(getResources().getString(R.string.str_select_country));

        termsCheckBox = (CheckBox) findViewById(R.id.terms_conditions_checkbox);
        // Html.fromHtml together with LinkMovementMethod makes the links in the terms text
        // tappable inside the checkbox label.
        termsCheckBox.setText(Html.fromHtml(getString(R.string.str_terms_conditions)));
        termsCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        termsCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking or unticking the terms box re-checks the Register condition.
                updateButtonStates();
            }
        });

        nextButton.setOnClickListener(this);
        resendButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        countryNameView.setOnClickListener(this);
        countryCodeView.setOnClickListener(this);
        countryPicker.setListener(this);

        slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        createTextWatcher();
        phoneNumberEdit.addTextChangedListener(textWatcher);
        // Because the country code view is watched, the setText in onCountrySelected also updates
        // the buttons.
        countryCodeView.addTextChangedListener(textWatcher);
        verificationNumberEdit.addTextChangedListener(textWatcher);
    }

    private void showVerificationViews() {
        verificationContainer.setVisibility(View.VISIBLE);
        verificationNumberEdit.setVisibility(View.VISIBLE);
        registerButton.setVisibility(View.VISIBLE);
        verificationDescription.setVisibility(View.VISIBLE);
        verificationNumberLabel.setVisibility(View.VISIBLE);
        termsCheckBox.setVisibility(View.VISIBLE);

        // One Animation instance is started on five views, so they slide in together.
        verificationNumberEdit.startAnimation(slideDownAnimation);
        registerButton.startAnimation(slideDownAnimation);
        verificationDescription.startAnimation(slideDownAnimation);
        verificationNumberLabel.startAnimation(slideDownAnimation);
        termsCheckBox.startAnimation(slideDownAnimation);
    }

    private void createTextWatcher() {
        textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtonStates();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    private void updateButtonStates() {
        // getFullPhoneNumber returns null when either part is blank, and TextUtils.isEmpty treats
        // null as empty, so Next and Resend need both parts.
        if (TextUtils.isEmpty(getFullPhoneNumber())) {
            nextButton.setEnabled(false);
            resendButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
            resendButton.setEnabled(true);
        }

        // Register needs a non-empty verification code and a ticked terms box. This method runs
        // only on text or checkbox changes, not during onCreate.
        if (verificationNumberEdit.getText().toString().equals("") || !termsCheckBox.isChecked()) {
            registerButton.setEnabled(false);
        } else {
            registerButton.setEnabled(true);
        }
    }

    /**
     * Joins the normalized country code and number with no separator. It returns null rather than
     * a partial number when either part normalizes to empty.
     */
    private String getFullPhoneNumber() {
        String countryCode = AppUtils.normalize(countryCodeView.getText().toString());
        String phoneNumber = AppUtils.normalize(phoneNumberEdit.getText().toString());

        if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(phoneNumber)) {
            return null;
        }

        return countryCode + phoneNumber;
    }

    /**
     * Any exception is caught and printed, so a keyboard failure does not stop the verification
     * request that follows it in onClick.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = getCurrentFocus();
            // With no focused view there is no window token to hide the keyboard from, so nothing
            // happens.
            if (view != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.phone_number_next_button || id == R.id.phone_number_resend_button) {
            hideKeyboard();
            // Next and Resend share one path, and the dialog stays up until onResult dismisses it.
            progressDialog = ProgressDialog.show(this, getResources().getString(R.string.str_please_wait),
                    getResources().getString(R.string.str_verifying_number), true);
            progressDialog.setCancelable(false);
            requestVerificationNumber();
        } else if (id == R.id.registration_button) {
            progressDialog = ProgressDialog.show(this, getResources().getString(R.string.str_please_wait),
                    getResources().getString(R.string.str_registering_device), true);
            progressDialog.setCancelable(false);
            // Registration starts with the essentials request without forcing; only onDialogResult
            // asks for forcing.
            requestEssentials(false);
        } else if (id == R.id.select_country_text_view) {
            countryPicker.show(getSupportFragmentManager(), CountryPicker.COUNTRY_PICKER_TAG);
        }
    }

    @Override
    public void onCountrySelected(String name, String code) {
        countryCodeView.setText(code);
        countryNameView.setText(name);
        countryPicker.dismiss();
        // After a country is picked, focus moves to the number field so the user can type the
        // rest.
        phoneNumberEdit.requestFocus();
    }

    private void requestVerificationNumber() {
        serviceResultReceiver = new ServiceResultReceiver(new Handler());
        serviceResultReceiver.setListener(this);
        Intent intent = new Intent(this, VerificationNumberService.class);
        intent.putExtra("EXTRA_PHONE_NUMBER", getFullPhoneNumber());
        intent.putExtra("EXTRA_RECEIVER", serviceResultReceiver);
        startService(intent);
    }

    private void requestEssentials(boolean forceRegister) {
        serviceResultReceiver = new ServiceResultReceiver(new Handler());
        serviceResultReceiver.setListener(this);
        Intent intent = new Intent(this, GetRegistrationEssentialsService.class);
        // Sends the number saved on result 4, not the current field text, so edits made after
        // verification do not change what is registered.
        intent.putExtra("EXTRA_PHONE_NUMBER", AppSettings.getInstance().getPhoneNumber());
        intent.putExtra("EXTRA_VERIFICATION_NUMBER", verificationNumberEdit.getText().toString());
        intent.putExtra("EXTRA_FORCE_REGISTER", forceRegister);
        intent.putExtra("EXTRA_RECEIVER", serviceResultReceiver);
        startService(intent);
    }

    private void registerDevice(boolean forceRegister) {
        String userId = AppSettings.getInstance().getUserId();
        serviceResultReceiver = new ServiceResultReceiver(new Handler());
        serviceResultReceiver.setListener(this);
        Intent intent = new Intent(this, RegisterDeviceService.class);
        intent.putExtra("EXTRA_USER_ID", userId);
        intent.putExtra("EXTRA_PHONE_NUMBER", AppSettings.getInstance().getPhoneNumber());
        // The verification code is parsed from the field text and sent as an Integer. Register is
        // enabled only while that text is non-empty.
        intent.putExtra("EXTRA_VERIFICATION_NUMBER", Integer.valueOf(verificationNumberEdit.getText().toString()));
        intent.putExtra("EXTRA_RECEIVER", serviceResultReceiver);
        intent.putExtra("EXTRA_FORCE_REGISTER", forceRegister);
        startService(intent);
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        if (resultCode == 4) {
            if (progressDialog != null && !isFinishing()) {
                progressDialog.dismiss();
            }
            int verificationNumber = resultData.getInt("EXTRA_VERIFICATION_NUMBER");
            // Bundle.getInt returns 0 for a missing key. So only a positive number from the reply
            // is written into the field, and otherwise the user types the code.
            if (verificationNumber > 0) {
                verificationNumberEdit.setText(String.valueOf(resultData.getInt("EXTRA_VERIFICATION_NUMBER")));
            }
            // The number saved here is the one requestEssentials and registerDevice send later.
            AppSettings.getInstance().setPhoneNumber(getFullPhoneNumber());
            nextButton.setVisibility(View.GONE);
            resendButton.setVisibility(View.VISIBLE);
            // Only the first success reveals and animates the verification views; a later resend
            // leaves them as they are.
            if (verificationContainer.getVisibility() != View.VISIBLE) {
                showVerificationViews();
            }
            System.out.println("Phone Number sent");
        } else if (resultCode == 5) {
            // With a missing or empty URL the chain stops here: the progress dialog is dismissed
            // and the error dialog shown.
            if (resultData.getString("EXTRA_URL") != null && !resultData.getString("EXTRA_URL").equals("")) {
                System.out.println("Essentials retrieved");
                AppSettings.getInstance().setServiceUrl(resultData.getString("EXTRA_URL"));
                AppSettings.getInstance().setGuid(resultData.getString("EXTRA_GUID").toString());
                // The progress dialog stays up through this chain and is dismissed on result 6 or
                // on an error. The force flag from the reply is passed on unchanged.
                registerDevice(resultData.getBoolean("EXTRA_FORCE_REGISTER"));
            } else {
                if (progressDialog != null && !isFinishing()) {
                    progressDialog.dismiss();
                }
                DialogHelper.getInstance().showErrorDialog(this);
            }
        } else if (resultCode == 6) {
            if (progressDialog != null && !isFinishing()) {
                progressDialog.dismiss();
            }
            System.out.println("Registration Complete");
            // Navigation waits until the message is dismissed. Then this screen finishes and
            // MainActivity starts with EXTRA_REFRESH set to true.
            AppUtils.showMessage(this, "", getString(R.string.str_thank_you_registering)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    RegistrationActivity.this.finish();
                    Intent intent = new Intent(RegistrationActivity.this, MainActivity.class);
                    intent.putExtra("EXTRA_REFRESH", true);
                    RegistrationActivity.this.startActivity(intent);
                }
            });
        } else {
            if (progressDialog != null && !isFinishing()) {
                progressDialog.dismiss();
            }
            // show the error message in a dialog
            String message = resultData.getString("EXTRA_EXCEPTION_MESSAGE");
            // An empty message only closes any open helper dialog. Otherwise the message is shown
            // with this activity as listener, so the user's answer reaches onDialogResult.
            if (TextUtils.isEmpty(message)) {
                DialogHelper.getInstance().dismissDialog(this);

            } else {
                DialogHelper.getInstance().showDialog(this, message, this);
            }

        }
    }

    @Override
    public void onDialogResult(String tag, HashMap<String, String> result, DialogInterface dialog) {
        // Only the action_force_register tag is handled. It reopens the progress dialog and
        // repeats the essentials request with forcing on, and result 5 passes its
        // EXTRA_FORCE_REGISTER value on to registerDevice.
        if (tag.equals("action_force_register")) {
            progressDialog = ProgressDialog.show(this, getResources().getString(R.string.str_please_wait),
                    getResources().getString(R.string.str_registering_device), true);
            progressDialog.setCancelable(false);
            requestEssentials(true);
        }
    }
}
