/*
 * Downloads a URL to a file and reports each stage through local broadcasts. IntentService queues
 * download intents and runs them one by one in onHandleIntent on its worker thread. downloadFile
 * resolves the target file and streams it through DownloadUtils, while a DownloadListener
 * broadcasts progress. Cancel intents are checked in onStartCommand on the main thread, so they
 * take effect during a running download. The volatile fields currentUri, timestamp and
 * cancelRequested, plus the listener's cancelled flag, are the state the two threads share.
 */
package melody.ragas.yesudas.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel uses EXTRA_FROM_URI and EXTRA_TIMESTAMP to select which download it applies to.
     */
    public static final String ACTION_CANCEL = "melody.ragas.yesudas.songs.FileDownloader.action.CANCEL";
    public static final String EXTRA_TIMESTAMP = "melody.ragas.yesudas.songs.extra.TIMESTAMP";
    public static final String EXTRA_FROM_URI = "melody.ragas.yesudas.songs.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "melody.ragas.yesudas.songs.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "melody.ragas.yesudas.songs.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "melody.ragas.yesudas.songs.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "melody.ragas.yesudas.songs.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "melody.ragas.yesudas.songs.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "melody.ragas.yesudas.songs.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "melody.ragas.yesudas.songs.extra.OVERWRITE";

    public static final String BROADCAST_DOWNLOADING = "melody.ragas.yesudas.songs.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "melody.ragas.yesudas.songs.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "melody.ragas.yesudas.songs.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "melody.ragas.yesudas.songs.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "melody.ragas.yesudas.songs.FileDownloader.broadcast.CANCELLED";

    /**
     * Set in onCreate, before any intent arrives, and used for every broadcast.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Stamp of the running download, 0 when the request gave none.
     */
    private volatile long timestamp = 0;
    /**
     * URI of the running or last download; a cancel that names a URI must match it.
     */
    private volatile String currentUri;
    /**
     * Set by a matching cancel or by onDestroy; read after downloadFile returns, to pick the
     * cancelled broadcast over the downloaded one.
     */
    private volatile boolean cancelRequested;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel or a download stamped 0 always passes; otherwise the cancel must be no
                // older. Example: with the download stamped 1000, a cancel stamped 900 is ignored,
                // and one stamped 1000 or 1200 cancels.
                boolean timestampOk =
                        ((timestamp == 0) || (this.timestamp == 0) || !(timestamp < this.timestamp));
                // A cancel without EXTRA_FROM_URI stops whatever is running; one with an empty URI
                // never matches.
                if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(currentUri) && timestampOk)) {
                    cancelRequested = true;
                    // Flagging the listener makes its next reportProgress return true, which is
                    // how the copy under way learns of the cancel.
                    if (listener != null) listener.cancelled = true;
                    broadcastCancelled(currentUri, intent);
                    stopSelf();
                }
            }
        }

        // A cancel intent is still queued, matched or not.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service stops a running copy through the same flags a cancel sets.
        cancelRequested = true;
        if (listener != null) listener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel is acted on in onStartCommand; here it only ends its start id.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Recorded before the download starts so onStartCommand can match cancels against it.
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without EXTRA_OVERWRITE, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ((currentUri == null) || (path == null)) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File out = downloadFile(currentUri, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancel wins over the result: even a file that finished copying is reported as
            // cancelled.
            if (cancelRequested) {
                broadcastCancelled(currentUri, intent);
            } else if (out != null) {
                // Only a non-null file gets here; when downloadFile returns null, it has already
                // broadcast the error.
                broadcastDownloaded(currentUri, out.getAbsolutePath(), intent);
            }
        }
    }

    // Returns the target file, or null if the download failed.
    private File downloadFile(String fromUri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File out = null;
        if ((fromUri != null) && (path != null)) {
            out = new File(path);
            if (out.isDirectory()) {
                // A directory target gets the file name URLUtil guesses from the URL. The
                // exception below is unchecked and is not caught, so it escapes onHandleIntent.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                out = new File(out, filename);
            }

            // With overwrite off and the file present, nothing is fetched and the existing file is
            // returned, so onHandleIntent reports it as downloaded.
            if (overwrite || !out.exists()) {
                WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // The lock is not reference counted, so the single release in finally
                        // frees it. If acquire fails, the failure is logged and the download goes
                        // on without the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    // The DOWNLOADING broadcast carries the resolved path, which differs from
                    // EXTRA_TO_PATH when that named a directory.
                    final String toPath = out.getAbsolutePath();
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_DOWNLOADING);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(intent);

                    // Each download gets a new listener, kept in the field so a cancel or
                    // onDestroy can flag it.
                    listener = new DownloadListener(fromUri, new Intent(originalIntent));
                    HttpURLConnection connection = DownloadUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        // FileNotFoundException is an IOException, so a rejected content type ends
                        // in the catch below as an error broadcast.
                        if (unacceptableMimeTypes != null && DownloadUtils.isContentTypeUnacceptable(connection, unacceptableMimeTypes)) {
                            connection.disconnect();
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        DownloadUtils.copyToFile(connection, out, listener);
                    }
                } catch (IOException e) {
                    // The error is reported with the exception's message, and the file is dropped
                    // from the result.
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                    out = null;
                } finally {
                    // isHeld covers the case where acquire failed.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return out;
    }

    DownloadListener listener;

    /**
     * Links DownloadUtils.copyToFile to the progress broadcasts and hands the cancel flag back to
     * it.
     */
    final class DownloadListener implements DownloadUtils.DownloadProgressListener {
        private String fromUri;
        private Intent originalIntent;
        /**
         * 0 until setTotalBytes is called, and sent as the total in progress broadcasts meanwhile.
         */
        private long totalBytes;
        /**
         * Written on the main thread by a cancel or onDestroy, and read on the worker thread.
         */
        volatile boolean cancelled;

        DownloadListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean reportProgress(long bytesCopied) {
            if (!cancelled) {
                broadcastProgress(fromUri, bytesCopied, totalBytes, originalIntent);
            }
            // Once cancelled, no more progress is broadcast and true is returned.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        // 5% of the total size, but at least 2 MB.
        @Override
        public final int getChunkSize() {
            // Example: a 100 MB total gives 5 MB chunks; 10 MB gives 0.5 MB, raised to 2 MB; an
            // unknown total of 0 gives 2 MB.
            return Math.max((int) (totalBytes * 0.05),
                    2 * 1024 * 1024);
        }
    }

    private void broadcastProgress(String fromUri, long bytesCopied, long totalBytes, Intent intent) {
        Intent progress = new Intent();
        progress.setAction(BROADCAST_PROGRESS);
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // The request extras go in first, so the explicit extras below replace any with the same
        // key.
        if (intent != null) progress.putExtras(intent.getExtras());
        progress.putExtra(EXTRA_FROM_URI, fromUri);
        progress.putExtra(EXTRA_PROGRESS_BYTES, bytesCopied);
        progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(progress);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent downloaded = new Intent();
        downloaded.setAction(BROADCAST_DOWNLOADED);
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) downloaded.putExtras(intent.getExtras());
        downloaded.putExtra(EXTRA_FROM_URI, fromUri);
        downloaded.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloaded);
    }

    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) error.putExtras(intent);
        error.putExtra(EXTRA_FROM_URI, fromUri);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(error);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent cancelled = new Intent();
        cancelled.setAction(BROADCAST_CANCELLED);
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) cancelled.putExtras(intent);
        cancelled.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelled);
    }
}
