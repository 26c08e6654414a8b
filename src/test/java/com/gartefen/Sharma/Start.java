/*
 * Prints the running app rather than asserting anything. It builds whatever activity the
 * manifest's launch intent names, lists each row's texts through the recursive texts/collect walk,
 * then follows the intent that a click on row 0 starts. The casts mean the launcher must be a
 * SherlockListActivity and the opened screen a SherlockActivity, or the run fails with
 * ClassCastException.
 */
package com.gartefen.Sharma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app: launches the manifest's MAIN/LAUNCHER activity under Robolectric, prints what
 * the list screen shows, then opens the first episode and prints that screen.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		Host.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SherlockListActivity list = (SherlockListActivity) Robolectric
				.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		Host.pump();
		System.out.println("== " + list.getSupportActionBar().getTitle());
		ListView listView = list.getListView();
		ListAdapter adapter = list.getListAdapter();
		// The null check sits in the loop condition so that a list with no adapter prints nothing
		// instead of throwing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			System.out.println("  " + (i + 1) + ". " + texts(adapter.getView(i, null, listView)));
		}
		// With nothing to tap, the run ends after the list.
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}

		// Passes a freshly made row view, so the click listener gets a real view.
		listView.performItemClick(adapter.getView(0, null, listView), 0, adapter.getItemId(0));
		Host.pump();
		Intent open = shadowOf(list).getNextStartedActivity();
		SherlockActivity episode = (SherlockActivity) Robolectric
				.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open)
				.setup().get();
		Host.pump();
		System.out.println("== " + episode.getSupportActionBar().getTitle());
		// Turns each " | " separator into a new indented line, one text per line.
		System.out.println("  " + texts(episode.findViewById(android.R.id.content)).replace(" | ", "\n  "));
	}

	/** The texts of the visible text views under the view, in layout order. */
	private static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// A hidden or gone view hides its whole subtree, so none of its texts are collected.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// TextView is tested first, so any TextView subclass is treated as a leaf even if it also
		// holds children.
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				// Adds the separator only between entries; for example "A" and "B" give "A | B",
				// and empty texts add nothing.
				out.append(out.length() > 0 ? " | " : "").append(text);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
