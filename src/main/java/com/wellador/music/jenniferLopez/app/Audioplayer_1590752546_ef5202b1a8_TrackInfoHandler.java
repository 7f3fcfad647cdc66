package com.wellador.music.jenniferLopez.app;

final class Audioplayer_1590752546_ef5202b1a8_TrackInfoHandler implements TrackInfoListener {
	final AudioItem item;
	final Audioplayer_1590752546_ef5202b1a8 audioplayer;

	Audioplayer_1590752546_ef5202b1a8_TrackInfoHandler(Audioplayer_1590752546_ef5202b1a8 audioplayer1, AudioItem audioitem) {
		audioplayer = audioplayer1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audioplayer.removeDialog(3);
		audioplayer.cancelTrackInfoRequest();
		audioplayer.infoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked so values from
		// an earlier track are not shown.
		if (trackinfo != null) {
			audioplayer.infoArtist = trackinfo.artist;
			audioplayer.infoAlbum = trackinfo.album;
			audioplayer.infoYear = trackinfo.year;
		} else {
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoYear = "";
		}
		audioplayer.infoComment = "";
		audioplayer.infoLocation = item.location;
		audioplayer.updateTrackInfoViews();
		// Fields and views are set before showDialog(2) so the dialog opens with this track's
		// data.
		audioplayer.trackInfoShown = true;
		audioplayer.refreshControls();
		audioplayer.showDialog(2);
	}
}
