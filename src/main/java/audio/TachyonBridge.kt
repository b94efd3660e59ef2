package audio

import chat.rift.tachyon.TachyonNative

import com.livekit.reactnative.LiveKitReactNative
import com.livekit.reactnative.audio.processing.AudioProcessingController

import java.io.File
import java.io.RandomAccessFile
import java.net.URI
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

// Attaches Tachyon noise suppression to LiveKit's microphone capture.
object TachyonBridge {

  // Single engine instance for the app's microphone capture.
  @Volatile private var processor: TachyonProcessor? = null

  // Maps the model file into memory; null when it cannot be read.
  private fun loadModelBuffer(path: String): ByteBuffer? =
    runCatching {
      // "file:" URIs are parsed as URIs; anything else is taken as a plain path.
      val file = if (path.startsWith("file:")) File(URI(path)) else File(path)
      // The mapping stays valid after the channel is closed here.
      RandomAccessFile(file, "r").use { raf ->
        raf.channel.map(FileChannel.MapMode.READ_ONLY, 0, raf.length())
      }
    }.getOrNull()

  // Detaches and frees any live processor, restoring passthrough capture.
  private fun releaseProcessor(audioController: AudioProcessingController?) {
    val live = processor ?: return
    // Cleared before destroy so later calls reading the field no longer reach the freed engine.
    processor = null
    // Only unhooks the controller if it still holds this exact processor.
    if (audioController != null && audioController.capturePostProcessor === live) {
      audioController.capturePostProcessor = null
    }
    live.destroy()
  }

  // Attaches noise suppression to the microphone. Replaces any existing
  // attachment. Returns null on success, or a short failure reason.
  @Synchronized
  fun loadModel(path: String, strength: Float): String? {
    if (!TachyonNative.isLoaded()) return "Tachyon's library did not load"
    if (!TachyonNative.hasCore()) return "Tachyon is not built for this device's ABI"

    val audioController = try {
      LiveKitReactNative.audioProcessingController
    } catch (e: IllegalStateException) {
      return "the voice engine is not ready"
    }

    // The old processor is freed before the new model is read, so any later failure leaves capture
    // in passthrough rather than on the old engine.
    releaseProcessor(audioController)

    val model = loadModelBuffer(path) ?: return "the model file could not be read"

    // One-slot holder the native call fills with its error message.
    val error = arrayOfNulls<String>(1)
    val handle = TachyonNative.create(model, strength, error)
    // A zero handle means creation failed.
    if (handle == 0L) {
      return error[0] ?: "Tachyon did not start"
    }

    val engine = TachyonProcessor(handle)
    audioController.capturePostProcessor = engine
    processor = engine
    return null
  }

  // Offline speed check against the given model; does not touch the live
  // processor.
  fun bench(path: String, iterations: Int): Map<String, Any?> {
    if (!isSupported()) {
      return mapOf("ok" to false, "error" to "Tachyon is not built for this device")
    }
    val model = loadModelBuffer(path) ?: return mapOf("ok" to false, "error" to "the model file could not be read")
    // Filled as mean, p95 and max milliseconds.
    val out = FloatArray(3)
    val error = arrayOfNulls<String>(1)
    // Clamped to 60..1000, so 10 runs 60 and 5000 runs 1000.
    val n = iterations.coerceIn(60, 1000)
    if (!TachyonNative.bench(model, n, out, error)) {
      return mapOf("ok" to false, "error" to (error[0] ?: "the speed check did not run"))
    }
    return mapOf(
      "ok" to true,
      "meanMs" to out[0].toDouble(),
      "p95Ms" to out[1].toDouble(),
      "maxMs" to out[2].toDouble(),
    )
  }

  // Detaches and frees the processor, restoring passthrough capture.
  @Synchronized
  fun detach() {
    val audioController = try {
      LiveKitReactNative.audioProcessingController
    } catch (e: IllegalStateException) {
      // Without a controller the processor is still freed.
      null
    }
    releaseProcessor(audioController)
  }

  // True when this device can run Tachyon.
  fun isSupported(): Boolean = TachyonNative.isLoaded() && TachyonNative.hasCore()

  // Sets the live suppression strength. No-op when not attached.
  fun setStrength(strength: Float) {
    processor?.setStrength(strength)
  }

  // Resets the live processor. No-op when not attached.
  fun reset() {
    processor?.reset()
  }

  // Stats from the live processor, or null when none is attached.
  fun getStats(): Map<String, Any?>? {
    return processor?.getStats()
  }
}
