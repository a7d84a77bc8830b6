package com.elnomex.snoring.sounds.effects;

/**
 * How audio is played: STREAM plays it in the app's own player.
 */
public enum PlayerType {
    /**
     * The only value, and the one PodcastPreferences always returns.
     */
    STREAM
}
