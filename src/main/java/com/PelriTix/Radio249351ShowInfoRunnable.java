package com.PelriTix;

/**
 * Runnable class to show the retrieved Track Information
 * @see Runnable
 */
final class Radio249351ShowInfoRunnable implements Runnable
{
	final Radio249351 owner;
	final AudioItem item;

	/**
	 * Runnable implementation constructor
	 * @param owner the Radio249351 object being a Radio249351 implementation reference
	 * @param item AudioItem object
	 */
	Radio249351ShowInfoRunnable(Radio249351 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same steps as the details callback but with no details. Here showInfoDialog runs before
		// the fields are filled.
		owner.removeDialog(3);
		Radio249351.clearTrackInfo(owner);
		Radio249351.showInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.uri;
		Radio249351.refreshTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
