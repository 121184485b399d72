/*
 * Copies fetched tags into the radio's track fields, with the title and description taken from the
 * item. It then calls access$5000, sets showingTrackInfo, calls access$5400 and shows dialog 2 in
 * place of dialog 3.
 */
package com.PelriTix;

final class Radio249353TrackInfoCallback implements TrackInfoCallback {
	private final AudioItem val$item;
	final Radio249353 this$0;

	Radio249353TrackInfoCallback(final Radio249353 this$0, final AudioItem val$item) {
        super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Radio249353.access$5200(this$0);
		this$0.trackTitle = this.val$item.title;
		// When the tags are null, the three fields become empty strings rather than null.
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = this.val$item.description;
		Radio249353.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio249353.access$5400(this$0);
		this$0.showDialog(2);
	}
}
