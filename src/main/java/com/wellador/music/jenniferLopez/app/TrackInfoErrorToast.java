/*
 * Runnable that reports a failed track-info lookup to the user.
 */
package com.wellador.music.jenniferLopez.app;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class TrackInfoErrorToast
  implements Runnable
{
  final AudioplayerActivity player;

  TrackInfoErrorToast(AudioplayerActivity player)
  {
    this.player = player;
  }

  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
