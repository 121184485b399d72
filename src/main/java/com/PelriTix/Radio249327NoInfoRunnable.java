/*
 * Fills the radio activity's track-info fields for an item that has no fetched metadata. It drops
 * dialog 3, keeps only the item's title and description, blanks the other fields, then marks the
 * info as showing and opens dialog 2.
 */
package com.PelriTix;

final class Radio249327NoInfoRunnable
implements Runnable
{
  final Radio249327 radio;
  final AudioItem item;

  Radio249327NoInfoRunnable(Radio249327 paramRadio, AudioItem paramAudioItem) {
this.radio = paramRadio;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.updateTrackInfoMenu();
    this.radio.trackInfoTitle = this.item.title;
    // Artist, album, year and the Shoutcast text get empty strings, not null.
    this.radio.trackInfoArtist = "";
   this.radio. trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
