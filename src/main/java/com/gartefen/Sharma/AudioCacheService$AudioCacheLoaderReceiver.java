package com.gartefen.Sharma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives AudioCacheLoader results and acts only on those for the file in loadingFile. Results
 * for a load that was superseded, or never started here, are ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    /** The onwer service. */
    final AudioCacheService service;
    /**
     * Constructor. Sets the owner service.
     * @param service the onwer service
     */
    public AudioCacheService$AudioCacheLoaderReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.gartefen.Sharma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String file = intent.getStringExtra("com.gartefen.Sharma.extra.FILENAME");
            if (file != null && file.equals(service.loadingFile)) {
                
                // The loaded file becomes the one saved back later by setTargetItem and onDestroy.
                service.pendingSaveFile = file;
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.gartefen.Sharma.extra.AUDIO_CACHE");
                
                if (file.equals(service.pendingLoadFile)) {
                    service.pendingLoadFile = "";
                }
                // The new map gets its own listener; the listener set in onCreate stays on the map
                // that was replaced.
                service.cache.setCacheListener(new ServiceCacheListener(service));
                service.broadcastLoaded(file);
                // loading is cleared only after LOADED is broadcast.
                service.loading = false;
                service.loadingFile = "";
            }
        } else
        if ("com.gartefen.Sharma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String file = intent.getStringExtra("com.gartefen.Sharma.extra.FILENAME");
            if (file != null && file.equals(service.loadingFile)) {
                service.broadcastCancelled(file);
                service.loading = false;
                service.loadingFile = "";
            }
        } else
        if ("com.gartefen.Sharma.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String file = intent.getStringExtra("com.gartefen.Sharma.extra.FILENAME");
            if (file != null && file.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
