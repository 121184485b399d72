/*
 * Applies a TrackInfo result for one AudioItem to the outer activity. After resetTrackInfo, the
 * item supplies the title and description, and the TrackInfo supplies artist, album and year,
 * which are blank when it is null. The shoutcast text is blank and the views are refreshed.
 * prepareTrackInfoDialog runs only after showingTrackInfo is set, just before dialog 2 is shown.
 */
package com.PelriTix;

final class Radio249343TrackInfoCallback implements TrackInfoCallback {
	final Radio249343 outer;
	final AudioItem item;
	
	Radio249343TrackInfoCallback(Radio249343 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Radio249343.resetTrackInfo(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Radio249343.refreshTrackInfoViews(this.outer);
		this.outer.showingTrackInfo = true;
		Radio249343.prepareTrackInfoDialog(this.outer);
		this.outer.showDialog(2);
	}
}
