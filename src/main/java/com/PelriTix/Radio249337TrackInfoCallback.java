/*
 * Fills Radio249337's track-info fields for one AudioItem from a TrackInfo result and shows dialog
 * 2 after removing dialog 3.
 */
package com.PelriTix;

final class Radio249337TrackInfoCallback implements TrackInfoCallback {

    final Radio249337 radio;
    final AudioItem item;

    Radio249337TrackInfoCallback(Radio249337 radio, AudioItem item) {

        this.radio = radio;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo services) {

        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;

        // Title and description always come from the item, whichever branch runs.
        if (services != null) {
            radio.trackInfoArtist = services.artist;
            radio.trackInfoAlbum = services.album;
            radio.trackInfoYear = services.year;
        } else {
            // We didn't get anything; blank the Artist, Album and Year fields.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoFields();
        radio.showingTrackInfo = true;
        // stopTrackInfoRefresh follows refreshTrackInfoFields and the showingTrackInfo flag, and
        // precedes showDialog(2).
        radio.stopTrackInfoRefresh();
        radio.showDialog(2);
    }
}
