/*
 * Turns audio cache broadcasts into updates of the episode screen's status line, menus and
 * playback. onReceive branches on the action. LOADED refreshes the menus for this podcast's cache
 * file. DOWNLOADING, DELETED, CANCELLED, ERROR and STATUS_CHANGE update the status and menus.
 * DOWNLOADED and ALREADY_IN_CACHE both hide the download progress, then either start playback
 * through AudioService or record the item as downloaded. All effects go through the episode screen
 * passed to the constructor, including its handler and its service launch.
 */
package com.gartefen.Sharma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Applies cache broadcasts to the episode screen; every branch except LOADED acts only when the
 * broadcast URI is the shown track.
 */
public class EpisodeAudioCacheServiceReceiver extends BroadcastReceiver
{

    /**
     * The screen every broadcast is applied to, set once in the constructor.
     */
    final Podcast21042_Episode episode;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if("com.gartefen.Sharma.AudioCache.broadcast.LOADED".equals(action))
        {
            String fileName = intent.getStringExtra("com.gartefen.Sharma.extra.FILENAME");
            // Only a load of this podcast's own cache file updates the menus.
            if(fileName != null && fileName.equals("Podcast21042_cache.dat"))
                episode.updateMenuItems();
        } else
        if("com.gartefen.Sharma.AudioCache.broadcast.DOWNLOADING".equals(action))
        {
            // This branch only refreshes the menus and leaves the status line as it is.
            String uri = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
                episode.updateMenuItems();
        } else
        if(!"com.gartefen.Sharma.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.gartefen.Sharma.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            // Reached for any action other than DOWNLOADED and ALREADY_IN_CACHE; an action that
            // matches none of the branches below is ignored.
            if("com.gartefen.Sharma.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
                {
                    episode.setStatusMessage(context.getString(R.string.status_deleted));
                    // ClearStatusRunnable clears the deleted message after 4.5 seconds; with no
                    // handler the message stays until something else overwrites it.
                    if(episode.handler != null)
                        episode.handler.postDelayed(new ClearStatusRunnable(this), 4500L);
                    // The toast is shown in addition to the status line message.
                    Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else
            if("com.gartefen.Sharma.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
                {
                    // Unlike the file downloader's CANCELLED, this branch does not hide the
                    // download progress.
                    episode.setStatusText(CacheStatus.CANCELLED);
                    episode.updateMenuItems();
                }
            } else
            if("com.gartefen.Sharma.AudioCache.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
                {
                    String errorMessage = intent.getStringExtra("com.gartefen.Sharma.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is shown inside the error_message format; an
                    // absent or empty one falls back to the generic ERROR label.
                    if(errorMessage != null && errorMessage.length() > 0)
                        episode.setStatusMessage(context.getString(R.string.error_message, new Object[] {
                            errorMessage
                        }));
                    else
                        episode.setStatusText(CacheStatus.ERROR);
                    // The menus are refreshed in both cases.
                    episode.updateMenuItems();
                }
            } else
            if("com.gartefen.Sharma.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // STATUS_CHANGE carries the item in FILE rather than FROM_URI.
                String uri = intent.getStringExtra("com.gartefen.Sharma.extra.FILE");
                if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
                {
                    String statusName = intent.getStringExtra("com.gartefen.Sharma.extra.STATUS");
                    // A missing STATUS leaves the screen unchanged.
                    if(statusName != null)
                    {
                        // STATUS must name a CacheStatus constant; valueOf throws
                        // IllegalArgumentException for any other text.
                        CacheStatus cachestatus = CacheStatus.valueOf(statusName);
                        episode.setStatusText(cachestatus);
                        episode.updateMenuItems();
                    }
                }
            }
        } else
        {
            // Reached for both DOWNLOADED and ALREADY_IN_CACHE, so an item already in the cache is
            // handled like a finished download.
            String uri = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
            {
                episode.hideDownloadProgress();
                episode.updateMenuItems();
                // With AUTOPLAY the finished item plays at once and is stored as PLAYING;
                // otherwise it is stored as DOWNLOADED.
                if(intent.getBooleanExtra("com.gartefen.Sharma.extra.AUTOPLAY", false))
                {
                    // The PLAY intent targets AudioService with the shown track index and player
                    // type 2, the only type EpisodeAudioServiceReceiver accepts for state updates.
                    Intent playIntent = new Intent("com.gartefen.Sharma.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
                    episode.setStatusText(CacheStatus.PLAYING);
                    // The shown text and the stored status are set separately, so both must be
                    // changed together.
                    episode.storeStatus(uri, CacheStatus.PLAYING);
                    playIntent.putExtra("com.gartefen.Sharma.extra.TRACK_INDEX", episode.currentTrack);
                    playIntent.putExtra("com.gartefen.Sharma.extra.PLAYER_TYPE", 2);
                    episode.launchService(playIntent);
                } else
                {
                    episode.setStatusText(CacheStatus.DOWNLOADED);
                    episode.storeStatus(uri, CacheStatus.DOWNLOADED);
                }
            }
        }
    }

    /**
     * onReceive uses this screen without a null check.
     */
    public EpisodeAudioCacheServiceReceiver(Podcast21042_Episode podcast21042_episode)
    {
    	 super();
    	episode = podcast21042_episode;
    }
}
