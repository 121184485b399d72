package com.PelriTix;

final class Radio249335NoInfoRunnable implements Runnable {
	final Radio249335 this$0;
	final AudioItem val$item;

	Radio249335NoInfoRunnable(Radio249335 radio249335, AudioItem audioItem) {
		this$0 = radio249335;
		val$item = audioItem;
	}

	@Override
	public final void run() {
		// Does what Radio249335TrackInfoCallback does with no track info, except that access$5400 runs before
		// the fields are set.
		this$0.removeDialog(3);
		Radio249335.access$5200(this$0);
		Radio249335.access$5400(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio249335.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
