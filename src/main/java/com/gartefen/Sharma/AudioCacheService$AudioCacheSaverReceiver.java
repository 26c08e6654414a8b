package com.gartefen.Sharma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives AudioCacheSaver results and acts only on those for the file in savingFile. Each outcome
 * clears the saving state, then starts any load that setTargetItem deferred. That load starts even
 * when the save was cancelled or failed.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    /** The onwer service. */
    final AudioCacheService service;
    /**
     * Constructor. Sets the owner service.
     * @param service the onwer service
     */
    public AudioCacheService$AudioCacheSaverReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.gartefen.Sharma.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String file = intent.getStringExtra("com.gartefen.Sharma.extra.FILENAME");
            if (file != null && file.equals(service.savingFile)) {
                service.broadcastSaved(file);
                service.saving = false;
                service.savingFile = "";
                
                if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                    service.loadCache(service.pendingLoadFile);
                    // loadCache already clears pendingLoadFile when it starts that file. Clearing
                    // it here also covers the case where loadCache returned early because the file
                    // was already loading.
                    service.pendingLoadFile = "";
                }
            }
        } else
        if ("com.gartefen.Sharma.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String file = intent.getStringExtra("com.gartefen.Sharma.extra.FILENAME");
            if (file != null && file.equals(service.savingFile)) {
                service.broadcastCancelled(file);
                service.saving = false;
                service.savingFile = "";
                if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                    service.loadCache(service.pendingLoadFile);
                    service.pendingLoadFile = "";
                }
            }
        } else 
        if ("com.gartefen.Sharma.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String file = intent.getStringExtra("com.gartefen.Sharma.extra.FILENAME");
            if (file != null && file.equals(service.savingFile)) {
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                
                if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                    service.loadCache(service.pendingLoadFile);
                    service.pendingLoadFile = "";
                }
            }
        }
    }
}
