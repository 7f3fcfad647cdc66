/*
 * Runnable that closes dialog 3 on the activity and then shows a long toast saying that the track
 * info could not be obtained.
 */
package com.wellador.music.jenniferLopez.app;

import android.widget.Toast;

final class Audioplayer_Activity_ToastRunnable
  implements Runnable
{
  final AudioplayerActivity activity;

  Audioplayer_Activity_ToastRunnable(AudioplayerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
