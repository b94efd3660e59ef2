/*
 * Robolectric tests of screen-share audio in WebRTCModule. `share()` starts a capture through
 * `getDisplayMediaAudio` and turns its promise into a future. That future holds the resolved map
 * on success or the reject code as a String on failure, so callers cast it to whichever they
 * expect. `playback()` installs a ShadowAudioRecord source, so every recording read returns bytes
 * or an error code chosen by the test. The tests cover the audio that reaches the track's sink,
 * one capture at a time, a single ended event, release of a dropped module, and the capture-size
 * fit.
 */
package com.gardalor.WebRTCModule

import android.media.AudioRecord
import app.rift.RunningApp
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import example.screenShareGrant
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.webrtc.AudioTrack
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScreenAudioTest {
  private val running = RunningApp()
  private val module = WebRTCModule(running.context as ReactApplicationContext)

  /** Shares the screen with audio. */
  private fun share(): CompletableFuture<Any?> {
    val result = CompletableFuture<Any?>()
    module.getDisplayMediaAudio(ScreenCaptureController(running.app, screenShareGrant(), 1280, 720), object : Promise {
      override fun resolve(value: Any?) {
        // The resolved map is turned into nested HashMaps so the tests can index it by key, as
        // `trackId` does.
        result.complete((value as ReadableMap).toHashMap())
      }

      override fun reject(code: String, message: String) {
        result.complete(code)
      }
    })
    return result
  }

  /**
   * Waits up to 5 s for the share. A rejected share holds a String, so the cast throws and fails
   * the calling test.
   */
  private fun trackId(shared: CompletableFuture<Any?>) = ((shared.get(5, TimeUnit.SECONDS) as Map<*, *>)["track"] as Map<*, *>)["id"] as String

  /**
   * The lambda gets the buffer and the requested size, and returns the byte count read or an
   * AudioRecord error code.
   */
  private fun playback(read: (ByteBuffer, Int) -> Int) = ShadowAudioRecord.setSourceProvider {
    object : ShadowAudioRecord.AudioRecordSource {
      override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean) = read(buffer, sizeInBytes)
    }
  }

  /** Job 13: the share's playback becomes a live track; one capture at a time; stopping frees it. */
  @Test
  fun sharesPlaybackAsAnAudioTrack() {
    // Fills each requested byte with 7 and reports the full size as read.
    playback { buffer, size -> (0 until size).forEach { buffer.put(it, 7) }; size }
    val shared = share().get(5, TimeUnit.SECONDS) as Map<*, *>
    assertNotNull(shared["streamId"])
    val track = shared["track"] as Map<*, *>
    assertEquals("audio", track["kind"])
    val heard = LinkedBlockingQueue<ByteArray>()
    (module.localTracks[track["id"]] as AudioTrack).addSink { data, bits, rate, channels, frames, _ ->
      if (bits == 16 && rate == 48_000 && channels == 2 && frames == 480) heard.add(ByteArray(data.remaining()).also { data.get(it) })
    }
    // 1920 bytes is 480 frames × 2 channels × 2 bytes of 16-bit audio, which is 10 ms at 48 kHz.
    // Only sink calls in exactly that format are queued.
    assertArrayEquals(ByteArray(1920) { 7 }, heard.poll(5, TimeUnit.SECONDS))

    // A second share while the first track is live is rejected with this code rather than
    // resolved.
    assertEquals("ScreenAudioUnavailable", share().get(5, TimeUnit.SECONDS))
    module.mediaStreamTrackStop(track["id"] as String)
    // After the stop, a new share must resolve; `trackId` throws if it is rejected.
    trackId(share())
  }

  /** A failing read ends the track once, with one mediaStreamTrackEnded for JavaScript. */
  @Test
  fun readFailureEndsTheTrackOnce() {
    // Every read fails with this error code.
    playback { _, _ -> AudioRecord.ERROR_INVALID_OPERATION }
    val id = trackId(share())
    // Collects the events sent to JavaScript through the device event emitter that are named
    // `mediaStreamTrackEnded`.
    val ended = { running.sent("RCTDeviceEventEmitter.emit").filter { it[0] == "mediaStreamTrackEnded" } }
    val deadline = System.currentTimeMillis() + 5_000
    while (ended().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
    // After the first event arrives, waits another 200 ms so that a duplicate emission would be
    // counted too.
    Thread.sleep(200)
    assertEquals(listOf(mapOf("trackId" to id)), ended().map { (it[1] as ReadableMap).toHashMap() })
  }

  /**
   * Creating the module in its own function leaves no strong local reference to it in the test
   * frame. Only the weak reference is returned.
   */
  private fun engineOfDroppedModule() = WeakReference(WebRTCModule(running.context as ReactApplicationContext).also { RiftScreenAudio.engine(it, running.app) })

  /** A replaced module is freed with its engine: the engine does not keep it alive. */
  @Test
  fun droppedModuleIsFreed() {
    val module = engineOfDroppedModule()
    // Up to 50 collection rounds of about 20 ms each, stopping early once the module is gone.
    for (i in 0 until 50) if (module.get() != null) { System.gc(); Thread.sleep(20) }
    assertNull(module.get())
  }

  /** Job 14: the capture fits the bounds on its major and minor sides, never upscaled, even. */
  @Test
  fun fitsCaptureSize() {
    // 2560×1440 is scaled by half to exactly 1280×720.
    assertArrayEquals(intArrayOf(1280, 720), RiftScreenCaptureSize.fit(2560, 1440, 1280, 720))
    // In portrait, the major side 2560 is fitted to 1280 and the minor side to 720, which gives
    // 720×1280.
    assertArrayEquals(intArrayOf(720, 1280), RiftScreenCaptureSize.fit(1440, 2560, 1280, 720))
    // 1001×601 already fits within the bounds, so it is not upscaled. Each side is rounded down to
    // even, giving 1000×600.
    assertArrayEquals(intArrayOf(1000, 600), RiftScreenCaptureSize.fit(1001, 601, 1280, 720))
    assertThrows(IllegalArgumentException::class.java) { RiftScreenCaptureSize.fit(1, 720, 1280, 720) }
  }
}
