package com.PelriTix;

/**
 * Callback implementation for track information retrieval
 * @see TrackInfoCallback
 */
final class Radio249351TrackInfoCallback implements TrackInfoCallback
{
	final Radio249351 owner;
	final AudioItem item;

	/**
	 * Stream retrieval listener implementation constructor
	 * @param owner the Radio249351 object being a Radio249351 implementation reference
	 * @param item AudioItem object
	 */
	Radio249351TrackInfoCallback(Radio249351 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/* Show the retrieved Track information
	 * @param details the retrieved track details, or null
	 * @see TrackInfoCallback#onTrackInfo(TrackInfo)
	 * @see TrackInfo
	 */
	@Override
    public final void onTrackInfo(final TrackInfo details) {
    	// Dialog 3 is removed and the old info cleared before the new fields are written.
    	owner.removeDialog(3);
    	Radio249351.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // With null details, artist, album and year are blanked so values from an earlier track do
        // not remain.
        if (details != null) {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.uri;
        Radio249351.refreshTrackInfo(owner);
        // Set after the refresh and just before dialog 2 is shown.
        owner.showingTrackInfo = true;
        Radio249351.showInfoDialog(owner);
        owner.showDialog(2);
    }
}
