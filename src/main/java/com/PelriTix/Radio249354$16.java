package com.PelriTix;

final class Radio249354$16 implements TrackInfoCallback {
        final Radio249354 radio;
        final AudioItem ai;

        Radio249354$16(Radio249354 radio, AudioItem ai) {
            this.radio = radio;
            this.ai = ai;
        }

        /**
         * Title and description always come from the item. Null track info blanks the artist,
         * album and year so values from the previous track are not shown.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            radio.removeDialog(3);
            Radio249354.access$5200(radio);
            radio.trackTitle = ai.title;
            if (trackInfo != null) {
                radio.trackArtist = trackInfo.artist;
                radio.trackAlbum = trackInfo.album;
                radio.trackYear = trackInfo.year;
            } else {
                radio.trackArtist = "";
                radio.trackAlbum = "";
                radio.trackYear = "";
            }
            radio.trackShoutcastTitle = "";
            radio.trackDescription = ai.description;
            Radio249354.access$5000(radio);
            radio.showingTrackInfo = true;
            Radio249354.access$5400(radio);
            // Dialog 3 is removed before dialog 2 is shown.
            radio.showDialog(2);
        }
    }
