package com.wellador.music.jenniferLopez.app;

final class Audioplayer_Activity$16
  implements AudioResolver.ResultListener
{
  final Audioplayer_Activity background;
  final AudioItem audioItem;

  Audioplayer_Activity$16(Audioplayer_Activity activity, AudioItem item)
  {
    this.background = activity;
    this.audioItem = item;
  }

  @Override
  public final void onResult(AudioResult result)
  {
    // Every result is passed to the activity together with the item it was requested for.
    Audioplayer_Activity.access$3300(this.background, this.audioItem, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message. All other errors are ignored.
    if ((code == -3) || (code == -1))
      this.background.lastError = message;
  }
}
