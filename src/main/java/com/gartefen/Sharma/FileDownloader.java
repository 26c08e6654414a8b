/*
 * Runs file downloads on the IntentService worker thread, one queued intent at a time, and reports
 * each stage as a broadcast. onHandleIntent reads the source URL, destination and options from the
 * intent extras and passes them to downloadFile. downloadFile resolves the target file, holds a
 * Wi-Fi lock, rejects unwanted MIME types and saves the body through HttpHelper with a new
 * ProgressListener. A CANCEL intent is acted on earlier, in onStartCommand on the main thread, by
 * setting the shared cancelled flags; the worker checks them once the download returns, and
 * onDestroy sets the same flags.
 */
package com.gartefen.Sharma;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Actions of the stage broadcasts; every one is sent with CATEGORY_DEFAULT and carries the
     * source URL under EXTRA_FROM_URI.
     */
    private static final String BROADCAST_ACTION_DOWNLOADING = "com.gartefen.Sharma.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_ACTION_DOWNLOADED = "com.gartefen.Sharma.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ACTION_CANCELLED = "com.gartefen.Sharma.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ACTION_ERROR = "com.gartefen.Sharma.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_ACTION_PROGRESS = "com.gartefen.Sharma.FileDownloader.broadcast.PROGRESS";
    /**
     * Extra keys used both in incoming requests and in outgoing broadcasts; FROM_URI and TO_PATH
     * appear in both directions.
     */
    private static final String EXTRA_FROM_URI = "com.gartefen.Sharma.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.gartefen.Sharma.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.gartefen.Sharma.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.gartefen.Sharma.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.gartefen.Sharma.extra.TOTAL_BYTES";
    private static final String EXTRA_ACCEPT_HEADER = "com.gartefen.Sharma.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.gartefen.Sharma.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.gartefen.Sharma.extra.OVERWRITE";

    /**
     * Volatile because onStartCommand and onDestroy use these on the main thread while
     * onHandleIntent sets and reads them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * URL of the download being handled; onStartCommand compares a CANCEL intent's source against
     * it.
     */
    private volatile String sourceUrl;
    /**
     * Replaced by a new listener for each download; its cancelled flag is set by a CANCEL and by
     * onDestroy.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String source, String destination, String acceptHeader, Collection unacceptableMimeTypes, boolean overwrite) {
        if (source != null && destination != null) {
            File toFile = new File(destination);
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(source, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
                }

                toFile = new File(toFile, filename);
            }

            // An existing file is only downloaded again when overwriting is requested
            if (overwrite || !toFile.exists()) {
                // A full Wi-Fi lock keeps the radio on during the transfer and is released in the
                // finally block.
                WifiManager.WifiLock wifiLock = ((WifiManager)this.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Without reference counting, the single release in finally frees the lock
                        // however often it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            // A failed acquire is only logged; the download still goes ahead
                            // without the lock.
                            ex.printStackTrace();
                        }
                    }

                    String path = toFile.getAbsolutePath();
                    Intent bi = new Intent();
                    bi.setAction(BROADCAST_ACTION_DOWNLOADING);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra(EXTRA_FROM_URI, source);
                    bi.putExtra(EXTRA_TO_PATH, path);
                    // The start is announced with the resolved absolute path before any connection
                    // is opened.
                    sendBroadcast(bi);

                    progressListener = new ProgressListener(this, source);
                    if (source == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = HttpHelper.openConnection(source, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        if (unacceptableMimeTypes != null && HttpHelper.hasUnacceptableMimeType(connection, unacceptableMimeTypes)) {
                            // FileNotFoundException is an IOException, so a rejected content type
                            // takes the same catch path: error broadcast, then null.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }

                        HttpHelper.saveToFile(connection, toFile, progressListener);
                    }

                    return toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(source, e.getMessage());
                    return null;
                } finally {
                    // isHeld guards the release, since the acquire above may have failed.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }

            // Reached only when the file exists and overwrite is false; onHandleIntent then
            // reports it as downloaded.
            return toFile;
        } else {
            return null;
        }
    }

    private void broadcastCancelled(String source) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_CANCELLED);
        i.putExtra(EXTRA_FROM_URI, source);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(i);
    }

    private void broadcastError(String source, String message) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, source);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(i);
    }

    final void broadcastProgress(String uri, long progress, long total) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_PROGRESS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_PROGRESS_BYTES, progress);
        i.putExtra(EXTRA_TOTAL_BYTES, total);
        sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        // If the service is torn down mid-download, onHandleIntent will broadcast a cancel instead
        // of a completion once the download returns.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; it is queued only so that the service stops
        // after it, and is no download.
        if ("com.gartefen.Sharma.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Kept in the field so that a later CANCEL on the main thread can be matched against it.
        sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
        String dest = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (sourceUrl != null && dest != null) {
            File destFile = this.downloadFile(sourceUrl, dest, acceptHeader, unacceptableMimeTypes, overwrite);

            // The cancel check comes first, so a cancelled download is reported as cancelled even
            // when a file was returned.
            if (cancelled) {
                broadcastCancelled(sourceUrl);
            } else if (destFile != null) {
                boolean autoplay = intent.getBooleanExtra("com.gartefen.Sharma.extra.AUTOPLAY", false);
                String path = destFile.getAbsolutePath();

                Intent i = new Intent();
                i.setAction(BROADCAST_ACTION_DOWNLOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);

                i.putExtra(EXTRA_FROM_URI, sourceUrl);
                i.putExtra(EXTRA_TO_PATH, path);
                i.putExtra("com.gartefen.Sharma.extra.AUTOPLAY", autoplay);
                sendBroadcast(i);
            }
        } else {
            // Either extra is missing; sourceUrl itself may be null in this broadcast.
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters));
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.gartefen.Sharma.FileDownloader.action.CANCEL")) {
                String source = intent.getStringExtra(EXTRA_FROM_URI);
                // A CANCEL without a source stops whatever is running. One with a source only
                // matches an equal current sourceUrl, and an empty source matches nothing.
                if (source == null || (source.length() > 0 && source.equals(sourceUrl))) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(sourceUrl);
                    stopSelf();
                }
            }
        }

        // Every intent, CANCEL included, still goes to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
