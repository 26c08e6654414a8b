/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome as a broadcast. It writes its status to SharedPreferences, so the static getStatus,
 * isLoading, isExpanding and isSaving methods can read it from any context. The playlist lives in
 * a static field shared by the actions. LOAD fills it, EXPAND reads and replaces it, and SAVE
 * writes it, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist. A CANCEL intent is
 * handled in onStartCommand on the main thread: it flags the cache and the expander and stops the
 * service, and the volatile fields let the worker thread see those writes.
 */
package com.gartefen.Sharma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist operations such as loading, saving, and expanding playlists.
 */
public class Podcast21042_PlaylistManager extends IntentService
{
    /**
     * The cache being loaded or written. A new one is made for each load and each save, so a
     * cancel from onStartCommand or onDestroy marks only the job in progress.
     */
    private volatile PlaylistCache cache;
    private volatile PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read
     * their EXTRA_STATUS value from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand. LOAD checks it after loading, and EXPAND checks it
     * before building.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance within the process; getCurrentPlaylist and
     * setCurrentPlaylist give other code access to the same playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Acted on in onStartCommand; once queued, the intent does nothing in onHandleIntent.
     */
    public static final String ACTION_CANCEL = "com.gartefen.Sharma.Podcast21042.PlaylistManager.action.CANCEL";    
    
    // Loading
    public static final String ACTION_LOAD = "com.gartefen.Sharma.Podcast21042.PlaylistManager.action.LOAD";
    
    /**
     * Sent when a load finishes uncancelled with no playlist; EXTRA_STATUS holds the reason (for
     * example STALE or NOT_FOUND) and EXTRA_FILENAME holds the file.
     */
    public static final String BROADCAST_NOT_LOADED = "com.gartefen.Sharma.Podcast21042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Sent after currentPlaylist has been replaced with the loaded playlist.
     */
    public static final String BROADCAST_LOADED = "com.gartefen.Sharma.Podcast21042.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Preferences file that holds only the "STATUS" key, written by setStatus.
     */
    private static final String PREF_NAME = "com.gartefen.Sharma.Podcast21042.PlaylistManager";
    
    // Expanding
    public static final String ACTION_EXPAND = "com.gartefen.Sharma.Podcast21042.PlaylistManager.action.EXPAND";

    /**
     * Carries EXTRA_PLAYLIST_ID of the expanded playlist.
     */
    public static final String BROADCAST_EXPANDED = "com.gartefen.Sharma.Podcast21042.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Value is a PlaylistStatus name, as written by status.name().
     */
    public static final String EXTRA_STATUS = "com.gartefen.Sharma.PlaylistManager.extra.STATUS";
    
    /**
     * Honoured only when EXTRA_FILENAME is not empty; the expanded playlist is then saved to that
     * file.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gartefen.Sharma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Saving
    public static final String ACTION_SAVE = "com.gartefen.Sharma.Podcast21042.PlaylistManager.action.SAVE";

    /**
     * Carries EXTRA_FILENAME of the file just written.
     */
    public static final String BROADCAST_SAVED = "com.gartefen.Sharma.Podcast21042.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // General
    public static final String BROADCAST_ERROR = "com.gartefen.Sharma.Podcast21042.PlaylistManager.broadcast.ERROR";

    /**
     * Names a file in the app's private files directory, used by both load and save.
     */
    public static final String EXTRA_FILENAME = "com.gartefen.Sharma.PlaylistManager.extra.FILENAME";

