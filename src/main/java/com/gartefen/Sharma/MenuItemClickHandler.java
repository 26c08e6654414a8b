package com.gartefen.Sharma;

import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;

/**
 * Starts the share target of a chosen sub-menu item, whose id is the target's index in the
 * provider's share history, and records the choice.
 */
final class MenuItemClickHandler implements MenuItem.OnMenuItemClickListener {

	private final ShareActionProvider provider;

	MenuItemClickHandler(ShareActionProvider provider) {
		this.provider = provider;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		ShareHistory history = ShareHistory.get(provider.context, provider.shareHistoryFileName);
		Intent intent = history.chooseActivity(item.getItemId());
		if (intent != null) {
			provider.context.startActivity(intent);
		}
		return true;
	}
}
