/*
 * Receives the result of a track-info lookup for one audio item, copies it into the owner's
 * track-info fields together with the item's title and description, then swaps the fetch dialog
 * for the track-info dialog.
 */
package com.PelriTix;

final class Radio249349TrackInfoCallback implements TrackInfoCallback {
	final Radio249349 owner;
	final AudioItem item;
	
	Radio249349TrackInfoCallback(Radio249349 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is shown while fetching, dialog 2 shows the track info.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoUrl();
		owner.showingTrackInfo = true;
		owner.removeTrackInfoDialog();
		owner.showDialog(2);
	}

}
