/*
 * Tests the RiftRecordingAudioFocus module, starting with audio focus requests against the shadow
 * AudioManager. It then makes recordings whose content comes from the ShadowHostRecorder file.
 * Counting cache files shows that a recording is kept only when stopped with true, and discarded
 * otherwise, on background and on destroy.
 */
package app.tellania

import android.media.AudioManager
import android.net.Uri
import app.rift.RunningApp
import example.ShadowHostRecorder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TellaNiaModuleTest {
  /** Job 9: focus, a kept and a discarded recording, no second start, discard on background and on destroy. */
  @Test
  fun recordsKeepsAndDiscards() {
    val app = RunningApp()
    val m = "RiftRecordingAudioFocus"
    val audio = shadowOf(app.app.getSystemService(AudioManager::class.java))
    // Counts cache entries; orEmpty covers a missing directory.
    fun files() = app.activity.get().cacheDir.list().orEmpty().size
    assertEquals(true, app.call(m, "supportsTellaNia"))
    assertEquals(true, app.call(m, "request"))
    assertNotNull(audio.lastAudioFocusRequest)
    app.call(m, "release")
    assertNotNull(audio.lastAbandonedAudioFocusRequest)
    // The next focus request fails, so request must return false.
    audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
    assertEquals(false, app.call(m, "request"))

    val heard = File("example/voice.ogg")
    ShadowHostRecorder.heard = heard
    app.call(m, "startTellaNia", 32000.0)
    // Recording writes its file into the cache as soon as it starts.
    assertEquals(1, files())
    assertNotNull(app.rejection(m, "startTellaNia", 32000.0))
    val kept = File(Uri.parse(app.call(m, "stopTellaNia", true) as String).path!!)
    assertEquals(app.activity.get().cacheDir, kept.parentFile)
    assertEquals(true, kept.name.startsWith("rift-mailbox-voice-"))
    // The kept file must hold exactly the bytes of the heard file.
    assertArrayEquals(heard.readBytes(), kept.readBytes())
    // Removing the kept file lets later counts start from zero.
    kept.delete()

    app.call(m, "startTellaNia", 32000.0)
    assertNull(app.call(m, "stopTellaNia", false))
    assertEquals(0, files())

    app.call(m, "startTellaNia", 32000.0)
    app.activity.pause().stop()
    assertEquals(0, files())
    // Stopping after a background discard returns null.
    assertNull(app.call(m, "stopTellaNia", true))

    app.call(m, "startTellaNia", 32000.0)
    app.manager.destroy()
    assertEquals(0, files())
    // Resets the shared static so it does not carry over into other tests.
    ShadowHostRecorder.heard = null
  }
}
