/*
 * Forwards a TrackDataLoader's results for one item to the player: data goes to handleTrackData
 * with the item, and only some errors are kept.
 */
package com.wellador.music.jenniferLopez.app;

final class TrackLoadListener
  implements TrackDataLoader.ResultListener
{
  final AudioplayerActivity player;
  final AudioItem item;

  TrackLoadListener(AudioplayerActivity player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onTrackData(AudioResult result)
  {
    this.player.handleTrackData(this.item, result);
  }

  @Override
  public final void onTrackError(String message, int code)
  {
    // Only MISSING and UNREADABLE messages are stored, replacing any earlier one; other codes are
    // dropped.
    if ((code == TrackDataLoader.MISSING) || (code == TrackDataLoader.UNREADABLE))
      this.player.trackDataError = message;
  }
}
