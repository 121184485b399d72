package com.PelriTix;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a live stream, a playlist file naming streams, a remote audio file or
 * an asset. The uri is also the key of the audio cache.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track; the *_track_types resource values are their lower-case names. */
    public enum TrackType {
        STREAM, PLAYLIST, FILE, ASSET;

        /** A live stream is not cached, cannot become a sound, and gets stream metadata. */
        public boolean isLiveStream() {
            return this == STREAM || this == PLAYLIST;
        }

        /** The type named by a *_track_types value (its lower-case name). */
        static TrackType fromName(String name) {
            return valueOf(name.toUpperCase(Locale.ROOT));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The placeholder for "no current item". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** If true, the file is opened from the app's assets (folder + "/" + uri). */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file, which the audio cache may download. */
    public boolean isDownloadable() {
        return !type.isLiveStream() && !isAsset();
    }

    /** Only items with a web address are shared with their uri. */
    public boolean isShareable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    /** True if both items are there and have the same uri. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
