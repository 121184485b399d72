package com.PelriTix;

/** Anonymous inner-class listener when retrieving stream info. */
final class Radio249332TrackListener implements StreamInfoTask2.TrackListener {
  Radio249332TrackListener(Radio249332 radio, AudioItem audioItem) { this.radio = radio; this.item = audioItem; }

  @Override public final void onError(String html, int reason) {
    switch(reason) {
    // Only the results -3 and -1 keep the retrieved text.
    case -3:
    case -1:
      radio.lastCheckedHtml = html;
      break;
    default:
      break;
    }
  }

  @Override public final void onStreamInfo(StreamInfo info) {
    // The item captured at construction is used, so the dialog shows the track this lookup was
    // started for.
    radio.showTrackInfoDialog(item, info);
  }

  private final Radio249332 radio;
  private final AudioItem item;
}
