package com.gartefen.Sharma;

import android.content.Context;

/**
 * Finds the action bar icons of the screens.
 */
class ThemeHelper {

	/**
	 * The drawable named "ic_" + name, or the app's icon when there is no such drawable.
	 */
	int getIcon(Context context, String name) {
		int icon = context.getResources().getIdentifier("ic_" + name, "drawable", context.getPackageName());
		return icon != 0 ? icon : R.drawable.ic_launcher;
	}
}
