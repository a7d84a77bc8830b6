package com.elnomex.snoring.sounds.effects;

/**
 * Download settings: tracks are downloaded only when a person asks for it.
 */
public final class DownloadSettings {
    private DownloadSettings() {
    }

    public static boolean isAutoDownloadEnabled() {
        // Always false, so no track downloads without a request.
        return false;
    }
}
