package com.gartefen.Sharma;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network connection and external storage are there.
 */
final class NetworkChecker {
	private NetworkChecker() {
	}

	/**
	 * Asks the ConnectivityManager of the application context that StartupHelper keeps; before the
	 * app has started, any network interface that is up and not the loopback counts.
	 * @return true when a network connection is there
	 */
	static boolean isAvailable() {
		Context context = StartupHelper.getContext();
		if (context != null) {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null) {
				NetworkInfo info = manager.getActiveNetworkInfo();
				return info != null && info.isConnected();
			}
		}
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * @return true when external storage is mounted for reading and writing
	 */
	static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
