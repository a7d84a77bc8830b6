/*
 * Marks one URI as downloaded in a named cache and saves that cache, on a foreground IntentService
 * worker thread. It uses the map registered with AudioCacheService if there is one, otherwise the
 * saved file, otherwise a new empty map. It then writes the map back with AudioCacheSaver.write.
 */
package com.elnomex.snoring.sounds.effects;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one the cache service is using, and
 * reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.elnomex.snoring.sounds.effects.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String cacheName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(cacheName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, cacheName);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts a new map; an unreadable one goes to the outer
                    // catch, and nothing is written.
                    map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
            }
            map.setPath(key, path);
            map.setCached(key, true);
            // The status is set last, so a status callback on a registered map sees the path and
            // the downloaded flag already in place.
            map.setState(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, cacheName, map);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
