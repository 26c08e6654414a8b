/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the list screen. Both
 * actions are matched but change nothing, and any other action is ignored.
 */
package com.gartefen.Sharma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ListSetRingtoneReceiver extends BroadcastReceiver {

		final Podcast21042 activity;

		public ListSetRingtoneReceiver(Podcast21042 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.gartefen.Sharma.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.gartefen.Sharma.SetRingtoneService.ERROR".equals(action)) {

			}
		}

	}
