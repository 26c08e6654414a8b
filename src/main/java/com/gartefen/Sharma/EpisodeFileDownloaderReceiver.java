/*
 * Shows the file downloader's progress, cancellation and errors on the episode screen. Each of the
 * three actions reads FROM_URI and is ignored unless that value is non-empty and equals the
 * screen's current URI. Each update that applies ends by refreshing the menus. Other actions are
 * ignored.
 */
package com.gartefen.Sharma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies file download broadcasts for the shown track to its status line and progress bar.
 */
public class EpisodeFileDownloaderReceiver extends BroadcastReceiver
{

    /**
     * The screen that is updated, set once in the constructor.
     */
    final Podcast21042_Episode episode;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if("com.gartefen.Sharma.FileDownloader.broadcast.PROGRESS".equals(action))
        {
            String uri = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
            {
                // Missing byte extras read as 0, and a total of 0 takes the unknown-size branch
                // below.
                long progressBytes = intent.getLongExtra("com.gartefen.Sharma.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.gartefen.Sharma.extra.TOTAL_BYTES", 0L);
                // A total of 0 means the size is unknown, so only the bytes so far are shown and
                // the bar is left as is.
                if(totalBytes > 0L)
                {
                    episode.setStatusMessage(TimeFormat.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // The bar gets the progress and total as its progress and maximum, both passed
                    // through toProgressUnits.
                    episode.setDownloadProgress(TimeFormat.toProgressUnits(progressBytes), TimeFormat.toProgressUnits(totalBytes));
                } else
                {
                    // For example, 1200000 bytes with no total shows only that size, in the
                    // downloading_x_bytesize format.
                    episode.setStatusMessage(TimeFormat.formatByteSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }
                episode.updateMenuItems();
            }
        } else
        if("com.gartefen.Sharma.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            String uri = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
            {
                episode.setStatusText(CacheStatus.CANCELLED);
                // Cancelled and failed downloads both hide the progress bar.
                episode.hideDownloadProgress();
                episode.updateMenuItems();
            }
        } else
        if("com.gartefen.Sharma.FileDownloader.broadcast.ERROR".equals(action))
        {
            String uri = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
            {
                String errorMessage = intent.getStringExtra("com.gartefen.Sharma.extra.ERROR_MESSAGE");
                // A non-empty ERROR_MESSAGE goes into the error_message format; otherwise the
                // generic ERROR label is shown.
                if(errorMessage != null && errorMessage.length() > 0)
                    episode.setStatusMessage(context.getString(R.string.error_message, new Object[] {
                        errorMessage
                    }));
                else
                    episode.setStatusText(CacheStatus.ERROR);
                episode.hideDownloadProgress();
                episode.updateMenuItems();
            }
        }
    }

    /**
     * onReceive uses this screen without a null check.
     */
    public EpisodeFileDownloaderReceiver(Podcast21042_Episode podcast21042_episode)
    {
    	super();
    	episode = podcast21042_episode;
    }
}
