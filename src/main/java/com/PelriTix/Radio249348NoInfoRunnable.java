/*
 * Runnable for an item with no tags. It closes dialog 3, resets and prepares the radio's track
 * info, and fills the title and description from the item with the other fields empty. It then
 * refreshes the views, sets showingTrackInfo and shows dialog 2.
 */
package com.PelriTix;

final class Radio249348NoInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio249348 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio249348NoInfoRunnable(Radio249348 radio249348, AudioItem audioitem)
    {
        this$0 = radio249348;
        item = audioitem;
    }
}
