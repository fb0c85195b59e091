/*
 * Runs the invoices section of MainActivity against a local DaycareServer under Robolectric. Each
 * test registers and opens MainActivity on a section through intent extras. It then runs the sync
 * services the activity started and reads the list back by building adapter rows. freshServer
 * replaces the shared server before every test, so edits to one test's invoice maps stay out of
 * the others. The first test covers the two tabs, their colours and a payment picked up by
 * refresh; the second covers reaching a paid invoice from the news feed.
 */
package com.zenvatra.daycarechannelbase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenvatra.daycarechannelbase.standin.DaycareServer;
import com.zenvatra.dcetoiledunord.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class InvoicesTest extends AppTestCase {

	/**
	 * Set by open and used by list and every assertion, so each test calls open before touching
	 * the screen.
	 */
	private MainActivity main;

	/** These tests change the stand-in's invoices: each gets a fresh server. */
	@Before
	public void freshServer() {
		server.stop();
		// The app is pointed at the new server's base URL before any sync, so every request in the
		// test reaches this server.
		server = DaycareServer.start(0);
		AppSettings.getInstance().setServiceUrl(server.getBaseUrl());
	}

	/** Opens a section from the launcher's main screen with a refresh, runs its sync and lets the list settle. */
	private void open(int menu) throws Exception {
		register();
		// The menu extra picks the section and EXTRA_REFRESH makes it sync; that sync is what
		// runStartedServices then runs.
		main = startMain(new Intent(app(), MainActivity.class).putExtra("EXTRA_MENU", menu).putExtra("EXTRA_REFRESH", true));
		runStartedServices();
		settle();
	}

	/**
	 * Work may finish off the main thread, so real sleeps alternate with idling the main looper:
	 * 20 rounds of 20 ms, about 400 ms in all.
	 */
	private static void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	private ListView list() {
		return (ListView) main.findViewById(R.id.list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Each row as "top | products | bottom". */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row, so the texts reflect the
			// current data rather than a recycled view.
			View row = adapter.getView(i, null, list());
			rows.add(text(row, R.id.top_label) + " | " + text(row, R.id.description_label) + " | " + text(row, R.id.bottom_label));
		}
		return rows;
	}

	@Test
	public void invoicesFallIntoTheirTabsAndRefreshMovesAPaidOne() throws Exception {
		// Section 11 opens Invoices, as the title check confirms, and Unpaid is the tab selected
		// on entry.
		open(11);
		assertEquals("Invoices", main.getSupportActionBar().getTitle());
		assertTrue(((RadioButton) main.findViewById(R.id.unpaid)).isChecked());
		assertEquals(List.of("Invoice 2001 | Childcare, Meals | To pay EUR 640.00, due in 12 days",
				"Invoice 1987 | Childcare, Outings | To pay EUR 120.50, due now"), rows());
		// The due label is blue for the invoice due in 12 days and orange for the one due now.
		int blue = main.getResources().getColor(R.color.blue_1);
		int orange = main.getResources().getColor(R.color.orange);
		assertEquals(blue, ((TextView) list().getAdapter().getView(0, null, list()).findViewById(R.id.bottom_label)).getCurrentTextColor());
		assertEquals(orange, ((TextView) list().getAdapter().getView(1, null, list()).findViewById(R.id.bottom_label)).getCurrentTextColor());

		list().getAdapter().getView(0, null, list()).performClick();
		// The opened page uses an id that differs from the shown number: Invoice 2001 opens
		// invoices/1001.
		assertEquals(server.getBaseUrl() + "invoices/1001", shadowOf(main).getNextStartedActivity().getDataString());

		main.findViewById(R.id.paid).performClick();
		assertEquals(List.of("Invoice 1950 | Childcare, Meals, Outings | Paid EUR 598.00"), rows());

		// paid on the server, with a product the app has not synced yet; a pull to refresh syncs it
		// into the Paid tab
		Map<String, Object> invoice = server.getList("invoices").get(0);
		// Entry 0 is the invoice shown as 2001: a zero balance marks it paid and a current
		// modifyDate lets the sync take it, while P-BOOKS is a product not yet synced.
		invoice.put("productIds", List.of("P-CARE", "P-MEALS", "P-BOOKS"));
		invoice.put("balance", 0.0);
		invoice.put("modifyDate", System.currentTimeMillis());
		((InvoicesFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onRefresh();
		// onRefresh starts exactly one sync service, and running it updates the list.
		assertEquals(1, runStartedServices());
		// 2001 now sits under Paid with only Childcare, Meals listed, so the unsynced product adds
		// no name.
		assertEquals(List.of("Invoice 2001 | Childcare, Meals | Paid EUR 640.00", "Invoice 1950 | Childcare, Meals, Outings | Paid EUR 598.00"), rows());
		main.findViewById(R.id.unpaid).performClick();
		// Only 1987 is left unpaid.
		assertEquals(1, list().getAdapter().getCount());
	}

	@Test
	public void feedTapOnPaidInvoiceSelectsPaidAndScrollsToIt() throws Exception {
		// paid invoices due after and before 1950, so that it sits mid-list in a list longer than the screen
		List<Map<String, Object>> invoices = server.getList("invoices");
		// Each copy comes from entry 2, the paid invoice 1950, so the copies are paid too.
		Map<String, Object> paid = invoices.get(2);
		for (int k = 0; k < 10; k++) {
			Map<String, Object> copy = new LinkedHashMap<>(paid);
			// New sharing ids and numbers keep the ten copies apart as rows.
			copy.put("invoiceSharingId", 1100 + k);
			copy.put("invoiceNumber", "P" + k);
			// For k = 0 this gives "01-01-2099". Four copies dated 2099 sort ahead of 1950 and six
			// dated 2000 after it, which puts 1950 at position 4 of 11.
			copy.put("dueDate", String.format("01-%02d-%d", k + 1, k < 4 ? 2099 : 2000));
			invoices.add(copy);
		}
		// Section 0 is the news feed, which lists invoice 1950 as a row.
		open(0);
		ListAdapter feed = list().getAdapter();
		for (int i = 0; i < feed.getCount(); i++) {
			View row = feed.getView(i, null, list());
			if (text(row, R.id.top_label).equals("Invoice 1950")) {
				row.performClick();
			}
		}
		settle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof InvoicesFragment);
		assertTrue(((RadioButton) main.findViewById(R.id.paid)).isChecked());
		List<String> rows = rows();
		assertEquals(11, rows.size());
		assertEquals("Invoice 1950 | Childcare, Meals, Outings | Paid EUR 598.00", rows.get(4));
		// First visible position 4 means the list was scrolled so that 1950 is its top row.
		assertEquals(4, list().getFirstVisiblePosition());
	}
}
