/*
 * Launches StartupActivity under Robolectric, builds whichever activity it starts next from that
 * same intent, and prints the server's base URL, that screen's class and title, and each visible
 * non-empty text view in its window. It asserts nothing; the JUnit annotation only gives it an
 * entry point.
 */
package com.zenvatra.daycarechannelbase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command (not part of the test run): launches StartupActivity against the
 * stand-in server as the launcher does and prints what the first screen shows.
 */
public class StartProgram extends AppTestCase {

	@Test
	public void start() throws Exception {
		System.out.println("Stand-in daycare service: " + server.getBaseUrl());
		Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		Intent next = shadowOf(startup).getNextStartedActivity();
		// The next activity's class is looked up by name, so any screen StartupActivity chooses
		// can be built.
		Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(type, next).setup().get();
		// AppCompat screens keep their title on the support action bar; other screens keep it on
		// the window title.
		CharSequence title = screen instanceof AppCompatActivity ? ((AppCompatActivity) screen).getSupportActionBar().getTitle() : screen.getTitle();
		System.out.println("First screen: " + type.getSimpleName() + " — " + title);
		print(screen.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		// A view that is not visible ends the walk for its whole subtree, so children inside a
		// hidden container are never printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Prints the text if there is any, else the hint in brackets, else nothing; an empty
			// field whose hint is "Phone" prints as "[Phone]".
			String shown = text.getText().length() > 0 ? text.getText().toString() : (text.getHint() != null ? "[" + text.getHint() + "]" : "");
			if (!shown.isEmpty()) {
				System.out.println(indent + view.getClass().getSimpleName() + ": " + shown + (view.isEnabled() ? "" : " (disabled)"));
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Children print at the same indent, so the output is a flat list in tree order.
				print(group.getChildAt(i), indent);
			}
		}
	}
}
