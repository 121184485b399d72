/*
 * Shows dialog 2 for one AudioItem without a TrackInfo: title and description come from the item,
 * while artist, album, year and shoutcast are empty strings.
 */
package com.PelriTix;

final class Radio249337NoInfoRunnable implements Runnable {

    final Radio249337 radio;
    final AudioItem item;

    Radio249337NoInfoRunnable(Radio249337 radio, AudioItem item) {

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        // Runs before the fields are set, whereas the callback calls it later.
        radio.stopTrackInfoRefresh();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
