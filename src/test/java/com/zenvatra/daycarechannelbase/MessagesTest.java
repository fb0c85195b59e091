/*
 * Exercises the messages section and AddMessageActivity against the local server. Reading a
 * received message must confirm every per-child copy to the server and un-bold its row. Sending a
 * parent message must put it at the top of the Sent tab. The send button must refuse a message
 * with no item, no child, or an item outside its time window. Secondary activities are built from
 * the intents MainActivity records as started, and the services the app starts run only through
 * runStartedServices or call. The MainActivity controller is kept in a field so a test can pause
 * and resume it to trigger a reload.
 */
package com.zenvatra.daycarechannelbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvatra.daycarechannelbase.messages.AddMessageActivity;
import com.zenvatra.daycarechannelbase.messages.TextMessageDetailsActivity;
import com.zenvatra.daycarechannelbase.service.ParentMessagesService;
import com.zenvatra.dcetoiledunord.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

public class MessagesTest extends AppTestCase {

	/**
	 * A controller rather than the activity itself, so addingMessageShowsItUnderSent can pause and
	 * resume MainActivity.
	 */
	private ActivityController<MainActivity> main;

	/** Section 3 as a deep link opens it (with a sync), MainActivity's outside-host probe skipped. */
	private ListView openMessages() throws Exception {
		register();
		main = launchMain(new Intent(app(), MainActivity.class).putExtra("EXTRA_MENU", 3).putExtra("EXTRA_REFRESH", true));
		// The sync runs before the list is returned, so callers see the server's messages already
		// loaded.
		runStartedServices();
		return (ListView) main.get().findViewById(R.id.messages_list);
	}

	private static TextView title(ListView list, int position, int titleId) {
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(titleId);
	}

