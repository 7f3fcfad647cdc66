package com.wellador.music.jenniferLopez.app;

/**
 * Refreshes the player's track fields from the item and its details, then shows dialog 2.
 */
final class TrackDetailsListener
  implements DetailsListener
{
  final Audioplayer player;
  final AudioItem item;

  TrackDetailsListener(Audioplayer player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onDetailsLoaded(TrackDetails trackDetails)
  {
    this.player.removeDialog(3);
    Audioplayer.access$5300(this.player);
    this.player.title = this.item.title;
    // Null details leave album, artist and genre empty rather than null.
    if (trackDetails != null)
    {
      this.player.album = trackDetails.album;
      this.player.artist = trackDetails.artist;
      this.player.genre = trackDetails.genre;
    }
    else
    {
      this.player.album = "";
      this.player.artist = "";
      this.player.genre = "";
    }
    this.player.lyrics = "";
    this.player.path = this.item.path;
    Audioplayer.access$5100(this.player);
    this.player.detailsReady = true;
    Audioplayer.access$5500(this.player);
    this.player.showDialog(2);
  }
}
