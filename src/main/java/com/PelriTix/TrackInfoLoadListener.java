/*
 * Passes stream info for the item to the Radio249333 screen; on error it keeps the returned html
 * only for result codes -3 and -1.
 */
package com.PelriTix;

final class TrackInfoLoadListener implements StreamInfoTask2.TrackListener {
    final Radio249333 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio249333 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int result) {
        if ((result == -3) || (result == -1))
            radio.lastHtml = html;
    }
}
