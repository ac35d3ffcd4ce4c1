/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * through local broadcasts: DOWNLOADING, then PROGRESS, then DOWNLOADED, ERROR or CANCELLED, each
 * carrying the request's extras plus the source URI. onHandleIntent reads the request extras,
 * records the active source and timestamp, and hands off to downloadFile, which resolves the
 * target file, holds a Wi-Fi lock and streams through DownloadUtils with a progress listener.
 * Cancel requests are matched on the main thread in onStartCommand, which sets volatile flags that
 * the worker and the listener read. The listener's onProgress returns its flag to DownloadUtils.
 * onCreate must run before any broadcast, since it sets the broadcast manager.
 */
package com.bellaro.SneezingSounds;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Written by the worker and read on the main thread by onStartCommand to match a cancel
     * against the running download, hence volatile.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    /**
     * Replaced for each download so that cancel handling on the main thread can reach the current
     * one.
     */
    DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Set by a matching cancel or by onDestroy, and read by the worker after downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * Set on the main thread once a cancel request has broadcast CANCELLED, so the worker does not
     * broadcast it again.
     */
    private volatile boolean cancelBroadcastSent;

    public FileDownloader() {
        // The name is given to the IntentService worker thread.
        super("FileDownloader");
    }

    /**
     * Downloads a file to the given path, broadcasting its progress.
     */
    private File downloadFile(String fromPath, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        File downloadedFile = null;
        String savedPath = null;

        // With either path null nothing is attempted and null is returned.
        if (fromPath != null && toPath != null) {
            File saveToFile = new File(toPath);
            // For a directory target, guessFileName takes the name from the URL, so a URL ending
            // in /clip.mp3 saved into directory d becomes d/clip.mp3.
            if (saveToFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromPath, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                saveToFile = new File(saveToFile, filename);
            }

            // An existing file is returned as is with no DOWNLOADING broadcast, and onHandleIntent
            // then reports it as DOWNLOADED.
            if (!overwrite && saveToFile.exists()) {
                return saveToFile;
            }

            // A full-mode Wi-Fi lock keeps the radio up for the transfer; the outer finally
            // releases it on every exit path.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so a single release frees it however many
                        // acquires ran.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // A refused acquire is only logged and the download goes ahead without
                            // the lock.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    savedPath = saveToFile.getAbsolutePath();
                    Intent downloadBroadcast = new Intent();
                    downloadBroadcast.setAction("com.bellaro.SneezingSounds.FileDownloader.broadcast.DOWNLOADING");
                    downloadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (requestIntent != null) {
                        // Request extras are copied first so the extras put afterwards override
                        // any keys with the same name.
                        downloadBroadcast.putExtras(requestIntent.getExtras());
                    }
                    downloadBroadcast.putExtra("com.bellaro.SneezingSounds.extra.FROM_URI", fromPath);
                    downloadBroadcast.putExtra("com.bellaro.SneezingSounds.extra.TO_PATH", savedPath);
                    broadcastManager.sendBroadcast(downloadBroadcast);

                    // The listener gets its own copy of the request intent and is kept in the
                    // field so a cancel can set its flag.
                    progressListener = new DownloadProgressListener(fromPath, new Intent(requestIntent));
                    DownloadUtils.downloadFile(fromPath, saveToFile, acceptHeader, unacceptableMimeTypes,
                            progressListener);
                    // Reached only when DownloadUtils returns without an IOException.
                    downloadedFile = saveToFile;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // Only IOException is caught here; its message becomes ERROR_MESSAGE, and the
                    // method then returns null.
                    sendErrorBroadcast(fromPath, ioe.getMessage(), requestIntent);
                }
            } finally {
                // Releases only a lock that is actually held, for example not after a refused
                // acquire.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return downloadedFile;
    }

    /**
     * Posts a broadcast that the specified url was cancelled.
     */
    private void sendCancelledBroadcast(String fromPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.bellaro.SneezingSounds.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        // Unlike DOWNLOADING and DOWNLOADED, no TO_PATH is added.
        intent.putExtra("com.bellaro.SneezingSounds.extra.FROM_URI", fromPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Posts a broadcast that the specified url experienced an error.
     */
    private void sendErrorBroadcast(String fromPath, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.bellaro.SneezingSounds.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.bellaro.SneezingSounds.extra.FROM_URI", fromPath);
        // The message may be null, since an IOException need not carry one.
        intent.putExtra("com.bellaro.SneezingSounds.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so receivers must register with
        // LocalBroadcastManager in the same process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the service and any running listener before teardown, so a download still on the
        // worker stops sending PROGRESS and ends as CANCELLED.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand, so the worker only takes it off the queue.
        if ("com.bellaro.SneezingSounds.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Kept in fields so onStartCommand can compare a cancel against the active request.
        sourceUri = intent.getStringExtra("com.bellaro.SneezingSounds.extra.FROM_URI");
        // A missing timestamp reads as 0, which turns off the timestamp check in onStartCommand.
        timestamp = intent.getLongExtra("com.bellaro.SneezingSounds.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.bellaro.SneezingSounds.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.bellaro.SneezingSounds.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.bellaro.SneezingSounds.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.bellaro.SneezingSounds.extra.OVERWRITE", true);

        // When the source is missing, the ERROR broadcast carries a null FROM_URI.
        if (sourceUri == null || toPath == null) {
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked before success, so a cancelled request reports CANCELLED even if
        // a file was returned, unless the cancel request has already reported it.
        if (cancelled) {
            if (!cancelBroadcastSent) {
                sendCancelledBroadcast(sourceUri, intent);
            }
            return;
        }
        // Here a null result follows an IOException already reported as ERROR, so nothing more is
        // sent.
        if (downloadedFile != null) {
            String savedPath = downloadedFile.getAbsolutePath();
            Intent downloadedBroadcast = new Intent();
            downloadedBroadcast.setAction("com.bellaro.SneezingSounds.FileDownloader.broadcast.DOWNLOADED");
            downloadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedBroadcast.putExtras(intent.getExtras());
            }
            downloadedBroadcast.putExtra("com.bellaro.SneezingSounds.extra.FROM_URI", sourceUri);
            downloadedBroadcast.putExtra("com.bellaro.SneezingSounds.extra.TO_PATH", savedPath);
            broadcastManager.sendBroadcast(downloadedBroadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls this on the main thread before queuing the intent, so a cancel is
        // seen while a download is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.bellaro.SneezingSounds.FileDownloader.action.CANCEL".equals(action)) {
                String fromPath = intent.getStringExtra("com.bellaro.SneezingSounds.extra.FROM_URI");
                long requestTimestamp = intent.getLongExtra("com.bellaro.SneezingSounds.extra.TIMESTAMP", 0);
                boolean timestampValid = true;
                // A cancel is stale only when both timestamps are set and the cancel's is older: a
                // cancel stamped 100 against a download stamped 200 is ignored, while one stamped
                // 0 always passes.
                if (requestTimestamp != 0 && timestamp != 0 && requestTimestamp < timestamp) {
                    timestampValid = false;
                }
                // A cancel without FROM_URI stops whatever is running; otherwise it needs a
                // non-empty URI equal to the active source and a valid timestamp.
                if (fromPath == null || (fromPath.length() > 0 && fromPath.equals(sourceUri) && timestampValid)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Names the active sourceUri rather than fromPath, so a cancel without a URI
                    // still reports the running download; the flag then keeps the worker from
                    // sending a second CANCELLED.
                    sendCancelledBroadcast(sourceUri, intent);
                    cancelBroadcastSent = true;
                    // Stops the service, which leads to onDestroy setting the same flags.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called by DownloadUtils during the transfer and turns its callbacks into PROGRESS
     * broadcasts.
     */
    final class DownloadProgressListener implements DownloadUtils.ProgressListener {

        private long totalBytes;
        private String sourceUri;
        private Intent requestIntent;

        /**
         * Set by onStartCommand and onDestroy, and handed back to DownloadUtils by onProgress.
         */
        boolean cancelled;

        DownloadProgressListener(String sourceUri, Intent requestIntent) {
            this.sourceUri = sourceUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long size) {
            this.totalBytes = size;
        }

        // Bytes between progress reports: 5% of the total, but at least 2 MB.
        @Override
        public final int getProgressInterval() {
            // For example, a 100 MB total gives 5 MB; a 10 MB total gives 0.5 MB, so the 2 MB
            // floor of 2097152 bytes applies, as it does when the total is 0.
            return Math.max((int) (totalBytes * .05d), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            // Once cancelled, no further PROGRESS is sent and true is returned.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.bellaro.SneezingSounds.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    progressIntent.putExtras(requestIntent.getExtras());
                }
                progressIntent.putExtra("com.bellaro.SneezingSounds.extra.FROM_URI", sourceUri);
                progressIntent.putExtra("com.bellaro.SneezingSounds.extra.PROGRESS_BYTES", bytesRead);
                // Holds whatever setTotalBytes last stored, or 0 if it was never called.
                progressIntent.putExtra("com.bellaro.SneezingSounds.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }
    }

}
