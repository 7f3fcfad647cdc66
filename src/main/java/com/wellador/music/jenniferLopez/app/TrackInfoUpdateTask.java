/*
 * Fills the track properties from the item alone, with artist, album, genre and comment blank,
 * then opens dialog 2. Unlike TrackInfoListener, it resets the properties view before setting the
 * fields, not after applying them.
 */
package com.wellador.music.jenniferLopez.app;

final class TrackInfoUpdateTask implements Runnable {
    final AudioplayerActivity audioplayer;
    final AudioItem item;

    TrackInfoUpdateTask(AudioplayerActivity audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        audioplayer.cancelTrackInfoRequest();
        audioplayer.resetTrackPropertiesView();
        audioplayer.propertyTitle = item.title;
        audioplayer.propertyArtist = "";
        audioplayer.propertyAlbum = "";
        audioplayer.propertyGenre = "";
        audioplayer.propertyComment = "";
        audioplayer.propertyFileName = item.fileName;
        audioplayer.applyTrackProperties();
        audioplayer.showingTrackProperties = true;
        audioplayer.showDialog(2);
    }
}
