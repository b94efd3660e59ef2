/*
 * Exposes a native module to JavaScript that takes exclusive transient audio focus and records
 * mono Opus audio in an OGG container to a temp file in the cache directory. Focus state
 * (focusHeld, focusRequest) and recording state (recorder, recordingFile) live in fields that are
 * changed only by synchronized methods. Backgrounding or destroying the module stops any
 * recording, deletes its file and gives up focus.
 */
package app.tellania

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File

class TellaNiaModule : Module() {
  private var recorder: MediaRecorder? = null
  private var recordingFile: File? = null
  private var focusHeld = false
  private var focusRequest: AudioFocusRequest? = null

  // Focus changes are not acted on.
  private val focusListener = AudioManager.OnAudioFocusChangeListener { _ -> }

  override fun definition() = ModuleDefinition {
    Name("RiftRecordingAudioFocus")

    Function("supportsTellaNia") { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q }

    AsyncFunction("request") { requestAudioFocus() }
    AsyncFunction("release") { abandonFocus() }

    AsyncFunction("startTellaNia") { bitsPerSecond: Int ->
      startRecording(bitsPerSecond)
    }

    AsyncFunction("stopTellaNia") { keep: Boolean ->
      stopRecording(keep)
    }

    // Passing false discards the in-progress audio, so nothing recorded before backgrounding
    // survives.
    OnActivityEntersBackground {
      stopRecording(false)
      abandonFocus()
    }

    OnDestroy {
      stopRecording(false)
      abandonFocus()
    }
  }

  @Synchronized
  private fun requestAudioFocus(): Boolean {
    // A repeated request while focus is held returns true without asking the system again.
    if (focusHeld) return true
    val audioManager = getAudioManager() ?: return false
    // Without a foreground activity, no request is made and false is returned.
    appContext.currentActivity ?: return false

    val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build(),
        )
        .setAcceptsDelayedFocusGain(false)
        .setOnAudioFocusChangeListener(focusListener, Handler(Looper.getMainLooper()))
        .build()
      focusRequest = request
      audioManager.requestAudioFocus(request)
    } else {
      @Suppress("DEPRECATION")
      audioManager.requestAudioFocus(
        focusListener,
        AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE,
      )
    }

    // A denied request still goes through abandonFocus, which drops the stored request object and
    // resets the flag.
    focusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    if (!focusHeld) {
      abandonFocus()
    }
    return focusHeld
  }

  @Synchronized
  private fun abandonFocus() {
    val audioManager = getAudioManager()
    when {
      // From O on, the stored request object is abandoned whether or not focus was granted; older
      // versions abandon via the listener only when focus was held.
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
        val request = focusRequest
        if (request != null && audioManager != null) {
          audioManager.abandonAudioFocusRequest(request)
        }
      }

      focusHeld && audioManager != null -> {
        @Suppress("DEPRECATION")
        audioManager.abandonAudioFocus(focusListener)
      }
    }
    focusRequest = null
    focusHeld = false
  }

  private fun getAudioManager(): AudioManager? {
    return appContext.reactContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
  }

  @Synchronized
  private fun startRecording(bitsPerSecond: Int) {
    // Must agree with supportsTellaNia; OGG output is only available from Q.
    check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    // Only one recording may run at a time, and a second start throws IllegalStateException.
    check(recorder == null)

    val activity = checkNotNull(appContext.currentActivity)
    val file = File.createTempFile("rift-mailbox-voice-", ".ogg", activity.cacheDir)
    val nextRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      MediaRecorder(activity)
    } else {
      @Suppress("DEPRECATION")
      MediaRecorder()
    }

    // The fields are set only after start succeeds, so on failure the recorder is released and the
    // temp file deleted, leaving the module idle.
    try {
      nextRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
      nextRecorder.setOutputFormat(MediaRecorder.OutputFormat.OGG)
      nextRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
      nextRecorder.setAudioChannels(1)
      nextRecorder.setAudioSamplingRate(48_000)
      nextRecorder.setAudioEncodingBitRate(bitsPerSecond)
      nextRecorder.setOutputFile(file.absolutePath)
      nextRecorder.prepare()
      nextRecorder.start()
      recordingFile = file
      recorder = nextRecorder
    } catch (error: Exception) {
      nextRecorder.release()
      file.delete()
      throw error
    }
  }

  @Synchronized
  private fun stopRecording(keep: Boolean): String? {
    // Both fields are cleared before stop runs, so even a failing stop leaves the module ready for
    // a new recording.
    val currentRecorder = recorder ?: return null
    val file = recordingFile
    recorder = null
    recordingFile = null

    var success = false
    return try {
      currentRecorder.stop()
      // With keep=false or a 0-byte file, success stays false and the finally block deletes the
      // file.
      success = keep && file != null && file.length() > 0
      if (success) {
        Uri.fromFile(checkNotNull(file)).toString()
      } else {
        null
      }
    } catch (error: RuntimeException) {
      // MediaRecorder.stop throws RuntimeException when no valid audio was captured; the error
      // reaches the caller only when the file was wanted.
      if (keep) throw error else null
    } finally {
      currentRecorder.release()
      if (!success) {
        file?.delete()
      }
    }
  }
}
