package com.elnomex.snoring.sounds.effects;

/**
 * Loads a page of track info and tells a listener how it went.
 */
final class TrackInfoPageLoader {
    private TrackInfoPageLoader() {
    }

    interface Listener {
        void onLoaded(TrackInfoPage page);

        /**
         * Reports a failed load with the page's url and status code.
         */
        void onError(String url, int statusCode);
    }
}
