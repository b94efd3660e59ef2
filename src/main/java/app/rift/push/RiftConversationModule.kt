/*
 * Turns a notification payload into an Android conversation shortcut and then shows it through
 * Notifee, and exposes helper calls that pass through to AutoMessageNotifier. For display, the
 * payload map becomes a Bundle and buildConversationShortcut checks the route and the people,
 * downloads icons in parallel under one time budget, and rewrites icon URLs in the bundle as
 * inline PNG data URIs. Notifee shows the same edited bundle only once the shortcut is confirmed
 * enabled. A single lock makes building and clearing shortcuts run one at a time, and both use the
 * shared bitmap cache.
 */
package app.rift.push

import android.app.Person
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.LocusId
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Base64
import android.util.LruCache
import app.notifee.core.Notifee
import app.notifee.core.interfaces.MethodCallResult
import com.facebook.react.bridge.Arguments
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import kotlin.math.max

class RiftConversationModule : Module() {
  /**
   * Held by display and clearShortcuts so one cannot enable or push a shortcut while the other
   * disables them or clears the cache.
   */
  private val lock = Any()
  /**
   * Holds at most 8 normalized avatars keyed by URL, since LruCache counts one per entry by
   * default; clearShortcuts empties it.
   */
  private val bitmapCache = LruCache<String, Bitmap>(8)
  /**
   * Cached pool, so every icon URL in a batch downloads at once; daemon threads do not keep the
   * process alive.
   */
  private val executor: ExecutorService =
    Executors.newCachedThreadPool { runnable -> Thread(runnable, "rift-push-icons").apply { isDaemon = true } }

  /**
   * Time left before the deadline in ms, clamped to 0..1500 so no single timeout goes past 1.5 s.
   * Example: 3500 ms left gives 1500, 200 ms gives 200, and a past deadline gives 0.
   */
  private fun remainingMillis(deadline: Long): Int {
    return (deadline - SystemClock.elapsedRealtime()).coerceIn(0L, 1500L).toInt()
  }

