package com.zenvatra.daycarechannelbase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvatra.dcetoiledunord.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FeedsTest extends AppTestCase {

	static void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(30);
			idle();
		}
	}

	@Test
	public void explore() throws Exception {
		register();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("frag " + main.getSupportFragmentManager().findFragmentById(R.id.content_frame) + " conn " + com.zenvatra.daycarechannelbase.service.ReachabilityManager.getConnected());
		System.out.println("started: " + runStartedServices());
		settle();
		ListView list = (ListView) main.findViewById(R.id.list);
		System.out.println("count " + list.getAdapter().getCount());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			FeedItem item = (FeedItem) list.getAdapter().getItem(i);
			android.view.View row = list.getAdapter().getView(i, null, list);
			System.out.println(item.type + " " + item.date + " " + ((TextView) row.findViewById(R.id.top_label)).getText() + " | " + ((TextView) row.findViewById(R.id.bottom_label)).getText());
		}
	}
}
