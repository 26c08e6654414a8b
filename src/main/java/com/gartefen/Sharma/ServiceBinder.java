package com.gartefen.Sharma;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handed to the screens that bind a service of this app; it gives them the service itself.
 */
class ServiceBinder extends Binder {

	private final Service service;

	ServiceBinder(Service service) {
		this.service = service;
	}

	Service getService() {
		return service;
	}
}
