/*
 * Callback that fills the player's track-property fields from an item and its fetched TrackInfo,
 * then closes dialog 3, cancels the pending request and shows dialog 2.
 */
package com.wellador.music.jenniferLopez.app;

final class TrackDetailsListener
  implements DetailsListener
{
  final AudioplayerActivity player;
  final AudioItem item;

  TrackDetailsListener(AudioplayerActivity player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReceived(TrackInfo trackDetails)
  {
    this.player.removeDialog(3);
    this.player.cancelTrackInfoRequest();
    this.player.propertyTitle = this.item.title;
    // A null result still opens the dialog, with album, artist and genre left empty.
    if (trackDetails != null)
    {
      this.player.propertyAlbum = trackDetails.album;
      this.player.propertyArtist = trackDetails.artist;
      this.player.propertyGenre = trackDetails.genre;
    }
    else
    {
      this.player.propertyAlbum = "";
      this.player.propertyArtist = "";
      this.player.propertyGenre = "";
    }
    this.player.propertyComment = "";
    this.player.propertyFileName = this.item.fileName;
    // The fields are applied before the view is reset and the dialog shown.
    this.player.applyTrackProperties();
    this.player.showingTrackProperties = true;
    this.player.resetTrackPropertiesView();
    this.player.showDialog(2);
  }
}
