package com.PelriTix;

/** The cache's record of one track: its state, its file and whether the file is kept. */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** The file's name in the cache directory; empty before a download is scheduled. */
    public String fileName = "";
    /** The file has been downloaded and is kept. */
    public boolean downloaded;
    /** Download progress, in percent. */
    public int progress;

    /** The item of a key the cache doesn't know. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
