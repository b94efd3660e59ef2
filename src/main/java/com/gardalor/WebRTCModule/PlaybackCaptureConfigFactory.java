package com.gardalor.WebRTCModule;

import android.annotation.TargetApi;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjection;
import android.os.Build;

/** Starts the playback capture configuration of a screen share's projection. */
@TargetApi(Build.VERSION_CODES.Q)
final class PlaybackCaptureConfigFactory {
  static AudioPlaybackCaptureConfiguration.Builder newBuilder(MediaProjection projection) {
    return new AudioPlaybackCaptureConfiguration.Builder(projection);
  }
}
