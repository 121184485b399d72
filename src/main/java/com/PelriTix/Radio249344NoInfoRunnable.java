/*
 * Used when an AudioItem's track info is unavailable. It resets and prepares the radio's track
 * info state through Radio249344's static helpers, takes only the title and description from the
 * item with the other fields blank, refreshes the views and shows dialog 2.
 */
package com.PelriTix;

final class Radio249344NoInfoRunnable
  implements Runnable
{
  private final Radio249344 radio;
  private final AudioItem item;
  
  Radio249344NoInfoRunnable(Radio249344 radio, AudioItem item){
    this.radio = radio;
    this.item = item;
  }
  
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio249344.resetTrackInfoState(radio);
    Radio249344.prepareTrackInfoDialog(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio249344.refreshTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
