// Stand-in for React Native's headless JS task context (react-android): HeadlessTaskContext,
// HeadlessTaskConfig and HeadlessTaskEventListener. One context per React context: startTask gives
// the task an id and starts it in JavaScript; finishTask (JavaScript finishing it) completes it; a
// task still running after its timeout is cancelled.
package headless

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArraySet

interface HeadlessTaskEventListener {
  fun onTaskCompleted(taskId: Int)

  fun onTaskCancelled(taskId: Int)
}

@Suppress("UNUSED_PARAMETER")
class HeadlessTaskConfig(
  val taskKey: String,
  val data: WritableMap,
  val timeout: Long,
  allowedInForeground: Boolean,
)

class HeadlessTaskContext private constructor(private val context: ReactContext) {
  private val listeners = CopyOnWriteArraySet<HeadlessTaskEventListener>()
  private val timeouts = HashMap<Int, Runnable>()
  private val handler = Handler(Looper.getMainLooper())
  private var lastTaskId = 0

  fun addTaskEventListener(listener: HeadlessTaskEventListener) {
    listeners.add(listener)
  }

  fun removeTaskEventListener(listener: HeadlessTaskEventListener) {
    listeners.remove(listener)
  }

  @Synchronized
  fun startTask(config: HeadlessTaskConfig): Int {
    val taskId = ++lastTaskId
    val timeout = Runnable {
      if (synchronized(this) { timeouts.remove(taskId) } != null) listeners.forEach { it.onTaskCancelled(taskId) }
    }
    timeouts[taskId] = timeout
    context.callJavaScript("AppRegistry", "startHeadlessTask", listOf(taskId, config.taskKey, config.data))
    if (config.timeout > 0) handler.postDelayed(timeout, config.timeout)
    return taskId
  }

  /** Completes a running task; an unknown or already ended task is left alone. */
  fun finishTask(taskId: Int) {
    val timeout = synchronized(this) { timeouts.remove(taskId) } ?: return
    handler.removeCallbacks(timeout)
    listeners.forEach { it.onTaskCompleted(taskId) }
  }

  companion object {
    private val instances = WeakHashMap<ReactContext, HeadlessTaskContext>()

    @JvmStatic
    fun getInstance(context: ReactContext): HeadlessTaskContext =
      synchronized(instances) { instances.getOrPut(context) { HeadlessTaskContext(context) } }
  }
}
