/*
 * Callback that takes a lookup result for item and shows it in dialog 2 after removing dialog 3.
 * Title and description always come from item, while artist, album and year come from the result
 * when it is not null.
 */
package com.PelriTix;

final class Radio249334TrackInfoCallback implements TrackInfoCallback {
    final AudioItem val$item;
    final Radio249334 val$parent;

    Radio249334TrackInfoCallback(final Radio249334 val$parent, final AudioItem val$item) {
        this.val$parent = val$parent;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo object) {
        this.val$parent.removeDialog(3);
        Radio249334.access$5200(this.val$parent);
        this.val$parent.trackInfoTitle = this.val$item.title;
        // A null result blanks artist, album and year, so values from an earlier item are never
        // shown.
        if (object != null) {
            this.val$parent.trackInfoArtist = object.artist;
            this.val$parent.trackInfoAlbum = object.album;
            this.val$parent.trackInfoYear = object.year;
        }
        else {
            this.val$parent.trackInfoArtist = "";
            this.val$parent.trackInfoAlbum = "";
            this.val$parent.trackInfoYear = "";
        }
        this.val$parent.trackInfoShoutcast = "";
        this.val$parent.trackInfoDescription = this.val$item.description;
        Radio249334.access$5000(this.val$parent);
        this.val$parent.showingTrackInfo = true;
        Radio249334.access$5400(this.val$parent);
        this.val$parent.showDialog(2);
    }
}
