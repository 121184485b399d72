package com.PelriTix;

import android.os.Environment;

/** The download cache's settings and the storage it needs. */
public final class CachePreferences {
    private CachePreferences() {
    }

    /** Cached files are kept and used. */
    public static boolean isCacheEnabled() {
        return isStorageAvailable();
    }

    /** Queued downloads are started again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
