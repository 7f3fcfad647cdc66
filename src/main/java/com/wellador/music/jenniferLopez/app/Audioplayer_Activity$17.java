package com.wellador.music.jenniferLopez.app;

final class Audioplayer_Activity$17
  implements TrackInfoListener
{
  final Audioplayer_Activity background;
  final AudioItem audioItem;

  Audioplayer_Activity$17(Audioplayer_Activity activity, AudioItem item)
  {
    this.background = activity;
    this.audioItem = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.background.removeDialog(3);
    Audioplayer_Activity.access$5300(this.background);
    this.background.trackName = this.audioItem.name;
    // A null trackInfo is allowed. Title, artist and album then become empty strings instead of
    // null.
    if (trackInfo != null)
    {
      this.background.trackTitle = trackInfo.title;
      this.background.trackArtist = trackInfo.artist;
      this.background.trackAlbum = trackInfo.album;
    }
    else
    {
      this.background.trackTitle = "";
      this.background.trackArtist = "";
      this.background.trackAlbum = "";
    }
    this.background.trackComment = "";
    this.background.trackType = this.audioItem.type;
    Audioplayer_Activity.access$5100(this.background);
    // Set before access$5500 runs, unlike the Runnable fallback, which calls access$5500 first.
    this.background.trackInfoLoaded = true;
    Audioplayer_Activity.access$5500(this.background);
    this.background.showDialog(2);
  }
}
