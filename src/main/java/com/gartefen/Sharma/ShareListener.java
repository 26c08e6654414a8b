package com.gartefen.Sharma;

import android.content.Intent;

/**
 * Listener for the share target chosen through a {@link ShareActionProvider}.
 */
interface ShareListener {

	/**
	 * Called with the intent that will start the chosen target.
	 */
	void onShareTargetSelected(ShareActionProvider source, Intent intent);
}
