/*
 * Serializes a registered AudioCacheMap to JSON in the app's private files from a foreground
 * IntentService and broadcasts SAVED or ERROR locally. onHandleIntent looks the map up by file
 * name in AudioCacheService and calls write. AudioCacheUpdater also calls write directly, and
 * AudioCacheLoader.read parses the same layout back.
 */
package com.elnomex.snoring.sounds.effects;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the cache map registered under the requested file name to that file in the app's files
 * and reports SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.elnomex.snoring.sounds.effects.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService must enter the foreground at once.
     */
    static void showForegroundNotification(Service service) {
        // The notification uses the audio_cache channel and the system download icon;
        // AudioCacheUpdater shows the same one with the same id.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // ERROR is the default, kept when no map is registered under the name or when the write
        // fails.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader and the updater, this forwards only the file name, not the request's
        // other extras.
        broadcast.putExtra(PREFIX + "extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        LinkedHashMap<String, CacheItem> items;
        synchronized (map) {
            // The items are copied under the map's lock, so JSON building and file output run
            // without blocking the map's other users.
            items = new LinkedHashMap<>(map.items);
        }
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("fileName", item.fileName)
                        .put("path", item.path).put("status", item.status.name()).put("downloaded", item.downloaded)
                        .put("size", item.size).put("resumePosition", item.resumePosition));
            }
            JSONObject json = new JSONObject().put("maxEntries", map.maxEntries).put("items", array);
            // MODE_PRIVATE replaces any earlier file of that name. Items are written in the map's
            // use order, so the loader rebuilds the same order.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
