/*
 * Checks the RiftTachyon noise suppressor in two ways: through the module, which installs a
 * processor into LiveKit's capture path, and directly through TachyonProcessor. Each frame
 * alternates a quiet and a loud sample. The test compares the first two samples after processing
 * against the expected lowered or untouched values.
 */
package audio

import app.rift.RunningApp
import chat.rift.tachyon.TachyonNative
import com.livekit.reactnative.LiveKitReactNative
import com.livekit.reactnative.audio.processing.AudioProcessorInterface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class TachyonTest {
  private val quiet = floatArrayOf(0.01f, 0.5f)
  /**
   * Expected output: the quiet 0.01 sample drops to 0.002, while the loud 0.5 is kept.
   */
  private val lowered = floatArrayOf(0.002f, 0.5f)

  /** One 10 ms mono frame of quiet and loud samples through [p], as LiveKit's capture feeds it. */
  private fun feed(p: AudioProcessorInterface, direct: Boolean = true): FloatArray {
    // 1920 bytes hold 480 four-byte floats, which at 48 kHz mono is 10 ms. Native order makes the
    // float view match what the processor reads.
    val buffer = (if (direct) ByteBuffer.allocateDirect(1920) else ByteBuffer.allocate(1920)).order(ByteOrder.nativeOrder())
    val samples = buffer.asFloatBuffer()
    for (i in 0 until 480) samples.put(i, quiet[i % 2])
    p.processAudio(1, 480, buffer)
    return floatArrayOf(samples[0], samples[1])
  }

  /** Job 10: attach to LiveKit's capture, denoise, strength, reset, detach, bench. */
  @Test
  fun suppressesCaptureNoise() {
    val app = RunningApp()
    val t = "RiftTachyon"
    val model = File(app.app.filesDir, "model.bin").apply { writeBytes(ByteArray(64) { it.toByte() }) }.path
    assertEquals(true, app.call(t, "isSupported"))
    // A failed attach resolves with an error message instead of rejecting; a successful one
    // resolves with null.
    assertEquals("the model file could not be read", app.call(t, "attach", "$model.x", 0.8))
    assertNull(app.call(t, "attach", model, 0.8))
    val p = LiveKitReactNative.audioProcessingController.capturePostProcessor!!
    p.initializeAudioProcessing(48_000, 1)
    // Three frames, each one lowered, give the processed count of 3 checked below.
    repeat(3) { assertArrayEquals(lowered, feed(p), 1e-6f) }
    var stats = app.call(t, "getStats") as Map<*, *>
    assertEquals("live", stats["state"])
    assertEquals(3.0, stats["processed"])
    app.call(t, "setStrength", 0.0)
    // Strength 0 must leave the samples exactly as fed, with zero tolerance.
    assertArrayEquals(quiet, feed(p), 0f)
    app.call(t, "reset")
    stats = app.call(t, "getStats") as Map<*, *>
    // reset pauses processing and clears the counter to 0.
    assertEquals("paused" to 0.0, stats["state"] to stats["processed"])
    app.call(t, "detach")
    assertNull(LiveKitReactNative.audioProcessingController.capturePostProcessor)
    assertNull(app.call(t, "getStats"))
    val bench = app.call(t, "bench", model, 10.0) as Map<*, *>
    assertEquals(true, bench["ok"])
    // Each timing figure must arrive as a boxed Double.
    for (key in listOf("meanMs", "p95Ms", "maxMs")) assertEquals(Double::class.javaObjectType, bench[key]!!.javaClass)
  }

  /** TachyonProcessor: stereo frames are skipped, heap buffers are written back, destroy passes through. */
  @Test
  fun processorRules() {
    val p = TachyonProcessor(TachyonNative.create(ByteBuffer.wrap(byteArrayOf(1)), 0.8f, arrayOfNulls(1)))
    // Two channels make the processor skip the frame, so the samples stay untouched and skipped
    // counts 1.
    p.initializeAudioProcessing(48_000, 2)
    assertArrayEquals(quiet, feed(p), 0f)
    assertEquals(1.0 to 0.0, p.getStats()["skipped"] to p.getStats()["processed"])
    p.initializeAudioProcessing(48_000, 1)
    // After switching back to mono, a heap buffer still comes back lowered.
    assertArrayEquals(lowered, feed(p, direct = false), 1e-6f)
    p.destroy()
    // After destroy, frames pass through untouched.
    assertArrayEquals(quiet, feed(p), 0f)
    assertEquals("off", p.getStats()["state"])
  }
}
