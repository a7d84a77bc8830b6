/*
 * Runs HTTP downloads one at a time on an IntentService worker thread and reports each stage
 * through local broadcasts: DOWNLOADING, PROGRESS from the listener, then DOWNLOADED, ERROR or
 * CANCELLED. onHandleIntent reads the request extras into the volatile url and timestamp fields
 * and calls downloadFile, which holds a Wi-Fi lock around HttpDownloader.download. Cancel requests
 * are matched against those fields on the main thread in onStartCommand, which flags both the
 * service and the current DownloadProgressListener, whose onProgress then returns true. onCreate
 * must set broadcastManager before any broadcast can go out.
 */
package com.elnomex.snoring.sounds.effects;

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

public class FileDownloader extends IntentService
{
    /**
     * Set in onCreate; local broadcasts reach only receivers in this app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Holds the listener of the running download, or of the last one after it ends, since nothing
     * resets it.
     */
    DownloadProgressListener progressListener;
    /**
     * Written by the worker thread and read on the main thread by onStartCommand, hence volatile.
     */
    private volatile String downloadUrl;
    private volatile long timestamp;
    private volatile boolean cancelled;

    /**
     * Every broadcast carries the request's extras plus FROM_URI, so receivers can tell which
     * request it is about.
     */
    public static final String BROADCAST_PROGRESS = "com.elnomex.snoring.sounds.effects.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.elnomex.snoring.sounds.effects.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.elnomex.snoring.sounds.effects.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.elnomex.snoring.sounds.effects.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.elnomex.snoring.sounds.effects.FileDownloader.broadcast.DOWNLOADING";
    private static final String action_CANCEL = "com.elnomex.snoring.sounds.effects.FileDownloader.action.CANCEL";
    private static final String extra_FROM_URI = "com.elnomex.snoring.sounds.effects.extra.FROM_URI";
    private static final String extra_TO_PATH = "com.elnomex.snoring.sounds.effects.extra.TO_PATH";
    private static final String extra_ACCEPT_HEADER = "com.elnomex.snoring.sounds.effects.extra.ACCEPT_HEADER";
    private static final String extra_UNACCEPTABLE_MIME_TYPES = "com.elnomex.snoring.sounds.effects.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String extra_OVERWRITE = "com.elnomex.snoring.sounds.effects.extra.OVERWRITE";
    private static final String extra_TIMESTAMP = "com.elnomex.snoring.sounds.effects.extra.TIMESTAMP";
    /**
     * Read by receivers: TOTAL_BYTES and PROGRESS_BYTES come with PROGRESS, ERROR_MESSAGE with
     * ERROR.
     */
    public static final String extra_TOTAL_BYTES = "com.elnomex.snoring.sounds.effects.extra.TOTAL_BYTES";
    public static final String extra_PROGRESS_BYTES = "com.elnomex.snoring.sounds.effects.extra.PROGRESS_BYTES";
    public static final String extra_ERROR_MESSAGE = "com.elnomex.snoring.sounds.effects.extra.ERROR_MESSAGE";

