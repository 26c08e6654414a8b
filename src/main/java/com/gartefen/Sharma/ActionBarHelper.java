package com.gartefen.Sharma;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar set-up shared by the screens: theme, home icon, titles and the home action.
 */
class ActionBarHelper {

	private ActionBarHelper() {
	}

	/**
	 * The theme resource of the activity, or the application's theme when it has none of its own.
	 */
	static int getThemeId(Activity activity) {
		int themeId = activity.getApplicationInfo().theme;
		try {
			ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
			if (info.getThemeResource() != 0) {
				themeId = info.getThemeResource();
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Not in the manifest: the application's theme stays.
		}
		return themeId;
	}

	/**
	 * Gives the action bar the background that the theme's action bar style names.
	 */
	static void applyTheme(Context context, ActionBar actionBar, int themeId) {
		if (actionBar == null || themeId == 0) {
			return;
		}
		TypedArray theme = context.obtainStyledAttributes(themeId, new int[] { R.attr.actionBarStyle });
		int styleId = theme.getResourceId(0, 0);
		theme.recycle();
		if (styleId != 0) {
			TypedArray style = context.obtainStyledAttributes(styleId, new int[] { R.attr.background });
			Drawable background = style.getDrawable(0);
			style.recycle();
			if (background != null) {
				actionBar.setBackgroundDrawable(background);
			}
		}
	}

	/**
	 * Applies the theme again when the screen comes back to the front.
	 */
	static void refreshActionBar(ActionBar actionBar, int themeId) {
		if (actionBar != null) {
			applyTheme(actionBar.getThemedContext(), actionBar, themeId);
		}
	}

	/**
	 * Shows the icon and makes home a button; with homeAsUp the up caret is shown too.
	 */
	static void setHomeIcon(ActionBar actionBar, boolean homeAsUp, int icon) {
		if (icon != 0) {
			actionBar.setIcon(icon);
		}
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	static void setDisplayOptions(ActionBar actionBar, boolean showTitle, boolean homeAsUp) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	static void setTitle(ActionBar actionBar, CharSequence title) {
		actionBar.setTitle(title);
	}

	/**
	 * The application's label; every theme of the app shares it.
	 */
	static String getAppName(Context context, int themeId) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * Place of the named activity among the manifest's activities, -1 when it is not there.
	 */
	static int getFeedIndex(Context context, String activityName) {
		ActivityInfo[] activities = getActivities(context);
		for (int i = 0; i < activities.length; i++) {
			if (activities[i].name.equals(activityName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Label of the manifest activity at index, null when there is none.
	 */
	static String getFeedTitle(Context context, int index) {
		ActivityInfo[] activities = getActivities(context);
		if (index < 0 || index >= activities.length) {
			return null;
		}
		return activities[index].loadLabel(context.getPackageManager()).toString();
	}

	private static ActivityInfo[] getActivities(Context context) {
		try {
			ActivityInfo[] activities = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			if (activities != null) {
				return activities;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Falls through to no activities.
		}
		return new ActivityInfo[0];
	}

	/**
	 * The screens' menu resources hold their shared entries already and home is the action
	 * bar's own item, so there is nothing to add.
	 */
	static void addCommonItems(MenuInflater inflater, Menu menu, boolean showHome) {
	}

	/**
	 * Home goes back to the episode list; true when the item was handled.
	 */
	static boolean handleCommonItem(Activity activity, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(activity, Podcast21042.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
			return true;
		}
		return false;
	}
}
