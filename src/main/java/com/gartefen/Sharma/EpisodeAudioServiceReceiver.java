/*
 * Turns broadcasts from the audio service into updates on the episode screen it was built with.
 * onReceive branches on the intent action. STATE_CHANGED changes the play state only when the
 * broadcast concerns the track this screen shows, and otherwise gives the screen its stopped look.
 * POSITION_CHANGED moves the seek bar and stores the position, TRACK_CHANGED shows the new track,
 * and ERROR sets the error status.
 */
package com.gartefen.Sharma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EpisodeAudioServiceReceiver extends BroadcastReceiver
{

    final Podcast21042_Episode episode;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if("com.gartefen.Sharma.broadcast.STATE_CHANGED".equals(action))
        {
            String state = intent.getStringExtra("com.gartefen.Sharma.extra.STATE");
            int playerType = intent.getIntExtra("com.gartefen.Sharma.extra.PLAYER_TYPE", 0);
            AudioItem audioitem = intent.getParcelableExtra("com.gartefen.Sharma.extra.CURRENT_ITEM");
            // Only player type 2 counts, which is the type this screen sends with its service
            // intents. The playlist's current index must also equal the shown track, and the
            // broadcast item must match the playlist's current item.
            if(playerType == 2 && episode.playlist != null && audioitem != null && episode.playlist.getCurrentIndex() == episode.currentTrack && AudioItem.isSameItem(audioitem, episode.playlist.getCurrentItem()))
            {
                // The state extra must be the exact name of a PlaybackState constant, because
                // valueOf throws otherwise.
                episode.onPlaybackStateChanged(PlaybackState.valueOf(state));
                if(PlaybackState.valueOf(state) == PlaybackState.Playing)
                    episode.updateGotoTrackMenu();
            } else
            {
                episode.resetSeekBar();
                episode.setPlayButtonsVisible(false);
                episode.stopTimer();
            }
        } else
        if("com.gartefen.Sharma.broadcast.POSITION_CHANGED".equals(action))
        {
            String uri = intent.getStringExtra("com.gartefen.Sharma.extra.FILE");
            if(episode.isCurrentUri(uri))
            {
                int position = intent.getIntExtra("com.gartefen.Sharma.extra.SEEK_POSITION", 0);
                if(episode.getSeekBar() != null)
                {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTime(TimeFormat.formatMillis(position));
                }
                if(episode.audioCache != null)
                    episode.audioCache.setItemSize(uri, position);
            }
        } else
        if(!"com.gartefen.Sharma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        if("com.gartefen.Sharma.broadcast.TRACK_CHANGED".equals(action))
        {
            int trackIndex = intent.getIntExtra("com.gartefen.Sharma.extra.TRACK_INDEX", -1);
            if(trackIndex != episode.currentTrack)
                episode.showTrack(trackIndex);
        } else
        if("com.gartefen.Sharma.broadcast.ERROR".equals(action) && episode.audioService != null)
            episode.setStatusText(CacheStatus.ERROR);
    }

    public EpisodeAudioServiceReceiver(Podcast21042_Episode podcast21042_episode)
    {
    	super();
    	episode = podcast21042_episode;
    }
}
