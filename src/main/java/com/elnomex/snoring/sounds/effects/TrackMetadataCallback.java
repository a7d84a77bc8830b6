/*
 * Receives a TrackMetadata holding a track's artist, album and year.
 */
package com.elnomex.snoring.sounds.effects;

interface TrackMetadataCallback {
    void onTrackMetadata(TrackMetadata trackInfo);
}
