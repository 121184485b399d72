/*
 * Receives a track info lookup result, closes dialog 3 and shows dialog 2 with the item's title
 * and description plus artist, album and year from the result.
 */
package com.PelriTix;

final class TrackInfoResultCallback implements TrackInfoCallback {
	final Radio249331 radio;
	final AudioItem item;
	
	TrackInfoResultCallback(Radio249331 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {			
		radio.removeDialog(3);					
		radio.onTrackInfoLookupFinished();	
		
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;	
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.updateTrackInfoText();
		
		radio.showingTrackInfo = true;
		
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
