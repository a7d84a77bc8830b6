package com.elnomex.snoring.sounds.effects;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, by their position in R.array.activity_000_classes.
 */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the activity at the index, or the app's label when the index names none.
     */
    public static String get(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        // Entries are names relative to the package: an entry "X" resolves to the class "<package
        // name>.X".
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            try {
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Reached for an index out of range, or for an activity the package manager cannot find.
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
