package com.gartefen.Sharma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric, and no more: creates the long-lived services
 * and registers their binders for bindService, hands every started intent to the real service
 * (IntentServices get a fresh instance per intent, as after stopSelf), runs AsyncTasks in place
 * and idles the main looper so that broadcasts arrive.
 */
final class Host {
	private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private static int startId;

	private Host() {
	}

	/**
	 * Creates AudioService and AudioCacheService and makes them bindable: the cache through the
	 * intent that the screens bind it with, the player for every other bind.
	 */
	static void start() {
		services.clear();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Application app = RuntimeEnvironment.getApplication();
		Service player = create(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
		Service cache = create(AudioCacheService.class);
		Intent bindCache = new Intent("com.gartefen.Sharma.AudioCache.action.START", null, app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
	}

	private static Service create(Class<? extends Service> c) {
		Service service = Robolectric.buildService(c).create().get();
		services.put(c, service);
		return service;
	}

	/** The instance that last served the class: the long-lived one, or the last IntentService. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> c) {
		return (T) services.get(c);
	}

	/** Delivers started intents and idles the main looper until neither has anything left. */
	static void pump() {
		Application app = RuntimeEnvironment.getApplication();
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			deliver(intent);
		}
	}

	@SuppressWarnings("unchecked")
	private static void deliver(Intent intent) {
		Class<? extends Service> c;
		try {
			c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Service service = services.get(c);
		if (IntentService.class.isAssignableFrom(c)) {
			IntentService worker = (IntentService) Robolectric.buildService(c, intent).create().get();
			services.put(c, worker);
			try {
				// onHandleIntent is protected in IntentService: call the subclass's override.
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(worker, intent);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
			}
			worker.onDestroy();
		} else {
			if (service == null) {
				service = create(c);
			}
			service.onStartCommand(intent, 0, ++startId);
		}
	}
}
