/*
 * Takes fetched metadata for one item into the radio activity. It closes dialog 3, copies the
 * item's title and description and the result's artist, album and year, then marks the info as
 * showing and opens dialog 2.
 */
package com.PelriTix;

final class Radio249327TrackInfoCallback implements TrackInfoCallback {
	final Radio249327 radio;
	final AudioItem item;

	Radio249327TrackInfoCallback(Radio249327 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year as empty strings, and the dialog still
		// opens.
		if (trackInfo != null) {
			this.radio.trackInfoArtist =  trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear =  trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio. trackInfoAlbum = "";
			this.radio. trackInfoYear = "";
		}
		// This path never sets Shoutcast text.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.updateTrackInfoMenu();
		this.radio.showDialog(2);
	}
}
