/*
 * Fills the activity's track fields from fetched track info and from the item itself, then shows
 * dialog 2 after dismissing dialog 3. A null result blanks artist, album and year instead of
 * failing.
 */
package com.PelriTix;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio249326 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio249326 radio249326, AudioItem audioitem) {
        this.activity = radio249326;
        this.item = audioitem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackinfo) {
        this.activity.removeDialog(3);
        Radio249326.clearTrackInfoRequest(this.activity);
        this.activity.trackTitle = this.item.title;
        if (trackinfo != null) {
            this.activity.trackArtist = trackinfo.artist;
            this.activity.trackAlbum = trackinfo.album;
            this.activity.trackYear = trackinfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        // The Shoutcast field is cleared on both branches, so nothing from an earlier stream stays
        // in the dialog.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Radio249326.updateTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        // Unlike EmptyTrackInfoRunnable, this updates the state only after the text and
        // showingTrackInfo have been set.
        Radio249326.updateTrackInfoState(this.activity);
        this.activity.showDialog(2);
    }
}