	private static boolean bold(TextView title) {
		// Only a typeface whose style is exactly BOLD counts; a missing typeface or BOLD_ITALIC
		// reads as not bold.
		return title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void readingMessageConfirmsItToServerAndShowsItRead() throws Exception {
		// The second child's copy was read elsewhere: the row still shows the first one's as unread.
		((List<Map<String, Object>>) server.getList("textMessages").get(0).get("children")).get(1).put("isRead", true);
		ListView list = openMessages();
		// The server holds three received messages, newest first.
		assertEquals(3, list.getAdapter().getCount());
		TextView newest = title(list, 0, R.id.text_message_title);
		assertEquals("Photo day", newest.getText().toString());
		assertTrue(bold(newest));

		list.getAdapter().getView(0, null, list).findViewById(R.id.text_message_container).performClick();
		Intent details = shadowOf(main.get()).getNextStartedActivity();
		// Both child copies' ids, 9001 and 9002, go to the details screen, so one tap confirms the
		// message for each child.
		assertArrayEquals(new int[] {9001, 9002}, details.getIntArrayExtra("EXTRA_CHILD_DEVICE_TEXT_MESSAGE_IDS"));
		// The confirmations go out through a service started by the tap; running it updates both
		// the server and the row.
		runStartedServices();
		assertTrue(server.isMessageRead(9001) && server.isMessageRead(9002));
		// Row 0 is read now, while row 1 is untouched and still bold.
		assertEquals(false, bold(title(list, 0, R.id.text_message_title)));
		assertTrue(bold(title(list, 1, R.id.text_message_title)));

		// The details screen is built from the recorded intent to check it lists both children and
		// loads the message body into its WebView.
		TextMessageDetailsActivity shown = Robolectric.buildActivity(TextMessageDetailsActivity.class, details).setup().get();
		assertEquals(2, ((ViewGroup) shown.findViewById(R.id.children_panel)).getChildCount());
		assertTrue(shadowOf((WebView) shown.findViewById(R.id.message_web_view)).getLastLoadDataWithBaseURL().data.startsWith("The photographer"));
	}

	@Test
	public void addingMessageShowsItUnderSent() throws Exception {
		ListView list = openMessages();
		// The Sent tab is selected first, so sent holds that tab's size before the new message.
		main.get().findViewById(R.id.sent).performClick();
		int sent = list.getAdapter().getCount();
		shadowOf(main.get()).clickMenuItem(R.id.action_add);
		AddMessageActivity add = Robolectric.buildActivity(AddMessageActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		Spinner items = (Spinner) add.findViewById(R.id.message_item_spinner);
		// The spinner starts on a position equal to its count, one past the last item, meaning no
		// item is chosen yet, so the details layout stays hidden.
		assertEquals(items.getAdapter().getCount(), items.getSelectedItemPosition());
		assertEquals(View.GONE, add.findViewById(R.id.add_details_layout).getVisibility());

		// Item 2 is the pick-up notice, which reveals the comments box.
		items.setSelection(2);
		idle();
		assertEquals("Someone else will pick up my child", items.getSelectedItem());
		assertEquals(View.VISIBLE, add.findViewById(R.id.message_comments).getVisibility());
		((EditText) add.findViewById(R.id.message_comments)).setText("Grandpa comes at five");
		((ViewGroup) add.findViewById(R.id.children_panel)).getChildAt(1).performClick();
		shadowOf(add).clickMenuItem(R.id.action_send);
		// The send starts a service; running it posts the message, and the form finishes.
		runStartedServices();
		assertTrue(add.isFinishing());
		List<Map<String, Object>> onServer = server.getList("parentMessages");
		// The newest message on the server is the last in its list.
		assertEquals("Grandpa comes at five", onServer.get(onServer.size() - 1).get("comments"));

		// Pausing and resuming makes the section sync again, and running that sync grows the Sent
		// tab by one.
		main.pause().resume();
		runStartedServices();
		assertEquals(sent + 1, list.getAdapter().getCount());
		// Sent messages are listed newest first, so the new one is row 0.
		assertEquals("Someone else will pick up my child", title(list, 0, R.id.parent_message_title).getText().toString());
		list.getAdapter().getView(0, null, list).findViewById(R.id.parent_message_container).performClick();
		AddMessageActivity view = Robolectric.buildActivity(AddMessageActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		assertEquals(View.VISIBLE, view.findViewById(R.id.view_layout).getVisibility());
		assertEquals("Grandpa comes at five", ((TextView) view.findViewById(R.id.message_comments_view)).getText().toString());

		assertOfflinePullStopsSpinner(main.get());
	}

	@Test
	public void sendingWithoutItemOrChildOrOutsideWindowShowsErrorAndSendsNothing() throws Exception {
		register();
		for (Map<String, Object> item : server.getList("messageItems")) {
			if ("My child will arrive late today".equals(item.get("text"))) {
				// Giving the late-arrival item this validBefore puts it outside its window, which
				// the form then reports.
				item.put("validBefore", "00:00:00");
			}
		}
		// The sync runs after the edit so the app holds the changed window; sent is counted only
		// afterwards.
		call(new Intent(app(), ParentMessagesService.class));
		int sent = server.getList("parentMessages").size();
		// Built without an intent, the activity opens as an empty new-message form.
		AddMessageActivity add = Robolectric.buildActivity(AddMessageActivity.class).setup().get();
		Spinner items = (Spinner) add.findViewById(R.id.message_item_spinner);

		assertSendRefused(add, R.string.str_message_select_message);
		items.setSelection(1);
		idle();
		// Item 1 is the late-arrival item, flagged as outside its window; ticking a child next
		// leaves the window as the only fault.
		assertEquals(View.VISIBLE, add.findViewById(R.id.message_invalid_date).getVisibility());
		((ViewGroup) add.findViewById(R.id.children_panel)).getChildAt(0).performClick();
		assertSendRefused(add, R.string.str_message_invalid_date);
		items.setSelection(0);
		idle();
		((ViewGroup) add.findViewById(R.id.children_panel)).getChildAt(0).performClick();
		assertSendRefused(add, R.string.str_message_select_kid);
		// None of the three refused sends reached the server.
		assertEquals(sent, server.getList("parentMessages").size());
	}

	private static void assertSendRefused(AddMessageActivity add, int messageId) {
		shadowOf(add).clickMenuItem(R.id.action_send);
		assertEquals(add.getString(messageId), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A refusal starts no service, so nothing is queued to be sent.
		assertNull(shadowOf(app()).getNextStartedService());
	}
}
