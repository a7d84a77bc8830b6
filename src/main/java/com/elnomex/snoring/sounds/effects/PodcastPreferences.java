package com.elnomex.snoring.sounds.effects;

import android.content.Context;

/**
 * Player settings; the app has one player.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // Always STREAM; the context is not read.
        return PlayerType.STREAM;
    }
}
