/*
 * Covers RiftConstellationStore and ConstellationMailboxJob. The tests schedule periodic mailbox
 * checks and watch the job hand a headless task to JavaScript and report stops. They check that
 * the job starts React itself when none is running, and exercise the durable store's root, launch
 * id and atomic writes. Jobs are built as plain Robolectric services and driven with a hand-made
 * JobParameters carrying the schedule's job id.
 */
package chat.rift.constellation

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.net.Uri
import android.os.Binder
import android.os.Looper
import android.os.PersistableBundle
import android.util.Base64
import app.rift.MainApplication
import app.rift.RunningApp
import architecture.ArchitectureFlags
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConstellationTest {
  private val s = "RiftConstellationStore"
  private val id = 1380533844
  /**
   * Built with the platform's full constructor, so onStartJob and onStopJob see the same job id as
   * the scheduled job.
   */
  private val params = JobParameters(Binder(), null, id, PersistableBundle(), null, null, 0, false, false, false, null, null, null)
  /**
   * Each call creates a fresh service instance.
   */
  private fun job() = Robolectric.buildService(ConstellationMailboxJob::class.java).create().get()
  /**
   * Pairs each emitted device event name with its payload map.
   */
  private fun stopped(app: RunningApp) = app.sent("RCTDeviceEventEmitter.emit").map { it[0] to (it[1] as ReadableMap).toHashMap() }

  /** Job 11: scheduling, the headless task, its timeout, a stop, invalid and disabled accounts. */
  @Test
  fun mailboxChecks() {
    val app = RunningApp()
    app.call(s, "scheduleMailboxChecks", "did:plc:abc", true)
    val info = app.app.getSystemService(JobScheduler::class.java).getPendingJob(id)!!
    // Expected: periodic every 900,000 ms (15 minutes), on any network, kept across reboots.
    assertEquals(listOf(true, 900_000L, JobInfo.NETWORK_TYPE_ANY, true), listOf(info.isPeriodic, info.intervalMillis, info.networkType, info.isPersisted))
    val job = job()
    // true means the job keeps running after onStartJob returns.
    assertTrue(job.onStartJob(params))
    val task = app.sent("AppRegistry.startHeadlessTask").single()
    assertEquals("RiftConstellationMailboxCheck", task[1])
    assertEquals(mapOf("accountId" to "did:plc:abc", "jobId" to id), (task[2] as ReadableMap).toHashMap())
    // Advancing the main looper 60 seconds lets the task time out. The job then finishes without
    // asking for a reschedule and emits the stopped event.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
    assertTrue(shadowOf(job).isJobFinished)
    assertFalse(shadowOf(job).isRescheduleNeeded)
    val event = "riftConstellationMailboxJobStopped" to mapOf("jobId" to id)
    assertEquals(listOf(event), stopped(app))
    val second = job()
    second.onStartJob(params)
    second.onStopJob(params)
    // A system stop on a second job emits the same event again.
    assertEquals(listOf(event, event), stopped(app))

    assertEquals("Invalid mailbox account", app.rejection(s, "scheduleMailboxChecks", "", true))
    // Disabling cancels the pending job, after which a started job declines to run.
    app.call(s, "scheduleMailboxChecks", "x", false)
    assertNull(app.app.getSystemService(JobScheduler::class.java).getPendingJob(id))
    assertFalse(job().onStartJob(params))
  }

  /** ConstellationMailboxJob: without React running, the job starts it and then runs the task. */
  @Test
  fun startsReactFirst() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val manager = app.reactNativeHost.reactInstanceManager
    val tasks = mutableListOf<Any?>()
    // React is not started here, so the JavaScript hook is set directly and only the headless task
    // keys are kept.
    manager.javaScript = { m, f, args -> if ("$m.$f" == "AppRegistry.startHeadlessTask") tasks += args[1] }
    // Marks account "a" as scheduled, so the job has work to start.
    ConstellationMailboxJob.setMailboxScheduled(app, "a", true)
    // The global flag is forced off for this test and set back to true in finally, so other tests
    // see it on.
    ArchitectureFlags.bridgelessEnabled = false
    try {
      assertTrue(job().onStartJob(params))
      // Right after onStartJob no React context exists; the task is sent only once the looper
      // runs.
      assertNull(manager.currentReactContext)
      shadowOf(Looper.getMainLooper()).idle()
      assertEquals(listOf("RiftConstellationMailboxCheck"), tasks)
    } finally {
      ArchitectureFlags.bridgelessEnabled = true
    }
  }

  /** Job 12: launch id, durable root, atomic writes with backup recovery, rejected paths and data. */
  @Test
  fun durableStore() {
    val app = RunningApp()
    // The launch id is the same on every call within one run.
    assertEquals(app.call(s, "nativeLaunchId"), app.call(s, "nativeLaunchId"))
    val root = app.call(s, "durableRoot") as String
    assertTrue(root, root.startsWith("file:/") && root.endsWith("rift-constellation/"))
    val file = File(Uri.parse(root + "a/b.json").path!!)
    val bak = File("$file.bak")
    fun write(text: String) = app.call(s, "writeAtomic", root + "a/b.json", Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP))
    write("one")
    assertEquals("one", file.readText())
    // No temporary file is left after a write.
    assertFalse(File("$file.tmp").exists())
    bak.writeText("old")
    write("two")
    // A successful write removes a leftover backup.
    assertEquals("two" to false, file.readText() to bak.exists())
    // With only the backup present, the next write still succeeds and leaves no backup.
    file.renameTo(bak)
    write("three")
    assertEquals("three" to false, file.readText() to bak.exists())
    // A path that shares filesDir's prefix but names a sibling directory is rejected.
    assertEquals("Constellation path is outside the app container", app.rejection(s, "writeAtomic", "${app.app.filesDir}2/x", "eA=="))
    // An empty payload is rejected.
    assertEquals("Constellation write is empty or too large", app.rejection(s, "writeAtomic", root + "c", ""))
  }
}
