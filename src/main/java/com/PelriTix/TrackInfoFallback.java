/*
 * Runnable that shows the track-info dialog using only the item's title and description, blanking
 * the other fields first.
 */
package com.PelriTix;

final class TrackInfoFallback implements Runnable {
    final Radio249333 radio;
    final AudioItem item;

    TrackInfoFallback(Radio249333 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.closeDrawer();
        radio.restartStreamInfoTask();
        radio.trackInfoTitle = item.title;
        // Blanked so values left from an earlier track do not show in this dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Called after the fields are set, before the flag is raised and dialog 2 is shown.
        radio.restoreTrackInfoShoutcast();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
