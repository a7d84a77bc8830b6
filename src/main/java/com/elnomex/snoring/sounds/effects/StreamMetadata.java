package com.elnomex.snoring.sounds.effects;

/**
 * What a live stream's server reports of it. empty() is one shared instance for "nothing could be
 * read", so callers may compare by identity.
 */
public class StreamMetadata {
    /**
     * One shared instance; empty() always returns this same object, so callers can test for
     * "nothing read" with ==.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    void setSongTitle(String songTitle) {
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }
}
