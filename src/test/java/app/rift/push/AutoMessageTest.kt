/*
 * Walks the auto-message notifications of RiftConversationNotifications. A test takes ownership
 * with setAutoOwner and its consent token, posts notifications with displayAuto, and taps their
 * actions. It then reads both the active notifications and the headless tasks sent to JavaScript.
 * Every display payload carries the current consent, read fresh for each call.
 */
package app.rift.push

import android.app.Notification
import android.app.NotificationManager
import app.rift.RunningApp
import com.facebook.react.bridge.ReadableMap
import example.tapAction
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutoMessageTest {
  private val r = RunningApp()
  private val nm = r.app.getSystemService(NotificationManager::class.java)
  private val M = "RiftConversationNotifications"

  private fun own(): String {
    r.call(M, "setAutoOwner", "did:a")
    return r.call(M, "autoConsent") as String
  }

  /**
   * The defaults describe a valid message with a deadline one hour ahead (3.6e6 ms). Extra pairs
   * override them, because map plus keeps the right-hand value.
   */
  private fun show(id: String, msg: String, vararg extra: Pair<String, Any?>) = r.call(
    M, "displayAuto",
    mapOf(
      "owner" to "did:a", "consent" to r.call(M, "autoConsent"), "deadline" to System.currentTimeMillis() + 3.6e6,
      "id" to id, "messageId" to msg, "peerId" to "did:b", "title" to "Bea", "text" to "lunch?",
      "replyLabel" to "Reply", "readLabel" to "Mark read", "timestamp" to 1e12,
    ) + extra,
  )

  /**
   * Notifications are tagged rift.auto.dm: plus the conversation id.
   */
  private fun shown(id: String) = nm.activeNotifications.firstOrNull { it.tag == "rift.auto.dm:$id" }?.notification

  private fun tap(n: Notification, reply: Boolean) {
    // Fires the reply or read action with "hi" as the typed reply, then drains the looper so the
    // action is handled.
    tapAction(n, if (reply) "reply" else "read", "hi")
    r.idle()
  }

  private fun tasks() = r.sent("AppRegistry.startHeadlessTask")

  /** Jobs 6 and 7: owner and consent, posting, redelivery, the reply action into JavaScript, finish and cancel. */
  @Test
  fun autoDmFlow() {
    val consent = own()
    assertEquals("did:a", r.call(M, "autoOwner"))
    // Throws unless the consent token is a UUID.
    UUID.fromString(consent)
    assertEquals(true, show("c1", "m1"))
    val posted = shown("c1")!!
    assertEquals(Notification.MessagingStyle::class.java.name, posted.extras.getString(Notification.EXTRA_TEMPLATE))
    assertEquals(listOf("Reply", "Mark read"), posted.actions.map { it.title.toString() })
    assertEquals(true, show("c1", "m1"))
    // Repeating the same message returns true but leaves the posted notification object in place.
    assertSame(posted, shown("c1"))
    assertEquals(false, show("c2", "m1", "consent" to "x"))
    assertEquals(false, show("c2", "m1", "deadline" to 1.0))
    // A wrong consent, a past deadline or a missing label is refused without posting, so one
    // notification remains.
    assertEquals(false, show("c2", "m2", "readLabel" to null))
    assertEquals(1, nm.activeNotifications.size)

    tap(posted, true)
    val (_, key, data) = tasks().single()
    assertEquals("RiftAutoMessageAction", key)
    val d = (data as ReadableMap).toHashMap()
    assertEquals(listOf("reply", "hi", "c1", "m1"), listOf(d["kind"], d["reply"], d["id"], d["messageId"]))
    // The task payload carries the ids and the reply, but not the message text or the title.
    assertTrue("text" !in d && "title" !in d)

    r.call(M, "finishAuto", "c1", "m1", "hi")
    val done = shown("c1")!!
    assertEquals("hi", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertTrue(done.actions.isNullOrEmpty())
    r.call(M, "cancelAuto", "c1")
    assertEquals(0, nm.activeNotifications.size)
  }

  /** Stale actions are withdrawn without a task; a new owner clears; finishAuto null cancels and spares newer messages. */
  @Test
  fun staleActionsAndFinishRules() {
    val first = own()
    show("c1", "m1")
    val old = shown("c1")!!
    // Setting the owner again yields a new consent token and clears posted notifications.
    assertNotEquals(first, own())
    assertEquals(0, nm.activeNotifications.size)
    show("c1", "m2")
    // Tapping an action from before the owner change withdraws the current notification. No task
    // is started, as checked below.
    tap(old, true)
    assertEquals(null, shown("c1"))

    val end = System.currentTimeMillis() + 1000.0
    assertEquals(true, show("c1", "m3", "expiresAt" to end))
    // Waits past expiresAt, so the read action is stale when tapped.
    while (System.currentTimeMillis() <= end) Thread.sleep(20)
    tap(shown("c1")!!, false)
    assertEquals(null, shown("c1"))
    assertEquals(0, tasks().size)

    show("c1", "m4")
    show("c1", "m5")
    r.call(M, "finishAuto", "c1", "m4", "x")
    // Finishing the older m4 leaves the newer m5 showing with both of its actions.
    assertEquals(2, shown("c1")!!.actions.size)
    r.call(M, "finishAuto", "c1", "m5", null)
    assertEquals(null, shown("c1"))
  }
}
