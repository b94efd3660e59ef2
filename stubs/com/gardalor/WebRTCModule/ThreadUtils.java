// Stand-in for the react-native-webrtc fork's ThreadUtils: the module's one worker thread.
package com.gardalor.WebRTCModule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ThreadUtils {
  private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "WebRTCModule");
    thread.setDaemon(true);
    return thread;
  });

  static void runOnExecutor(Runnable runnable) {
    executor.execute(runnable);
  }
}
