package com.gartefen.Sharma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioService broadcasts to the episode screen.
 */
public class EpisodeAudioServiceReceiver extends BroadcastReceiver
{

    final Podcast21042_Episode episode;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if("com.gartefen.Sharma.broadcast.STATE_CHANGED".equals(s))
        {
            String s1 = intent.getStringExtra("com.gartefen.Sharma.extra.STATE");
            int i = intent.getIntExtra("com.gartefen.Sharma.extra.PLAYER_TYPE", 0);
            AudioItem audioitem = intent.getParcelableExtra("com.gartefen.Sharma.extra.CURRENT_ITEM");
            // The state is applied only for player type 2 and only when the playlist's current
            // item is the shown track; any other case resets the screen to a stopped look.
            if(i == 2 && episode.playlist != null && audioitem != null && episode.playlist.getCurrentIndex() == episode.currentTrack && AudioItem.isSameItem(audioitem, episode.playlist.getCurrentItem()))
            {
                // STATE must name a PlaybackState constant; valueOf throws on anything else.
                episode.onPlaybackStateChanged(PlaybackState.valueOf(s1));
                if(PlaybackState.valueOf(s1) == PlaybackState.Playing)
                    episode.updateGotoTrackMenu();
            } else
            {
                episode.resetSeekBar();
                episode.setPlayButtonsVisible(false);
                episode.stopTimer();
            }
        } else
        if("com.gartefen.Sharma.broadcast.POSITION_CHANGED".equals(s))
        {
            String s2 = intent.getStringExtra("com.gartefen.Sharma.extra.FILE");
            // Position updates for other items are ignored.
            if(episode.isCurrentUri(s2))
            {
                int j = intent.getIntExtra("com.gartefen.Sharma.extra.SEEK_POSITION", 0);
                if(episode.getSeekBar() != null)
                {
                    episode.seekBar.setProgress(j);
                    episode.setCurrentTime(TimeFormat.formatMillis(j));
                }
                if(episode.audioCache != null)
                    episode.audioCache.setItemSize(s2, j);
            }
        } else
        if(!"com.gartefen.Sharma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
        if("com.gartefen.Sharma.broadcast.TRACK_CHANGED".equals(s))
        {
            int k = intent.getIntExtra("com.gartefen.Sharma.extra.TRACK_INDEX", -1);
            // A change to the track already shown does not redraw it.
            if(k != episode.currentTrack)
                episode.showTrack(k);
        } else
        if("com.gartefen.Sharma.broadcast.ERROR".equals(s) && episode.audioService != null)
            episode.setStatusText(CacheStatus.ERROR);
    }

    public EpisodeAudioServiceReceiver(Podcast21042_Episode podcast21042_episode)
    {
    	super();
    	episode = podcast21042_episode;
    }
}
