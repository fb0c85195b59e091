/*
 * Runs the app's sync and registration services against the test server and checks what they leave
 * behind. Every stored entity count must match the server list it came from, and a stored
 * ResponseTime must make the next feeds call return nothing new. A token the server never issued
 * must give result code 8 and store no ResponseTime. The server's 400 messages must reach the
 * caller's result bundle under EXTRA_EXCEPTION_MESSAGE, with code 0.
 */
package com.zenvatra.daycarechannelbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.zenvatra.daycarechannelbase.data.DataManager;
import com.zenvatra.daycarechannelbase.service.FeedsService;
import com.zenvatra.daycarechannelbase.service.RegisterDeviceService;
import com.zenvatra.daycarechannelbase.service.VerificationNumberService;
import com.zenvatra.daycarechannelbase.service.mapping.FeedsResponse;

import org.junit.Test;

public class ServiceSyncTest extends AppTestCase {

	@Test
	public void feedsSyncStoresEntitiesAndResponseTimeThenAsksOnlyForChanges() throws Exception {
		register();
		assertFalse(AppSettings.getInstance().getAccountId().isEmpty());
		call(new Intent(app(), FeedsService.class));
		// The feeds service must report code 1 here; the counts below only hold once the sync has
		// stored everything.
		assertEquals(1, lastCode);
		DataManager data = DaycareApplication.getDataManager();
		// Each DAO count must equal the size of the matching server list, so a feed list the app
		// drops or stores twice shows up here.
		assertEquals(server.getList("activities").size(), data.getActivityEntityDao().countOf());
		assertEquals(server.getList("requests").size(), data.getRequestEntityDao().countOf());
		assertEquals(server.getList("media").size(), data.getMediaEntityDao().countOf());
		assertEquals(server.getList("textMessages").size(), data.getTextMessageEntityDao().countOf());
		assertEquals(server.getList("invoices").size(), data.getAccountingInvoiceEntityDao().countOf());
		assertEquals(server.getList("contacts").size(), data.getContactEntityDao().countOf());
		String responseTime = AppSettings.getInstance().getFeedsResponseTime();
		assertFalse(responseTime.isEmpty());

		// The next sync sends the stored ResponseTime: nothing has changed since.
		FeedsResponse again = ApiClient.getInstance().getFeeds().getBody();
		assertTrue(again.activities.isEmpty());
		assertTrue(again.media.isEmpty());
		// No registrationDetails comes back, because no profile changed after the stored
		// ResponseTime.
		assertNull(again.registrationDetails);
	}

	@Test
	public void badTokenGivesFeedsCode8() throws Exception {
		register();
		// Only the auth token is replaced; the account id and user token from register() stay as
		// issued.
		AppSettings.getInstance().setAuthToken("not-issued");
		call(new Intent(app(), FeedsService.class));
		assertEquals(8, lastCode);
		assertNull(AppSettings.getInstance().getFeedsResponseTime());
	}

	@Test
	public void badRequestMessageReachesTheCallersBundle() throws Exception {
		Bundle result = call(new Intent(app(), VerificationNumberService.class).putExtra("EXTRA_PHONE_NUMBER", "+33100000000"));
		assertEquals(0, lastCode);
		assertEquals("This phone number is not known to the daycare.", result.getString("EXTRA_EXCEPTION_MESSAGE"));

		String phone = server.getUserPhoneNumber();
		// Asks for a fresh code for the known number; the service returns it in the result bundle.
		int code = call(new Intent(app(), VerificationNumberService.class).putExtra("EXTRA_PHONE_NUMBER", phone)).getInt("EXTRA_VERIFICATION_NUMBER");
		result = call(new Intent(app(), RegisterDeviceService.class).putExtra("EXTRA_PHONE_NUMBER", phone)
				.putExtra("EXTRA_VERIFICATION_NUMBER", code == 1111 ? 2222 : 1111).putExtra("EXTRA_FORCE_REGISTER", true));
		assertEquals(0, lastCode);
		assertEquals("The verification code is not valid.", result.getString("EXTRA_EXCEPTION_MESSAGE"));
		// A refused registration must leave no auth token stored.
		assertNull(AppSettings.getInstance().getAuthToken());
	}
}
