// Stand-in for androidx.core's receive-content API: ContentInfoCompat, OnReceiveContentListener and
// ViewCompat.setOnReceiveContentListener, handed on to the platform's View.setOnReceiveContentListener
// and ContentInfo. What the listener hands back goes on to the view's default handling.
package androidx.core.view

import android.content.ClipData
import android.net.Uri
import android.view.ContentInfo
import android.view.View

class ContentInfoCompat internal constructor(internal val info: ContentInfo) {
  val source: Int
    get() = info.source

  val clip: ClipData
    get() = info.clip

  val linkUri: Uri?
    get() = info.linkUri

  /** Splits the items into those that match and the rest; a side with no items is null. */
  fun partition(predicate: (ClipData.Item) -> Boolean): Pair<ContentInfoCompat?, ContentInfoCompat?> {
    val parts = info.partition { predicate(it) }
    return Pair(parts.first?.let(::ContentInfoCompat), parts.second?.let(::ContentInfoCompat))
  }

  companion object {
    const val SOURCE_INPUT_METHOD = ContentInfo.SOURCE_INPUT_METHOD
    const val SOURCE_DRAG_AND_DROP = ContentInfo.SOURCE_DRAG_AND_DROP
  }
}

fun interface OnReceiveContentListener {
  fun onReceiveContent(view: View, payload: ContentInfoCompat): ContentInfoCompat?
}

object ViewCompat {
  @JvmStatic
  fun setOnReceiveContentListener(view: View, mimeTypes: Array<String>?, listener: OnReceiveContentListener?) {
    view.setOnReceiveContentListener(
      mimeTypes,
      listener?.let { android.view.OnReceiveContentListener { target, payload -> it.onReceiveContent(target, ContentInfoCompat(payload))?.info } },
    )
  }
}
