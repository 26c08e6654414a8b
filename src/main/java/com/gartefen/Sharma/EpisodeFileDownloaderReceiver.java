package com.gartefen.Sharma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies file download broadcasts for the shown track to its status line and progress bar.
 */
public class EpisodeFileDownloaderReceiver extends BroadcastReceiver
{

    final Podcast21042_Episode episode;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if("com.gartefen.Sharma.FileDownloader.broadcast.PROGRESS".equals(s))
        {
            String s2 = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
            if(s2 != null && s2.length() > 0 && s2.equals(episode.getCurrentUri()))
            {
                long l = intent.getLongExtra("com.gartefen.Sharma.extra.PROGRESS_BYTES", 0L);
                long l1 = intent.getLongExtra("com.gartefen.Sharma.extra.TOTAL_BYTES", 0L);
                // A total of 0 means the size is unknown, so only the bytes so far are shown and
                // the bar is left as is.
                if(l1 > 0L)
                {
                    episode.setStatusMessage(TimeFormat.formatByteProgress(context, l, l1, context.getString(R.string.downloading_x_of_y_bytesize)));
                    episode.setDownloadProgress(TimeFormat.toProgressUnits(l), TimeFormat.toProgressUnits(l1));
                } else
                {
                    episode.setStatusMessage(TimeFormat.formatByteSize(context, l, context.getString(R.string.downloading_x_bytesize)));
                }
                episode.updateMenuItems();
            }
        } else
        if("com.gartefen.Sharma.FileDownloader.broadcast.CANCELLED".equals(s))
        {
            String s4 = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
            if(s4 != null && s4.length() > 0 && s4.equals(episode.getCurrentUri()))
            {
                episode.setStatusText(CacheStatus.CANCELLED);
                // Cancelled and failed downloads both hide the progress bar.
                episode.hideDownloadProgress();
                episode.updateMenuItems();
            }
        } else
        if("com.gartefen.Sharma.FileDownloader.broadcast.ERROR".equals(s))
        {
            String s6 = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
            if(s6 != null && s6.length() > 0 && s6.equals(episode.getCurrentUri()))
            {
                String s8 = intent.getStringExtra("com.gartefen.Sharma.extra.ERROR_MESSAGE");
                if(s8 != null && s8.length() > 0)
                    episode.setStatusMessage(context.getString(R.string.error_message, new Object[] {
                        s8
                    }));
                else
                    episode.setStatusText(CacheStatus.ERROR);
                episode.hideDownloadProgress();
                episode.updateMenuItems();
            }
        }
    }

    public EpisodeFileDownloaderReceiver(Podcast21042_Episode podcast21042_episode)
    {
    	super();
    	episode = podcast21042_episode;
    }
}
