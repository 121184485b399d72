/*
 * Receives the TrackInfo result for one AudioItem, fills the owner's trackInfo fields and then
 * shows dialog 2 with showingTrackInfo set. Title and description always come from the item.
 * Artist, album and year come from the TrackInfo, or are blank when it is null. The shoutcast text
 * is always cleared.
 */
package com.PelriTix;

final class Radio249339TrackInfoCallback implements TrackInfoCallback {
	Radio249339TrackInfoCallback(Radio249339 owner, final AudioItem item) {
        this.owner=owner;
        this.item=item;
    }
     final Radio249339 owner;
     final AudioItem item;
	 @Override
	 public final void onTrackInfo(com.PelriTix.TrackInfo nfo) {
            owner.removeDialog(3);
            Radio249339.access$5200(owner);
            owner.trackInfoTitle = item.title;
            if (nfo != null) {
            	owner.trackInfoArtist = nfo.artist;
            	owner.trackInfoAlbum = nfo.album;
            	owner.trackInfoYear = nfo.year;
            } else {
            	owner.trackInfoArtist = "";
            	owner.trackInfoAlbum = "";
            	owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            Radio249339.access$5000(owner);
            owner.showingTrackInfo = true;
            Radio249339.access$5400(owner);
            owner.showDialog(2);
        }

        
}
