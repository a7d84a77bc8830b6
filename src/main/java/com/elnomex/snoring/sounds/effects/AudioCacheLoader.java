/*
 * Loads a saved audio cache map from the app's private files on the IntentService worker thread,
 * registers it with AudioCacheService under its file name and broadcasts the outcome locally.
 * onHandleIntent drives this, and read parses the JSON layout that AudioCacheSaver.write produces
 * into a fresh AudioCacheMap, entry by entry.
 */
package com.elnomex.snoring.sounds.effects;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map from a file in the app's files, registers it with AudioCacheService under the
 * file's name and reports LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.elnomex.snoring.sounds.effects.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            // FileNotFoundException is caught before its parent IOException, so a missing file
            // yields FILE_NOT_FOUND and any other read or parse failure yields ERROR; in both
            // cases nothing is registered.
            AudioCacheService.registerCache(fileName, read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action ends in the result, e.g. the LOADED case ends in
        // AudioCacheLoader.broadcast.LOADED; the request's extras are copied so receivers can
        // match the reply to their request.
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads the map that AudioCacheSaver.write wrote; throws FileNotFoundException when there is
     * none.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // A null or empty name is a plain IOException, so it is reported as ERROR, not
        // FILE_NOT_FOUND.
        if (fileName == null || fileName.length() == 0) {
            throw new IOException("No cache file name");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // The map gets no delete listener, and put trims as it goes: if the file lists more
            // items than maxEntries, the earliest listed are evicted and their downloaded files
            // deleted.
            AudioCacheMap map = new AudioCacheMap(json.getInt("maxEntries"), null);
            JSONArray array = json.getJSONArray("items");
            for (int n = 0; n < array.length(); n++) {
                JSONObject entry = array.getJSONObject(n);
                CacheItem item = new CacheItem();
                item.fileName = entry.getString("fileName");
                item.path = entry.getString("path");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.downloaded = entry.getBoolean("downloaded");
                item.size = entry.getInt("size");
                item.resumePosition = entry.getInt("resumePosition");
                map.put(entry.getString("uri"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
