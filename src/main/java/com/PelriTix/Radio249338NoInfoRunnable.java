/*
 * Runnable that removes dialog 3 and shows dialog 2 for item with only its title and description;
 * artist, album, year and Shoutcast are blanked.
 */
package com.PelriTix;

final class Radio249338NoInfoRunnable implements Runnable {
    final Radio249338 radio;
    final AudioItem item;
    
    Radio249338NoInfoRunnable(Radio249338 arg1, AudioItem arg2) {
        super();
        this.radio = arg1;
        this.item = arg2;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio249338.clearTrackInfoDialog(this.radio);
        // prepareTrackInfoDialog runs here before the fields are set, whereas
        // Radio249338TrackInfoCallback calls it after updateTrackInfoViews.
        Radio249338.prepareTrackInfoDialog(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio249338.updateTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
