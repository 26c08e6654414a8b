package com.gartefen.Sharma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns FileDownloader broadcasts into item statuses and, for DOWNLOADING and DOWNLOADED, into
 * AudioCache broadcasts. Results for a uri the current cache does not hold are dropped, for
 * example after another cache file has been loaded.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    /** The onwer service. */
    final AudioCacheService service;
    /**
     * Constructor. Sets the owner service.
     * @param service the onwer service
     */
    public AudioCacheService$FileDownloaderReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.gartefen.Sharma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUrl = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
            if (fromUrl != null && fromUrl.length() > 0) {
                if (!service.cache.hasItem(fromUrl)) {
                    return;
                }
                String toPath = intent.getStringExtra("com.gartefen.Sharma.extra.TO_PATH");
                service.cache.setItemStatus(fromUrl, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(fromUrl, toPath);
            }
        }
        if ("com.gartefen.Sharma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUrl = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
            if (fromUrl != null && fromUrl.length() > 0) {
                if (!service.cache.hasItem(fromUrl)) {
                    return;
                }
                String toPath = intent.getStringExtra("com.gartefen.Sharma.extra.TO_PATH");
                
                // The flag is set before the status, so the item is already marked cached when it
                // turns DOWNLOADED.
                service.cache.setItemFlag(fromUrl, true);
                service.cache.setItemStatus(fromUrl, CacheStatus.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("com.gartefen.Sharma.extra.AUTOPLAY", false);
                service.broadcastDownloaded(fromUrl, toPath, autoplay);
            }
        } else
        if ("com.gartefen.Sharma.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUrl = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
            if (fromUrl != null && fromUrl.length() > 0) {
                if (!service.cache.hasItem(fromUrl)) {
                    return;
                }
                // A cancellation only updates the status; no AudioCache broadcast is sent.
                service.cache.setItemStatus(fromUrl, CacheStatus.CANCELLED);
            }
        } else
        if ("com.gartefen.Sharma.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUrl = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
            if (fromUrl != null && fromUrl.length() > 0) {
                if (!service.cache.hasItem(fromUrl)) {
                    return;
                }
                service.cache.setItemStatus(fromUrl, CacheStatus.ERROR);
                
                String error = intent.getStringExtra("com.gartefen.Sharma.extra.ERROR_MESSAGE");
                // A non-empty message is sent through broadcastFileError. Otherwise the generic
                // error with an empty FILE goes out.
                if (error != null && error.length() > 0) {
                    service.broadcastFileError(error);
                } else {
                    service.broadcastError();
                }
            }
        }
    }
}
