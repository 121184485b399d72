/*
 * Runnable that shows dialog 2 for an item with no fetched tags. It closes dialog 3, calls
 * access$5200 and access$5400, sets the track title and description from the item, and empties
 * artist, album, year and shoutcast. It then calls access$5000 and sets showingTrackInfo before
 * showing the dialog.
 */
package com.PelriTix;

final class Radio249353NoInfoRunnable implements Runnable {
           private final AudioItem val$item;
           final Radio249353 this$0;

           Radio249353NoInfoRunnable(final Radio249353 this$0, final AudioItem val$item) {
                       super();
                       this.this$0 = this$0;
                       this.val$item = val$item;
           }

           @Override
           public void run() {
                       // Same result as Radio249353TrackInfoCallback with no fetched info. Here access$5400 runs
                       // before the fields are set, not after.
                       this$0.removeDialog(3);
                       Radio249353.access$5200(this$0);
                       Radio249353.access$5400(this$0);
                       this$0.trackTitle = this.val$item.title;
                       // Empty strings rather than null, so these fields hold the same values the
                       // callback sets for null tags.
                       this$0.trackArtist = "";
                       this$0.trackAlbum = "";
                       this$0.trackYear = "";
                       this$0.trackShoutcast = "";
                       this$0.trackDescription = this.val$item.description;
                       Radio249353.access$5000(this$0);
                       this$0.showingTrackInfo = true;
                       this$0.showDialog(2);
           }
}
