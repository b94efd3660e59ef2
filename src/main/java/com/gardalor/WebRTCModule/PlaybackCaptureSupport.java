package com.gardalor.WebRTCModule;

import android.os.Build;

/** Playback capture exists from Android 10; older systems have no AudioPlaybackCaptureConfiguration. */
final class PlaybackCaptureSupport {
  static void ensureAvailable() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
      throw new UnsupportedOperationException("Playback capture requires Android 10");
  }
}
