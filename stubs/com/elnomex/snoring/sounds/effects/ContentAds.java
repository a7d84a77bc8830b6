package com.elnomex.snoring.sounds.effects;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad, contacts nothing
 * and keeps the ad area hidden.
 */
public final class ContentAds {
    private ContentAds() {
    }

    public static void load(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public static void resetLoadState() {
    }
}
