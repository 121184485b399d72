/*
 * Receives a TrackInfo result and fills the activity's track info fields: title and description
 * from the AudioItem, artist, album and year from the result, shoutcast always blank. It then
 * refreshes the view, marks track info as showing and replaces dialog 3 with dialog 2.
 */
package com.PelriTix;

final class Radio249328TrackInfoCallback implements TrackInfoCallback
{
    final Radio249328 radio;
    final AudioItem item;
    
    Radio249328TrackInfoCallback (Radio249328 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, showing only the item's title and description.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoView();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoDialog();
        radio.showDialog(2);
    }

};
