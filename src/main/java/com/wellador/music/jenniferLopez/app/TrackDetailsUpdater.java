/*
 * Runnable that shows the track-properties dialog 2 for an item, clearing album, artist, genre and
 * comment.
 */
package com.wellador.music.jenniferLopez.app;

/**
 * Like TrackDetailsListener but with no details: only the title and file name come from the item.
 */
final class TrackDetailsUpdater
  implements Runnable
{
  final AudioplayerActivity player;
  final AudioItem item;

  TrackDetailsUpdater(AudioplayerActivity player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    this.player.cancelTrackInfoRequest();
    // Unlike TrackDetailsListener, the view is reset before the fields are set and applied.
    this.player.resetTrackPropertiesView();
    this.player.propertyTitle = this.item.title;
    this.player.propertyAlbum = "";
    this.player.propertyArtist = "";
    this.player.propertyGenre = "";
    this.player.propertyComment = "";
    this.player.propertyFileName = this.item.fileName;
    this.player.applyTrackProperties();
    this.player.showingTrackProperties = true;
    this.player.showDialog(2);
  }
}
