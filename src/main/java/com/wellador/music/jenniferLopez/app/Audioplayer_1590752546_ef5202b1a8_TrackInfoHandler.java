package com.wellador.music.jenniferLopez.app;

final class Audioplayer_1590752546_ef5202b1a8_TrackInfoHandler implements DetailsListener {
	final AudioItem item;
	final AudioplayerActivity audioplayer;

	Audioplayer_1590752546_ef5202b1a8_TrackInfoHandler(AudioplayerActivity audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		audioplayer.removeDialog(3);
		audioplayer.cancelTrackInfoRequest();
		audioplayer.propertyTitle = item.title;
		// A null result still opens the dialog, with artist, album and genre blanked so values from
		// an earlier track are not shown.
		if (trackInfo != null) {
			audioplayer.propertyArtist = trackInfo.artist;
			audioplayer.propertyAlbum = trackInfo.album;
			audioplayer.propertyGenre = trackInfo.genre;
		} else {
			audioplayer.propertyArtist = "";
			audioplayer.propertyAlbum = "";
			audioplayer.propertyGenre = "";
		}
		audioplayer.propertyComment = "";
		audioplayer.propertyFileName = item.fileName;
		audioplayer.applyTrackProperties();
		// Fields and views are set before showDialog(2) so the dialog opens with this track's
		// data.
		audioplayer.showingTrackProperties = true;
		audioplayer.resetTrackPropertiesView();
		audioplayer.showDialog(2);
	}
}
