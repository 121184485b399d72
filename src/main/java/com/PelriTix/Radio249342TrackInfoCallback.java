/*
 * Fills the radio's trackInfo fields from an AudioItem and its TrackInfo result, then marks the
 * info as showing and shows dialog 2. A null result leaves artist, album and year blank, and the
 * shoutcast text is always blank. onPlay runs only after all fields are set.
 */
package com.PelriTix;

final class Radio249342TrackInfoCallback implements TrackInfoCallback {
	final Radio249342 radio;
	final AudioItem item;

	Radio249342TrackInfoCallback(Radio249342 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);

		radio.prepareTrackInfo();

		radio.trackInfoTitle = this.item.title;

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
		radio.setTrackInfoView();
		radio.trackInfoShowing = true;
		radio.onPlay();
		radio.showDialog(2);
	}
}
