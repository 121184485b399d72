package com.PelriTix;

/**
 * A live stream's status as its server's SHOUTcast status page ({@code /7.html}) gives it, and the
 * stream's name from its ICY headers. {@link #empty()} stands for "no info" and is compared by
 * identity.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "", null);

    /** 0 when the stream is offline. */
    public final int status;
    public final int currentListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** kbit/s */
    public final int bitrate;
    final String songTitle;
    /** The stream's {@code icy-name}, or null. */
    final String name;

    StreamInfo(int status, int currentListeners, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle, String name) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
        this.name = name;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song now playing; the stream's name when the server gives none; never null. */
    public String getSongTitle() {
        if (songTitle.length() > 0 || name == null) {
            return songTitle;
        }
        return name;
    }
}
