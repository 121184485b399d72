/*
 * Fills the radio's track fields when the tag lookup finishes and shows dialog 2. It closes dialog
 * 3, runs access$5200, takes the title and description from ai, and takes artist, album and year
 * from the tags. access$5000, showingTrackInfo and access$5400 follow.
 */
package com.PelriTix;

final class Radio249354TrackInfoCallback implements TrackInfoCallback {
        final Radio249354 radio;
        final AudioItem ai;

        Radio249354TrackInfoCallback(Radio249354 radio, AudioItem ai) {
            this.radio = radio;
            this.ai = ai;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            radio.removeDialog(3);
            Radio249354.access$5200(radio);
            radio.trackInfoTitle = ai.title;
            // A null trackInfo, which StreamInfoTask delivers after a read failure, gives empty
            // artist, album and year.
            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = ai.description;
            Radio249354.access$5000(radio);
            radio.showingTrackInfo = true;
            Radio249354.access$5400(radio);
            radio.showDialog(2);
        }
    }
