/*
 * Callback that fills the Radio249333 track-info fields from the returned TrackInfo, or from the
 * item alone when it is null, then shows dialog 2.
 */
package com.PelriTix;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Radio249333 radio;
    final AudioItem item;

    TrackInfoReadyCallback(Radio249333 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.closeDrawer();
        radio.trackInfoTitle = item.title;
        // With no info, artist, album and year are blanked; title and description always come from
        // the item.
        if (info == null) {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
        } else {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
            // The shoutcast field is cleared in both branches, then restoreTrackInfoShoutcast runs
            // after the fields are set.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
        }
        radio.restoreTrackInfoShoutcast();
        radio.showingTrackInfo = true;
        // The stream info task is restarted before dialog 2 is shown.
        radio.restartStreamInfoTask();
        radio.showDialog(2);
    }
}
