package com.wellador.music.jenniferLopez.app;

final class Audioplayer_Activity_ShowTrackInfoRunnable
  implements Runnable
{
  final AudioplayerActivity activity;
  final AudioItem audioItem;

  Audioplayer_Activity_ShowTrackInfoRunnable(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.audioItem = item;
  }

  @Override
  public final void run()
  {
    // Fallback with the same effect as a null trackInfo: the item's title and file name, and empty
    // metadata.
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoRequest();
    // Here resetTrackPropertiesView runs while showingTrackProperties is still in its earlier state.
    this.activity.resetTrackPropertiesView();
    this.activity.propertyTitle = this.audioItem.title;
    this.activity.propertyGenre = "";
    this.activity.propertyArtist = "";
    this.activity.propertyAlbum = "";
    this.activity.propertyComment = "";
    this.activity.propertyFileName = this.audioItem.fileName;
    this.activity.applyTrackProperties();
    this.activity.showingTrackProperties = true;
    this.activity.showDialog(2);
  }
}
