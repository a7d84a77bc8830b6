/*
 * Reads the tags of the first URI on a background thread through MediaMetadataRetriever and hands
 * the first four tags to the listener on the main thread.
 */
package com.elnomex.snoring.sounds.effects;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    public RemoteTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
