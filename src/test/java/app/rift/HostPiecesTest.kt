/*
 * Unit checks for several host pieces that need no full flow. They cover the dimming view's
 * pointer-event switch, the no-op producer listener base, and the React logger's split between the
 * JavaScript console and the native log. They also cover the bring-into-view requester reaching
 * attached nodes through their parent responder. Only the logger test starts the app, since it
 * needs a live React context to compare against.
 */
package app.rift

import I0.m_2
import P0.g_2
import android.util.Log
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.PointerEvents
import dimming.DimmingPointerEventsProvider
import dimming.DimmingView
import events.NoOpEventListener
import events.ProducerEventListener
import i1.L_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import logging.ReactLogger
import m1.b_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import relocation.BringIntoViewRequester
import relocation.RelocationRequesterImpl
import relocation.RequesterNode

@RunWith(RobolectricTestRunner::class)
class HostPiecesTest {
  /** Job 16: the dimming layer takes touches only while blockGestures is set. */
  @Test
  fun dimmingFollowsBlockGestures() {
    val view = DimmingView(RuntimeEnvironment.getApplication())
    val provider = DimmingPointerEventsProvider(view)
    // A new view has blockGestures off, so touches pass through it.
    assertEquals(PointerEvents.NONE, provider.getPointerEvents())
    view.blockGestures = true
    assertEquals(PointerEvents.AUTO, provider.getPointerEvents())
  }

  /** Job 17: a listener overriding one event answers the rest as no-ops, never cancelled. */
  @Test
  fun noOpListenerBase() {
    val started = mutableListOf<String>()
    val listener: ProducerEventListener = object : NoOpEventListener() {
      // Only onProducerStart is overridden. The other calls below exercise the inherited bodies.
      override fun onProducerStart(requestId: String, producerName: String) { started += requestId }
    }
    listener.onProducerStart("1", "p")
    listener.onProducerData("1", "p", null)
    listener.onProducerError("1", "p", Exception(), null)
    listener.onProducerStats("1", "p", mapOf())
    listener.onProducerFlag("1", "p", true)
    listener.onProducerEvent("1", "p", "e")
    assertEquals(listOf("1"), started)
    assertFalse(listener.isRequestCancelled("1"))
  }

  /** Job 18: warnings reach the JS console only with an active React instance; everything reaches the native log. */
  @Test
  fun reactLogger() {
    val r = RunningApp()
    ReactLogger.logWarn(r.context, "w1")
    ReactLogger.logInfo("i1")
    // A ReactContext built directly on the application has no active instance, so w2 skips the
    // console just as the null context w3 does.
    ReactLogger.logWarn(ReactContext(r.app), "w2")
    ReactLogger.logWarn(null, "w3")
    // Only w1, logged with the running app's context, reaches JavaScript. i1 does not.
    assertEquals(listOf(listOf("warn", "w1")), r.sent("RCTLog.logIfNoNativeHook"))
    assertEquals(
      listOf(Log.WARN to "w1", Log.INFO to "i1", Log.WARN to "w2", Log.WARN to "w3"),
      ShadowLog.getLogsForTag("ReactNative").map { it.type to it.msg },
    )
  }

  /**
   * The coroutine starts on the calling thread with an empty context, and getOrThrow rethrows any
   * failure. The assertions after each call expect it to have finished before startCoroutine
   * returns.
   */
  private fun bring(requester: BringIntoViewRequester, rect: g_2?) =
    suspend { requester.bringIntoView(rect) }.startCoroutine(Continuation(EmptyCoroutineContext) { it.getOrThrow() })

  /** Job 19: bringIntoView reaches each attached node's responder; detach and an element's update move nodes. */
  @Test
  fun bringIntoView() {
    val got = mutableListOf<Pair<m_2.c_2, g_2?>>()
    // Acts as the parent node that answers bring-into-view requests, recording each child and
    // rectangle it is asked for.
    val parent = object : m_2.c_2(), b_2.Responder {
      override fun bringIntoView(child: m_2.c_2, rect: g_2?) { got += child to rect }
    }
    // The element class is loaded by name and its constructor made accessible, so newInstance can
    // build an element from a requester.
    val constructor = Class.forName("relocation.RequesterNodeElement").getDeclaredConstructor(BringIntoViewRequester::class.java)
    constructor.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    fun element(requester: BringIntoViewRequester) = constructor.newInstance(requester) as L_2<RequesterNode>
    val a = RelocationRequesterImpl()
    val b = RelocationRequesterImpl()
    val first = element(a).b().apply { attach(parent) }
    val second = element(a).b().apply { attach(parent) }
    val rect = g_2(1f, 2f, 3f, 4f)
    bring(a, rect)
    // Both nodes built from requester a are reached, in attach order, with the same rectangle.
    assertEquals(listOf(first to rect, second to rect), got)
    got.clear()
    first.detach()
    element(b).c(second)
    bring(a, rect)
    // After the detach and the update, requester a reaches no node.
    assertEquals(listOf<Any>(), got)
    bring(b, null)
    // Requester b now reaches the second node, and a null rectangle is passed through unchanged.
    assertEquals(listOf(second to null), got)
  }
}
