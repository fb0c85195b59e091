/*
 * Checks the Regulations section (menu 8), opened through NutritionTest.open. The WebView shows
 * the server's HTML, and the text is fetched again on refresh or when the read flag is cleared. A
 * failed fetch keeps the cached text. shown reads back the last data loaded into the WebView.
 */
package com.zenvatra.daycarechannelbase;

import static com.zenvatra.daycarechannelbase.NutritionTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.zenvatra.dcetoiledunord.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RegulationsTest extends AppTestCase {

	@Test
	public void theDaycaresTextShows() throws Exception {
		register();
		MainActivity main = open(8);
		assertEquals("Regulations", main.getSupportActionBar().getTitle().toString());
		// Other tests of this class change the server's text.
		assertEquals(ApiClient.getInstance().getRegulations().getBody().get("regulations"), shown(main));
		// Displaying the text marks the regulations read.
		assertTrue(AppSettings.getInstance().isRegulationsRead());
	}

	@Test
	public void aRefreshOrAnUnreadFlagAfterAServerChangeShowsTheNewText() throws Exception {
		register();
		MainActivity main = open(8);
		server.setRegulations("<p>Second version</p>");
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		runStartedServices();
		assertEquals("<p>Second version</p>", shown(main));

		// Cached and read: the section opens on the cached text without asking.
		server.setRegulations("<p>Third version</p>");
		assertEquals("<p>Second version</p>", shown(open(8)));
		// A REGULATIONS push flags them unread: opening the section fetches them.
		AppSettings.getInstance().setRegulationsRead(false);
		// Clearing the flag makes this open fetch the text again, and showing it sets the flag
		// back.
		assertEquals("<p>Third version</p>", shown(open(8)));
		assertTrue(AppSettings.getInstance().isRegulationsRead());
	}

	@Test
	public void aFailedFetchShowsTheErrorDialogAndKeepsTheCachedText() throws Exception {
		server.setRegulations("<p>Cached</p>");
		register();
		open(8);
		server.setRegulations("<p>Changed</p>");
		AppSettings.getInstance().setRegulationsRead(false);
		// Nothing listens on port 1 of the loopback address, so the fetch cannot connect.
		AppSettings.getInstance().setServiceUrl("http://127.0.0.1:1/");
		MainActivity main = open(8);
		assertEquals(main.getString(R.string.dialog_error_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The text from the first open stays displayed rather than the changed server text.
		assertEquals("<p>Cached</p>", shown(main));
	}

	private static String shown(MainActivity main) {
		// The section loads its HTML with loadDataWithBaseURL, which is the call this reads back.
		return shadowOf((WebView) main.findViewById(R.id.regulations_web_view)).getLastLoadDataWithBaseURL().data;
	}
}
