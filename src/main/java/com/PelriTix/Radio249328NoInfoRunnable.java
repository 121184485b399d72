/*
 * Fills the activity's track info fields from the AudioItem alone, with artist, album, year and
 * shoutcast left blank, then refreshes the view, marks track info as showing and replaces dialog 3
 * with dialog 2.
 */
package com.PelriTix;

/**
* Shows the track info dialog when no stream info is available.
*/

final class Radio249328NoInfoRunnable implements Runnable
{
    final Radio249328 radio;
    final AudioItem item;
   
    Radio249328NoInfoRunnable (Radio249328 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run ()
    {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        // Called before the fields below are set, while refreshTrackInfoView runs after them.
        radio.updateTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoView();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
  
};
