// Stand-in for Notifee's native core: displayNotification posts the notification its bundle
// describes (id as the tag; title, body and subtitle; android: channelId, largeIcon, shortcutId and a
// messaging style whose messages carry their people and icons) and reports completion. Icons are
// data: URIs, as RiftConversationModule hands them over; others are left out.
package app.notifee.core

import android.app.ActivityThread
import android.app.Notification
import android.app.NotificationManager
import android.app.Person
import android.graphics.drawable.Icon
import android.os.Bundle
import android.util.Base64
import app.notifee.core.interfaces.MethodCallResult

class Notifee private constructor() {
  fun displayNotification(notification: Bundle, result: MethodCallResult<Void>) {
    try {
      val context = ActivityThread.currentApplication()
      val android = notification.getBundle("android") ?: Bundle()
      val builder = Notification.Builder(context, android.getString("channelId") ?: "default")
        .setSmallIcon(context.applicationInfo.icon)
        .setContentTitle(notification.getString("title"))
        .setContentText(notification.getString("body"))
        .setSubText(notification.getString("subtitle"))
        .setShortcutId(android.getString("shortcutId"))
        .setLargeIcon(android.getString("largeIcon")?.let(::icon))
      android.getBundle("style")?.let { style ->
        val messaging = Notification.MessagingStyle(person(style.getBundle("person")) ?: Person.Builder().setName("").build())
        @Suppress("DEPRECATION")
        style.getParcelableArrayList<Bundle>("messages")?.forEach { message ->
          messaging.addMessage(message.getString("text"), message.getDouble("timestamp").toLong(), person(message.getBundle("person")))
        }
        builder.setStyle(messaging)
      }
      context.getSystemService(NotificationManager::class.java).notify(notification.getString("id"), 0, builder.build())
      result.onComplete(null, null)
    } catch (e: Exception) {
      result.onComplete(e, null)
    }
  }

  private fun person(bundle: Bundle?): Person? = bundle?.let {
    Person.Builder().setName(it.getString("name")).setKey(it.getString("id")).setIcon(it.getString("icon")?.let(::icon)).build()
  }

  private fun icon(uri: String): Icon? {
    if (!uri.startsWith("data:")) return null
    val bytes = Base64.decode(uri.substringAfter(","), Base64.DEFAULT)
    return Icon.createWithData(bytes, 0, bytes.size)
  }

  companion object {
    private val instance = Notifee()

    @JvmStatic
    fun getInstance(): Notifee = instance
  }
}
