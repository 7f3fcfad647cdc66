package com.wellador.music.jenniferLopez.app;

final class Audioplayer_Activity_ShowTrackInfoRunnable
  implements Runnable
{
  final AudioplayerActivity background;
  final AudioItem audioItem;

  Audioplayer_Activity_ShowTrackInfoRunnable(AudioplayerActivity activity, AudioItem item)
  {
    this.background = activity;
    this.audioItem = item;
  }

  @Override
  public final void run()
  {
    // Fallback with the same effect as a null trackInfo: the item's title and file name, and empty
    // metadata.
    this.background.removeDialog(3);
    this.background.cancelTrackInfoRequest();
    // Here resetTrackPropertiesView runs while showingTrackProperties is still in its earlier state.
    this.background.resetTrackPropertiesView();
    this.background.propertyTitle = this.audioItem.title;
    this.background.propertyGenre = "";
    this.background.propertyArtist = "";
    this.background.propertyAlbum = "";
    this.background.propertyComment = "";
    this.background.propertyFileName = this.audioItem.fileName;
    this.background.applyTrackProperties();
    this.background.showingTrackProperties = true;
    this.background.showDialog(2);
  }
}
