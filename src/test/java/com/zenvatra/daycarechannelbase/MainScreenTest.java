package com.zenvatra.daycarechannelbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvatra.daycarechannelbase.service.ReachabilityManager;
import com.zenvatra.dcetoiledunord.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainScreenTest extends AppTestCase {

	@Test
	public void explore() throws Exception {
		register();
		MainActivity main = start(new Intent(app(), MainActivity.class));
		System.out.println("TITLE " + main.getSupportActionBar().getTitle());
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		System.out.println("ROWS " + rows(drawer));
		System.out.println("FRAG " + shown(main));
		DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		layout.openDrawer(GravityCompat.START);
		settle();
		System.out.println("OPEN " + layout.isDrawerOpen(GravityCompat.START) + " title " + main.getSupportActionBar().getTitle());
		int pos = 2;
		drawer.performItemClick(drawer.getChildAt(pos), pos, drawer.getAdapter().getItemId(pos));
		settle();
		System.out.println("OPEN " + layout.isDrawerOpen(GravityCompat.START) + " FRAG " + shown(main) + " title " + main.getSupportActionBar().getTitle());
	}

	private static MainActivity start(Intent intent) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
		setStatic(ReachabilityManager.class, "connected", true);
		MainActivity main = controller.start().postCreate(null).resume().visible().get();
		idle();
		return main;
	}

	private static void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	private static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static List<String> rows(ListView drawer) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < drawer.getChildCount(); i++) {
			View row = drawer.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.drawer_item_text)).getText()
					+ (row.findViewById(R.id.drawer_item_flag).getVisibility() == View.VISIBLE ? "*" : ""));
		}
		return rows;
	}
}