    /**
     * Age limit in milliseconds, default one day; zero or below turns off the staleness check.
     */
    public static final String EXTRA_MAX_AGE = "com.gartefen.Sharma.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Sent in expand and error broadcasts, never read from incoming intents.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.gartefen.Sharma.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * This and the three resource-id extras below default to 0 and are passed to
     * Resources.getStringArray during EXPAND.
     */
    public static final String EXTRA_FILES_RESID = "com.gartefen.Sharma.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RESID = "com.gartefen.Sharma.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RESID = "com.gartefen.Sharma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACKTYPES_RESID = "com.gartefen.Sharma.PlaylistManager.extra.TRACK_TYPES_RES_ID";


    
    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public Podcast21042_PlaylistManager() {
        super("Podcast21042_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns null when the playlist is stale, missing, unreadable or cancelled. Cancellation
     * leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stays null unless the cache loads cleanly and is fresh enough.
        Playlist playlist = null;
        
        // Stored in the field before loading so a cancel arriving mid-load can mark this cache.
        cache = new PlaylistCache();
        
        if (cache != null) {
            try {
                // Time is taken before the load, so the time spent reading the file does not count
                // toward the playlist's age.
                long time = System.currentTimeMillis();
                
                cache.load(this, filename);
                
                // Not cancelled and no load error?
                if (!cache.isCancelled() && cache.state != CacheState.ERROR) {
                    // Determine if playlist is stale by subtracting
                    // saved time from current time
                    long age = time - cache.savedTime;
                    
                    // Example: maxAge 86,400,000 and a save two days ago give an age of
                    // 172,800,000, which is over the limit, so the result is STALE. A negative
                    // age, meaning a saved time later than now, is also stale. With maxAge 0 any
                    // saved playlist counts as fresh.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Playlist too old
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // New enough, restore playlist to service
                        playlist = new Playlist(cache, this);
                        // Only this branch returns a playlist.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (cache.state == CacheState.ERROR) {
                    // The cache reported a read failure without throwing.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                // File not found, probably not an error
                // if playlist has never been saved
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                // Any other read failure is reported as a load error, not as a missing file.
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        // Null here covers stale, missing, failed and cancelled loads; the caller tells them apart
        // using status and the cancel checks.
        return playlist;
    }

    /**
     * Get last persisted status of {@link Podcast21042_PlaylistManager}.
     * @param contextWrapper {@link ContextWrapper} for context to get Shared Preferences from
     * @return {@code PlaylistStatus} of the {@link Podcast21042_PlaylistManager}
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Returned when nothing has been persisted yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // Get Shared Preferences for this class.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            PREF_NAME, Context.MODE_PRIVATE);
        
        // valueOf needs the stored string to match an enum name exactly; setStatus always stores
        // status.name(), which matches.
        if (prefs != null && prefs.contains("STATUS")) {
            status = 
                PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * Set static reference to current playlist
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code supply the playlist that a later EXPAND or SAVE will work on.
        currentPlaylist = playlist;
    }
    
    /**
     * Reports by broadcast only. A null playlist, or a null or empty filename, goes straight to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String _filename) {
        if (playlist != null && _filename != null && !"".equals(_filename)) {
            // While the status is SAVING, onDestroy leaves the cache state alone, so a save is not
            // marked cancelled when the service stops.
            setStatus(PlaylistStatus.SAVING);

            // Create temporary cache from playlist
            cache = new PlaylistCache(playlist);

            try {
                if (cache != null) {
                    // RUNNING marks the write as in progress.
                    cache.state = CacheState.RUNNING;

                    DataOutputStream out = null;

                    try {
                        // MODE_PRIVATE replaces any existing file of that name in the app's
                        // private files directory.
                        out =
                            new DataOutputStream(
                                new BufferedOutputStream(
                                    openFileOutput(_filename, Context.MODE_PRIVATE)));
                        cache.write(out);
                        cache.state = CacheState.DONE;
                    }
                    catch (IOException ex) {
                        // The state records the failure, and the rethrow sends control to the
                        // outer catch, which sets ERROR_SAVING.
                        cache.state = CacheState.ERROR;
                        // Rethrown so the SAVED status and broadcast below are skipped.
                        throw ex;
                    }
                    finally {
                        if (out != null) {
                            // Flush to file; the stream is closed even when that fails
                            try {
                                // An IOException from flush or close also reaches the outer catch,
                                // so SAVED is reported only when the data has reached the file.
                                out.flush();
                            }
                            finally {
                                out.close();
                            }
                        }
                    }

                    // Reached only when write, flush and close all succeeded.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = 
                        new Intent();
                    
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, _filename);
                    sendBroadcast(broadcast);
                }
                // Returning here keeps a successful save out of the error path below.
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Reached for invalid arguments or any IOException during the save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(_filename, null);
    }
    
    /**
     * Persist current {@link Podcast21042_PlaylistManager} status.
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // Set in memory first so a following broadcastError reports this value.
        this.status = status;
        
        // Get Shared Preferences for this class.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            
            if (e != null) {
                e.putString("STATUS", status.name());
                // commit writes synchronously, so the static status readers see the new value as
                // soon as this returns.
                e.commit();
            }
        }
    }
    
    /**
     * Callers set the status before calling this, because its EXTRA_STATUS comes from the status
     * field. Null filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcastIntent = new Intent();
        
        errorBroadcastIntent.setAction(BROADCAST_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        sendBroadcast(errorBroadcastIntent);
    }

    /**
     * See if {@link Podcast21042_PlaylistManager} is currently expanding.
     * @param contextWrapper {@link ContextWrapper} for context to get persisted status from
     * @return <code>true</code> if {@link Podcast21042_PlaylistManager} is expanding,
     *         <code>false</code> otherwise
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted value, so after the service ends it still reports the last status
        // written.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * See if {@link Podcast21042_PlaylistManager} is currently loading or expanding.
     * @param contextWrapper {@link ContextWrapper} for context to get persisted status from
     * @return <code>true</code> if {@link Podcast21042_PlaylistManager} is loading or expanding,
     *         <code>false</code> otherwise
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        // EXPANDING counts as loading here, and also as saving in isSaving.
        PlaylistStatus status = getStatus(contextWrapper);
        
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * See if {@link Podcast21042_PlaylistManager} is currently saving or expanding.
     * @param contextWrapper {@link ContextWrapper} for context to get persisted status from
     * @return <code>true</code> if {@link Podcast21042_PlaylistManager} is saving or expanding,
     *         <code>false</code> otherwise
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        // True during EXPANDING as well, since an expand may end with a save.
        PlaylistStatus status = getStatus(contextWrapper);
        
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A running save keeps its cache state, and only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Mark pending or running cache load as cancelled
            if (cache != null && (cache.state == CacheState.PENDING || cache.state == CacheState.RUNNING))
                cache.state = CacheState.CANCELLED;
        }
        
        // Cancel if expanding
        if (expander != null &&
            (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        // Any expander that is pending or running is cancelled before the service is torn down.
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and broadcasts nothing.
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so isLoading is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24);
                
                // A null or empty filename fails at once with ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // Loading runs on this worker thread and blocks it until the file has been
                    // read.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                
                    // Make sure loading and expanding were not cancelled
                    if (!cancelled && 
                        (cache == null || !cache.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        // A null playlist here is a stale, missing or failed load, not a cancelled
                        // one.
                        if (playlist != null) {
                            // Restore playlist
                            if (playlist != null) {                            
                                Intent broadcast = 
                                    new Intent();
                                
                                broadcast.setAction(BROADCAST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending so receivers that call getCurrentPlaylist get
                                // the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }                        
                        }
                        else {
                            Intent broadcast = 
                                new Intent();
                            
                            broadcast.setAction(BROADCAST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set by loadPlaylist tells the receiver why nothing was
                            // loaded.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    // Loading was cancelled
                    else {
                        // Either the service-wide flag, the cache or the expander reported a
                        // cancel.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Reached only when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING makes isLoading, isExpanding and isSaving all return true.
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, because the static field can be replaced by setCurrentPlaylist at
                // any time.
                Playlist playlist = currentPlaylist;
                
                if (playlist != null) {
                    // Taken before expansion so error broadcasts can name the playlist even after
                    // the local variable is set to null.
                    String playlistId = playlist.getId();
                    int filesResId = 
                            intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int titlesResId = 
                            intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 
                                               0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACKTYPES_RESID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                                                 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A cancel that arrived before expansion started is reported here, and the
                    // status check below then skips further reporting.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                    }
                    // Expand
                    else if (playlist != null) {
                        // Get resources
                        Resources res = getResources();
                        
                        if (res != null) {                          
                            // Create new expander
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                    
                                // Copies the description, author, link and existing tracks into
                                // the builder, adds the tracks from the four resource arrays, and
                                // replaces the local playlist with the built result.
                                playlist = 
                                    expander.setDescription(playlist.getDescription()).setAuthor(playlist.getAuthor()).
                                    									 setLink(playlist.getLink()).setTracks(playlist.getTracks()).
                                                                     addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else
                                playlist = null;
                        }
                        else
                            playlist = null;
                    }
                    else
                        playlist = null;
                
                    // Expanding cancelled? A cancel seen before expanding was reported above.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    }
                    else if (expander != null && expander.isCancelled()) {
                        // The expander was cancelled while building.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // Success is reported before any save, so an EXPANDED broadcast can be
                        // followed by SAVED or by an error.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (playlist != null) {
                            Intent expandBroadcast = new Intent();
                            expandBroadcast.setAction(BROADCAST_EXPANDED);
                            expandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded
                            // playlist.
                            currentPlaylist = playlist;
                            expandBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(expandBroadcast);
                        }
                        
                        // Save
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else {
                        // Resources were unavailable or the build produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist was set to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Also set inside savePlaylist once the arguments pass its checks.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment, which may be null.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            // Cancelling is handled in onStartCommand, which stops the service
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the job in
        // progress instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
                    
            if (ACTION_CANCEL.equals(action)) {
                // Seen by the worker through the volatile field.
                cancelled = true;

                // Mark cache load as cancelled
                if (cache != null)
                    cache.state = CacheState.CANCELLED;
                
                // Cancel expanding
                if (expander != null)
                    expander.cancel();
                
                // Stop processing
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
