package com.gardalor.WebRTCModule;

final class RiftScreenCaptureSize {
  static int[] fit(int width, int height, int maxWidth, int maxHeight) {
    if (width < 2 || height < 2 || maxWidth < 2 || maxHeight < 2)
      throw new IllegalArgumentException("Invalid screen capture dimensions");

    int outputMajor = Math.max(maxWidth, maxHeight);
    int outputMinor = Math.min(maxWidth, maxHeight);
    int sourceMajor = Math.max(width, height);
    int sourceMinor = Math.min(width, height);

    /*
     * Never upscale. Major and minor sides are compared separately, so
     * landscape and portrait sources fit the same bounds; results are
     * rounded down to even sizes of at least 2.
     */
    double scale = Math.min(1d, Math.min(
        (double) outputMajor / sourceMajor,
        (double) outputMinor / sourceMinor));
    // A 2560×1440 source with 1280×720 bounds gives scale 0.5 and 1280×720. The 1440×2560 portrait
    // gives 720×1280. An odd 1001 becomes 1000.
    return new int[] {
        Math.max(2, ((int) (width * scale)) & ~1),
        Math.max(2, ((int) (height * scale)) & ~1)
    };
  }
}
