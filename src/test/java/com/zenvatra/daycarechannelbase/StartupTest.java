/*
 * Checks which screen StartupActivity opens. With no stored account it starts
 * RegistrationActivity, whose phone field and Next button must be present. With an account id,
 * auth token and user token stored, it starts MainActivity instead.
 */
package com.zenvatra.daycarechannelbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.zenvatra.daycarechannelbase.registration.RegistrationActivity;
import com.zenvatra.dcetoiledunord.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartupTest extends AppTestCase {

	@Test
	public void freshInstallOpensRegistrationWithPhoneFieldAndNext() {
		// Only create() is driven, which is enough for the activity to choose and start its next
		// screen.
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).create().get();
		Intent next = shadowOf(startup).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());

		RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
		assertNotNull(registration.findViewById(R.id.phone_number_edit_txt));
		Button nextButton = (Button) registration.findViewById(R.id.phone_number_next_button);
		assertEquals(registration.getString(R.string.label_next), nextButton.getText().toString());
	}

	@Test
	public void registeredInstallOpensMain() {
		// All three values are written before StartupActivity is created, so its choice of screen
		// sees them.
		AppSettings.getInstance().setAccountId("account");
		AppSettings.getInstance().setAuthToken("auth");
		AppSettings.getInstance().setUserToken("user");
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).create().get();
		assertEquals(MainActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
	}
}
