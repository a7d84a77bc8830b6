/*
 * Keeps per-URI download records in an access-ordered LinkedHashMap capped at maxEntries, evicting
 * the least recently used entry and deleting its downloaded file. Reads go through getItem, which
 * returns an empty item for unknown URIs. Setters go through obtain, which creates the entry on
 * first use and trims. Access to items is synchronized on the map, and AudioCacheSaver and
 * mergeFrom lock it while copying. Status changes go to statusCallback and file deletions to
 * deleteListener.
 */
package com.elnomex.snoring.sounds.effects;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by track URI, least recently used first. Past maxEntries the oldest item is dropped
 * and its downloaded file deleted.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheStatusListener.StatusCallback statusCallback;
    public FileDeleteListener deleteListener;
    final int maxEntries;
    /**
     * Access order is true, so get and put move a key to the tail and the head is the least
     * recently used. E.g. with maxEntries 2, put A, put B, getItem(A), then a new C evicts B;
     * contains does not count as a use.
     */
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean result);
    }

    public AudioCacheMap(int maxEntries, FileDeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // Unknown URIs get CacheItem.empty() rather than null, so the single-field getters below
        // need no null check.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    public String getPath(String uri) {
        return getItem(uri).path;
    }

    public String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized void setPath(String uri, String path) {
        CacheItem item = obtain(uri);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    /**
     * The folder of downloaded audio: the app's own music folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * A path in the download folder named after the URI's last segment, made unique by the
     * URI's hash.
     */
    public String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // For example, a URI ending in /rain.mp3 becomes <folder>/<hex of
        // uri.hashCode()>_rain.mp3, and a URI with no last segment uses audio as its name.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    public void setState(String uri, CacheItem.Status status) {
        CacheStatusListener.StatusCallback callback;
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item.status == status) {
                return;
            }
            item.status = status;
            // The callback is read under the lock but called after it is released, so listener
            // code never runs while the map is locked; an unchanged status returns early and fires
            // nothing.
            callback = statusCallback;
        }
        if (callback != null) {
            callback.onStatusChanged(uri, status);
        }
    }

    public synchronized void setCached(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    public synchronized void setSize(String uri, int byteSize) {
        obtain(uri).size = byteSize;
    }

    public void setSizeAndState(String uri, int byteSize, CacheItem.Status status) {
        setSize(uri, byteSize);
        setState(uri, status);
    }

    public synchronized void setResumePosition(String uri, int millis) {
        obtain(uri).resumePosition = millis;
    }

    /**
     * Copies the other map's items into this one; where both hold a URI, the other's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> copy;
        synchronized (other) {
            // Copies under the other map's lock alone, then locks this map, so the two monitors
            // are never held together. The copy keeps the other map's use order, so its least
            // recently used entries are trimmed first; the CacheItem objects are shared, not
            // copied.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                items.put(entry.getKey(), entry.getValue());
            }
            trim();
        }
    }

    synchronized void put(String uri, CacheItem item) {
        items.put(uri, item);
        trim();
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        // The entry-set iterator walks from the head, which holds the least recently used entry;
        // with maxEntries 0, as in EMPTY, every entry is removed.
        while (items.size() > maxEntries && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            String path = entry.getValue().path;
            if (entry.getValue().downloaded && path.length() > 0) {
                boolean deleted = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(entry.getKey(), path, deleted);
                }
            }
        }
    }
}
