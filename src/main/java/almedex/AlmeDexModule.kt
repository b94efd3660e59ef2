package almedex

import android.net.Uri
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.widget.EditText

import androidx.core.view.ContentInfoCompat
import androidx.core.view.OnReceiveContentListener
import androidx.core.view.ViewCompat

import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerHelper

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File

/**
 * An Expo native module that attaches an [OnReceiveContentListener] to EditText views,
 * so that images and GIFs committed by the keyboard, pasted or dropped are forwarded
 * to JavaScript as `onMediaCommit` events.
 *
 * Usage from JavaScript:
 *   const AlmeDex = requireNativeModule('AlmeDex')
 *   AlmeDex.attach(viewTag)
 */
class AlmeDexModule : Module() {

  companion object {
    /** MIME types accepted by the receive-content listener. */
    private val IMAGE_MIME_TYPES = arrayOf(
      "image/gif", "image/png", "image/jpeg", "image/webp"
    )
  }

  // The shared listener — reused across all attach calls
  private val contentListener = OnReceiveContentListener { view, payload ->
    val parts = payload.partition { it.uri != null }
    val uriContent = parts.first
    val remaining = parts.second

    // partition yields null for a side with no matching items, so null here means the payload had
    // no URI items.
    if (uriContent != null) {
      if (uriContent.source == ContentInfoCompat.SOURCE_INPUT_METHOD) {
        handleReceivedContent(view.id, uriContent)
      } else {
        // Any source other than drag and drop, such as paste, is reported as "clipboard".
        val sourceName = if (uriContent.source == ContentInfoCompat.SOURCE_DRAG_AND_DROP) "drag" else "clipboard"
        val clip = uriContent.clip
        for (i in 0 until clip.itemCount) {
          clip.getItemAt(i).uri?.let { copyUriToCache(view.id, it, sourceName) }
        }
      }
    }

    // Returning the non-URI items lets the EditText insert them as usual; null means everything
    // was consumed.
    remaining
  }

