package com.PelriTix;

/**
 * Callback implementation for track information retrieval
 * @see TrackDetailsCallback
 */
final class Radio249351TrackInfoCallback implements TrackDetailsCallback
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
	 * @see TrackDetailsCallback#onTrackDetails(TrackDetails)
	 * @see TrackDetails
	 */
	@Override
    public final void onTrackDetails(final TrackDetails details) {
    	// Dialog 3 is removed and the old info cleared before the new fields are written.
    	owner.removeDialog(3);
    	Radio249351.clearTrackInfo(owner);
        owner.infoTitle = item.title;
        // With null details, artist, album and year are blanked so values from an earlier track do
        // not remain.
        if (details != null) {
            owner.infoArtist = details.artist;
            owner.infoAlbum = details.album;
            owner.infoYear = details.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoUrl = item.url;
        Radio249351.refreshTrackInfo(owner);
        // Set after the refresh and just before dialog 2 is shown.
        owner.infoAvailable = true;
        Radio249351.showInfoDialog(owner);
        owner.showDialog(2);
    }
}
