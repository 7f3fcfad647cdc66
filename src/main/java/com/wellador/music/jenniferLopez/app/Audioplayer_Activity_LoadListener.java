/*
 * Adapts track loading results to AudioplayerActivity: data goes to handleTrackData with the item
 * this listener was built for, and some errors store their message on the activity.
 */
package com.wellador.music.jenniferLopez.app;

final class Audioplayer_Activity_LoadListener
  implements TrackDataLoader.ResultListener
{
  final AudioplayerActivity activity;
  final AudioItem audioItem;

  Audioplayer_Activity_LoadListener(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.audioItem = item;
  }

  @Override
  public final void onTrackData(AudioResult result)
  {
    this.activity.handleTrackData(this.audioItem, result);
  }

  @Override
  public final void onTrackError(String message, int code)
  {
    // Only MISSING and UNREADABLE codes record the message; any other code is ignored.
    if ((code == TrackDataLoader.MISSING) || (code == TrackDataLoader.UNREADABLE))
      this.activity.trackDataError = message;
  }
}
