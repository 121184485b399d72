/*
 * Copies a finished track-info lookup for one AudioItem into the owner's track-info fields, then
 * swaps one owner dialog for another. Title and description always come from the item. Artist,
 * album and year come from the result, or are blank when it is null.
 */
package com.PelriTix;

final class Radio249325TrackInfoCallback implements TrackInfoCallback {
	final Radio249325 owner;
	final AudioItem item;

	Radio249325TrackInfoCallback(final Radio249325 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfo();
		owner.showDialog(2);
	}
}
