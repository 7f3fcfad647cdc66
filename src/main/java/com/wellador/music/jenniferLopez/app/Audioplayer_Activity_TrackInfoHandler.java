package com.wellador.music.jenniferLopez.app;

final class Audioplayer_Activity_TrackInfoHandler
  implements DetailsListener
{
  final AudioplayerActivity background;
  final AudioItem audioItem;

  Audioplayer_Activity_TrackInfoHandler(AudioplayerActivity activity, AudioItem item)
  {
    this.background = activity;
    this.audioItem = item;
  }

  @Override
  public final void onTrackInfoReceived(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.background.removeDialog(3);
    this.background.cancelTrackInfoRequest();
    this.background.propertyTitle = this.audioItem.title;
    // A null trackInfo is allowed. Genre, artist and album then become empty strings instead of
    // null.
    if (trackInfo != null)
    {
      this.background.propertyGenre = trackInfo.genre;
      this.background.propertyArtist = trackInfo.artist;
      this.background.propertyAlbum = trackInfo.album;
    }
    else
    {
      this.background.propertyGenre = "";
      this.background.propertyArtist = "";
      this.background.propertyAlbum = "";
    }
    this.background.propertyComment = "";
    this.background.propertyFileName = this.audioItem.fileName;
    this.background.applyTrackProperties();
    // Set before resetTrackPropertiesView runs, unlike the Runnable fallback, which calls it
    // first.
    this.background.showingTrackProperties = true;
    this.background.resetTrackPropertiesView();
    this.background.showDialog(2);
  }
}
