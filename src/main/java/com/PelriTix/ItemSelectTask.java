/*
 * Shows track info for a selected AudioItem: it removes dialog 3, runs three of the radio's
 * helpers, fills the radio's track-info fields from the item (title and description only, the rest
 * emptied), sets showingTrackInfo and opens dialog 2.
 */
package com.PelriTix;

final class ItemSelectTask implements Runnable {
        final Radio249354 radio;
        final AudioItem ai;

        ItemSelectTask(Radio249354 radio, AudioItem ai) {
            this.radio = radio;
            this.ai = ai;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Radio249354.access$5200(radio);
            Radio249354.access$5400(radio);
            radio.trackInfoTitle = ai.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = ai.description;
            Radio249354.access$5000(radio);
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }
