package com.wellador.music.jenniferLopez.app;

final class Audioplayer_Activity$18
  implements Runnable
{
  final Audioplayer_Activity background;
  final AudioItem audioItem;

  Audioplayer_Activity$18(Audioplayer_Activity activity, AudioItem item)
  {
    this.background = activity;
    this.audioItem = item;
  }

  @Override
  public final void run()
  {
    // Fallback with the same effect as a null trackInfo: the item's name and type, and empty
    // metadata.
    this.background.removeDialog(3);
    Audioplayer_Activity.access$5300(this.background);
    // Here access$5500 runs while trackInfoLoaded is still in its earlier state.
    Audioplayer_Activity.access$5500(this.background);
    this.background.trackName = this.audioItem.name;
    this.background.trackTitle = "";
    this.background.trackArtist = "";
    this.background.trackAlbum = "";
    this.background.trackComment = "";
    this.background.trackType = this.audioItem.type;
    Audioplayer_Activity.access$5100(this.background);
    this.background.trackInfoLoaded = true;
    this.background.showDialog(2);
  }
}
