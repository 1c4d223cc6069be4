package com.BrabeVel.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, as the manifest labels them.
 */
final class NavigationTitles {
    private NavigationTitles() {}

    /**
     * The label of the screen at index in R.array.activity_000_classes; the app's label when the
     * index is out of range.
     */
    static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        if (index >= 0 && index < classNames.length) {
            try {
                return packageManager.getActivityInfo(new ComponentName(context.getPackageName(),
                        context.getPackageName() + "." + classNames[index]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
