package audio

import chat.rift.tachyon.TachyonNative

import com.livekit.reactnative.audio.processing.AudioProcessorInterface

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Adapts the native [TachyonNative] denoiser to LiveKit's [AudioProcessorInterface].
 */
class TachyonProcessor(
    // Native instance pointer: cleared once in [destroy] under [lock]; 0 means no instance.
    private var nativeHandle: Long
) : AudioProcessorInterface {
    // Reusable copy buffer so the heap-buffer fallback does not allocate per frame. Only touched
    // from [processHeapBuffer], which runs under [lock]; reallocated when the frame count changes.
    private var scratchBuffer: FloatArray? = null
    // Observability: how many processAudio calls were skipped because the stream was out of the
    // model's operating envelope (e.g. multi-channel) instead of being run through denoise.
    // Counted so a mis-format is visible in stats rather than a silent no-op.
    @Volatile private var skippedCount = 0L
    // The channel count the stream was initialised with by [initializeAudioProcessing].
    // Multi-channel streams are skipped before crossing the JNI boundary.
    @Volatile private var channelCount = 0

    // Serialises all native calls against destroy(), so no call can touch a freed instance.
    private val lock = Any()

    override fun getName(): String = "rift-tachyon"

    /**
     * Always reports enabled; unsupported frames are filtered per call in processAudio instead.
     */
    override fun isEnabled(): Boolean = true

    /** Records the stream's channel count and resets the native state; sampleRate is unused. */
    override fun initializeAudioProcessing(sampleRate: Int, channels: Int) {
        // Volatile because processAudio reads it without taking the lock, so the count set here is
        // seen by the next frame.
        channelCount = channels
        reset()
    }

    /**
     * sampleRate is ignored; only the native state is cleared.
     */
    override fun resetAudioProcessing(sampleRate: Int) {
        reset()
    }

    override fun processAudio(numChannels: Int, numFrames: Int, buffer: ByteBuffer) {
        // Only streams initialised as mono (and with at least one frame) are denoised;
        // anything else is counted and skipped.
        if (channelCount > 1 || numFrames <= 0) {
            skippedCount++
            return
        }
        synchronized(lock) {
            // A handle of 0 means destroyed or never created; the frame then passes through
            // untouched.
            val handle = nativeHandle
            if (handle == 0L) return
            if (buffer.isDirect) {
                // Zero-copy: the direct buffer is processed in place.
                TachyonNative.process(handle, buffer, numFrames)
            } else {
                // Heap-buffer fallback: copy to a reused FloatArray, denoise, copy back.
                processHeapBuffer(handle, buffer, numFrames)
            }
        }
    }

    /** Heap-buffer fallback: reuses one [scratchBuffer] so the steady state allocates nothing. */
    private fun processHeapBuffer(handle: Long, buffer: ByteBuffer, numFrames: Int) {
        // duplicate() keeps the caller's position and limit intact, and the absolute get and put
        // below never move them. The float view counts floats, so 1920 remaining bytes give a
        // limit of 480.
        val view = buffer.duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer()
        if (view.limit() < numFrames) return // defensive: never read off the end of a short buffer
        var scratch = scratchBuffer
        // A change in frame count, say 480 to 441, replaces the array, because processArray
        // receives the whole array rather than a length.
        if (scratch == null || scratch.size != numFrames) {
            scratch = FloatArray(numFrames).also { scratchBuffer = it }
        }
        for (i in 0 until numFrames) {
            scratch[i] = view.get(i)
        }
        // Samples are written back only when processArray reports success; otherwise the original
        // audio stays in the buffer.
        if (TachyonNative.processArray(handle, scratch)) {
            for (i in 0 until numFrames) {
                view.put(i, scratch[i])
            }
        }
    }

    /** Frees the native instance. */
    fun destroy() {
        synchronized(lock) {
            val handle = nativeHandle
            if (handle != 0L) {
                // Zeroing under the same lock makes a second destroy, and any later native call, a
                // no-op.
                TachyonNative.destroy(handle)
                nativeHandle = 0L
            }
        }
    }

    fun reset() {
        synchronized(lock) {
            val handle = nativeHandle
            if (handle != 0L) TachyonNative.reset(handle)
        }
    }

    /** Sets the native denoise strength. */
    fun setStrength(strength: Float) {
        synchronized(lock) {
            val handle = nativeHandle
            if (handle != 0L) TachyonNative.setStrength(handle, strength)
        }
    }

    /** Snapshot of the native processor's counters. */
    fun getStats(): Map<String, Any> {
        // Reads the native handle under [lock], serialising against destroy() so a concurrent
        // native call can never touch a freed instance.
        return synchronized(lock) {
            val handle = nativeHandle
            // This return leaves getStats itself; the inline synchronized block still releases the
            // lock.
            if (handle == 0L) return mapOf("state" to "off")
            // The native side must fill all eight slots; a shorter fill is reported as off.
            val stats = LongArray(8)
            val filled = TachyonNative.stats(handle, stats)
            if (filled < 8) {
                mapOf("state" to "off")
            } else {
                // Codes other than 1, 2 and 3, including 0, are reported as faulted.
                val state = stats[0]
                mapOf(
                    "state" to when (state) {
                        1L -> "live"
                        2L -> "paused"
                        3L -> "stopped"
                        else -> "faulted"
                    },
                    "processed" to stats[1].toDouble(),
                    "passed" to stats[2].toDouble(),
                    "pauses" to stats[3].toDouble(),
                    "stalls" to stats[4].toDouble(),
                    // Converted to milliseconds (48 native units per ms).
                    "latencyMs" to (stats[5].toDouble() / 48.0),
                    "unsupported" to stats[6].toDouble(),
                    "rateHz" to stats[7].toDouble(),
                    // Number of processAudio calls skipped by this wrapper; denoise never ran on these.
                    "skipped" to skippedCount.toDouble(),
                    "model" to TachyonNative.model(handle),
                    "kernel" to TachyonNative.kernel(handle)
                )
            }
        }
    }
}
