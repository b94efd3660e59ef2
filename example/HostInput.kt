package example

import android.app.Notification
import android.app.RemoteInput
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.SystemClock
import android.view.ContentInfo
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputContentInfo
import android.widget.EditText
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

// What the user and the system do to the app, as the host and the tests play it.

/** Content from the keyboard, the clipboard or a drop, as each reaches a text field. */
fun commit(view: EditText, source: String, uri: Uri, link: String?) {
  val clip = ClipData.newUri(view.context.contentResolver, "media", uri)
  when (source) {
    "ime" -> view.onCreateInputConnection(EditorInfo())
      .commitContent(InputContentInfo(uri, clip.description, link?.let(Uri::parse)), 0, null)
    "paste" -> {
      view.context.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
      view.onTextContextMenuItem(android.R.id.paste)
    }
    "drop" -> view.performReceiveContent(ContentInfo.Builder(clip, ContentInfo.SOURCE_DRAG_AND_DROP).build())
    else -> error("commit takes ime, paste or drop")
  }
}

/** Enter pressed and released, on a hardware keyboard or on the soft keyboard. */
fun pressEnter(view: EditText, soft: Boolean, shift: Boolean) {
  val now = SystemClock.uptimeMillis()
  val meta = if (shift) KeyEvent.META_SHIFT_ON or KeyEvent.META_SHIFT_LEFT_ON else 0
  for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
    view.dispatchKeyEvent(KeyEvent(
      now, now, action, KeyEvent.KEYCODE_ENTER, 0, meta,
      if (soft) KeyCharacterMap.VIRTUAL_KEYBOARD else 1, 0,
      if (soft) KeyEvent.FLAG_SOFT_KEYBOARD else 0, InputDevice.SOURCE_KEYBOARD,
    ))
  }
}

/** The user taps a notification's reply (with text) or mark-read action; the services it starts run. */
fun tapAction(notification: Notification, kind: String, text: String) {
  val app = RuntimeEnvironment.getApplication()
  val semantic = if (kind == "reply") Notification.Action.SEMANTIC_ACTION_REPLY else Notification.Action.SEMANTIC_ACTION_MARK_AS_READ
  val action = notification.actions?.firstOrNull { it.semanticAction == semantic } ?: error("no $kind action")
  val fillIn = Intent()
  action.remoteInputs?.let { RemoteInput.addResultsToIntent(it, fillIn, Bundle().apply { putCharSequence("reply", text) }) }
  action.actionIntent.send(app, 0, fillIn)
  while (true) {
    val started = shadowOf(app).nextStartedService ?: break
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(started.component!!.className) as Class<Service>
    Robolectric.buildService(type, started).create().startCommand(0, 1)
  }
}

/** The system's grant of a screen share: a projection that may capture audio. */
fun screenShareGrant(): Intent {
  val projection = systemBinder(IMediaProjection::class.java) { method, _ -> method == "canProjectAudio" || method == "isValid" }
  return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection) })
}

/** A system service's binder, answering the app's calls; unanswered ones get the type's default. */
fun <T : IInterface> systemBinder(type: Class<T>, answer: (String, Array<Any?>?) -> Any?): IBinder {
  val binder = Binder()
  val service = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
    if (method.name == "asBinder") return@newProxyInstance binder
    val value = answer(method.name, args)
    when (method.returnType) {
      java.lang.Boolean.TYPE -> value as? Boolean ?: false
      Integer.TYPE -> 0
      java.lang.Long.TYPE -> 0L
      else -> null
    }
  }
  binder.attachInterface(service as IInterface, type.name)
  return binder
}
