/*
 * Puts fetched tags into the radio's track fields and shows dialog 2 after closing dialog 3. The
 * title and description always come from the item.
 */
package com.PelriTix;

final class Radio249355TrackInfoCallback implements TrackInfoCallback {
	final Radio249355 radio;
	final AudioItem item;
	Radio249355TrackInfoCallback(final Radio249355 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.radio.removeDialog(3);
        Radio249355.clearTrackInfo(this.radio);
        Radio249355 radio = this.radio;
        radio.trackInfoTitle = this.item.title;
        // Null tags, which StreamInfoTask passes on failure, leave artist, album and year as empty
        // strings.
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
        radio.trackInfoDescription = this.item.description;
        Radio249355.refreshTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        // prepareTrackInfo runs here after refreshTrackInfoViews, while the no-info runnable calls
        // it before the fields are set.
        Radio249355.prepareTrackInfo(this.radio);
        this.radio.showDialog(2);
	}
}
