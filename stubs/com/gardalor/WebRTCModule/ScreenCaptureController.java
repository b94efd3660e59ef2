// Stand-in for the react-native-webrtc fork's ScreenCaptureController: holds the MediaProjection the
// user granted for a screen share, and sizes the share's capture to the display fitted within the
// requested bounds.
package com.gardalor.WebRTCModule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;

public class ScreenCaptureController {
  private final MediaProjection mediaProjection;

  /** The capture's width and height. */
  final int width;
  final int height;

  public ScreenCaptureController(
      Context context, Intent permissionResult, int maxWidth, int maxHeight) {
    MediaProjectionManager manager = context.getSystemService(MediaProjectionManager.class);
    this.mediaProjection = manager.getMediaProjection(Activity.RESULT_OK, permissionResult);
    DisplayMetrics display = context.getResources().getDisplayMetrics();
    int[] size = RiftScreenCaptureSize.fit(display.widthPixels, display.heightPixels, maxWidth, maxHeight);
    this.width = size[0];
    this.height = size[1];
  }

  MediaProjection getMediaProjection() {
    return mediaProjection;
  }
}
