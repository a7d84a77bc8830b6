/*
 * Keeps an in-memory map of audio cache entries keyed by source URI, drives downloads and
 * cache-file loads and saves by starting helper services, and reports every outcome as a local
 * broadcast. Requests arrive either as onStartCommand actions or as direct calls through the
 * binder. download, delete, load and saveCache start FileDownloader, AudioCacheLoader,
 * AudioCacheSaver or AudioCacheUpdater, and their result broadcasts come back to the four inner
 * receivers registered in onCreate. Those receivers update currentMap, the static registry of
 * named maps, the pending-download set and the foreground count. Unsaved work is detected by
 * comparing lastActivityTime with lastSaveTime, and a save happens when the foreground count
 * returns to zero and in onDestroy.
 */
package com.elnomex.snoring.sounds.effects;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Registry of named maps shared by every instance in the process; it is created lazily by
     * registerCache, so getCache returns null before the first registration.
     */
    private static Map<String, AudioCacheMap> caches = null;
    /**
     * Name of the cache file that currentMap belongs to. It is empty until switchCache runs, is
     * the fallback name for the SAVE_CACHE and LOAD_CACHE actions, and is compared with a
     * download's cache tag to decide whether that download is serving this cache.
     */
    String currentName = "";
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save in flight; saveCache refuses a second save of the same name until a SAVED,
     * CANCELLED or ERROR result for it resets this to empty. onCreate and onDestroy also reset it.
     */
    private String pendingSaveName;
    /**
     * Name of the load in flight; load ignores a repeat request for the same name until a loader
     * result for it resets this to empty.
     */
    private String loadingFileName;
    /**
     * Name of a load to start once the running save finishes; the saver receiver starts it and
     * then empties it.
     */
    private String queuedLoadName = "";
    /**
     * Stamped on every status change and on each load or merge; it only counts as unsaved while it
     * is later than lastSaveTime.
     */
    private long lastActivityTime;
    private long lastSaveTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Source URIs of downloads this service is waiting on. It is null rather than empty when
     * nothing is pending, which is why isPendingDownload checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of startForegroundNotification calls not yet matched by releaseForeground.
     */
    private int foregroundCount;
    /**
     * When set, receives each status change after the local STATUS_CHANGE broadcast has been sent.
     */
    private CacheStatusListener.StatusCallback externalCallback;
    /**
     * Given to every map this service adopts; it turns a file-deletion result into a DELETED
     * broadcast or into an ERROR broadcast carrying a localized message.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            } else {
                AudioCacheService.this.broadcastError(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * deleteListener is already initialized at this point because it is declared above, but
     * statusCallback, declared below, is still null; onCreate attaches it afterwards.
     */
    AudioCacheMap currentMap = new AudioCacheMap(getCacheSize(), deleteListener);
    /**
     * Every status change stamps lastActivityTime, so any change marks the cache as unsaved. It
     * then sends STATUS_CHANGE with the status name and the file, and forwards the change to
     * externalCallback if one is set.
     */
    private CacheStatusListener.StatusCallback statusCallback = new CacheStatusListener.StatusCallback() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.elnomex.snoring.sounds.effects.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elnomex.snoring.sounds.effects.extra.STATUS", status.name());
            intent.putExtra("com.elnomex.snoring.sounds.effects.extra.FILE", fileName);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalCallback != null) {
                AudioCacheService.this.externalCallback.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * The same value, 1024, is passed to every AudioCacheMap this service creates.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * Each call adds one to the count; releaseForeground undoes one. Every call reuses the same
     * notification id, so repeated calls replace a single notification rather than adding new
     * ones.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Does nothing unless the cache file name, key and path are all non-empty. The parent intent's
     * extras are copied first, so the three explicit extras set below override any same-named
     * ones, while AUTOPLAY and AUTOPLAY_INTENT carry over for AudioCacheUpdaterReceiver to read
     * back.
     */
    private void requestCacheUpdate(String cacheFileName, String key, String path, Intent parentIntent) {
        if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.elnomex.snoring.sounds.effects.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (parentIntent != null) {
                intent.putExtras(parentIntent.getExtras());
            }
            intent.putExtra("com.elnomex.snoring.sounds.effects.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            intent.putExtra("com.elnomex.snoring.sounds.effects.extra.KEY", key);
            intent.putExtra("com.elnomex.snoring.sounds.effects.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * An empty or null name is ignored; a null map removes the name, so passing null unregisters a
     * cache.
     */
    public static void registerCache(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(name, map);
                } else {
                    caches.remove(name);
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound under the key "notfound_" plus the name. fromUri must
     * not be null; an empty value returns false without opening preferences.
     */
    static boolean isMarkedNotFound(Context context, String fromUri) {
        if (fromUri.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fromUri, false);
            }
        }
        return false;
    }

    /**
     * The map is registered under the name before the saver starts, so getCache(name) returns that
     * map. The guard only blocks a repeat of the name already pending; saving a different name
     * replaces pendingSaveName.
     */
    private void saveCache(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0 && map != null && !name.equals(pendingSaveName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(name, map);
            intent.putExtra("com.elnomex.snoring.sounds.effects.extra.FILENAME", name);
            pendingSaveName = name;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for an empty name, before any registration, or for an unknown name.
     */
    public static AudioCacheMap getCache(String name) {
        if (name != null && name.length() > 0 && caches != null) {
            return caches.get(name);
        }
        return null;
    }

    /**
     * Stores true under "notfound_" plus the name; apply writes it asynchronously, and an empty or
     * null name is skipped.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    // Takes over the loaded cache as the current one, merging the current entries into it,
    // then deletes its file and forgets its name.
    private boolean mergeAndDelete(String name) {
        // A name equal to currentName is refused, so the map under the current name is never
        // merged into itself and then deleted.
        if (name != null && name.length() > 0 && !name.equals(currentName)) {
            AudioCacheMap other = getCache(name);
            if (other != null) {
                // Rebinds the adopted map's listeners so its deletions and status changes report
                // through this service.
                other.deleteListener = deleteListener;
                other.statusCallback = statusCallback;
                // If the loaded map already is currentMap there is nothing to merge.
                if (other != currentMap && currentMap != null) {
                    other.mergeFrom(currentMap);
                }
                currentMap = other;
                // After this, the merged map is reachable as getCache(currentName), while its
                // entry under the loaded name is removed below.
                registerCache(currentName, currentMap);
                File file = getFileStreamPath(name);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The cache file is deleted in the background, and the result is not used.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Listener() {
                        @Override
                        public final void onComplete(boolean success) {
                        }
                    });
                    deleteTask.execute(path);
                }
                // Sets the not-found flag for the merged name, so isMarkedNotFound(name) then
                // returns true.
                markNotFound(this, name);
                if (name != null && name.length() > 0 && caches != null) {
                    caches.remove(name);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Built once and reused, so progress updates rewrite the same notification. It posts to the
     * "audio_cache" channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the set to null once it is empty, keeping the null-means-none rule that
     * isPendingDownload relies on.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Listeners receive the source URI and the local path of the file removed.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elnomex.snoring.sounds.effects.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnomex.snoring.sounds.effects.extra.FROM_URI", fromUri);
        intent.putExtra("com.elnomex.snoring.sounds.effects.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The count is clamped at zero so extra releases cannot drive it negative. At zero, unsaved
     * changes are saved and the foreground notification is removed.
     */
    private void releaseForeground() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/'; a backslash is searched only when there is no '/'. For
     * example, "/data/audio/a.mp3" gives "a.mp3", "x\\b.mp3" gives "b.mp3", a name without
     * separators is returned as is, and null gives "".
     */
    private static String baseName(String toPath) {
        if (toPath == null) {
            return "";
        }
        int slash = toPath.lastIndexOf('/');
        if (slash < 0) {
            slash = toPath.lastIndexOf('\\');
        }
        if (slash >= 0) {
            return toPath.substring(slash + 1);
        }
        return toPath;
    }

    /**
     * ArraySet ignores duplicates, so a URI reported twice is still removed by a single
     * removePendingDownload.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elnomex.snoring.sounds.effects.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnomex.snoring.sounds.effects.extra.FROM_URI", fromUri);
        intent.putExtra("com.elnomex.snoring.sounds.effects.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once a cache file's map has been adopted or registered after loading.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elnomex.snoring.sounds.effects.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnomex.snoring.sounds.effects.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under currentName only when activity is newer than the last save;
     * saveCache skips the call while currentName is still empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentName, currentMap);
        }
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elnomex.snoring.sounds.effects.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnomex.snoring.sounds.effects.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * For example, lastActivityTime 5000 and lastSaveTime 4000 give true. A SAVED result sets
     * lastSaveTime to the current time, and the result stays false until the next status change.
     */
    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Unlike broadcastError, this carries an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.elnomex.snoring.sounds.effects.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnomex.snoring.sounds.effects.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that no download was started because the file is already present at toPath.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(
                "com.elnomex.snoring.sounds.effects.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnomex.snoring.sounds.effects.extra.FROM_URI", fromUri);
        intent.putExtra("com.elnomex.snoring.sounds.effects.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Saves the current map under the given name, which need not be currentName.
     */
    final void save(String name) {
        saveCache(name, currentMap);
    }

    /**
     * Like the three setters below, this forwards to currentMap and does nothing once onDestroy
     * has set it to null.
     */
    public final void setSize(String name, int byteSize) {
        if (currentMap != null) {
            currentMap.setSize(name, byteSize);
        }
    }

    public final void setState(String name, CacheItem.Status state) {
        if (currentMap != null) {
            currentMap.setState(name, state);
        }
    }

    public final void setCached(String name, boolean cached) {
        if (currentMap != null) {
            currentMap.setCached(name, cached);
        }
    }

    public final void setSizeAndState(String name, int byteSize, CacheItem.Status state) {
        if (currentMap != null) {
            currentMap.setSizeAndState(name, byteSize, state);
        }
    }

    final void broadcastError(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elnomex.snoring.sounds.effects.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnomex.snoring.sounds.effects.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elnomex.snoring.sounds.effects.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no registered map under the name, a fresh empty map is registered and an asynchronous
     * load is started; the loader's LOADED result calls this method again and adopts whatever map
     * is then registered. With a registered map, it is adopted and, if userInitiated, the old
     * current entries are merged into it. currentName is updated last in both cases.
     */
    final void switchCache(String fileName, boolean userInitiated) {
        AudioCacheMap newMap = getCache(fileName);
        if (newMap == null) {
            currentMap = new AudioCacheMap(getCacheSize(), deleteListener);
            currentMap.statusCallback = statusCallback;
            registerCache(fileName, currentMap);
            load(fileName);
        } else {
            newMap.deleteListener = deleteListener;
            newMap.statusCallback = statusCallback;
            if (userInitiated && currentMap != null && newMap != currentMap) {
                newMap.mergeFrom(currentMap);
            }
            currentMap = newMap;
        }
        currentName = fileName;
    }

    /**
     * A URI already pending returns true without raising the foreground count. Every other path
     * raises it here: the already-cached path and the failure path release it at once, and a
     * started download holds it until a downloader or updater result releases it. The method
     * returns false for a null map, an empty URI or no network.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent completionIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // overwrite only skips this check; the downloader is always told not to overwrite.
            if (!overwrite && currentMap.isCached(fromUri)) {
                String path = currentMap.getPath(fromUri);
                // A cached entry whose file has disappeared falls through and is downloaded again.
                if (new File(path).exists()) {
                    currentMap.setState(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    // Nothing is downloaded, so the foreground raised above is released at once.
                    releaseForeground();
                    return true;
                }
            }
            if (NetworkStatus.isAvailable()) {
                currentMap.setState(fromUri, CacheItem.Status.QUEUED);
                // Makes sure the target directory exists before a path inside it is created; the
                // result of mkdirs is not checked.
                new File(currentMap.getDirectory()).mkdirs();
                String toPath = currentMap.createPath(fromUri);
                currentMap.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.elnomex.snoring.sounds.effects.extra.FROM_URI", fromUri);
                intent.putExtra("com.elnomex.snoring.sounds.effects.extra.TO_PATH", currentMap.getPath(fromUri));
                intent.putExtra("com.elnomex.snoring.sounds.effects.extra.ACCEPT_HEADER",
                        "audio/*");
                intent.putExtra("com.elnomex.snoring.sounds.effects.extra.AUTOPLAY", autoplay);
                // This tag lets FileDownloaderReceiver tell whether a result belongs to the
                // current cache or to a cache file it must update separately.
                intent.putExtra("com.elnomex.snoring.sounds.effects.extra.AUDIO_CACHE_FILENAME",
                        currentName);
                intent.putExtra("com.elnomex.snoring.sounds.effects.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (completionIntent != null) {
                    intent.putExtra("com.elnomex.snoring.sounds.effects.extra.AUTOPLAY_INTENT",
                            completionIntent);
                }
                intent.putExtra("com.elnomex.snoring.sounds.effects.extra.OVERWRITE", false);
                // Responses typed as text/html are listed as unacceptable for the downloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.elnomex.snoring.sounds.effects.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                startService(intent);
                // Recorded as pending so a second request for the same URI returns early and so
                // result receivers know to release the foreground.
                addPendingDownload(fromUri);
                return true;
            }
        }
        releaseForeground();
        return false;
    }

    /**
     * The path of a cached file, by its file name, in the folder of downloaded audio.
     */
    public final String getCacheFilePath(String fileName) {
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * The position to resume a track at is kept in its cache item.
     */
    public final void setResumePosition(String fromUri, int millis) {
        // A null URI is ignored, as is any call after onDestroy.
        if (currentMap != null && fromUri != null) {
            currentMap.setResumePosition(fromUri, millis);
        }
    }

    /**
     * Returns an empty string once currentMap is null.
     */
    public final String getDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    /**
     * A repeat request for the name already loading is ignored until a loader result clears
     * loadingFileName. Starting the load also consumes a queued load of the same name.
     */
    final void load(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elnomex.snoring.sounds.effects.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedLoadName)) {
                queuedLoadName = "";
            }
        }
    }

    /**
     * Downloads without overwriting, autoplay or a completion intent.
     */
    public final boolean startDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Requires a cached entry and available network. It returns true even when the stored path is
     * empty or the deletion is still running; the asynchronous outcome arrives as a DELETED or
     * ERROR broadcast. When the file is already gone, the entry is simply marked uncached, with no
     * broadcast.
     */
    public final boolean delete(String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0 && NetworkStatus.isAvailable()
                && currentMap.isCached(fromUri)) {
            String path = currentMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.Listener() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                AudioCacheService.this.currentMap.setCached(fromUri, false);
                                AudioCacheService.this.currentMap.setState(fromUri, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, path);
                                return;
                            }
                            AudioCacheService.this.broadcastError(fromUri,
                                    AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    currentMap.setCached(fromUri, false);
                    currentMap.setState(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when no map is present.
     */
    public final CacheItem getItem(String name) {
        if (currentMap != null) {
            return currentMap.getItem(name);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String name) {
        if (currentMap != null) {
            return currentMap.contains(name);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (currentMap != null) {
            return currentMap.isCached(fromUri);
        }
        return false;
    }

    public final String getPath(String name) {
        if (currentMap != null) {
            return currentMap.getPath(name);
        }
        return "";
    }

    public final String getFileName(String name) {
        if (currentMap != null) {
            return currentMap.getFileName(name);
        }
        return "";
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created first, because statusCallback, deleteListener and every receiver send through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkStatus.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the channel id must match the one used
        // by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY map with a fresh one before the callback is
        // attached.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getCacheSize(), deleteListener);
        }
        // Attached here because statusCallback was still null when the field initializer built
        // currentMap.
        currentMap.statusCallback = statusCallback;
        // Each receiver is created and registered only once, and unregistered in onDestroy; its
        // guard name is reset to empty here so the first load or save is not refused.
        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter(
                    "com.elnomex.snoring.sounds.effects.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.elnomex.snoring.sounds.effects.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.elnomex.snoring.sounds.effects.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.elnomex.snoring.sounds.effects.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.elnomex.snoring.sounds.effects.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter(
                    "com.elnomex.snoring.sounds.effects.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.elnomex.snoring.sounds.effects.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.elnomex.snoring.sounds.effects.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter(
                    "com.elnomex.snoring.sounds.effects.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.elnomex.snoring.sounds.effects.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.elnomex.snoring.sounds.effects.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.elnomex.snoring.sounds.effects.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter(
                    "com.elnomex.snoring.sounds.effects.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.elnomex.snoring.sounds.effects.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.elnomex.snoring.sounds.effects.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no result arriving later can touch a map that is about
        // to be detached.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Any save started here runs after the saver receiver is gone, so its SAVED result no
        // longer updates this instance.
        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusCallback = null;
            currentMap.deleteListener = null;
        }
        // With the map null, the getters and setters fall back to their empty defaults.
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action. START_NOT_STICKY below means the system does
        // not restart the service with a null intent after killing it.
        String action = intent.getAction();
        String fileName;
        if (action.equals("com.elnomex.snoring.sounds.effects.AudioCache.action.START")) {
            // No-op
        } else if (action.equals(
                "com.elnomex.snoring.sounds.effects.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.elnomex.snoring.sounds.effects.extra.FILENAME");
            // A missing or empty name falls back to currentName; if both are empty, saveCache
            // ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentName != null && currentName.length() > 0) {
                fileName = currentName;
            }
            // With ONLY_IF_CHANGED set, the save happens only when there is activity newer than
            // the last save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.elnomex.snoring.sounds.effects.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                save(fileName);
            }
        } else if (action.equals(
                "com.elnomex.snoring.sounds.effects.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.elnomex.snoring.sounds.effects.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentName != null
                    && currentName.length() > 0) {
                fileName = currentName;
            }
            load(fileName);
        } else if (action.equals("com.elnomex.snoring.sounds.effects.AudioCache.action.SET_ITEM")) {
            // No-op
        } else if (action.equals(
                "com.elnomex.snoring.sounds.effects.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra(
                    "com.elnomex.snoring.sounds.effects.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.elnomex.snoring.sounds.effects.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.elnomex.snoring.sounds.effects.extra.AUTOPLAY", false);
            PendingIntent completionIntent = intent.getParcelableExtra(
                    "com.elnomex.snoring.sounds.effects.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; callers learn the outcome from the broadcasts.
            download(fromUri, overwrite, autoplay, completionIntent);
        } else if (action.equals(
                "com.elnomex.snoring.sounds.effects.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra(
                    "com.elnomex.snoring.sounds.effects.extra.FROM_URI");
            delete(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later clients instead of onBind.
        return true;
    }

    /**
     * Turns AudioCacheLoader results into state changes. A merge load is folded into the current
     * cache; a load of currentName is adopted; a load matching loadingFileName is only announced.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnomex.snoring.sounds.effects.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.elnomex.snoring.sounds.effects.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.elnomex.snoring.sounds.effects.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Marks the merge as unsaved activity and announces it only if
                        // mergeAndDelete took the map.
                        if (mergeAndDelete(fileName)) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentName)) {
                        // userInitiated is true, so entries gathered in the placeholder map while
                        // loading are merged into the loaded map.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedLoadName)) {
                            queuedLoadName = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        // Another cache file was loaded and registered; the current one stays.
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.elnomex.snoring.sounds.effects.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.elnomex.snoring.sounds.effects.extra.FILENAME");
                // Only a cancellation of the load in flight is reported; results for other names
                // are ignored.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.elnomex.snoring.sounds.effects.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.elnomex.snoring.sounds.effects.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.elnomex.snoring.sounds.effects.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file only records the not-found flag, with no
                // broadcast, and leaves loadingFileName untouched.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        broadcastGenericError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.elnomex.snoring.sounds.effects.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.elnomex.snoring.sounds.effects.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.elnomex.snoring.sounds.effects.extra.MERGE_AND_DELETE", false);
                // Errors during a merge load are dropped silently; others are reported only for
                // the load in flight.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        broadcastGenericError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Results are matched against pendingSaveName, and others are ignored. Only SAVED updates
     * lastSaveTime, so after a cancellation or an error the changes still count as unsaved. Every
     * matched result starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fileName;
            String action = intent.getAction();
            if ("com.elnomex.snoring.sounds.effects.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.elnomex.snoring.sounds.effects.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.elnomex.snoring.sounds.effects.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.elnomex.snoring.sounds.effects.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        load(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.elnomex.snoring.sounds.effects.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.elnomex.snoring.sounds.effects.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        load(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.elnomex.snoring.sounds.effects.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.elnomex.snoring.sounds.effects.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastGenericError();
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        load(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of writing a finished download into another cache file, where the KEY
     * extra holds the source URI. A download still pending here is finished off and its foreground
     * released; otherwise only the DOWNLOADED broadcast is sent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnomex.snoring.sounds.effects.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elnomex.snoring.sounds.effects.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.elnomex.snoring.sounds.effects.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.elnomex.snoring.sounds.effects.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.elnomex.snoring.sounds.effects.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A completion intent cancelled by its owner is ignored.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        releaseForeground();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.elnomex.snoring.sounds.effects.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elnomex.snoring.sounds.effects.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    releaseForeground();
                }
            } else if ("com.elnomex.snoring.sounds.effects.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elnomex.snoring.sounds.effects.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    releaseForeground();
                }
            }
        }
    }

    /**
     * Maps FileDownloader results onto the current cache. isServing is true when the download was
     * tagged with currentName; otherwise a result still applies when the current map holds the
     * URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.elnomex.snoring.sounds.effects.extra.AUDIO_CACHE_FILENAME");
            boolean isServing = fileName != null && fileName.equals(currentName);
            if ("com.elnomex.snoring.sounds.effects.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.elnomex.snoring.sounds.effects.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isServing || currentMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.elnomex.snoring.sounds.effects.extra.TO_PATH");
                        currentMap.setState(fromUri, CacheItem.Status.DOWNLOADING);
                        // Records the URI as pending without raising the foreground count.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.elnomex.snoring.sounds.effects.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.elnomex.snoring.sounds.effects.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.elnomex.snoring.sounds.effects.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            } else if ("com.elnomex.snoring.sounds.effects.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elnomex.snoring.sounds.effects.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isServing || currentMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.elnomex.snoring.sounds.effects.extra.TO_PATH");
                        currentMap.setCached(fromUri, true);
                        currentMap.setState(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.elnomex.snoring.sounds.effects.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elnomex.snoring.sounds.effects.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // The decision is taken before removePendingDownload, which would
                        // otherwise make isPendingDownload false.
                        boolean releaseForeground = isServing || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (releaseForeground) {
                            releaseForeground();
                        }
                    }
                    // A download tagged with another cache file is also written into that file,
                    // even when the current map holds the URI. For example, tag "b" while
                    // currentName is "a" starts the updater for "b"; a null tag makes
                    // requestCacheUpdate do nothing.
                    if (!isServing) {
                        String toPath = intent.getStringExtra("com.elnomex.snoring.sounds.effects.extra.TO_PATH");
                        AudioCacheService.this.requestCacheUpdate(fileName, fromUri, toPath, intent);
                    }
                }
            } else if ("com.elnomex.snoring.sounds.effects.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.elnomex.snoring.sounds.effects.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isServing || currentMap.contains(fromUri)) {
                        // Byte counts are narrowed to int for the progress bar; for example
                        // 2097152 of 4194304 bytes gives setProgress(4194304, 2097152, false).
                        long progressBytes = intent.getLongExtra("com.elnomex.snoring.sounds.effects.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.elnomex.snoring.sounds.effects.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.elnomex.snoring.sounds.effects.extra.TO_PATH");
                        String simpleName = (toPath != null) ? baseName(toPath) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(simpleName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification
                        // itself shows the progress.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.elnomex.snoring.sounds.effects.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elnomex.snoring.sounds.effects.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isServing || currentMap.contains(fromUri)) {
                        // Leaves the entry marked CANCELLED, and the foreground is released only
                        // if this service was counting the download.
                        currentMap.setState(fromUri, CacheItem.Status.CANCELLED);
                        boolean releaseForeground = isServing || isPendingDownload(fromUri);
                        if (releaseForeground) {
                            removePendingDownload(fromUri);
                            releaseForeground();
                        }
                    } else if (isPendingDownload(fromUri)) {
                        // Started here before the current cache was switched.
                        removePendingDownload(fromUri);
                        releaseForeground();
                    }
                }
            } else if ("com.elnomex.snoring.sounds.effects.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elnomex.snoring.sounds.effects.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isServing || currentMap.contains(fromUri)) {
                        currentMap.setState(fromUri, CacheItem.Status.ERROR);
                        // The downloader's message is sent in the FILE extra, and no ERROR_MESSAGE
                        // extra is set.
                        String errorMessage = intent.getStringExtra("com.elnomex.snoring.sounds.effects.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.elnomex.snoring.sounds.effects.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.elnomex.snoring.sounds.effects.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastGenericError();
                        }
                        // As with cancellation, only a download this service counted releases the
                        // foreground.
                        boolean releaseForeground = isServing || isPendingDownload(fromUri);
                        if (releaseForeground) {
                            removePendingDownload(fromUri);
                            releaseForeground();
                        }
                    } else if (isPendingDownload(fromUri)) {
                        // Started here before the current cache was switched.
                        removePendingDownload(fromUri);
                        releaseForeground();
                    }
                }
            }
        }
    }
}
