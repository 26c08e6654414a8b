/*
 * Keeps a map of cached audio items keyed by URI and coordinates three helper services (a
 * downloader, a cache saver and a cache loader). It starts each helper with an explicit intent and
 * hears back through app-local broadcasts, which the three nested receivers turn into item status
 * changes and the service's own AudioCache broadcasts for clients. Item queries and updates go to
 * the current cache object and fall back to neutral defaults once onDestroy has set it to null.
 * Saves and loads are tracked by savingFile and loadingFile: a repeat request for the file already
 * in flight is dropped, and a reply is accepted only if its file name matches. pendingSaveFile
 * records which file the current map came from, and pendingLoadFile holds a load that must wait
 * until that map has been saved back.
 */
package com.gartefen.Sharma;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * The class is both the Android service and the AudioCacheApi that bound clients call, and each
 * API method forwards to the cache field, which a finished load can replace.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /** The current cache. */
    AudioCacheApi cache = new AudioCacheMap();
    /** Handler of the thread that created the service. */
    private final Handler handler = new Handler();
    /** The file downloader receiver. */
    private FileDownloaderReceiver downloaderReceiver;
    /** The saver reciever. */
    private AudioCacheSaverReceiver saverReceiver;
    /** The loader receiver. */
    private AudioCacheLoaderReceiver loaderReceiver;
    /** Is saving? */
    boolean saving;
    /** What is being saved. */
    String savingFile;
    /** Is loading? */
    boolean loading;
    /** What is being loaded. */
    String loadingFile;
    /** File name of the loaded cache, saved back when the cache changes or the service ends. */
    String pendingSaveFile = "";
    /** Pending load operation. */
    String pendingLoadFile = "";
    /** The listener for the cache events. */
    CacheListener cacheListener;
    /** 
     * Sets the cache listener to handle cache events
     * @param listener the listener to set
     */
    @Override
    public final void setCacheListener(CacheListener listener) {
        // The listener is only stored here; the cache map is given a ServiceCacheListener bound to
        // this service in onCreate and after each load.
        cacheListener = listener;
    }
    /**
     * Makes sure a usable map exists and registers the three receivers; each receiver is created
     * only while its field is null, so it is registered once per service instance.
     */
    @Override
    public void onCreate() {
        // A null cache and the EMPTY constant are both replaced by a new map, so the listener set
        // below goes on a map owned by this service rather than on the constant.
        if (cache == null) {
            cache = AudioCacheMap.EMPTY;
        }
        if (cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Routes the map's events through the service; a map that replaces this one after a load
        // gets its own listener the same way.
        cache.setCacheListener(new ServiceCacheListener(this));
        
        if (downloaderReceiver == null) {
            // One receiver handles all four downloader outcomes; an intent's categories must all
            // appear in the filter, so adding DEFAULT lets broadcasts that carry it still match.
            IntentFilter filter = new IntentFilter("com.gartefen.Sharma.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.gartefen.Sharma.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.gartefen.Sharma.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.gartefen.Sharma.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // The saver reports SAVED, CANCELLED or ERROR, each carrying the FILENAME that the
            // receiver compares with savingFile.
            IntentFilter filter = new IntentFilter("com.gartefen.Sharma.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.gartefen.Sharma.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.gartefen.Sharma.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // The save state is reset along with registration, so a new receiver starts with
                // no save in flight.
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            // The loader reports LOADED, CANCELLED or ERROR; only LOADED also carries the new map.
            IntentFilter filter = new IntentFilter("com.gartefen.Sharma.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.gartefen.Sharma.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.gartefen.Sharma.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // The load state is reset along with registration, so no earlier loadingFile can
                // match a new reply.
                loading = false;
                loadingFile = "";
            }
        }
    }
    /**
     * Registers a receiver for broadcasts sent from within this application.
     * @param receiver the receiver to register
     * @param filter the intent filter
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 (TIRAMISU) the exported flag can be given, and RECEIVER_NOT_EXPORTED limits
        // these receivers to broadcasts from this app; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service.
        return new ServiceBinder(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action selects one operation; an unknown action does nothing and still returns
        // START_NOT_STICKY.
        String action = intent.getAction();
        
        if (action.equals("com.gartefen.Sharma.AudioCache.action.START")) {
            // START only brings the service up; NOT_STICKY means the system does not restart it
            // after killing it.
            return START_NOT_STICKY;
        }
        if (action.equals("com.gartefen.Sharma.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.gartefen.Sharma.extra.FILENAME");
            if (file == null || file.length() == 0) {
                // A missing or empty FILENAME extra falls back to the default map file, so a bare
                // SAVE_CACHE intent writes the current map there.
                file = "com.gartefen.Sharma_cache.dat";
            }
            saveCache(file);
        } else
        if (action.equals("com.gartefen.Sharma.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.gartefen.Sharma.extra.FILENAME");
            if (file == null || file.length() == 0) {
                // Same default as for saving, so a bare LOAD_CACHE reads the file that a bare
                // SAVE_CACHE writes.
                file = "com.gartefen.Sharma_cache.dat";
            }
            loadCache(file);
        } else
        if (action.equals("com.gartefen.Sharma.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else
        if (action.equals("com.gartefen.Sharma.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI reaches download as null, which returns false, and both flags
            // default to false.
            String uri = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.gartefen.Sharma.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.gartefen.Sharma.extra.AUTOPLAY", false);
            download(uri, overwrite, autoplay);
        } else
        if (action.equals("com.gartefen.Sharma.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
            // A missing FROM_URI makes deleteItem return false without touching the cache.
            deleteItem(uri);
        }
        
        return START_NOT_STICKY;
    }
    @Override
    public void onDestroy() {
        // The receivers are unregistered and their fields nulled so that no broadcast reaches this
        // instance after it is destroyed.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Writes the map back to the file it was loaded from; if nothing was loaded,
        // pendingSaveFile is empty and saveCache does nothing. The saver receiver is already
        // unregistered, so this instance does not handle the reply.
        saveCache(pendingSaveFile);
        
        if (cache != null) {
            // The listener is detached before the map is dropped; afterwards every API method
            // below returns its default because cache is null.
            cache.setCacheListener(null);
        }
        cache = null;
    }
    @Override
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            // Returns CacheItem.empty() instead of null when the service has been destroyed.
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }
    @Override
    public final String getCacheFolder() {
        if (cache != null) {
            return cache.getCacheFolder();
        }
        return "";
    }
    @Override
    public final void setItemSize(String uri, final int size) {
        if (cache != null) {
            // Each setter does nothing once cache is null, so a late call after onDestroy is
            // dropped.
            cache.setItemSize(uri, size);
        }
    }
    @Override
    public final void setItemStatusWithSize(String uri, final int size, CacheStatus status) {
        if (cache != null) {
            cache.setItemStatusWithSize(uri, size, status);
        }
    }
    @Override
    public final void setItemStatus(String uri, CacheStatus status) {
        if (cache != null) {
            cache.setItemStatus(uri, status);
        }
    }
    @Override
    public final void setItemPath(String uri, final String path) {
        if (cache != null) {
            cache.setItemPath(uri, path);
        }
    }
    @Override
    public final void setItemFlag(String uri, boolean cached) {
        if (cache != null) {
            cache.setItemFlag(uri, cached);
        }
    }
    @Override
    public final boolean hasItem(String uri) {
        if (cache != null) {
            return cache.hasItem(uri);
        }
        return false;
    }
    @Override
    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }
    /* ===================== Item cache API ======================= */
    @Override
    public final CacheStatus getStatus(String uri) {
        if (cache != null) {
            return cache.getStatus(uri);
        }
        return CacheStatus.NONE;
    }
    @Override
    public final int getProgress(String uri) {
        if (cache != null) {
            return cache.getProgress(uri);
        }
        // -1 is the progress reported when there is no cache at all.
        return -1;
    }
    @Override
    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        return "";
    }
    @Override
    public final String getItemName(String uri) {
        if (cache != null) {
            return cache.getItemName(uri);
        }
        return "";
    }
    @Override
    public final String getTargetPath(String uri) {
        if (cache != null) {
            return cache.getTargetPath(uri);
        }
        return "";
    }
    /**
     * Queue the download of an item into the cache, or report it as already cached.
     * @param uri the address of the item
     * @param overwrite download again even if the item is already cached
     * @param autoplay passed along with the broadcasts
     * @return true if the item was already cached or its download was started
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay) {
        // A null or empty URI, or a destroyed service, returns false with no broadcast and no
        // status change.
        if (cache != null && uri != null && uri.length() > 0) {
            // Without overwrite, an item flagged as cached is served only if its file still
            // exists; a flagged item whose file has gone falls through to a new download.
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getFilePath(uri);
                File f = new File(path);
                if (f.exists()) {
                    // The item is set READY and ALREADY_IN_CACHE carries the path and autoplay
                    // flag, so the client can play it at once without a download.
                    cache.setItemStatus(uri, CacheStatus.READY);
                    
                    Intent intent = new Intent();
                    intent.setAction("com.gartefen.Sharma.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.gartefen.Sharma.extra.FROM_URI", uri);
                    intent.putExtra("com.gartefen.Sharma.extra.TO_PATH", path);
                    intent.putExtra("com.gartefen.Sharma.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // A download is started only when NetworkChecker reports a network; otherwise the
            // method returns false and leaves the item's status as it was.
            if (NetworkChecker.isAvailable()) {
                // QUEUED stays until the downloader's DOWNLOADING broadcast moves the item to
                // DOWNLOADING.
                cache.setItemStatus(uri, CacheStatus.QUEUED);
                
                File fd = new File(cache.getCacheFolder());
                // mkdirs creates the cache folder and any missing parents; its result is ignored,
                // so an existing folder is fine.
                fd.mkdirs();
    
                String path = cache.getTargetPath(uri);
                
                // The target path is stored on the item first, so the TO_PATH read back through
                // getFilePath comes from the item as just updated.
                cache.setItemPath(uri, path);
                
                Intent download = new Intent(this, FileDownloader.class);
                
                download.putExtra("com.gartefen.Sharma.extra.FROM_URI", uri);
                download.putExtra("com.gartefen.Sharma.extra.TO_PATH", cache.getFilePath(uri));
                download.putExtra("com.gartefen.Sharma.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.gartefen.Sharma.extra.AUTOPLAY", autoplay);
                // The downloader always gets OVERWRITE false whatever this method was given; here
                // overwrite only decides whether the cached-file check above is skipped.
                download.putExtra("com.gartefen.Sharma.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                
                unacceptableMimeTypes.add("text/html");
                download.putStringArrayListExtra("com.gartefen.Sharma.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                
                // True means the downloader was started, not that the download finished; the
                // result arrives later through FileDownloaderReceiver.
                startService(download);
                return true;
            }
        }
        return false;
    }
    /**
     * Load the cache from a file.
     * @param fileName the file name to load.
     */
    final void loadCache(String fileName) {
        // Empty names and a destroyed cache are ignored.
        if (fileName != null && fileName.length() > 0 && cache != null) {
            // A load of the file already in flight is not started again; for example, two
            // LOAD_CACHE intents for a.dat before LOADED arrives start one loader.
            if (fileName.equals(loadingFile)) {
                return;
            }
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.gartefen.Sharma.extra.FILENAME", fileName);
            // The state is set before the loader starts, and the loader receiver accepts only
            // replies whose FILENAME equals loadingFile; starting a load of another file replaces
            // it, so a later reply for the earlier file is ignored.
            loading = true;
            loadingFile = fileName;
            startService(loader);
            
            // A load that was waiting in pendingLoadFile is now running, so it is cleared and the
            // saver receiver will not start it twice.
            if (fileName.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }
    /**
     * Set the cache map file for the cache service.
     * @param fileName the file name of the target cache map file.
     */
    public final void setTargetItem(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // If no map has been loaded there is nothing to save back first, so the file is loaded
            // right away.
            if (pendingSaveFile == null || pendingSaveFile.length() == 0) {
                loadCache(fileName);
            } else {
                // Switching to another file first saves the current map to its own file and parks
                // the new name; the saver receiver starts the load when that save ends. Example:
                // with pendingSaveFile a.dat, setTargetItem("b.dat") saves a.dat, then loads
                // b.dat.
                if (!fileName.equals(pendingSaveFile)) {
                    pendingLoadFile = fileName;
                    saveCache(pendingSaveFile);
                } else {
                    // Asking for the file already loaded drops any parked load instead of loading
                    // again.
                    pendingLoadFile = "";
                }
            }
        }
    }
    /**
     * Initiate a cancellation request for this particular cache item if it is downloading.
     * @param uri the item to cancel
     */
    public final void cancelDownload(String uri) {
        // A null or empty URI, or a destroyed service, does nothing.
        if (cache != null && uri != null && uri.length() > 0) {
            CacheStatus status = cache.getStatus(uri);
            // Only an item whose status is DOWNLOADING gets a CANCEL intent; QUEUED and every
            // other status send nothing.
            if (status != CacheStatus.QUEUED) {
                if (status == CacheStatus.DOWNLOADING) {
                    // The downloader's CANCELLED broadcast later sets the item to CANCELLED
                    // through FileDownloaderReceiver.
                    Intent i = new Intent("com.gartefen.Sharma.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    i.putExtra("com.gartefen.Sharma.extra.FROM_URI", uri);
                    startService(i);
                }
            }
        }
    }
    /**
     * Save the cache.
     * @param fileName the file name to save the cache map to
     */
    final void saveCache(String fileName) {
        // Empty names and a destroyed cache are ignored; a save to the file being written right
        // now is not started again.
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (fileName.equals(savingFile)) {
                return;
            }
            Intent saver = new Intent(this, AudioCacheSaver.class);
            // The whole map goes to the saver as an extra, and the cast requires cache to be an
            // AudioCacheMap.
            saver.putExtra("com.gartefen.Sharma.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            saver.putExtra("com.gartefen.Sharma.extra.FILENAME", fileName);
            // The saver receiver accepts only replies whose FILENAME equals savingFile; a save to
            // another file replaces it, so replies for the earlier file are then ignored.
            saving = true;
            savingFile = fileName;
            startService(saver);
        }
    }
    /**
     * Delete the cached file of the item from the disk.
     * @param uri the item name to delete
     * @return true if the item is cached and its deletion was handled, false otherwise
     */
    public final boolean deleteItem(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            // Deleting runs only when NetworkChecker reports a network; without one the method
            // returns false and changes nothing.
            boolean networkAvailable = NetworkChecker.isAvailable();
            
            if (networkAvailable) {
                // An item that is not flagged as cached has nothing to delete and returns false.
                if (!cache.isCached(uri)) {   
                    return false;
                }
                String path = cache.getFilePath(uri);
                // A null or empty stored path still returns true below, with the item left as it
                // is.
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        
                        // The delete runs through FileDeleteTask with a DeleteCallback built from
                        // this service, the URI and the path; what the item becomes after the file
                        // is removed is left to that callback.
                        FileDeleteTask t = new FileDeleteTask(new DeleteCallback(this, uri, path));
                        
                        t.execute(path);
                    } else {
                        // If the file is already gone, the item is just unflagged and set READY,
                        // so a later download fetches it again instead of using the cached-file
                        // path.
                        cache.setItemFlag(uri, false);
                        cache.setItemStatus(uri, CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Broadcast that a file has been downloaded.
     * @param fromUrl where the file came from
     * @param toPath where the file is saved to
     * @param autoplay should autoplay the file
     */
    final void broadcastDownloaded(String fromUrl, String toPath, boolean autoplay) {
        // Relays the downloader's result to clients with the source, the local path and the
        // autoplay flag.
        Intent intent = new Intent();
        intent.setAction("com.gartefen.Sharma.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartefen.Sharma.extra.FROM_URI", fromUrl);
        intent.putExtra("com.gartefen.Sharma.extra.TO_PATH", toPath);
        intent.putExtra("com.gartefen.Sharma.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }
    
    /**
     * Broadcast that a file has been deleted.
     * @param fromUrl where the file came from
     * @param toPath where the file was saved to
     */
    final void broadcastDeleted(String fromUrl, String toPath) {
        // Tells clients that the item's file at toPath was removed.
        Intent intent = new Intent();
        intent.setAction("com.gartefen.Sharma.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartefen.Sharma.extra.FROM_URI", fromUrl);
        intent.putExtra("com.gartefen.Sharma.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
    
    /**
     * Broadcast that a download is in progress.
     * @param fromUrl where the file comes from
     * @param toPath where the file is saved to
     */
    final void broadcastDownloading(String fromUrl, String toPath) {
        // Sent each time the downloader reports DOWNLOADING for an item in the current map.
        Intent i = new Intent();
        i.setAction("com.gartefen.Sharma.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.gartefen.Sharma.extra.FROM_URI", fromUrl);
        i.putExtra("com.gartefen.Sharma.extra.TO_PATH", toPath);
        sendBroadcast(i);
    }
    /**
     * Once the file download error occured.
     * @param file the file name which caused the error
     * @param message the error message
     */
    final void broadcastErrorMessage(String file, String message) {
        // Carries both the message as ERROR_MESSAGE and the file as FILE, while broadcastFileError
        // and broadcastError send only FILE.
        Intent intent = new Intent();
        intent.setAction("com.gartefen.Sharma.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartefen.Sharma.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.gartefen.Sharma.extra.FILE", file);
        sendBroadcast(intent);
    }
    /**
     * Broadcast that the operation on the file is cancelled.
     * @param file the file whose operation was cancelled
     */
    final void broadcastCancelled(String file) {
        // Cancellations use the FILENAME key, while the error broadcasts name the file under FILE.
        Intent intent = new Intent();
        intent.setAction("com.gartefen.Sharma.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartefen.Sharma.extra.FILENAME", file);
        sendBroadcast(intent);
    }
    /**
     * Once the file download error occured.
     * @param file the file name which caused the error
     */
    final void broadcastFileError(String file) {
        // Sends the given string as FILE with no ERROR_MESSAGE.
        Intent intent = new Intent();
        intent.setAction("com.gartefen.Sharma.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartefen.Sharma.extra.FILE", file);
        sendBroadcast(intent);
    }
    /**
     * Broadcast once an error occurred.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.gartefen.Sharma.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is an empty string, so a receiver cannot tie this error to one item or file.
        intent.putExtra("com.gartefen.Sharma.extra.FILE", "");
        sendBroadcast(intent);
    }
    /**
     * Broadcast that the file is saved.
     * @param file the file to save
     */
    final void broadcastSaved(String file) {
        // Sent only after the saver's SAVED reply matched savingFile.
        Intent intent = new Intent();
        intent.setAction("com.gartefen.Sharma.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartefen.Sharma.extra.FILENAME", file);
        sendBroadcast(intent);
    }
    /**
     * Broadcast that the file is loaded.
     * @param file the file to load
     */
    final void broadcastLoaded(String file) {
        // Sent after the loaded map has replaced the current one and has its listener, so a client
        // acting on it already sees the new items.
        Intent intent = new Intent();
        intent.setAction("com.gartefen.Sharma.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartefen.Sharma.extra.FILENAME", file);
        sendBroadcast(intent);
    }
    /**
     * Broadcast that the status changed.
     * @param uri the item's uri
     * @param status the new status
     */
    final void broadcastStatusChange(String uri, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.gartefen.Sharma.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by enum name, for example DOWNLOADING, so a receiver can get it back
        // with CacheStatus.valueOf; a null status would throw in name().
        intent.putExtra("com.gartefen.Sharma.extra.STATUS", status.name());
        intent.putExtra("com.gartefen.Sharma.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * Turns the downloader's broadcasts into item status changes and client broadcasts, and works
     * on service.cache directly rather than through the service's null-checked methods.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        /** The owner service. */
        final AudioCacheService service;
        /**
         * Constructor. Sets the owner service.
         * @param service the owner service
         */
        public FileDownloaderReceiver(final AudioCacheService service) {
            super();
            this.service = service;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gartefen.Sharma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    // Broadcasts for a URI that is not in the current map are dropped, so a map
                    // that replaced the earlier one after a load is not changed by them.
                    if (!service.cache.hasItem(fromUrl)) {
                        return;
                    }
                    String toPath = intent.getStringExtra("com.gartefen.Sharma.extra.TO_PATH");
                    service.cache.setItemStatus(fromUrl, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(fromUrl, toPath);
                }
            }
            // This is a separate if rather than else-if, but an action can equal only one of the
            // strings, so at most one branch runs.
            if ("com.gartefen.Sharma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (!service.cache.hasItem(fromUrl)) {
                        return;
                    }
                    String toPath = intent.getStringExtra("com.gartefen.Sharma.extra.TO_PATH");

                    // The cached flag is set before the status, so anything reading isCached when
                    // the status becomes DOWNLOADED already finds it true.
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
                    // A cancellation only updates the item's status; no client broadcast is sent
                    // from here.
                    service.cache.setItemStatus(fromUrl, CacheStatus.CANCELLED);
                }
            } else
            if ("com.gartefen.Sharma.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (!service.cache.hasItem(fromUrl)) {
                        return;
                    }
                    // The item is marked ERROR before any client broadcast is sent.
                    service.cache.setItemStatus(fromUrl, CacheStatus.ERROR);

                    String error = intent.getStringExtra("com.gartefen.Sharma.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is passed to broadcastFileError and sent as its
                    // FILE extra; without one, a bare error with an empty FILE is sent.
                    if (error != null && error.length() > 0) {
                        service.broadcastFileError(error);
                    } else {
                        service.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Ends the save in flight and then starts any load that setTargetItem parked while that save
     * ran.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        /** The owner service. */
        final AudioCacheService service;
        /**
         * Constructor. Sets the owner service.
         * @param service the owner service
         */
        public AudioCacheSaverReceiver(final AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gartefen.Sharma.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.gartefen.Sharma.extra.FILENAME");
                // A reply whose FILENAME differs from savingFile is ignored; for example, a SAVED
                // for a.dat that arrives after a save of b.dat began does nothing.
                if (file != null && file.equals(service.savingFile)) {
                    service.broadcastSaved(file);
                    service.saving = false;
                    service.savingFile = "";

                    // The save state is cleared first, so the load started here does not wait on a
                    // save that has already finished.
                    if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                        service.loadCache(service.pendingLoadFile);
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
                    // A parked load also runs when the save was cancelled, so switching files does
                    // not wait for a second save.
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

                    // A parked load runs after a failed save too, so the new file is loaded even
                    // though the old map was not written.
                    if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                        service.loadCache(service.pendingLoadFile);
                        service.pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Installs the map that a load produced and ends the load in flight; a cancelled or failed
     * load leaves the current map and pendingSaveFile as they were.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /** The owner service. */
        final AudioCacheService service;
        /**
         * Constructor. Sets the owner service.
         * @param service the owner service
         */
        public AudioCacheLoaderReceiver(final AudioCacheService service) {
            super();
            this.service = service;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gartefen.Sharma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.gartefen.Sharma.extra.FILENAME");
                // Only the reply for the file in loadingFile is accepted; a load of another file
                // started later replaces loadingFile.
                if (file != null && file.equals(service.loadingFile)) {

                    // The loaded file becomes the save target, so a later file switch and
                    // onDestroy write this map back to it.
                    service.pendingSaveFile = file;
                    // The loaded map replaces the current one, so items in the earlier map are no
                    // longer reachable through the service.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("com.gartefen.Sharma.extra.AUDIO_CACHE");

                    if (file.equals(service.pendingLoadFile)) {
                        service.pendingLoadFile = "";
                    }
                    // The new map needs its own ServiceCacheListener, because the one set earlier
                    // stays on the replaced map.
                    service.cache.setCacheListener(new ServiceCacheListener(service));
                    service.broadcastLoaded(file);
                    service.loading = false;
                    service.loadingFile = "";
                }
            } else
            if ("com.gartefen.Sharma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.gartefen.Sharma.extra.FILENAME");
                if (file != null && file.equals(service.loadingFile)) {
                    // The current map and its save target are kept, and only the load state is
                    // cleared.
                    service.broadcastCancelled(file);
                    service.loading = false;
                    service.loadingFile = "";
                }
            } else
            if ("com.gartefen.Sharma.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.gartefen.Sharma.extra.FILENAME");
                if (file != null && file.equals(service.loadingFile)) {
                    // A failed load is reported with broadcastError, so clients get an empty FILE
                    // rather than the file that failed.
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
        }
    }
}
