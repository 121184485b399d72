/*
 * Passes stream info for one AudioItem to the radio's showTrackInfo. Error codes -3 and -1 store
 * the url in lastFailedUrl, while code -2 or any other code changes nothing.
 */
package com.PelriTix;

final class Radio249344TrackListener
  implements StreamInfoTask2.TrackListener
{
  private final Radio249344 radio;
  private final AudioItem item;
  
  Radio249344TrackListener(Radio249344 radio, AudioItem item){
    this.radio = radio;
    this.item = item;
  }
  
  
  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    radio.showTrackInfo(item, streamInfo);
  }
  
  @Override
  public final void onError(String url, int error)
  {
    switch (error)
    {
    case -3: 
    case -1: 
      radio.lastFailedUrl = url;
    case -2: 
    }
  }
}
