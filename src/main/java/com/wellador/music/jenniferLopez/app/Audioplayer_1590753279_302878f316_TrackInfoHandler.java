package com.wellador.music.jenniferLopez.app;

final class Audioplayer_1590753279_302878f316_TrackInfoHandler implements DetailsListener {
	final AudioplayerActivity outer;
	final AudioItem audioItem;
	
	Audioplayer_1590753279_302878f316_TrackInfoHandler(
			AudioplayerActivity outer,
			AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	/** Fills in the track info, with empty values if none was received. */
	@Override
	public final void onTrackInfoReceived(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		
		// Title and file name always come from audioItem. Only artist, album and genre come from
		// trackInfo.
		outer.propertyTitle = audioItem.title;
		if(trackInfo != null) {
			outer.propertyArtist = trackInfo.artist;
			outer.propertyAlbum  = trackInfo.album;
			outer.propertyGenre = trackInfo.genre;
		} else {
			// A null trackInfo gives empty strings rather than nulls.
			outer.propertyArtist =
				outer.propertyAlbum  =
					outer.propertyGenre = "";
		}
		outer.propertyComment = "";
		outer.propertyFileName = audioItem.fileName;
		
		outer.applyTrackProperties();
		// Set before dialog 2 opens.
		outer.showingTrackProperties = true;
		outer.resetTrackPropertiesView();
		
		outer.showDialog(2); // opens track info
	}
}
