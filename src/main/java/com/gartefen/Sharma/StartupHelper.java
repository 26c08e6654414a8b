package com.gartefen.Sharma;

import android.content.Context;

/**
 * Keeps the application context for the classes that are given none.
 */
class StartupHelper {

	private static Context appContext;

	private StartupHelper() {
	}

	static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * The application context, or null before the first screen starts.
	 */
	static Context getContext() {
		return appContext;
	}
}
