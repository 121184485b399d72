/*
 * Relays stream-info results for one AudioItem to Radio249337: success shows the track info, and
 * status codes -1 or -3 store the html in lastBadHtml.
 */
package com.PelriTix;

final class Radio249337TrackListener implements StreamInfoTask2.TrackListener {

    final Radio249337 radio;
    final AudioItem item;

    Radio249337TrackListener(Radio249337 radio, AudioItem item) {

        this.radio = radio;
        this.item = item;
    }


    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int statusCode) {

        switch (statusCode) {
        // Every other status code is ignored.
        default:
            break;

        case -1:
        case -3:
            radio.lastBadHtml = html;
            break;
        }
    }
}
