package example

import android.app.Activity
import android.content.pm.ShortcutManager
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.audiopolicy.AudioPolicy
import android.system.ErrnoException
import android.system.OsConstants
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowLinux
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowShortcutManager
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

/**
 * The host's file system under android.system.Os. Robolectric renames nothing and opens no
 * directory; here a rename moves the file for real, and a directory opens to a descriptor whose
 * fsync has nothing to flush (the JVM cannot open a directory).
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowHostFiles : ShadowLinux() {
  @Implementation
  override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
    if (File(path).isDirectory) FileDescriptor() else super.open(path, flags, mode)

  @Implementation
  fun rename(oldPath: String, newPath: String) {
    try {
      Files.move(File(oldPath).toPath(), File(newPath).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } catch (e: IOException) {
      throw ErrnoException("rename", OsConstants.ENOENT)
    }
  }
}

/**
 * The host's launcher shortcuts. Robolectric keeps long-lived shortcuts when asked to remove them;
 * as on a device, removing them here takes them out of the dynamic shortcuts.
 */
@Implements(ShortcutManager::class)
class ShadowHostShortcuts : ShadowShortcutManager() {
  @Implementation
  override fun removeLongLivedShortcuts(shortcutIds: List<String>) = removeDynamicShortcuts(shortcutIds)
}

/**
 * The host's audio service for playback capture. Robolectric's service answers no policy
 * registration, so AudioRecord.Builder.build() with an AudioPlaybackCaptureConfiguration stops in
 * AudioManager.registerAudioPolicyStatic; here the service registers the capture's policy, as a
 * device's does, and Robolectric's AudioRecord then records from its source.
 */
@Implements(AudioManager::class)
class ShadowHostAudio : ShadowAudioManager() {
  companion object {
    @JvmStatic
    @Implementation
    fun registerAudioPolicyStatic(policy: AudioPolicy): Int {
      policy.setRegistration(UUID.randomUUID().toString())
      return AudioManager.SUCCESS
    }
  }
}

/**
 * The device's microphone and encoder. Robolectric's MediaRecorder writes nothing; here, when a
 * recording stops, what the microphone heard (the host's [heard] file) goes into its output file.
 * With nothing heard, the file stays empty.
 */
@Implements(MediaRecorder::class)
class ShadowHostRecorder : ShadowMediaRecorder() {
  @Implementation
  override fun stop() {
    super.stop()
    heard?.copyTo(File(outputPath), overwrite = true)
  }

  companion object {
    /** What the microphone hears from now on. */
    var heard: File? = null
  }
}

/**
 * The host's recents screen. Robolectric drops an activity's setRecentsScreenshotEnabled; here the
 * system keeps it, so the host can tell whether the activity's recents thumbnail is shown.
 */
@Implements(Activity::class)
class ShadowHostActivity : ShadowActivity() {
  var recentsScreenshotEnabled = true
    private set

  @Implementation
  fun setRecentsScreenshotEnabled(enabled: Boolean) {
    recentsScreenshotEnabled = enabled
  }
}
