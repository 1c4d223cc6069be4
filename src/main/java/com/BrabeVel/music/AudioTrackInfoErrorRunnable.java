/*
 * Posted to the UI thread by the track-info callback on error, it removes dialog 3 and shows a
 * long toast.
 */
package com.BrabeVel.music;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
  final Audio587137 activity;

  AudioTrackInfoErrorRunnable(Audio587137 activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
