package chat.rift.notifications

import android.app.RemoteInput
import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.rift.push.AutoMessageNotifier
import architecture.ArchitectureFlags
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import headless.HeadlessTaskConfig
import headless.HeadlessTaskContext
import headless.HeadlessTaskEventListener

/**
 * Receives the reply and read actions of an auto-DM notification. An action counts only while the
 * owner and consent it was posted with are still the stored ones and its actionExpiresAt has not
 * passed; otherwise the notification is withdrawn. A valid action goes to JavaScript as the
 * RiftAutoMessageAction headless task (kind, the payload's extras, reply text), which answers
 * through finishAuto. The service stays started until its tasks end.
 */
class AutoMessageActionService : Service(), HeadlessTaskEventListener {
  private val pendingTasks = HashSet<Int>()
  private var tasks: HeadlessTaskContext? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val extras = intent?.extras
    val id = extras?.getString("id") ?: return stop()
    val current = AutoMessageNotifier.getOwner(this) == extras.getString("owner") &&
      AutoMessageNotifier.getConsent(this) == extras.getString("consent") &&
      System.currentTimeMillis() < extras.getDouble("actionExpiresAt").toLong()
    if (!current) {
      AutoMessageNotifier.cancelNotification(this, id)
      return stop()
    }
    @Suppress("DEPRECATION")
    val data = extras.keySet().associateWith { extras.get(it) } + mapOf(
      "kind" to intent.action,
      "reply" to RemoteInput.getResultsFromIntent(intent)?.getCharSequence("reply")?.toString(),
    )
    whenReactReady { context ->
      val tasks = HeadlessTaskContext.getInstance(context).also { this.tasks = it }
      tasks.addTaskEventListener(this)
      pendingTasks += tasks.startTask(HeadlessTaskConfig(TASK, Arguments.makeNativeMap(data), 60_000L, true))
    }
    return START_NOT_STICKY
  }

  private fun whenReactReady(run: (ReactContext) -> Unit) {
    val application = application as? ReactApplication ?: return
    val bridgeless = ArchitectureFlags.isBridgelessEnabled()
    val host = application.reactHost
    val manager = application.reactNativeHost.reactInstanceManager
    val context = if (bridgeless) host?.currentReactContext else manager.currentReactContext
    if (context != null) return run(context)
    val listener = object : ReactInstanceEventListener {
      override fun onReactContextInitialized(context: ReactContext) {
        if (bridgeless) host?.removeReactInstanceEventListener(this) else manager.removeReactInstanceEventListener(this)
        run(context)
      }
    }
    if (bridgeless) {
      host?.addReactInstanceEventListener(listener)
      host?.start()
    } else {
      manager.addReactInstanceEventListener(listener)
      manager.createReactContextInBackground()
    }
  }

  override fun onTaskCompleted(taskId: Int) = taskEnded(taskId)

  override fun onTaskCancelled(taskId: Int) = taskEnded(taskId)

  private fun taskEnded(taskId: Int) {
    if (pendingTasks.remove(taskId) && pendingTasks.isEmpty()) {
      tasks?.removeTaskEventListener(this)
      stop()
    }
  }

  private fun stop(): Int {
    stopSelf()
    return START_NOT_STICKY
  }

  private companion object {
    const val TASK = "RiftAutoMessageAction"
  }
}
