/*
 * Runs a periodic background mailbox check by starting a React Native headless task from a
 * JobScheduler job. The companion schedules or cancels the job and stores the account in shared
 * preferences. onStartJob reads that account, reuses or starts a React context, and scheduleCheck
 * launches the task. Per-job state lives in the instance fields. The timeout, onStopJob, task
 * cancellation and onDestroy paths clear it through cleanup, so late callbacks see a null or
 * different jobParams and do nothing.
 */
package chat.rift.constellation

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import architecture.ArchitectureFlags
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import headless.HeadlessTaskConfig
import headless.HeadlessTaskContext
import headless.HeadlessTaskEventListener
import java.io.IOException

class ConstellationMailboxJob : JobService(), HeadlessTaskEventListener {
  /**
   * Main-looper handler, used only to post and remove the 75-second timeout.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Non-null while a job runs; callbacks compare its jobId with the params they captured so they
   * can ignore a job that has already ended.
   */
  private var jobParams: JobParameters? = null
  private var reactContext: ReactContext? = null
  private var pendingTaskId: Int? = null
  private var reactListener: ReactInstanceEventListener? = null
  /**
   * Detaches the pending context listener; it is set only when a React context had to be created.
   */
  private var pendingCancel: (() -> Unit)? = null
  private var timeoutRunnable: Runnable? = null

  override fun onStartJob(params: JobParameters): Boolean {
    // With no stored account, such as after setMailboxScheduled disabled the job, false tells
    // JobScheduler there is no work.
    val account = getSharedPreferences("rift-constellation-jobs", MODE_PRIVATE)
      .getString("account", null)
    if (account == null) {
      return false
    }
    jobParams = params
    val reactApplication = application as? ReactApplication ?: return false
    val listener =
      object : ReactInstanceEventListener {
        override fun onReactContextInitialized(context: ReactContext) {
          // The listener removes itself on the first initialization, so a later context reload
          // cannot start a second check.
          pendingCancel?.invoke()
          pendingCancel = null
          reactListener = null
          // Continue only while the same job is still running.
          val current = jobParams
          if (current != null && current.jobId == params.jobId) {
            scheduleCheck(context, account)
          }
        }
      }
    reactListener = listener
    // Bridgeless hosts use ReactHost, the others ReactInstanceManager. Each reuses an existing
    // context or registers the listener before starting one, so the initialization event cannot be
    // missed.
    if (ArchitectureFlags.isBridgelessEnabled()) {
      val reactHost = reactApplication.reactHost ?: return false
      val context = reactHost.currentReactContext
      if (context != null) {
        scheduleCheck(context, account)
      } else {
        reactHost.addReactInstanceEventListener(listener)
        pendingCancel = { reactHost.removeReactInstanceEventListener(listener) }
        reactHost.start()
      }
    } else {
      val instanceManager = reactApplication.reactNativeHost.reactInstanceManager
      val context = instanceManager.currentReactContext
      if (context != null) {
        scheduleCheck(context, account)
      } else {
        instanceManager.addReactInstanceEventListener(listener)
        pendingCancel = { instanceManager.removeReactInstanceEventListener(listener) }
        instanceManager.createReactContextInBackground()
      }
    }
    // Finish the job if it is still running after 75 seconds.
    val current = jobParams
    if (current != null && current.jobId == params.jobId) {
      timeoutRunnable = Runnable {
        val currentJob = jobParams
        if (currentJob != null && currentJob.jobId == params.jobId) {
          emitJobStopped(params.jobId)
          cleanup()
          // false means the run is not retried; the periodic schedule still applies.
          jobFinished(params, false)
        }
      }
      handler.postDelayed(timeoutRunnable!!, 75_000L)
    }
    return true
  }

  /**
   * Params from another job return early without touching state. True asks JobScheduler to
   * reschedule.
   */
  override fun onStopJob(params: JobParameters): Boolean {
    val current = jobParams
    if (current == null || current.jobId != params.jobId) {
      return true
    }
    emitJobStopped(params.jobId)
    cleanup()
    return true
  }

  override fun onTaskCompleted(taskId: Int) {}

  override fun onTaskCancelled(taskId: Int) {
    // Only the task this job started counts, since the headless context is shared. The params are
    // captured before cleanup clears them.
    if (pendingTaskId == taskId) {
      val current = jobParams
      if (current != null) {
        emitJobStopped(current.jobId)
      }
      cleanup()
      if (current != null) {
        jobFinished(current, false)
      }
    }
  }

  override fun onDestroy() {
    val current = jobParams
    if (current != null) {
      emitJobStopped(current.jobId)
    }
    cleanup()
    super.onDestroy()
  }

  /**
   * Does nothing unless a job is active. The listener is added before startTask so a cancellation
   * reaches onTaskCancelled. The config carries jobId so JavaScript can match the later stop
   * event.
   */
  private fun scheduleCheck(context: ReactContext, account: String) {
    if (jobParams != null) {
      reactContext = context
      val service = HeadlessTaskContext.getInstance(context)
      service.addTaskEventListener(this)
      val config =
        Arguments.createMap().apply {
          putString("accountId", account)
          putInt("jobId", jobParams!!.jobId)
        }
      pendingTaskId =
        service.startTask(
          HeadlessTaskConfig(
            "RiftConstellationMailboxCheck",
            config,
            60_000L,
            true,
          ),
        )
    }
  }

  /**
   * Emits nothing if no React context was captured yet, for example when the job stops before the
   * context initialized.
   */
  private fun emitJobStopped(jobId: Int) {
    val params =
      Arguments.createMap().apply {
        putInt("jobId", jobId)
      }
    reactContext
      ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      ?.emit("riftConstellationMailboxJobStopped", params)
  }

  private fun cleanup() {
    // jobParams is cleared first so pending callbacks bail out. The context and task id are read
    // before being nulled so the task can still be finished.
    jobParams = null
    timeoutRunnable?.let { handler.removeCallbacks(it) }
    timeoutRunnable = null
    pendingCancel?.invoke()
    pendingCancel = null
    reactListener = null
    val context = reactContext
    val taskId = pendingTaskId
    reactContext = null
    pendingTaskId = null
    if (context != null) {
      val service = HeadlessTaskContext.getInstance(context)
      service.removeTaskEventListener(this)
      taskId?.let(service::finishTask)
    }
  }

  companion object {
    @Throws(IOException::class)
    fun setMailboxScheduled(context: Context, account: String?, enabled: Boolean) {
      val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
      val preferences =
        context.getSharedPreferences("rift-constellation-jobs", Context.MODE_PRIVATE)
      if (!enabled) {
        scheduler.cancel(1380533844)
        if (!preferences.edit().remove("account").commit()) {
          throw IOException("Mailbox job preference write failed")
        }
      } else {
        if (account == null || account.isBlank() || account.length > 256) {
          throw IOException("Invalid mailbox account")
        }
        val job =
          JobInfo.Builder(
              1380533844,
              ComponentName(context, ConstellationMailboxJob::class.java),
            )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(900_000L)
            .setPersisted(true)
            .build()
        // The account is stored before scheduling, so an immediately started job finds it. If
        // scheduling fails it is removed again.
        if (!preferences.edit().putString("account", account).commit()) {
          throw IOException("Mailbox job preference write failed")
        }
        if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
          preferences.edit().remove("account").commit()
          throw IOException("Mailbox periodic check could not be scheduled")
        }
      }
    }
  }

}
