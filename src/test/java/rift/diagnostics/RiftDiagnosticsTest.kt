/*
 * Robolectric tests of the RiftDiagnostics native module, each call made by function name through
 * RunningApp. Exit records are seeded into the shadowed ActivityManager to drive the exit-reason
 * and ANR-trace readers. The RTC log tap is checked by swapping in a recording default
 * uncaught-exception handler, calling the tap's handler directly, and restoring the original
 * handler at the end.
 */
package rift.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo.REASON_ANR
import android.app.ApplicationExitInfo.REASON_CRASH
import app.rift.RunningApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.webrtc.Logging

@RunWith(RobolectricTestRunner::class)
class RiftDiagnosticsTest {
  private val app = RunningApp()
  private val now = System.currentTimeMillis()

  private fun call(function: String, vararg args: Any?) = app.call("RiftDiagnostics", function, *args)

  /**
   * Records an exit for this app's process with pid 4000 + reason. The pid therefore identifies
   * the reason: REASON_ANR, which is 6, gives 4006.
   */
  private fun exit(reason: Int, at: Long, trace: String = "") =
    shadowOf(app.app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
      ApplicationExitInfoBuilder.newBuilder().setProcessName(app.app.packageName).setReason(reason).setTimestamp(at)
        .setPid(4000 + reason).setTraceInputStream(trace.byteInputStream()).build(),
    )

  /** Job 20: the readings come back as maps with their keys. */
  @Test
  fun readsResources() {
    // Only the keys are checked, since the values depend on the host running the test.
    assertTrue((call("getVoiceResources") as Map<*, *>).keys.containsAll(listOf("pssKb", "javaHeapKb", "lowMemory", "audioMode")))
    assertEquals(setOf("jsThreadMs", "processMs"), (call("getCpuTimes") as Map<*, *>).keys)
    assertTrue((call("getVoiceBackgroundState") as Map<*, *>).keys.containsAll(listOf("foregroundService", "powerSave", "backgroundRestricted")))
  }

  /** Exit records: reason names, the count clamp, the ANR trace by exact timestamp and its cap. */
  @Test
  fun readsExitReasonsAndAnrTrace() {
    exit(REASON_ANR, now - 2000, "main thread blocked")
    exit(REASON_CRASH, now - 1000)
    // The records come back newest first: the crash at now−1000 comes before the ANR at now−2000,
    // and REASON_CRASH is reported as "crash-java". A limit of 5 covers both records.
    assertEquals(listOf("crash-java", "anr"), (call("getExitReasons", 5.0) as List<*>).map { (it as Map<*, *>)["reason"] })
    // A requested count of 0 is clamped up to one record.
    assertEquals(1, (call("getExitReasons", 0.0) as List<*>).size)
    // The ANR's own timestamp matches exactly, so its trace and pid are returned untruncated.
    assertEquals(mapOf("pid" to 4006, "trace" to "main thread blocked", "truncated" to false), call("getAnrTrace", (now - 2000).toDouble()))
    // The record at this timestamp is a crash, not an ANR, so there is no trace.
    assertNull(call("getAnrTrace", (now - 1000).toDouble()))
    assertNull(call("getAnrTrace", (now + 3_600_000).toDouble()))
    // A 200,000-character trace is cut to 128 × 1024 = 131,072 characters and flagged as
    // truncated.
    exit(REASON_ANR, now, "x".repeat(200_000))
    val long = call("getAnrTrace", now.toDouble()) as Map<*, *>
    assertEquals(128 * 1024, (long["trace"] as String).length)
    assertEquals(true, long["truncated"])
  }

  /** The RTC log tap leaves the engine's last lines and the fatal error, read once. */
  @Test
  fun keepsRtcLogOfFatalError() {
    val original = Thread.getDefaultUncaughtExceptionHandler()
    val passed = mutableListOf<Throwable>()
    // Records what the tap hands on to the handler that was installed before it.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> passed += e }
    try {
      // Nothing is stored before the tap is installed.
      assertNull(call("consumeRtcFatalLog"))
      call("installRtcLogTap")
      Logging.d("PeerConnectionFactory", "ice connected")
      val error = IllegalStateException("engine died")
      // The tap's own handler is called directly, so the test thread does not die.
      Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), error)
      val log = call("consumeRtcFatalLog") as String
      // The engine's log line appears as "tag: message", and the error appears as "fatal: "
      // followed by the exception's toString.
      assertTrue(log, "PeerConnectionFactory: ice connected" in log && "fatal: $error" in log)
      // The log is cleared once it has been read.
      assertNull(call("consumeRtcFatalLog"))
      // The tap passes the error on to the previous handler exactly once.
      assertEquals(listOf(error), passed)
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(original)
    }
  }
}
