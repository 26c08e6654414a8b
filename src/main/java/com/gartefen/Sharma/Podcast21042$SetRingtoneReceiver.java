package com.gartefen.Sharma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21042$SetRingtoneReceiver extends BroadcastReceiver {

		final Podcast21042 activity;

		public Podcast21042$SetRingtoneReceiver(Podcast21042 activity) {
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
