/*
 * Fills Radio249336's track-info fields for one AudioItem from a TrackInfo result, then shows
 * dialog 2 after removing dialog 3.
 */
package com.PelriTix;

final class Radio249336TrackInfoCallback
	implements TrackInfoCallback
{
	Radio249336TrackInfoCallback(Radio249336 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		Radio249336.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// A null trackinfo yields empty artist, album and year, the same content
		// Radio249336NoInfoRunnable shows.
		if(trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio249336.refreshTrackInfoView(radio);
		radio.showingTrackInfo = true;
		// Called after showingTrackInfo becomes true.
		Radio249336.updateTrackInfoMenu(radio);
		radio.showDialog(2);
	}
	
	final Radio249336 radio;
	final AudioItem item;
}