    public FileDownloader()
    {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when it already exists and overwrite is false, and
     * null on a null argument or an IOException, after ERROR is sent. An IllegalArgumentException
     * for an unguessable name is not caught here. Example: toPath "/sdcard/Sounds" is a directory
     * and fromUri ends in "snore.mp3", so the file becomes "/sdcard/Sounds/snore.mp3".
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
    {
        if(fromUri == null || toPath == null) return null;
        File file = new File(toPath);
        if(file.isDirectory())
        {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if(fileName == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, fileName);
        }
        // An existing file is returned without DOWNLOADING being sent, and onHandleIntent still
        // reports it as DOWNLOADED.
        if(!overwrite && file.exists()) return file;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try
        {
            if(wifiLock != null)
            {
                // Not reference counted, so the single release in finally frees the lock however
                // many acquires happened.
                wifiLock.setReferenceCounted(false);
                // A failed acquire does not stop the download; the lock is then not held and
                // finally skips the release.
                try { wifiLock.acquire(); } catch (UnsupportedOperationException e) { e.printStackTrace(); }
            }
            // The resolved path, with any guessed name appended, is what DOWNLOADING reports.
            toPath = file.getAbsolutePath();
            // Kept in a field so that a cancel request or onDestroy can flag this listener while
            // the download runs. It is made before DOWNLOADING goes out, so that a cancel sent
            // once DOWNLOADING is seen finds it.
            progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADING);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The request extras go in first, so the FROM_URI and TO_PATH put below replace any
            // values under the same keys.
            if(intent != null) broadcast.putExtras(intent.getExtras());
            broadcast.putExtra(extra_FROM_URI, fromUri);
            broadcast.putExtra(extra_TO_PATH, toPath);
            broadcastManager.sendBroadcast(broadcast);
            // Blocks the worker thread for the whole transfer; only IOException is caught below,
            // other exceptions leave this method.
            HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            // The exception message may be null, and then ERROR carries a null message.
            broadcastError(fromUri, e.getMessage(), intent);
        }
        finally
        {
            // Runs on every exit, so the lock is not left held after a failure.
            if(wifiLock != null && wifiLock.isHeld())
            {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Callers pass the service's current downloadUrl, so CANCELLED names the download that was
     * stopped, with the extras of the cancel intent.
     */
    private void broadcastCancelled(String url, Intent intent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) broadcast.putExtras(intent.getExtras());
        broadcast.putExtra(extra_FROM_URI, url);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String url, String errorMessage, Intent intent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) broadcast.putExtras(intent.getExtras());
        broadcast.putExtra(extra_FROM_URI, url);
        broadcast.putExtra(extra_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Flags a download that is still running so it can stop and send no DOWNLOADED after the
        // service goes away.
        cancelled = true;
        if(progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Cancel intents were already acted on in onStartCommand; without this they would be read
        // as download requests with no URL and produce an ERROR.
        if(action_CANCEL.equals(intent.getAction())) return;
        // Each request starts uncancelled; a cancel request stops only the download it matches.
        cancelled = false;
        downloadUrl = intent.getStringExtra(extra_FROM_URI);
        // A missing timestamp reads as 0, which turns off the age check in onStartCommand.
        timestamp = intent.getLongExtra(extra_TIMESTAMP, 0);
        String path = intent.getStringExtra(extra_TO_PATH);
        String acceptHeader = intent.getStringExtra(extra_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(extra_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(extra_OVERWRITE, true);
        if(downloadUrl == null || path == null)
        {
            // The ERROR broadcast may carry a null FROM_URI here.
            broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(downloadUrl, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancelled download never reports success even if the file came back, and the cancel
        // request has already broadcast its cancellation.
        if(!cancelled && file != null)
        {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if(intent != null) broadcast.putExtras(intent.getExtras());
            broadcast.putExtra(extra_FROM_URI, downloadUrl);
            broadcast.putExtra(extra_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if(action != null && action.equals(action_CANCEL))
            {
                // A null URL cancels whatever is running; an empty URL cancels nothing.
                String url = intent.getStringExtra(extra_FROM_URI);
                long ts = intent.getLongExtra(extra_TIMESTAMP, 0);
                // A cancel request older than the current download is ignored
                boolean validTimestamp = !(ts != 0 && this.timestamp != 0 && ts < this.timestamp);
                // Example: a cancel with ts 100 while the current download has timestamp 200 is
                // ignored; with ts 0, or a current timestamp of 0, only the URL must match.
                if(url == null || (url.length() > 0 && url.equals(this.downloadUrl) && validTimestamp))
                {
                    cancelled = true;
                    if(progressListener != null) progressListener.cancelled = true;
                    // CANCELLED goes out here on the main thread even if the worker has just
                    // finished, and the flag then keeps DOWNLOADED from being sent.
                    broadcastCancelled(this.downloadUrl, intent);
                }
            }
        }
        // Every intent, cancel included, is still passed to the queue, so the service stops only
        // after its last request and the downloads queued behind a cancelled one still run; the
        // worker skips a cancel request.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One instance per download, called from the worker thread by HttpDownloader; its cancelled
     * flag is the only link back from onStartCommand and onDestroy.
     */
    final class DownloadProgressListener implements HttpDownloader.ProgressListener
    {
        /**
         * Stays 0 until setTotalBytes is called.
         */
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;
        // Set on the main thread while the worker downloads.
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent requestIntent)
        {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        // Bytes between progress reports: 5% of the total, at least 2 MiB
        @Override
        public final int getProgressInterval()
        {
            // Example: 100,000,000 bytes gives a 5,000,000-byte interval; 10,000,000 bytes gives
            // 500,000, so 2,097,152 is used, as it is when the total is still 0. The int cast
            // saturates at Integer.MAX_VALUE for very large totals.
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            // Once cancelled, no more PROGRESS broadcasts are sent.
            if(!cancelled)
            {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PROGRESS);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if(requestIntent != null) broadcast.putExtras(requestIntent.getExtras());
                broadcast.putExtra(extra_FROM_URI, fromUri);
                broadcast.putExtra(extra_PROGRESS_BYTES, progressBytes);
                broadcast.putExtra(extra_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            // True tells HttpDownloader that this download has been cancelled.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }
}
