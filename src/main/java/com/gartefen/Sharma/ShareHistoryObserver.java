package com.gartefen.Sharma;

import android.content.Intent;

/**
 * Passes a provider's chosen share target on to its {@link ShareListener}.
 */
final class ShareHistoryObserver implements ShareDataObserver {

	private final ShareActionProvider provider;

	ShareHistoryObserver(ShareActionProvider provider) {
		this.provider = provider;
	}

	@Override
	public boolean onChooseActivity(ShareHistory history, Intent intent) {
		if (provider.activityListener != null) {
			provider.activityListener.onShareTargetSelected(provider, intent);
		}
		// The target is still started and recorded.
		return false;
	}
}
