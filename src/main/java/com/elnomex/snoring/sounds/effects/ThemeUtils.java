package com.elnomex.snoring.sounds.effects;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour the theme gives the attribute, or -1 when it gives none.
     */
    public static int resolveColor(Context context, int attr) {
        // The array holds one attribute, so its value is read at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Opaque white is also -1 as an int, so a white theme colour reads the same as no
            // colour.
            return values.getColor(0, -1);
        } finally {
            // The TypedArray is recycled even when the read throws.
            values.recycle();
        }
    }

    /**
     * The resource the theme's attribute refers to, or 0 when it refers to none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour with the theme's disabled alpha applied.
     */
    public static int getDisabledColor(Context context, int color) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // The alpha is 0.5 when the theme sets no disabledAlpha.
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Only alpha is scaled. With an opaque colour and alpha 0.5, 255 × 0.5 = 127.5 rounds to
        // 128.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
