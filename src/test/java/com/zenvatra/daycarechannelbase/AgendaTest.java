package com.zenvatra.daycarechannelbase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenvatra.dcetoiledunord.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AgendaTest extends AppTestCase {

	@Test
	public void explore() throws Exception {
		register();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("EXTRA_MENU", 1)).setup().get();
		System.out.println("FRAG " + main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
		System.out.println("started: " + runStartedServices());
		WebView web = (WebView) main.findViewById(R.id.agenda_web_view);
		System.out.println("TITLE " + ((TextView) main.findViewById(R.id.title)).getText());
		System.out.println("WEB " + (shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data));
		System.out.println("EMPTY " + main.findViewById(R.id.empty_view).getVisibility());
		main.findViewById(R.id.left_image).performClick();
		System.out.println("started: " + runStartedServices());
		System.out.println("TITLE " + ((TextView) main.findViewById(R.id.title)).getText());
		System.out.println("WEB " + (shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data));
		main.findViewById(R.id.left_image).performClick();
		main.findViewById(R.id.left_image).performClick();
		System.out.println("started: " + runStartedServices());
		System.out.println("TITLE " + ((TextView) main.findViewById(R.id.title)).getText());
		System.out.println("WEB " + (shadowOf(web).getLastLoadData() == null ? null : shadowOf(web).getLastLoadData().data));
		System.out.println("EMPTY " + main.findViewById(R.id.empty_view).getVisibility());
	}
}
