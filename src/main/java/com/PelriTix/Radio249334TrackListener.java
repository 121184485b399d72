/*
 * Routes stream-info results for one AudioItem back to Radio249334: success calls showTrackInfo
 * with the item, and errors store the html in lastBadHtml.
 */
package com.PelriTix;

final class Radio249334TrackListener implements StreamInfoTask2.TrackListener {
    final AudioItem val$item;
    final Radio249334 val$parent;

    Radio249334TrackListener(final Radio249334 val$parent, final AudioItem val$item) {
        this.val$parent = val$parent;
        this.val$item = val$item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.val$parent.showTrackInfo(this.val$item, streamInfo);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Any other code leaves lastBadHtml unchanged.
        if (n == -3 || n == -1) {
            this.val$parent.lastBadHtml = s;
        }
    }
}