  /**
   * Configure the Enter/Return key so that it is only forwarded to JavaScript
   * when it comes from a **hardware keyboard** (e.g. Bluetooth / USB).
   *
   * The soft keyboard's Enter key is left untouched.
   */
  private fun enableHardwareEnter(view: EditText) {
    // Set to the downTime of the press sent to JavaScript. Its later DOWN repeats and its UP share
    // that downTime and are consumed too.
    var lastSentDownTime: Long? = null

    view.setOnKeyListener { _, keyCode, event ->
      if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) return@setOnKeyListener false
      // If this holds DOWN/UP events for an Enter press that was already handled, consume it
      if (lastSentDownTime != null && lastSentDownTime == event.downTime) {
        // Cleared on UP so that the next press is checked from scratch.
        if (event.action == KeyEvent.ACTION_UP) lastSentDownTime = null
        return@setOnKeyListener true
      }

      // Only a real hardware key press counts, never one from the soft keyboard
      val isHardwareEvent = event.deviceId != KeyCharacterMap.VIRTUAL_KEYBOARD &&
                            event.flags and KeyEvent.FLAG_SOFT_KEYBOARD == 0
                            
      // While the IME still holds a composing span, Enter belongs to the IME and is not
      // intercepted.
      val isComposing = BaseInputConnection.getComposingSpanStart(view.text) >= 0

      val shouldIntercept = isHardwareEvent && 
                            event.action == KeyEvent.ACTION_DOWN && 
                            !isComposing &&
                            !event.isShiftPressed &&
                            !event.isCtrlPressed &&
                            !event.isAltPressed &&
                            !event.isMetaPressed &&
                            event.repeatCount == 0

      if (shouldIntercept) {
        lastSentDownTime = event.downTime
        sendEvent("onHardwareEnter", mapOf("viewTag" to view.id))
        // Consume the event
        return@setOnKeyListener true
      }
      
      // Unhandled keys, such as soft Enter or Shift+Enter, fall through to the EditText's default
      // handling.
      false
    }
  }

  private fun handleReceivedContent(viewTag: Int, content: ContentInfoCompat) {
    // Prefer a link URI when the keyboard provides one
    val linkUri = content.linkUri
    // Only the first MIME type is used. It is null when the description is missing or lists no
    // types.
    val mimeType = content.clip.description?.let { if (it.mimeTypeCount > 0) it.getMimeType(0) else null }

    // Web links are sent as they are. When no MIME type is known, "image/gif" is reported.
    if (linkUri != null && (linkUri.scheme == "http" || linkUri.scheme == "https")) {
      // It's a web URL — pass it directly to JS
      sendEvent("onMediaCommit", mapOf(
        "viewTag" to viewTag,
        "source" to "ime",
        "linkUri" to linkUri.toString(),
        "mimeType" to (mimeType ?: "image/gif")
      ))
    } else {
      // Non-GIF images are copied into the cache
      if (mimeType != null && mimeType.startsWith("image/") && mimeType != "image/gif") {
        var handled = false
        val clip = content.clip
        for (i in 0 until clip.itemCount) {
          val uri = clip.getItemAt(i).uri
          if (uri != null) {
            copyUriToCache(viewTag, uri, "ime")
            handled = true
          }
        }
        // Once any item had a URI, the metadata-only event below is skipped.
        if (handled) return
      }
      // Fallback: just send metadata (GIF or no URI)
      sendEvent("onMediaCommit", mapOf(
        "viewTag" to viewTag,
        "source" to "ime"
      ))
    }
  }

  private fun copyUriToCache(viewTag: Int, uri: Uri, sourceName: String) {
    try {
      val ctx = appContext.reactContext ?: return
      val resolver = ctx.contentResolver

      // Skip non-image content (text, binary, etc.)
      val mimeType = resolver.getType(uri) ?: return
      if (!mimeType.startsWith("image/")) return

      val extension = when (mimeType) {
        "image/gif" -> "gif"
        "image/png" -> "png"
        "image/jpeg" -> "jpg"
        "image/webp" -> "webp"
        else -> "img"
      }

      val cacheDir = File(ctx.cacheDir, "keyboard-media")
      cacheDir.mkdirs()
      // Gives a name like "kb-<millis>-4821.png". The random suffix separates files created in the
      // same millisecond.
      val file = File(cacheDir, "kb-${System.currentTimeMillis()}-${(1000..9999).random()}.$extension")

      // copyTo always returns a count, so the elvis only fires when the resolver yields no stream.
      resolver.openInputStream(uri)?.use { input ->
        file.outputStream().use { output -> input.copyTo(output) }
      } ?: return

      // An empty copy is deleted and no event is sent.
      if (file.length() == 0L) { file.delete(); return }

      sendEvent("onMediaCommit", mapOf(
        "viewTag" to viewTag,
        "source" to sourceName,
        "uri" to Uri.fromFile(file).toString(),
        "mimeType" to mimeType,
        "fileName" to file.name,
        "size" to file.length().toDouble()
      ))
    } catch (e: Exception) {
      // Failures to read or copy the content are ignored
    }
  }

  override fun definition() = ModuleDefinition {
    Name("AlmeDex")

    Events("onMediaCommit", "onHardwareEnter")

    AsyncFunction("attach") { viewTag: Int ->
      val ctx = appContext.reactContext as? ReactContext
        ?: throw CodedException("React context is not available")

      val uiManager = UIManagerHelper.getUIManagerForReactTag(ctx, viewTag)
        ?: throw CodedException("No view found for tag $viewTag")

      val view = uiManager.resolveView(viewTag)
        ?: throw CodedException("No view found for tag $viewTag")

      if (view !is EditText) {
        throw CodedException("View with tag $viewTag is not an EditText")
      }

      // Only these MIME types reach contentListener. Other content keeps the default handling.
      ViewCompat.setOnReceiveContentListener(
        view,
        IMAGE_MIME_TYPES,
        contentListener
      )
    }.runOnQueue(Queues.MAIN)

    /**
     * Toggle hardware Enter key handling for a given EditText.
     * When enabled, only hardware keyboards (Bluetooth / USB) trigger onHardwareEnter.
     * Soft keyboard behaviour is never affected.
     */
    AsyncFunction("setHardwareEnterEnabled") { viewTag: Int, enabled: Boolean ->
      val ctx = appContext.reactContext as? ReactContext ?: return@AsyncFunction
      // Unlike attach, a missing context or view makes this a silent no-op rather than a rejected
      // call.
      val uiManager = UIManagerHelper.getUIManagerForReactTag(ctx, viewTag) ?: return@AsyncFunction
      val view = uiManager.resolveView(viewTag) as? EditText ?: return@AsyncFunction

      if (enabled) {
        // Each call installs a new listener with its own tracking state, replacing the one before.
        enableHardwareEnter(view)
      } else {
        // This clears whatever key listener the view has, not only one set here.
        view.setOnKeyListener(null)
      }
    }.runOnQueue(Queues.MAIN)
  }
}