  // Downloads an HTTPS icon within the deadline, rejecting oversized payloads and images,
  // then center-crops and scales it to a square avatar.
  private fun loadBitmap(url: String?, deadline: Long): Bitmap? {
    // Anything that is not an https URL, or is over 4096 characters, gets no icon.
    if (url == null || url.length > 4096 || !url.startsWith("https://")) return null
    bitmapCache.get(url)?.let { return it }
    if (remainingMillis(deadline) == 0) return null

    val connection = try {
      URL(url).openConnection() as HttpsURLConnection
    } catch (_: Exception) {
      return null
    }

    try {
      // A timeout of 0 means wait forever, so the value is kept at 1 ms or more.
      connection.connectTimeout = remainingMillis(deadline).coerceAtLeast(1)
      connection.readTimeout = remainingMillis(deadline).coerceAtLeast(1)
      // With redirects off, a 3xx answer fails the 200 check below and returns null.
      connection.instanceFollowRedirects = false
      // An unknown length (-1) passes this check; the read loop enforces the limit instead.
      if (connection.responseCode != HttpsURLConnection.HTTP_OK || connection.contentLength > MAX_ICON_BYTES) return null
      val bytes = connection.inputStream.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8_192)
        while (true) {
          // Checked on every chunk, so a slow stream cannot run past the shared deadline one chunk
          // at a time.
          if (remainingMillis(deadline) == 0) return null
          connection.readTimeout = remainingMillis(deadline).coerceAtLeast(1)
          val read = input.read(buffer)
          if (read < 0) break
          // Stops as soon as the body would exceed 2 MiB, before the bytes are stored.
          if (output.size() + read > MAX_ICON_BYTES) return null
          output.write(buffer, 0, read)
        }
        output.toByteArray()
      }
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      // This pass reads only the size; if the bytes cannot be decoded the size stays -1 and the
      // range check rejects them.
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
      if (bounds.outWidth !in 1..MAX_ICON_PIXELS || bounds.outHeight !in 1..MAX_ICON_PIXELS) return null
      val options = BitmapFactory.Options().apply { inSampleSize = 1 }
      // Doubles the sample size until the longer edge fits in 384. Example: 1000x600 goes 1000 →
      // 500 → 250 at size 4 and decodes to about 250x150.
      while (max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_DECODED_EDGE) options.inSampleSize *= 2
      val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
      val edge = minOf(bitmap.width, bitmap.height)
      // Takes a centered square. For 250x150 the edge is 150 at offset (50, 0), which is then
      // scaled to 192x192.
      val cropped = Bitmap.createBitmap(
        bitmap,
        (bitmap.width - edge) / 2,
        (bitmap.height - edge) / 2,
        edge,
        edge
      )
      val normalized = Bitmap.createScaledBitmap(cropped, AVATAR_SIZE, AVATAR_SIZE, true)
      bitmapCache.put(url, normalized)
      return normalized
    } catch (_: Exception) {
      return null
    } finally {
      connection.disconnect()
    }
  }

  /**
   * All downloads start before any wait, so they overlap. The waits run one after another, but
   * each is limited by the same deadline.
   */
  private fun loadIcons(urls: List<String>, deadline: Long): Map<String, Bitmap?> {
    if (urls.isEmpty()) return emptyMap()
    val tasks = LinkedHashMap<String, Future<Bitmap?>>(8.coerceAtLeast(urls.size))
    urls.forEach { tasks[it] = executor.submit<Bitmap?> { loadBitmap(it, deadline) } }
    val result = LinkedHashMap<String, Bitmap?>()
    tasks.forEach { (url, task) ->
      val timeout = deadline - SystemClock.elapsedRealtime() + 250L
      result[url] = try {
        if (timeout > 0L) task.get(timeout, TimeUnit.MILLISECONDS) else null
      } catch (_: Exception) {
        null
      } finally {
        // Stops a download that timed out; it does nothing to tasks that are already done.
        task.cancel(true)
      }
    }
    return result
  }

  /**
   * Returns true only when an enabled shortcut exists for this notification. It edits the bundle
   * in place: icons become data URIs or are dropped, and shortcutId is set.
   */
  private fun buildConversationShortcut(context: Context, notification: Bundle, route: String): Boolean {
    // Conversation shortcuts need API 30. Routes that pass look like /dm/abc?thread=x or
    // /s/a/c/b?entry=push.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !ROUTE_PATTERN.matches(route)) return false

    val notificationId = notification.getString("id")?.takeIf { it.isNotBlank() } ?: return false
    val title = notification.getString("title")?.takeIf { it.isNotBlank() } ?: return false
    val android = notification.getBundle("android") ?: return false
    val style = android.getBundle("style") ?: return false
    val messages = style.getParcelableArrayList<Bundle>("messages") ?: return false
    val actors = messages.mapNotNull { it.getBundle("person") }
    // Senders with a blank or missing name are skipped. If every sender is skipped, no shortcut is
    // built.
    val people = actors.mapNotNull { actor ->
      val name = actor.getString("name")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
      Person.Builder().setName(name).setKey(actor.getString("id")).build()
    }
    if (people.isEmpty()) return false

    // clearShortcuts finds the shortcuts it removes by this prefix.
    val shortcutId = "rift.push.$notificationId"
    val shortcutManager = context.getSystemService(ShortcutManager::class.java) ?: return false
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)?.component ?: return false
    val activity = context.packageManager.getActivityInfo(launch, 0)
    // If the launcher entry is an activity-alias, this uses its target so the intent names a real
    // activity.
    val componentName = ComponentName(context.packageName, activity.targetActivity ?: activity.name)
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("rift://$route"))
      .setComponent(componentName)
      .setPackage(context.packageName)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    val subtitle = notification.getString("subtitle")
    // Example: "Alice" and "#general" make "Alice · #general"; with no subtitle it is just
    // "Alice".
    val longLabel = listOfNotNull(title, subtitle).joinToString(" · ")
    val shortcut = ShortcutInfo.Builder(context, shortcutId)
      .setShortLabel(title.take(80))
      .setLongLabel(longLabel.take(160))
      .setIntent(intent)
      .setPersons(people.toTypedArray())
      .setCategories(setOf(ShortcutInfo.SHORTCUT_CATEGORY_CONVERSATION))
      .setLongLived(true)
      .setLocusId(LocusId(shortcutId))

    // One 3.5 s budget covers every icon in this notification, not each icon separately.
    val iconDeadline = SystemClock.elapsedRealtime() + CONVERSATION_ICON_BUDGET_MS
    val largeIconUrl = android.getString("largeIcon")
    // distinct keeps one download per URL even when the large icon and sender icons repeat.
    val icons = loadIcons((listOfNotNull(largeIconUrl) + actors.mapNotNull { it.getString("icon") }).distinct(), iconDeadline)
    val conversationBitmap = largeIconUrl?.let { icons[it] }
    shortcut.setIcon(
      conversationBitmap?.let { Icon.createWithBitmap(it) }
        ?: Icon.createWithResource(context, context.applicationInfo.icon)
    )
    // Replace remote icon URLs with inline data URIs, or drop them when the download failed.
    if (conversationBitmap == null) android.remove("largeIcon") else android.putString("largeIcon", toDataUri(conversationBitmap, CONVERSATION_ICON_SIZE))
    actors.forEach { actor ->
      val bitmap = actor.getString("icon")?.let { icons[it] }
      // Edits the sender bundles inside the messages list, so the payload given to Notifee carries
      // inline data or no icon.
      if (bitmap == null) actor.remove("icon") else actor.putString("icon", toDataUri(bitmap, SENDER_ICON_SIZE))
    }

    // Turns the id back on if clearShortcuts disabled it, since pushing alone may leave a disabled
    // pinned shortcut off.
    shortcutManager.enableShortcuts(listOf(shortcutId))
    shortcutManager.pushDynamicShortcut(shortcut.build())
    val pushed = shortcutManager.getShortcuts(
      ShortcutManager.FLAG_MATCH_DYNAMIC or ShortcutManager.FLAG_MATCH_PINNED or ShortcutManager.FLAG_MATCH_CACHED
    )
      .any { it.id == shortcutId && it.isEnabled }
    // shortcutId is only added to the payload after the shortcut is seen enabled; otherwise
    // display resolves false.
    if (!pushed) return false
    android.putString("shortcutId", shortcutId)
    return true
  }

  private fun toDataUri(bitmap: Bitmap, size: Int): String {
    val output = ByteArrayOutputStream()
    Bitmap.createScaledBitmap(bitmap, size, size, true)
      .compress(Bitmap.CompressFormat.PNG, 100, output)
    // NO_WRAP keeps the base64 on one line so the data URI has no line breaks.
    return "data:image/png;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
  }

  /**
   * Never rejects: Notifee success resolves true and any error resolves false.
   */
  private class ResultCallback(private val promise: Promise) : MethodCallResult<Void> {
    override fun onComplete(error: Exception?, ignored: Void?) {
      promise.resolve(error == null)
    }
  }

  override fun definition() = ModuleDefinition {
    Name("RiftConversationNotifications")

    Function("autoOwner") {
      // Returns null when the React context is not ready.
      return@Function appContext.reactContext?.let { AutoMessageNotifier.getOwner(it) }
    }

    Function("autoConsent") {
      return@Function appContext.reactContext?.let { AutoMessageNotifier.getConsent(it) }
    }

    Function("setAutoOwner") { owner: String? ->
      val context = appContext.reactContext ?: throw IllegalStateException("Context unavailable")
      AutoMessageNotifier.resetOwner(context, owner)
    }

    AsyncFunction("displayAuto") { notification: Map<String, Any?> ->
      val context = appContext.reactContext ?: return@AsyncFunction false
      // The JS map is turned into a Bundle the same way display does it.
      val bundle = Arguments.toBundle(Arguments.makeNativeMap(notification)) ?: return@AsyncFunction false
      return@AsyncFunction AutoMessageNotifier.postMessageNotification(context, bundle)
    }

    AsyncFunction("cancelAuto") { id: String ->
      val context = appContext.reactContext ?: return@AsyncFunction
      AutoMessageNotifier.cancelNotification(context, id)
    }

    AsyncFunction("finishAuto") { id: String, messageId: String, reply: String? ->
      val context = appContext.reactContext ?: return@AsyncFunction
      AutoMessageNotifier.updateNotificationReply(context, id, messageId, reply)
    }

    // Resolves false on a missing context, a bad payload, a rejected shortcut or any exception.
    // Otherwise Notifee's callback settles the promise.
    AsyncFunction("display") { notification: Map<String, Any?>, route: String, promise: Promise ->
      try {
        val context = appContext.reactContext
        val nativeNotification = Arguments.toBundle(Arguments.makeNativeMap(notification))
        if (context == null || nativeNotification == null) {
          promise.resolve(false)
          return@AsyncFunction
        }
        // Building runs under the lock, and the network waits happen inside it, so display calls
        // that overlap wait for each other.
        val shortcutReady = synchronized(lock) {
          buildConversationShortcut(context, nativeNotification, route)
        }
        if (shortcutReady) {
          Notifee.getInstance().displayNotification(nativeNotification, ResultCallback(promise))
        } else {
          promise.resolve(false)
        }
      } catch (_: Exception) {
        promise.resolve(false)
      }
    }

    AsyncFunction("clearShortcuts") {
      val context = appContext.reactContext ?: return@AsyncFunction
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return@AsyncFunction
      synchronized(lock) {
        // Cleared with the shortcuts, so icons are downloaded again the next time.
        bitmapCache.evictAll()
        val shortcutManager = context.getSystemService(ShortcutManager::class.java) ?: return@AsyncFunction
        val riftShortcuts = shortcutManager
          .getShortcuts(
            ShortcutManager.FLAG_MATCH_DYNAMIC or ShortcutManager.FLAG_MATCH_PINNED or ShortcutManager.FLAG_MATCH_CACHED
          )
          .map { it.id }
          .filter { it.startsWith("rift.push.") }
        if (riftShortcuts.isNotEmpty()) {
          // Disabling covers pinned shortcuts, and removing long-lived ones covers cached ones;
          // buildConversationShortcut enables an id again when it is reused.
          shortcutManager.disableShortcuts(riftShortcuts)
          shortcutManager.removeLongLivedShortcuts(riftShortcuts)
        }
      }
    }
  }

  companion object {
    private const val AVATAR_SIZE = 192
    /**
     * Images are decoded at no more than twice the avatar edge (384) before they are cropped and
     * scaled.
     */
    private const val MAX_DECODED_EDGE = AVATAR_SIZE * 2
    private const val CONVERSATION_ICON_SIZE = 128
    private const val SENDER_ICON_SIZE = 64
    /**
     * 2 MiB, checked against both Content-Length and the bytes actually read.
     */
    private const val MAX_ICON_BYTES = 2L * 1024L * 1024L
    /**
     * Limit on each edge as read from the image header, before decoding.
     */
    private const val MAX_ICON_PIXELS = 8_192
    private const val CONVERSATION_ICON_BUDGET_MS = 3_500L
    private val ROUTE_PATTERN = Regex("^(?:/s/[A-Za-z0-9_-]+/c/[A-Za-z0-9_-]+(?:/t/[A-Za-z0-9_-]+)?\\?entry=push|/dm/[A-Za-z0-9_-]+(?:\\?thread=[A-Za-z0-9_-]+)?)$")
  }
}
