package com.PelriTix;

import android.content.Context;

/** The app's name, which the share text falls back to. */
public final class AppUtils {
    private AppUtils() {
    }

    /** The string resource id of the app's label (0 when the label is not a resource). */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        if (nameResId != 0) {
            return context.getString(nameResId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
