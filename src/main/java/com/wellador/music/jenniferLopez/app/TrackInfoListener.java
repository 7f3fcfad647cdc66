/*
 * When track info arrives for one item, closes dialog 3, cancels the pending request, fills the
 * activity's property fields from the item and the info, applies them, marks the properties as
 * shown, resets the view and opens dialog 2.
 */
package com.wellador.music.jenniferLopez.app;

final class TrackInfoListener implements DetailsListener {
    final AudioplayerActivity audioplayer;
    final AudioItem item;

    TrackInfoListener(AudioplayerActivity audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        audioplayer.removeDialog(3);
        audioplayer.cancelTrackInfoRequest();
        audioplayer.propertyTitle = item.title;
        if (trackInfo != null) {
            audioplayer.propertyArtist = trackInfo.artist;
            audioplayer.propertyAlbum = trackInfo.album;
            audioplayer.propertyGenre = trackInfo.genre;
        } else {
            // Blank strings keep the dialog from showing artist, album or genre values left over
            // from an earlier track.
            audioplayer.propertyArtist = audioplayer.propertyAlbum = audioplayer.propertyGenre = "";
        }
        audioplayer.propertyComment = "";
        audioplayer.propertyFileName = item.fileName;
        audioplayer.applyTrackProperties();
        audioplayer.showingTrackProperties = true;
        audioplayer.resetTrackPropertiesView();
        audioplayer.showDialog(2);
    }
}
