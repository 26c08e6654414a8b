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

    final Podcast21042_Episode episode;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if("com.gartefen.Sharma.AudioCache.broadcast.LOADED".equals(s))
        {
            String s2 = intent.getStringExtra("com.gartefen.Sharma.extra.FILENAME");
            // Only a load of this podcast's own cache file updates the menus.
            if(s2 != null && s2.equals("Podcast21042_cache.dat"))
                episode.updateMenuItems();
        } else
        if("com.gartefen.Sharma.AudioCache.broadcast.DOWNLOADING".equals(s))
        {
            String s4 = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
            if(s4 != null && s4.length() > 0 && s4.equals(episode.getCurrentUri()))
                episode.updateMenuItems();
        } else
        if(!"com.gartefen.Sharma.AudioCache.broadcast.DOWNLOADED".equals(s) && !"com.gartefen.Sharma.AudioCache.broadcast.ALREADY_IN_CACHE".equals(s))
        {
            if("com.gartefen.Sharma.AudioCache.broadcast.DELETED".equals(s))
            {
                String s6 = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
                if(s6 != null && s6.length() > 0 && s6.equals(episode.getCurrentUri()))
                {
                    episode.setStatusMessage(context.getString(R.string.status_deleted));
                    if(episode.handler != null)
                        episode.handler.postDelayed(new ClearStatusRunnable(this), 4500L);
                    Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else
            if("com.gartefen.Sharma.AudioCache.broadcast.CANCELLED".equals(s))
            {
                String s8 = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
                if(s8 != null && s8.length() > 0 && s8.equals(episode.getCurrentUri()))
                {
                    episode.setStatusText(CacheStatus.CANCELLED);
                    episode.updateMenuItems();
                }
            } else
            if("com.gartefen.Sharma.AudioCache.broadcast.ERROR".equals(s))
            {
                String s10 = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
                if(s10 != null && s10.length() > 0 && s10.equals(episode.getCurrentUri()))
                {
                    String s12 = intent.getStringExtra("com.gartefen.Sharma.extra.ERROR_MESSAGE");
                    if(s12 != null && s12.length() > 0)
                        episode.setStatusMessage(context.getString(R.string.error_message, new Object[] {
                            s12
                        }));
                    else
                        episode.setStatusText(CacheStatus.ERROR);
                    episode.updateMenuItems();
                }
            } else
            if("com.gartefen.Sharma.AudioCache.broadcast.STATUS_CHANGE".equals(s))
            {
                String s14 = intent.getStringExtra("com.gartefen.Sharma.extra.FILE");
                if(s14 != null && s14.length() > 0 && s14.equals(episode.getCurrentUri()))
                {
                    String s16 = intent.getStringExtra("com.gartefen.Sharma.extra.STATUS");
                    if(s16 != null)
                    {
                        // STATUS must name a CacheStatus constant; valueOf throws
                        // IllegalArgumentException for any other text.
                        CacheStatus cachestatus = CacheStatus.valueOf(s16);
                        episode.setStatusText(cachestatus);
                        episode.updateMenuItems();
                    }
                }
            }
        } else
        {
            String s18 = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
            if(s18 != null && s18.length() > 0 && s18.equals(episode.getCurrentUri()))
            {
                episode.hideDownloadProgress();
                episode.updateMenuItems();
                // With AUTOPLAY the finished item plays at once and is stored as PLAYING;
                // otherwise it is stored as DOWNLOADED.
                if(intent.getBooleanExtra("com.gartefen.Sharma.extra.AUTOPLAY", false))
                {
                    Intent intent1 = new Intent("com.gartefen.Sharma.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
                    episode.setStatusText(CacheStatus.PLAYING);
                    episode.storeStatus(s18, CacheStatus.PLAYING);
                    intent1.putExtra("com.gartefen.Sharma.extra.TRACK_INDEX", episode.currentTrack);
                    intent1.putExtra("com.gartefen.Sharma.extra.PLAYER_TYPE", 2);
                    episode.launchService(intent1);
                } else
                {
                    episode.setStatusText(CacheStatus.DOWNLOADED);
                    episode.storeStatus(s18, CacheStatus.DOWNLOADED);
                }
            }
        }
    }

    public EpisodeAudioCacheServiceReceiver(Podcast21042_Episode podcast21042_episode)
    {
    	 super();
    	episode = podcast21042_episode;
    }
}
