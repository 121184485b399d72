/*
 * Listener bound to one radio and one item: stream info goes to showTrackInfo with that item, and
 * the text of some errors is kept.
 */
package com.PelriTix;

final class Radio249342TrackListener implements StreamInfoTask2.TrackListener {

    final Radio249342 radio;
    final AudioItem item;

    Radio249342TrackListener(Radio249342 r, AudioItem item) {
        radio = r;
        this.item = item;
    }

    @Override
    public void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public void onError(String message, int code) {
        // Only codes -3 and -1 keep the message; other error codes are ignored.
        if ((code == -3) || (code == -1)) {
            // A later matching error overwrites any message stored before.
            radio.lastBadHtml = message;
        }
    }
}
