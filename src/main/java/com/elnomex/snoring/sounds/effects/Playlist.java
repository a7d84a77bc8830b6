/*
 * Holds the tracks, the current index and the play modes. next() and previous() move through the
 * tracks either in list order or along a shuffle order of item indices. Builder turns four
 * parallel string arrays into a playlist, and Expander fills a Builder in a way that can be
 * cancelled. FileHandler saves the fields as one JSON object in a private app file; its load()
 * reads that back into a JSONObject, which the Playlist(FileHandler, Context) constructor turns
 * into fields. The current index is kept at -1 whenever it does not name an item.
 */
package com.elnomex.snoring.sounds.effects;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of tracks with the current track, the shuffle order and the play modes. It is
 * built from the track resource arrays, saved as JSON in the app's files and loaded back.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Item indices in play order for SHUFFLE; null until shuffle() or a load fills it, and rebuilt
     * when its size no longer matches the items.
     */
    public ArrayList<Integer> shuffleOrder;
    public String sourceUrl;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public int startIndex;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public boolean autoAdvance = true;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public Builder.Source source;
    public String author;
    public String category;
    public String comment;
    /**
     * -1 means no current track; setCurrentIndex turns any invalid index into -1.
     */
    private int currentIndex = -1;

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * MANUAL is a person's request for another track; AUTOMATIC is the end of the current one.
     */
    public enum ChangeSource {
        MANUAL, AUTOMATIC
    }

    public enum LoadMode {
        AUTOMATIC
    }

    Playlist() {
    }

    /**
     * Builds the playlist that the handler has read.
     */
    public Playlist(FileHandler handler, Context context) throws IOException {
        // Needs a handler whose load() finished, because json is only set once the saved text has
        // parsed.
        try {
            JSONObject json = handler.json;
            // A key is absent when the saved value was null, since JSONObject.put with null
            // removes the key, so the null fallback restores the field.
            id = json.optString("id", null);
            name = json.optString("name", null);
            title = json.optString("title", null);
            sourceUrl = json.optString("sourceUrl", null);
            folder = json.optString("folder", null);
            author = json.optString("author", null);
            category = json.optString("category", null);
            comment = json.optString("comment", null);
            if (json.has("source")) {
                source = Builder.Source.valueOf(json.getString("source"));
            }
            // These keys are required: a missing key throws JSONException and an unknown enum name
            // throws IllegalArgumentException, and both are rethrown below as IOException.
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
            startIndex = json.getInt("startIndex");
            autoAdvance = json.getBoolean("autoAdvance");
            JSONArray array = json.getJSONArray("items");
            for (int n = 0; n < array.length(); n++) {
                JSONObject entry = array.getJSONObject(n);
                AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("description", null),
                        entry.optString("uri", null), AudioItem.Type.valueOf(entry.getString("type")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            // Optional; when absent, getOrderPosition builds a fresh order the first time SHUFFLE
            // needs one.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int n = 0; n < order.length(); n++) {
                    shuffleOrder.add(order.getInt(n));
                }
            }
            // Set last, after the items are in, because the index is checked against size(); e.g.
            // a saved 5 with three items becomes -1.
            setCurrentIndex(json.getInt("currentIndex"));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Playlists pass between the manager's worker thread and the main thread through the main
     * looper's queue, which already orders their writes, so there is nothing left to prepare.
     */
    public static void prepareSync() {
    }

    /**
     * Read from a boolean resource, so it can differ per resource configuration.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        // A null items list counts as empty, so every index is invalid.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Two instances match when they are versions of the same playlist.
     */
    public boolean matches(Playlist other) {
        // A null id never matches, not even the same instance.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the track after the current one in play order. A track that ends is repeated in
     * ONE_TRACK mode and only followed when autoAdvance is set; past the last track the list wraps
     * unless repeat is OFF. Returns false when there is no track to move to.
     */
    public boolean next(ChangeSource changeSource) {
        if (size() == 0) {
            return false;
        }
        if (changeSource == ChangeSource.AUTOMATIC) {
            // ONE_TRACK keeps the index unchanged and returns true, so the same track plays again;
            // a manual change skips this check and moves on.
            if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
                return true;
            }
            if (!autoAdvance) {
                return false;
            }
        }
        // With no current track the position is -1 + 1 = 0. In SHUFFLE, indexOf(-1) is also -1, so
        // both modes start at the first track in play order.
        int position = getOrderPosition(currentIndex) + 1;
        // E.g. three tracks in list order at index 2: position 3 ends playback when repeat is OFF
        // and wraps to 0 for ONE_TRACK or ALL_TRACKS.
        if (position >= size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        // getOrderPosition ran first, so in SHUFFLE shuffleOrder exists here and has size()
        // entries.
        currentIndex = getIndexAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one in play order, wrapping to the last one unless
     * repeat is OFF. Returns false when there is no track to move to.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        // With no current track this is -2, which wraps to the last track unless repeat is OFF.
        int position = getOrderPosition(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = size() - 1;
        }
        currentIndex = getIndexAt(position);
        return true;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int n = 0; n < size(); n++) {
            shuffleOrder.add(n);
        }
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf selects remove(Object), which removes the value; remove(int) would
            // remove by position.
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            // The current track comes first, so next() continues from position 1 of the new order.
            shuffleOrder.add(0, currentIndex);
        }
    }

    private int getOrderPosition(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // In list order the position is the index itself.
            return index;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            // A missing or stale order is replaced here, so calling next() or previous() can
            // reshuffle.
            shuffle();
        }
        return shuffleOrder.indexOf(index);
    }

    private int getIndexAt(int position) {
        // In SHUFFLE this is only valid after getOrderPosition, which makes sure the list exists.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist from the four track arrays, read by index together.
     */
    public static class Builder {
        public enum Source {
            ARRAYS
        }

        public String key;
        public Source source;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        String author;
        String category;
        String comment;
        /**
         * Starts empty, so build() on a builder without tracks gives an empty playlist.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public Builder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        public Playlist build() {
            // The playlist keeps currentIndex -1 and playerState Stopped, because build() sets
            // neither.
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.name = activityClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.category = category;
            playlist.comment = comment;
            // titles, descriptions and types are read at each index of files, so each must be at
            // least as long; each type must be an AudioItem.Type name or valueOf throws.
            for (int n = 0; n < files.length; n++) {
                playlist.items.add(new AudioItem(titles[n], descriptions[n], files[n], AudioItem.Type.valueOf(types[n])));
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files. The state may be set to CANCELLED
     * from another thread while a load runs.
     */
    public static class FileHandler {
        public enum State {
            PENDING, IN_PROGRESS, DONE, CANCELLED, ERROR
        }

        /**
         * volatile so that a CANCELLED written by another thread is seen by the loop in load().
         */
        public volatile State state = State.PENDING;
        public long timestampMillis;
        /**
         * Set only by the FileHandler(Playlist) constructor; save() needs it.
         */
        private Playlist playlist;
        /**
         * Filled by load() and read directly by the Playlist constructor.
         */
        private JSONObject json;

        public FileHandler() {
        }

        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when no playlist was saved under the name.
         */
        public void load(Context context, String fileName) throws IOException {
            state = State.IN_PROGRESS;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                // The cancel check comes after each read, so the chunk read when cancellation is
                // seen is dropped.
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
            }
            // A cancelled load returns quietly, with state CANCELLED and json unset.
            if (isCancelled()) {
                return;
            }
            try {
                // Decoded as UTF-8, matching save(). The timestamp key is required, so a file
                // without it ends in ERROR.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestampMillis = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.ERROR;
                throw new IOException(e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = State.IN_PROGRESS;
            try {
                JSONObject json = new JSONObject();
                // Stored so that load() can fill timestampMillis with the time of the last save.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("sourceUrl", playlist.sourceUrl);
                json.put("folder", playlist.folder);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("comment", playlist.comment);
                if (playlist.source != null) {
                    json.put("source", playlist.source.name());
                }
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playerState", playlist.playerState.name());
                json.put("startIndex", playlist.startIndex);
                json.put("autoAdvance", playlist.autoAdvance);
                // -1 is saved for no current track and comes back as -1 through setCurrentIndex.
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("type", item.type.name()));
                }
                json.put("items", array);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                // The whole JSON is built before this point, so a JSONException is thrown before
                // MODE_PRIVATE opens and truncates an earlier file.
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.ERROR;
                throw new IOException(e);
            }
        }
    }

    /**
     * Expands a playlist from the track arrays. cancel() may be called from another thread.
     */
    public static class Expander {
        public enum State {
            PENDING, IN_PROGRESS, DONE, CANCELLED
        }

        /**
         * volatile so that cancel() from another thread is seen by expand().
         */
        public volatile State state = State.PENDING;
        public Builder.Source source;
        public String author;
        public String category;
        public String comment;
        private final String id;
        private final String name;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The metadata is copied before any cancel check, so a cancelled expand still returns
            // a builder with id and name but no tracks.
            Builder builder = new Builder(null);
            builder.key = id;
            builder.activityClassName = name;
            builder.source = source;
            builder.author = author;
            builder.category = category;
            builder.comment = comment;
            if (!isCancelled()) {
                state = State.IN_PROGRESS;
                builder.setTracks(files, titles, descriptions, types);
                // If cancel() came during setTracks, the tracks stay set but the state remains
                // CANCELLED.
                if (!isCancelled()) {
                    state = State.DONE;
                }
            }
            return builder;
        }
    }
}
