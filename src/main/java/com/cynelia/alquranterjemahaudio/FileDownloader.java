/*
 * Downloads one requested URI per start intent to a file path on the IntentService worker thread,
 * announcing each stage as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR) that copies the request's extras plus FROM_URI. onStartCommand runs on the main thread
 * before an intent is queued, so a CANCEL intent can reach the running download by setting the
 * volatile cancel flags on the service and on its ProgressListener. fromUri, timestamp and
 * progressListener describe the current download for that cancel check.
 */
package com.cynelia.alquranterjemahaudio;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a file in the background and reports its state through local broadcasts.
 */
public class FileDownloader extends IntentService {

    LocalBroadcastManager broadcastManager;
    /**
     * Current download's state, written on the worker thread and read by onStartCommand on the
     * main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced for each download, so a cancel reaches only the listener of the transfer in
     * progress.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file once Downloader.download returns, or the existing file when
     * overwrite is false, and null for null arguments or after an IOException, which becomes an
     * ERROR broadcast. A directory target gets a file name guessed from the URI; the
     * IllegalArgumentException for an unguessable name is thrown before the try block, so no ERROR
     * broadcast is sent for it.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection <String> unacceptableMimeTypes, boolean overwrite, Intent originIntent) {

        if (fromUri == null || toPath == null) return null;
        File file = new File(toPath);

        // likely to be a folder, so treat it accordingly
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // Skips the network and the DOWNLOADING broadcast; the caller still reports DOWNLOADED for
        // the existing file.
        if (!overwrite && file.exists()) {
            return file;
        }

        // acquire a Wi-Fi lock
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);

        // A full-mode Wi-Fi lock keeps the Wi-Fi radio active while the transfer runs.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {

            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees it however many
                // acquires happened.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // send download broadcast
            String outputPath = file.getAbsolutePath();
            {
                Intent intent = new Intent();
                intent.setAction("com.cynelia.alquranterjemahaudio.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originIntent != null) {
                    // The request's extras are copied first so FROM_URI and TO_PATH below
                    // overwrite them; TO_PATH becomes the resolved absolute path, including any
                    // guessed file name.
                    intent.putExtras(originIntent.getExtras());
                }
                intent.putExtra("com.cynelia.alquranterjemahaudio.extra.FROM_URI", fromUri);
                intent.putExtra("com.cynelia.alquranterjemahaudio.extra.TO_PATH", outputPath);
                broadcastManager.sendBroadcast(intent);
            }

            progressListener = new ProgressListener(fromUri, new Intent(originIntent));
            // Progress reports arrive through the listener, whose onProgress returns the cancel
            // flag to Downloader.
            Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;

        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), originIntent);
        } finally {
            // Runs on success and error paths alike; isHeld avoids releasing a lock whose acquire
            // failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;

    }

    /**
     * Called from onStartCommand with the cancel intent and from onHandleIntent with the request,
     * so one cancel can yield two CANCELLED broadcasts.
     */
    private void sendCancelled(String fromUri, Intent originIntent) {

        Intent intent = new Intent();
        intent.setAction("com.cynelia.alquranterjemahaudio.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originIntent != null) {
            intent.putExtras(originIntent.getExtras());
        }
        intent.putExtra("com.cynelia.alquranterjemahaudio.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);

    }

    private void sendError(String fromUri, String errorMessage, Intent originIntent) {

        Intent intent = new Intent();
        intent.setAction("com.cynelia.alquranterjemahaudio.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originIntent != null) {
            intent.putExtras(originIntent.getExtras());
        }
        intent.putExtra("com.cynelia.alquranterjemahaudio.extra.FROM_URI", fromUri);
        intent.putExtra("com.cynelia.alquranterjemahaudio.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any running transfer so its listener stops sending progress and reports
        // cancellation.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has handled a cancel; it is queued only so the service stops in turn.
        if ("com.cynelia.alquranterjemahaudio.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // a cancel ends only the download it matched, not the ones queued after it
        cancelled = false;

        fromUri = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.FROM_URI");
        // 0 means no timestamp, which turns off the age check in onStartCommand.
        timestamp = intent.getLongExtra("com.cynelia.alquranterjemahaudio.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.cynelia.alquranterjemahaudio.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.cynelia.alquranterjemahaudio.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // download
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a download cancelled mid-way reports CANCELLED and never
        // DOWNLOADED even when a file was returned.
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }
        // A null file means an ERROR broadcast was already sent, so nothing more is reported.
        if (file != null) {
            String outputPath = file.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.cynelia.alquranterjemahaudio.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.TO_PATH", outputPath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }

    }

    /**
     * Runs on the main thread before the intent joins the queue, which lets a CANCEL reach a
     * download already in progress; every intent is then queued by super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.cynelia.alquranterjemahaudio.FileDownloader.action.CANCEL")) {
                    String cancelUri = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.FROM_URI");
                    long ts = intent.getLongExtra("com.cynelia.alquranterjemahaudio.extra.TIMESTAMP", 0);
                    // A cancel is ignored only when both timestamps are set and the cancel's is
                    // older: cancel 100 against current 200 fails, while either being 0 matches.
                    boolean matchesTimestamp = !(ts != 0 && timestamp != 0 && ts < timestamp);
                    // A cancel without FROM_URI stops whatever is running; otherwise its URI must
                    // be non-empty and equal to the current one.
                    if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) &&  matchesTimestamp)) {
                        cancelled = true;
                        if (progressListener != null) progressListener.cancelled = true;
                        sendCancelled(fromUri, intent);
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Created per download; turns each progress report into a PROGRESS broadcast and hands the
     * cancel flag back to Downloader.
     */
    final class ProgressListener implements Downloader.DownloadListener {

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        /**
         * Set from the main thread by onStartCommand or onDestroy, read on the worker thread.
         */
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // number of bytes between progress reports: 5% of the total, at least 2 MiB
        @Override
        public final int getProgressInterval() {
            // Example: a total of 100,000,000 bytes gives 5,000,000, while an unknown total of 0
            // gives the 2,097,152-byte floor.
            return Math.max((int)(totalBytes * 0.05), 64 * 1024 * 32);
        }

        @Override
        public final boolean onProgress(long currentBytes)
        {
            // Once cancelled, progress broadcasts stop and every later call returns true.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.cynelia.alquranterjemahaudio.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.cynelia.alquranterjemahaudio.extra.FROM_URI", fromUri);
                intent.putExtra("com.cynelia.alquranterjemahaudio.extra.PROGRESS_BYTES", currentBytes);
                intent.putExtra("com.cynelia.alquranterjemahaudio.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        // called to pass in the total length
        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }

}
