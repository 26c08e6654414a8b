package com.gartefen.Sharma;

import android.content.Intent;

/**
 * Told by a {@link ShareHistory} when the user chooses a share target.
 */
interface ShareDataObserver {

	/**
	 * Called with the intent that will start the chosen target.
	 *
	 * @return true when the choice was handled here, so the target is neither started nor recorded.
	 */
	boolean onChooseActivity(ShareHistory history, Intent intent);
}
