package com.wellador.music.jenniferLopez.app;

/**
 * Like TrackDetailsListener but with no details: only the title and path come from the item.
 */
final class TrackDetailsUpdater
  implements Runnable
{
  final Audioplayer player;
  final AudioItem item;

  TrackDetailsUpdater(Audioplayer player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    Audioplayer.access$5300(this.player);
    Audioplayer.access$5500(this.player);
    this.player.title = this.item.title;
    this.player.album = "";
    this.player.artist = "";
    this.player.genre = "";
    this.player.lyrics = "";
    this.player.path = this.item.path;
    Audioplayer.access$5100(this.player);
    this.player.detailsReady = true;
    this.player.showDialog(2);
  }
}
