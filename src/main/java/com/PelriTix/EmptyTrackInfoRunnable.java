/*
 * Shows dialog 2 for an item using only its title and description, after dismissing dialog 3 and
 * clearing the pending track-info request. Artist, album, year and Shoutcast are blanked so values
 * from an earlier track do not remain.
 */
package com.PelriTix;

final class EmptyTrackInfoRunnable implements Runnable {
    final Radio249326 activity;
    final AudioItem item;

    EmptyTrackInfoRunnable(Radio249326 radio249326, AudioItem audioitem) {
        this.activity = radio249326;
        this.item = audioitem;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        Radio249326.clearTrackInfoRequest(this.activity);
        Radio249326.updateTrackInfoState(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // The text is rebuilt from the fields set just above, so it must run after them and before
        // dialog 2 is shown.
        Radio249326.updateTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
