/*
 * Applies a TrackInfo result for one AudioItem to the radio. After resetTrackInfoState, the item
 * supplies the title and description, and the TrackInfo supplies artist, album and year, which are
 * blank when it is null. The shoutcast text is blank and the views are refreshed.
 * prepareTrackInfoDialog runs only after showingTrackInfo is set, right before dialog 2 is shown.
 */
package com.PelriTix;

final class Radio249344TrackInfoCallback
  implements TrackInfoCallback
{
  private final Radio249344 radio;
  private final AudioItem item;
  
  Radio249344TrackInfoCallback(Radio249344 radio, AudioItem item){
    this.radio = radio;
    this.item = item;
  }
  
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    Radio249344.resetTrackInfoState(radio);
    radio.trackInfoTitle = item.title;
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
    Radio249344.refreshTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    Radio249344.prepareTrackInfoDialog(radio);
    radio.showDialog(2);
  }
}
