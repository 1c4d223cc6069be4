package com.BrabeVel.music;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast; no track-info fields change.
 */
final class AudioTrackInfoErrorRunnable implements Runnable {
  final Audio587137 outer;

  AudioTrackInfoErrorRunnable(Audio587137 activity) {
    outer = activity;
  }

  @Override
  public void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
