package com.gartefen.Sharma;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

/**
 * Finds the store this app came from and opens links to its page there.
 */
final class MarketHelper {

	private static final String AMAZON_STORE_PACKAGE = "com.amazon.venezia";
	private static final String PLAY_STORE_PACKAGE = "com.android.vending";

	private MarketHelper() {
	}

	/**
	 * True when the Amazon app store installed this app.
	 */
	@SuppressWarnings("deprecation")
	static boolean isAmazonStore() {
		Context context = StartupHelper.getContext();
		if (context == null) {
			return false;
		}
		try {
			String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
			return AMAZON_STORE_PACKAGE.equals(installer);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * "android?p=" and the id= value of a sublink such as "details?id=...", or "" when it has none.
	 */
	static String getAmazonId(String sublink) {
		String id = Uri.parse(sublink).getQueryParameter("id");
		return id == null ? "" : "android?p=" + id;
	}

	/**
	 * True when the Play Store app is installed.
	 */
	static boolean isPlayStoreAvailable() {
		Context context = StartupHelper.getContext();
		if (context == null) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The market:// url of the sublink when the Play Store app handles it, else null.
	 */
	static String lookupMarketUrl(Context context, String sublink) {
		String url = "market://" + sublink;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(PLAY_STORE_PACKAGE);
		return intent.resolveActivity(context.getPackageManager()) != null ? url : null;
	}

	/**
	 * Opens the uri, or the fallback url when no app handles the uri.
	 */
	static void openLink(Context context, String uri, String fallbackUrl) {
		if (!view(context, uri) && !view(context, fallbackUrl)) {
			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
	}

	private static boolean view(Context context, String uri) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
