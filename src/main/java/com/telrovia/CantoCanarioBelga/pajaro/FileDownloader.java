/*
 * Runs downloads one request at a time on the IntentService worker thread, and reports each one
 * through local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry the
 * request's extras plus the source URL. onStartCommand runs on the main thread, so it handles a
 * CANCEL as soon as it arrives: it sets the volatile cancel flags and records a cancel time for
 * the URL. onHandleIntent later skips CANCEL intents and drops queued requests whose recorded
 * cancel time is at or after their own timestamp. downloadFile resolves the destination, holds a
 * WiFi lock and passes a ProgressListener to Downloader; the listener's onProgress result carries
 * the cancel into the transfer.
 */
package com.telrovia.CantoCanarioBelga.pajaro;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    /**
     * URL and timestamp of the request onHandleIntent is handling now; onStartCommand reads them
     * on the main thread to decide whether a cancel targets it.
     */
    private volatile String url;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Set by a matching cancel or by onDestroy, and reset when each request starts; read after
     * downloadFile returns to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the current download, kept so that a cancel can also set its flag and stop the
     * transfer partway through.
     */
    volatile ProgressListener listener;
    /** The last cancel time of each URL, so that a download still waiting its turn is not fetched. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file, or null when url or toPath is null or an IOException occurs
     * (after ERROR is broadcast). An IllegalArgumentException from an unguessable file name is not
     * caught here and leaves the method.
     */
    private File downloadFile(final String url, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent extrasIntent) {
        File result = null;
        if ((url != null) && (toPath != null)) {
            WifiManager.WifiLock lock = null;
            try {
                File destination = new File(toPath);
                if (destination.isDirectory()) {
                    // If toPath is a directory then guess a file name to use inside it
                    final String destinationFilename = URLUtil.guessFileName(url, null, null);
                    if (destinationFilename == null) {
                        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                    }
                    destination = new File(destination, destinationFilename);
                }
                // With overwrite false and an existing file, that file is returned at once: no
                // lock is taken, no DOWNLOADING is sent and nothing is fetched.
                if (!overwrite && destination.exists()) {
                    result = destination;
                } else {
                    // Keep WiFi awake whilst downloading the file
                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                    if (lock != null) {
                        // Not reference counted, so the single release in the finally block frees
                        // the lock whatever was acquired.
                        lock.setReferenceCounted(false);
                        try {
                            lock.acquire();
                        } catch (UnsupportedOperationException ignored) {
                            ignored.printStackTrace();
                        }
                    }

                    // Download the file
                    {
                        // As well as the proposed url and the destination file name, also include any other properties that are inside the extras intent
                        // Notify that the action is downloading
                        final String destinationPath = destination.getAbsolutePath();
                        final Intent onDownloadingIntent = new Intent();
                        onDownloadingIntent.setAction("com.telrovia.CantoCanarioBelga.pajaro.FileDownloader.broadcast.DOWNLOADING");
                        onDownloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (extrasIntent != null) {
                            // The request's extras go in first, so the FROM_URI and TO_PATH put
                            // below replace any extras of the same name.
                            onDownloadingIntent.putExtras(extrasIntent.getExtras());
                        }
                        onDownloadingIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI", url);
                        onDownloadingIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TO_PATH", destinationPath);
                        broadcastManager.sendBroadcast(onDownloadingIntent);

                        // Setup the progress callback
                        listener = new ProgressListener(url, new Intent(extrasIntent));

                        // Download the file
                        Downloader.download(url, destination, acceptHeader, unacceptableMimeTypes, listener);
                    }

                    // Also set when the transfer was cancelled partway through; onHandleIntent
                    // checks the cancelled flag to tell the two cases apart.
                    result = destination;
                }
            } catch (IOException e) {
                e.printStackTrace();

                broadcastError(url, e.getMessage(), extrasIntent);
            } finally {
                // Runs on every path, including exceptions, so the WiFi lock is never left held
                // after a request.
                if (lock != null) {
                    if (lock.isHeld()) {
                        lock.release();
                    }
                }
            }
        }
        return result;
    }

    private void broadcastCancelled(final String fromUrl, final Intent extrasIntent) {
        final Intent onCancelledIntent = new Intent();
        onCancelledIntent.setAction("com.telrovia.CantoCanarioBelga.pajaro.FileDownloader.broadcast.CANCELLED");
        onCancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extrasIntent != null) {
            onCancelledIntent.putExtras(extrasIntent.getExtras());
        }
        onCancelledIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI", fromUrl);
        broadcastManager.sendBroadcast(onCancelledIntent);
    }

    /**
     * errorMessage may be null, because IOException.getMessage can return null.
     */
    private void broadcastError(final String fromUrl, final String errorMessage, final Intent extrasIntent) {
        final Intent onErrorIntent = new Intent();
        onErrorIntent.setAction("com.telrovia.CantoCanarioBelga.pajaro.FileDownloader.broadcast.ERROR");
        onErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extrasIntent != null) {
            onErrorIntent.putExtras(extrasIntent.getExtras());
        }
        onErrorIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI", fromUrl);
        onErrorIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(onErrorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, because every broadcast method relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets both flags, so a running transfer stops at its next progress callback.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was acted on in onStartCommand; here it would pass for a download without a path.
        if ("com.telrovia.CantoCanarioBelga.pajaro.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel of the download before this one does not carry over.
        cancelled = false;
        // Extract the parameters from the intent
        url = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI");
        // A timestamp of 0 means the request has no timestamp; onStartCommand then lets any cancel
        // for the same URL stop it.
        timestamp = intent.getLongExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean overwrite = intent.getBooleanExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.OVERWRITE", true);

        // Missing parameters give ERROR, with url possibly null. Otherwise a recorded cancel is
        // taken out of the map: with a cancel at 200 for URL U, a queued request for U stamped 150
        // is dropped (200 >= 150), while one stamped 250 is downloaded. The entry is removed in
        // both cases, so it affects only the next request for U.
        if ((url == null) || (toPath == null)) {
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
        } else if (cancelTimes.containsKey(url) && (cancelTimes.remove(url) >= timestamp)) {
            // Cancelled at or after it was asked for, while it waited
            broadcastCancelled(url, intent);
        } else {
            // Download the file specified by the url, at the path (or into the directory) specified
            final File file = downloadFile(url, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // The flag may have been set during the download by onStartCommand or onDestroy.
            if (cancelled) {
                broadcastCancelled(url, intent);
            } else {
                // Notify that the action has finished
                if (file != null) {
                    final String fromUrl = url;
                    final String path = file.getAbsolutePath();
                    // As well as the proposed url and the destination file name, also include any other properties that are inside the extras intent
                    final Intent onDownloadedIntent = new Intent();
                    onDownloadedIntent.setAction("com.telrovia.CantoCanarioBelga.pajaro.FileDownloader.broadcast.DOWNLOADED");
                    onDownloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        onDownloadedIntent.putExtras(intent.getExtras());
                    }
                    onDownloadedIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI", fromUrl);
                    onDownloadedIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(onDownloadedIntent);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A CANCEL is acted on here, not queued, so it can interrupt the running download; the
            // intent still goes to super and reaches onHandleIntent, which ignores it.
            if ((action != null) && action.equals("com.telrovia.CantoCanarioBelga.pajaro.FileDownloader.action.CANCEL")) {
                String fromUrl = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TIMESTAMP", 0);
                // Recorded so that queued requests for this URL can be dropped later, even if it
                // is not the one running now.
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    cancelTimes.put(fromUrl, cancelTimestamp);
                }
                // Example: a running request stamped 100 and a cancel stamped 90 gives false, so
                // the older cancel does not stop the newer download; 0 on either side gives true.
                boolean timestampOK = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // && binds tighter than ||, so a null URL cancels whatever is running regardless
                // of timestamp, and an empty URL cancels nothing.
                if ((fromUrl == null) ||
                        ((fromUrl.length() > 0) && fromUrl.equals(url)) &&
                                timestampOK) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(url, intent);
                }
            }
        }

        // super queues the intent for onHandleIntent and supplies the start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback for a single download: it sends PROGRESS with that download's URL and extras, and
     * returns its cancel flag, which is set from the main thread.
     */
    final class ProgressListener implements Downloader.ProgressCallback {

        private String fromUri;
        private Intent intent;
        volatile boolean cancelled;
        /**
         * Stays 0 until Downloader calls setTotalBytes.
         */
        private long totalBytes;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public int getChunkSize() {
            // Calculate the chunk size to be 5% of the file (with a minimum size of 2MB)
            return Math.max((int) (totalBytes * .05d), 2 * 1024 * 1024);
        }

        @Override
        public boolean onProgress(long progressBytes) {
            // After a cancel no further PROGRESS is sent, and the true result is passed back to
            // Downloader.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.telrovia.CantoCanarioBelga.pajaro.FileDownloader.broadcast.PROGRESS");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.PROGRESS_BYTES", progressBytes);
        localIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(localIntent);
    }
}
