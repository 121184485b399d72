/*
 * Receives a tag lookup's result for one audio item and shows it in dialog 2 of Radio249348, in
 * place of dialog 3. Title and description always come from the item. Artist, album and year come
 * from the lookup, or become empty strings when it returns null.
 */
package com.PelriTix;

final class Radio249348TrackInfoCallback implements TrackInfoCallback {

    final AudioItem item;
    final Radio249348 this$0;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Fields are filled before updateTrackInfoViews and showDialog so the dialog shows this
        // item.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = item.title;
        // StreamInfoTask passes null when the file cannot be opened or read, so this branch yields
        // blanks rather than nulls.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, whatever the lookup returned.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    Radio249348TrackInfoCallback(Radio249348 radio249348, AudioItem audioitem)
    {
        this$0 = radio249348;
        item = audioitem;
    }
}
