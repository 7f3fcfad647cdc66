package com.wellador.music.jenniferLopez.app;

/**
 * Passes the loaded track info for its item on to the player.
 */
final class TrackLoadListener
  implements TrackInfoLoader.LoadListener
{
  final Audioplayer player;
  final AudioItem item;

  TrackLoadListener(Audioplayer player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo trackInfo)
  {
    Audioplayer.access$3300(this.player, this.item, trackInfo);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 are recorded; other errors are dropped.
    if ((code == -3) || (code == -1))
      this.player.lastError = message;
  }
}
