// Stand-in for Tachyon's native denoiser library (JNI). No package serves its device model, so this
// engine is a plain gate: each sample quieter than the gate's threshold is scaled down by the
// strength. It keeps one engine per handle, counts what it processed (frames, frames passed while
// paused at strength 0, pauses, frames slower than real time, frames too short to hold their
// samples), and times bench runs of the same processing.
package chat.rift.tachyon

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.CRC32
import kotlin.math.abs

object TachyonNative {
  private const val RATE_HZ = 48_000L
  private const val THRESHOLD = 0.05f

  private class Engine(val model: String, var strength: Float) {
    var processed = 0L
    var passed = 0L
    var pauses = 0L
    var stalls = 0L
    var unsupported = 0L
    var latencyNs = 0L

    @Synchronized
    fun process(samples: FloatBuffer, frames: Int): Boolean {
      if (samples.limit() < frames) {
        unsupported++
        return false
      }
      val start = System.nanoTime()
      if (strength == 0f) {
        passed++
      } else {
        for (i in 0 until frames) {
          val sample = samples.get(i)
          if (abs(sample) < THRESHOLD) samples.put(i, sample * (1f - strength))
        }
      }
      processed++
      latencyNs = System.nanoTime() - start
      // A frame that takes longer than it lasts stalls the capture.
      if (latencyNs * RATE_HZ > frames * 1_000_000_000L) stalls++
      return true
    }
  }

  private val engines = ConcurrentHashMap<Long, Engine>()
  private val lastHandle = AtomicLong()

  @JvmStatic
  fun isLoaded(): Boolean = true

  @JvmStatic
  fun hasCore(): Boolean = true

  private fun engine(model: ByteBuffer, strength: Float, error: Array<String?>): Engine? {
    if (!model.hasRemaining()) {
      error[0] = "the model file is empty"
      return null
    }
    val checksum = CRC32().apply { update(model.duplicate()) }.value
    return Engine("gate-%08x".format(checksum), strength.coerceIn(0f, 1f))
  }

  @JvmStatic
  fun create(model: ByteBuffer, strength: Float, error: Array<String?>): Long {
    val engine = engine(model, strength, error) ?: return 0L
    val handle = lastHandle.incrementAndGet()
    engines[handle] = engine
    return handle
  }

  @JvmStatic
  fun process(handle: Long, buffer: ByteBuffer, numFrames: Int) {
    engines[handle]?.process(buffer.duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer(), numFrames)
  }

  @JvmStatic
  fun processArray(handle: Long, samples: FloatArray): Boolean =
    engines[handle]?.process(FloatBuffer.wrap(samples), samples.size) ?: false

  @JvmStatic
  fun destroy(handle: Long) {
    engines.remove(handle)
  }

  @JvmStatic
  fun reset(handle: Long) {
    engines[handle]?.let { synchronized(it) { it.processed = 0; it.passed = 0; it.pauses = 0; it.stalls = 0; it.unsupported = 0 } }
  }

  @JvmStatic
  fun setStrength(handle: Long, strength: Float) {
    engines[handle]?.let {
      synchronized(it) {
        val next = strength.coerceIn(0f, 1f)
        if (next == 0f && it.strength != 0f) it.pauses++
        it.strength = next
      }
    }
  }

  /** Fills state (1 live, 2 paused), processed, passed, pauses, stalls, latency (48 per ms), unsupported, rate. */
  @JvmStatic
  fun stats(handle: Long, out: LongArray): Int {
    val engine = engines[handle] ?: return 0
    val values = synchronized(engine) {
      longArrayOf(
        if (engine.strength == 0f) 2 else 1,
        engine.processed,
        engine.passed,
        engine.pauses,
        engine.stalls,
        engine.latencyNs * 48 / 1_000_000,
        engine.unsupported,
        RATE_HZ,
      )
    }
    val count = minOf(out.size, values.size)
    values.copyInto(out, 0, 0, count)
    return count
  }

  @JvmStatic
  fun model(handle: Long): String = engines[handle]?.model ?: ""

  @JvmStatic
  fun kernel(handle: Long): String = if (engines.containsKey(handle)) "scalar-gate" else ""

  /** Times n runs over 10 ms frames of noise; fills mean, p95 and max milliseconds. */
  @JvmStatic
  fun bench(model: ByteBuffer, n: Int, out: FloatArray, error: Array<String?>): Boolean {
    val engine = engine(model, 1f, error) ?: return false
    val random = Random(n.toLong())
    val frame = FloatArray(480)
    val times = FloatArray(n) {
      for (i in frame.indices) frame[i] = random.nextFloat() * 0.2f - 0.1f
      val start = System.nanoTime()
      engine.process(FloatBuffer.wrap(frame), frame.size)
      (System.nanoTime() - start) / 1_000_000f
    }.sorted()
    out[0] = times.average().toFloat()
    out[1] = times[((n - 1) * 95) / 100]
    out[2] = times.last()
    return true
  }
}
