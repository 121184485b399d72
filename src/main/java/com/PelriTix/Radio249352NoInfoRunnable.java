/*
 * Runnable for the no-tags case. It closes dialog 3, runs resetTrackInfo and then
 * updateTrackInfoState, and sets the title and description from the item while blanking artist,
 * album, year and shoutcast. It then runs refreshTrackInfo, sets showingTrackInfo and shows dialog
 * 2.
 */
package com.PelriTix;

final class Radio249352NoInfoRunnable implements Runnable {
    final Radio249352 radio;

    final AudioItem item;

    Radio249352NoInfoRunnable( Radio249352 radio0, AudioItem audioitem )
    {
        super();
        radio = radio0;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog( 3 );
        Radio249352.resetTrackInfo( radio );
        Radio249352.updateTrackInfoState( radio );
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249352.refreshTrackInfo( radio );
        radio.showingTrackInfo = true;
        radio.showDialog( 2 );
    }
}
