/*
 * Receives fetched tags and fills the radio's track fields, then shows dialog 2 after closing
 * dialog 3. The title and description always come from the item; artist, album and year come from
 * the tags.
 */
package com.PelriTix;

final class Radio249346TrackInfoCallback implements TrackInfoCallback {

	final Radio249346 radio;
	final AudioItem item;
	
	Radio249346TrackInfoCallback(Radio249346 radio, AudioItem item) {
		
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {

		radio.removeDialog(3);
		Radio249346.access$5200(radio);
		
		radio.trackInfoTitle = item.title;
		
		// A null info, which StreamInfoTask hands to its callback when reading fails, leaves those
		// three fields as empty strings.
		if (info != null) {
			
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;	
		}
		else {
			
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio249346.access$5000(radio);
		radio.showingTrackInfo = true;
		// access$5400 runs after the fields are filled, whereas the no-info runnable calls it
		// before filling them.
		Radio249346.access$5400(radio);
        radio.showDialog(2);
	}
}
