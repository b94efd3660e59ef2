// Stand-in for LiveKit's React Native entry: setup readies the voice engine; until then its audio
// processing controller is not available.
package com.livekit.reactnative

import android.content.Context
import com.livekit.reactnative.audio.processing.AudioProcessingController

object LiveKitReactNative {
  @Volatile
  private var controller: AudioProcessingController? = null

  @JvmStatic
  @Suppress("UNUSED_PARAMETER")
  fun setup(context: Context) {
    if (controller == null) controller = AudioProcessingController()
  }

  val audioProcessingController: AudioProcessingController
    get() = controller ?: throw IllegalStateException("LiveKitReactNative.setup has not run")
}
