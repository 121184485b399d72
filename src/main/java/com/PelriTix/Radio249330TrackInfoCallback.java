/*
 * Fills Radio249330's track-info fields for one AudioItem from a TrackInfo result, then shows
 * dialog 2. Title and description always come from the item, while artist, album and year come
 * from the TrackInfo.
 */
package com.PelriTix;

/**
 * Shows the track info dialog with the received {@link TrackInfo}
 */
final class Radio249330TrackInfoCallback implements TrackInfoCallback {
	
	final Radio249330 radio;
	final AudioItem item;

	Radio249330TrackInfoCallback(Radio249330 radio, AudioItem item2) {
		this.radio = radio;
		this.item = item2;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		// dialog 3: loading track info
		radio.removeDialog(3);
		
		radio.clearTrackInfo();
		
		radio.trackInfoTitle = item.title;
		// A null info gives empty strings rather than null, so the content matches
		// Radio249330NoInfoRunnable.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.updateTrackInfoViews();
		
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoMenu();
		
		// dialog 2: track info
		radio.showDialog(2);
		
	}
}
