package com.wellador.music.jenniferLopez.app;

final class Audioplayer_1590753279_302878f316$17 implements TrackDetailsListener {
	final Audioplayer_1590753279_302878f316 outer;
	final AudioItem audioItem;
	
	Audioplayer_1590753279_302878f316$17(
			Audioplayer_1590753279_302878f316 coverAudioPlayerActivity,
			AudioItem audioItem) {
		this.outer = coverAudioPlayerActivity;
		this.audioItem = audioItem;
	}

	/** Fills in the track info, with empty values if none was received. */
	@Override
	public final void onDetailsLoaded(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audioplayer_1590753279_302878f316.access$5300(outer);
		
		// Title and location always come from audioItem. Only artist, album and year come from
		// trackInfo.
		outer.infoTitle = audioItem.title;
		if(trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum  = trackInfo.album;
			outer.infoYear = trackInfo.year;
		} else {
			// A null trackInfo gives empty strings rather than nulls.
			outer.infoArtist =
				outer.infoAlbum  =
					outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoLocation = audioItem.location;
		
		Audioplayer_1590753279_302878f316.access$5100(outer);
		// Set before dialog 2 opens.
		outer.trackInfoReady = true;
		Audioplayer_1590753279_302878f316.access$5500(outer);
		
		outer.showDialog(2); // opens track info
	}
}
