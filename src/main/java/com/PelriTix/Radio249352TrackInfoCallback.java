/*
 * Fills the radio's track fields from fetched tags and shows them in dialog 2, closing dialog 3
 * first. The title and description always come from the item.
 */
package com.PelriTix;

final class Radio249352TrackInfoCallback implements TrackInfoCallback {
    final Radio249352 radio;

    final AudioItem item;

    Radio249352TrackInfoCallback( Radio249352 radio0, AudioItem audioitem )
    {
        super();
        radio = radio0;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackinfo )
    {
        radio.removeDialog( 3 );
        Radio249352.resetTrackInfo( radio );
        radio.trackInfoTitle = item.title;
        // Null tags, which StreamInfoTask passes when reading fails, leave artist, album and year
        // as empty strings.
        if ( trackinfo != null ) {

            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        } 
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249352.refreshTrackInfo( radio );
        radio.showingTrackInfo = true;
        // updateTrackInfoState runs here after refreshTrackInfo, whereas the no-info runnable
        // calls it before the fields are set.
        Radio249352.updateTrackInfoState( radio );
        radio.showDialog( 2 );
    }
}
