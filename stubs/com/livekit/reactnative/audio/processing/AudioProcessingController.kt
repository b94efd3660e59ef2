// Stand-in for LiveKit's audio processing controller and processor interface: the processor set as
// capturePostProcessor gets the microphone's frames after capture.
package com.livekit.reactnative.audio.processing

import java.nio.ByteBuffer

class AudioProcessingController {
  @Volatile
  var capturePostProcessor: AudioProcessorInterface? = null
}

interface AudioProcessorInterface {
  fun isEnabled(): Boolean

  fun getName(): String

  fun initializeAudioProcessing(sampleRate: Int, channels: Int)

  fun resetAudioProcessing(sampleRate: Int)

  fun processAudio(numChannels: Int, numFrames: Int, buffer: ByteBuffer)
}
