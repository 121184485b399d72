/*
 * Fills Radio249335's track-info fields for one AudioItem from a TrackInfo result, with empty
 * artist, album and year when it is null, then shows dialog 2.
 */
package com.PelriTix;

	final class Radio249335TrackInfoCallback
	implements TrackInfoCallback {

		final Radio249335 this$0;
		final AudioItem val$item;

		Radio249335TrackInfoCallback(Radio249335 radio249335, AudioItem audioItem) {
			this$0 = radio249335;
			val$item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			this$0.removeDialog(3);
			Radio249335.access$5200(this$0);
			this$0.trackInfoTitle = val$item.title;
			if (trackInfo != null) {
				this$0.trackInfoArtist = trackInfo.artist;
				this$0.trackInfoAlbum = trackInfo.album;
				this$0.trackInfoYear = trackInfo.year;
			}
			else {
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
			}
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
			Radio249335.access$5000(this$0);
			this$0.showingTrackInfo = true;
			// access$5400 runs after access$5000 and after showingTrackInfo is true, whereas
			// Radio249335NoInfoRunnable calls it before setting any fields.
			Radio249335.access$5400(this$0);
			this$0.showDialog(2);
		}
	}
