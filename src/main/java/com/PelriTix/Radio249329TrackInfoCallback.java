/*
 * Callback that removes dialog 3, fills the activity's track fields from the item and the received
 * TrackInfo, applies them and then shows dialog 2.
 */
package com.PelriTix;

final class Radio249329TrackInfoCallback implements TrackInfoCallback {
	final Radio249329 activity;
	final AudioItem item;

	Radio249329TrackInfoCallback(Radio249329 radio, AudioItem audioItem) {
		activity = radio;
		item = audioItem;
	}
		
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		Radio249329.resetTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		// A null result is accepted, and artist, album and year then become empty strings.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is blanked whatever the result holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio249329.applyTrackInfo(activity);
		activity.showingTrackInfo = true;
		// prepareTrackInfoDialog comes after showingTrackInfo is set to true, the reverse of the
		// no-info runnable.
		Radio249329.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}

}
