package com.gartefen.Sharma;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls its callback every delay ms once the episode screen posts task, until it removes it.
 */
class ProgressTimer implements Runnable {

	boolean running;
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable task = this;
	final long delay = 500L;
	private final TimerCallback callback;

	ProgressTimer(TimerCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.onTimer();
		handler.postDelayed(task, delay);
	}
}
