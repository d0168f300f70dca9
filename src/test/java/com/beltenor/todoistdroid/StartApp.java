package com.beltenor.todoistdroid;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app in its host: MainActivity under Robolectric against the API stand-in, then
 * prints each screen that it opens. Run by the README's start command, not by the test run.
 */
public class StartApp extends AppTest {

	@Test
	public void run() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		print(main);
		print(loginScreen(main));
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + " (API at " + System.getProperty("todoist.api") + ")");
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(indent + view.getClass().getSimpleName() + " \"" + text.getText() + "\""
					+ (text.getHint() != null ? " hint \"" + text.getHint() + "\"" : ""));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
