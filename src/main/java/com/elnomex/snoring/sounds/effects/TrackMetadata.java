package com.elnomex.snoring.sounds.effects;

/**
 * A track's tags.
 */
final class TrackMetadata {
    /**
     * Each tag is null until it is set; this class fills none of them.
     */
    String artist;
    String album;
    String year;
}
