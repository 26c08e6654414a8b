package com.gartefen.Sharma;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The share targets that resolve an intent, ordered by how often each was chosen.
 * The counts are kept in a private app file, one "package/class count" line per target.
 */
final class ShareHistory {

	/** One history per file name. */
	private static final Map<String, ShareHistory> histories = new HashMap<String, ShareHistory>();

	private final Context context;
	private final String fileName;
	private final Map<String, Integer> counts = new HashMap<String, Integer>();
	private final List<ResolveInfo> activities = new ArrayList<ResolveInfo>();
	private Intent intent;
	private ShareDataObserver observer;

	private ShareHistory(Context context, String fileName) {
		this.context = context;
		this.fileName = fileName;
		readHistory();
	}

	/**
	 * Returns the history kept in the given file.
	 */
	static ShareHistory get(Context context, String fileName) {
		Context application = context.getApplicationContext();
		synchronized (histories) {
			ShareHistory history = histories.get(fileName);
			if (history == null || history.context != application) {
				history = new ShareHistory(application, fileName);
				histories.put(fileName, history);
			}
			return history;
		}
	}

	/**
	 * Sets the intent to share and looks up the targets that resolve it.
	 */
	void setIntent(Intent intent) {
		this.intent = intent;
		activities.clear();
		activities.addAll(context.getPackageManager().queryIntentActivities(intent, 0));
		sortActivities();
	}

	/**
	 * Sets the observer told of each choice.
	 */
	void registerObserver(ShareDataObserver observer) {
		this.observer = observer;
	}

	int getActivityCount() {
		return activities.size();
	}

	ResolveInfo getActivity(int index) {
		return activities.get(index);
	}

	/**
	 * Builds the intent that starts the target at the given index and records the choice.
	 *
	 * @return the intent, or null when the observer handled the choice.
	 */
	Intent chooseActivity(int index) {
		ResolveInfo activity = activities.get(index);
		ActivityInfo info = activity.activityInfo;
		Intent chosen = new Intent(intent);
		chosen.setComponent(new ComponentName(info.packageName, info.name));
		if (observer != null && observer.onChooseActivity(this, new Intent(chosen))) {
			return null;
		}
		String key = keyOf(activity);
		Integer count = counts.get(key);
		counts.put(key, count == null ? 1 : count + 1);
		sortActivities();
		writeHistory();
		return chosen;
	}

	private static String keyOf(ResolveInfo activity) {
		return activity.activityInfo.packageName + "/" + activity.activityInfo.name;
	}

	private int countOf(ResolveInfo activity) {
		Integer count = counts.get(keyOf(activity));
		return count == null ? 0 : count;
	}

	/** Most chosen first; equal counts keep the resolver's order. */
	private void sortActivities() {
		Collections.sort(activities, new Comparator<ResolveInfo>() {
			@Override
			public int compare(ResolveInfo a, ResolveInfo b) {
				return countOf(b) - countOf(a);
			}
		});
	}

	private void readHistory() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				int space = line.lastIndexOf(' ');
				if (space > 0) {
					counts.put(line.substring(0, space), Integer.valueOf(line.substring(space + 1)));
				}
			}
		} catch (FileNotFoundException e) {
			// Nothing chosen yet.
		} catch (IOException | NumberFormatException e) {
			// An unreadable history starts again from no choices.
			counts.clear();
		}
	}

	private void writeHistory() {
		try (Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8")) {
			for (Map.Entry<String, Integer> entry : counts.entrySet()) {
				writer.write(entry.getKey() + " " + entry.getValue() + "\n");
			}
		} catch (IOException e) {
			// The choice still counts for this run.
		}
	}
}
