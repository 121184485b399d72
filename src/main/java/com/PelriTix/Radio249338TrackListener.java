/*
 * Forwards stream info for one AudioItem to Radio249338.showTrackInfo; on error codes -3 or -1 it
 * stores the error string in the radio's lastBadHtml, and it ignores any other code.
 */
package com.PelriTix;

final class Radio249338TrackListener implements StreamInfoTask2.TrackListener {
    final Radio249338 radio;
    final AudioItem item;
    
    Radio249338TrackListener(Radio249338 arg1, AudioItem arg2) {
        super();
        this.radio = arg1;
        this.item = arg2;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onError(String result, int reason) {
        if(reason == -3 || reason == -1) {
            this.radio.lastBadHtml = result;
        }
    }
}
