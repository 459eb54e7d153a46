/*
 * Downloads a file from a URI to a local path on a background worker and reports each stage
 * through local broadcasts whose extras copy the request's extras. onStartCommand runs first on
 * the main thread and acts on cancel requests at once; every intent is then queued for
 * onHandleIntent, which handles one request at a time. It sends DOWNLOADING, hands a
 * DownloadListener to FileFetcher for PROGRESS updates, and ends with DOWNLOADED, ERROR or
 * CANCELLED. The cancelled flags, sourceUri and timestamp are volatile because the main thread
 * reads or sets them while the worker thread downloads.
 */
package com.zalnonix.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set for each download in downloadFile, so that onStartCommand and onDestroy on the main
     * thread can flag the running transfer as cancelled.
     */
    volatile DownloadListener listener;
    LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    /**
     * These hold the URI and timestamp of the request being handled, and onStartCommand matches
     * cancel requests against them.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    /**
     * Receives callbacks from FileFetcher and turns each progress report into a PROGRESS
     * broadcast.
     */
    final class DownloadListener implements FileFetcher.ProgressListener {
        /**
         * Written from the main thread and read on the worker thread while the transfer runs.
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        DownloadListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        @Override
        public final int getBufferSize() {
            // The result is five percent of the total size, but never less than 2097152 bytes. A
            // total of 104857600 gives 5242880; a total of 10485760 gives 524288, so 2097152 is
            // used; a total still at 0 also gives 2097152.
            return Math.max((int) (this.totalBytes * 0.05d), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no broadcast is sent, and the returned flag reports the cancellation
            // to FileFetcher.
            if (!this.cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.example.app.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The request's extras go in first, so the URI and byte counts written after them
                // replace any extras with the same names.
                if (this.originalIntent != null) {
                    progressIntent.putExtras(this.originalIntent.getExtras());
                }
                progressIntent.putExtra("com.example.app.extra.FROM_URI", this.fromUri);
                progressIntent.putExtra("com.example.app.extra.PROGRESS_BYTES", progressBytes);
                progressIntent.putExtra("com.example.app.extra.TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progressIntent);
            }
            return this.cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so that a transfer still running on the worker thread sees the cancel
        // when the service is destroyed.
        this.cancelled = true;
        if (this.listener != null) {
            this.listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancels are handled here on the main thread because the worker thread is busy with
            // the running download and would reach a queued cancel only after it finished.
            if (action != null && action.equals("com.example.app.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.example.app.extra.TIMESTAMP", 0L);
                // A cancel request older than the current download is ignored
                boolean isCurrent = cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= this.timestamp;
                // A null FROM_URI cancels whatever is running; otherwise the URI must be
                // non-empty, equal sourceUri and pass the timestamp check. For example, with a
                // current timestamp of 500, a cancel stamped 400 is ignored, while one stamped 500
                // or 0 is acted on.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.sourceUri) && isCurrent)) {
                    this.cancelled = true;
                    if (this.listener != null) {
                        this.listener.cancelled = true;
                    }
                    broadcastCancelled(this.sourceUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, a cancel included, is still passed on, so IntentService queues it for
        // onHandleIntent, which lets a cancel go.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already acted on in onStartCommand, so the queued copy is dropped
        // here.
        if ("com.example.app.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // These are stored in fields before the download starts so that onStartCommand can match
        // cancel requests against this request.
        this.sourceUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.example.app.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.example.app.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is absent, overwrite defaults to true.
        boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", true);
        if (this.sourceUri == null || toPath == null) {
            broadcastError(this.sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(this.sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A null file means the fetch failed with an IOException and downloadFile has already sent
        // the ERROR broadcast, so nothing more is sent.
        if (!this.cancelled) {
            if (file != null) {
                String fromUri = this.sourceUri;
                String absolutePath = file.getAbsolutePath();
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.example.app.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                downloadedIntent.putExtra("com.example.app.extra.TO_PATH", absolutePath);
                this.broadcastManager.sendBroadcast(downloadedIntent);
                return;
            }
            return;
        }
        // This is reached whenever the cancelled flag is set, whether or not the fetch returned a
        // file.
        broadcastCancelled(this.sourceUri, intent);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        // For a directory target, the file name is guessed from the URI; if no name is found, an
        // IllegalArgumentException leaves this method.
        if (file.isDirectory()) {
            String guessFileName = URLUtil.guessFileName(fromUri, null, null);
            if (guessFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, guessFileName);
        }
        // With overwrite off, an existing file is returned untouched and no DOWNLOADING broadcast
        // is sent, yet onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }
        // A full-mode Wi-Fi lock keeps Wi-Fi active for the length of the transfer.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in the finally block
                // frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            try {
                String absolutePath = file.getAbsolutePath();
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadingIntent.putExtras(intent.getExtras());
                }
                downloadingIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.example.app.extra.TO_PATH", absolutePath);
                this.broadcastManager.sendBroadcast(downloadingIntent);
                // The listener is stored in the field before the fetch so that a cancel arriving
                // from the main thread during the fetch can reach it; the listener gets its own
                // copy of the request intent.
                this.listener = new DownloadListener(fromUri, new Intent(intent));
                FileFetcher.download(fromUri, file, acceptHeader, unacceptableMimeTypes, this.listener);
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
            }
        } finally {
            // This runs however the try block ends, so a held lock is released after success,
            // failure or any other exception.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.example.app.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // The request's extras are copied, as in the progress and completion broadcasts, and
            // FROM_URI is written afterwards.
            cancelledIntent.putExtras(intent);
        }
        cancelledIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        this.broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.app.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent);
        }
        errorIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(errorIntent);
    }
}
