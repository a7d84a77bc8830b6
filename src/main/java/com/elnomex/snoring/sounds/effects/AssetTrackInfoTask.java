/*
 * Reads the metadata tags of a bundled track from its asset descriptor in the background, then
 * passes the first four results to the listener on completion.
 */
package com.elnomex.snoring.sounds.effects;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    public AssetTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor covers a slice of the package file, so the start offset and
            // length mark where the track lies within it.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            // The descriptor is closed whether or not setting the data source succeeded.
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
