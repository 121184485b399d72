/*
 * Fills Radio249338's track-info fields for one AudioItem from a TrackInfo result, then swaps
 * dialog 3 for dialog 2.
 */
package com.PelriTix;

final class Radio249338TrackInfoCallback implements TrackInfoCallback {
    final Radio249338 radio;
    final AudioItem item;
    
    Radio249338TrackInfoCallback(Radio249338 arg1, AudioItem arg2) {
        super();
        this.radio = arg1;
        this.item = arg2;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio249338.clearTrackInfoDialog(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null trackInfo gives empty artist, album and year, never null, and title and
        // description always come from the item.
        if(trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio249338.updateTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        // prepareTrackInfoDialog runs after updateTrackInfoViews and after showingTrackInfo is
        // true, just before showDialog(2).
        Radio249338.prepareTrackInfoDialog(this.radio);
        this.radio.showDialog(2);
    }
}
