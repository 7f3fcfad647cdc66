package com.wellador.music.jenniferLopez.app;

final class Audioplayer_Activity_TrackInfoHandler
  implements DetailsListener
{
  final AudioplayerActivity activity;
  final AudioItem audioItem;

  Audioplayer_Activity_TrackInfoHandler(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.audioItem = item;
  }

  @Override
  public final void onTrackInfoReceived(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoRequest();
    this.activity.propertyTitle = this.audioItem.title;
    // A null trackInfo is allowed. Genre, artist and album then become empty strings instead of
    // null.
    if (trackInfo != null)
    {
      this.activity.propertyGenre = trackInfo.genre;
      this.activity.propertyArtist = trackInfo.artist;
      this.activity.propertyAlbum = trackInfo.album;
    }
    else
    {
      this.activity.propertyGenre = "";
      this.activity.propertyArtist = "";
      this.activity.propertyAlbum = "";
    }
    this.activity.propertyComment = "";
    this.activity.propertyFileName = this.audioItem.fileName;
    this.activity.applyTrackProperties();
    // Set before resetTrackPropertiesView runs, unlike the Runnable fallback, which calls it
    // first.
    this.activity.showingTrackProperties = true;
    this.activity.resetTrackPropertiesView();
    this.activity.showDialog(2);
  }
}
