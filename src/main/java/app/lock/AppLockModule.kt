package app.lock

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import t.f_2

/**
 * Thin native glue for the app lock:
 *  - authenticate(reason): shows the OS biometric/credential prompt and resolves
 *    "ok" | "cancelled" | "lockout" | "unavailable" | "failed".
 *  - setHiddenInSwitcher(hidden): called on a hidden-state flip and again on
 *    ACTIVITY_ENTERS_FOREGROUND; Android 13+ strips the recents thumbnail while hidden.
 *  - authenticate's cancelCallback settles the promise "cancelled" if a fresh
 *    prompt arrives while one is already pending.
 */
class AppLockModule : Module() {
  // Set from the JS app-lock state via setHiddenInSwitcher().
  private var hiddenInSwitcher = false
  /**
   * Resolver of the pending authenticate call. A new call invokes it with "cancelled" so the
   * earlier promise settles before it is replaced.
   */
  private var cancelCallback: ((String) -> Unit)? = null

  private fun updateRecentsScreenshot() {
    // Without an activity nothing is applied. The foreground hook applies the flag again later.
    val activity = appContext.currentActivity ?: return
    activity.runOnUiThread {
      // setRecentsScreenshotEnabled exists only from API 33, so on older versions the hidden flag
      // has no effect here.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        activity.setRecentsScreenshotEnabled(!hiddenInSwitcher)
      }
    }
  }

  @Suppress("DEPRECATION")
  private fun extractTaskId(info: ActivityManager.RecentTaskInfo): Int {
    // The result is compared with activity.taskId. Below Q this reads persistentId instead.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.taskId else info.persistentId
  }

  override fun definition() =
    ModuleDefinition {
      Name("RiftAppLock")

      Function("isDeviceSecure") {
        // Without a React context the device counts as not secure.
        val ctx = appContext.reactContext ?: return@Function false
        val keyguard = ctx.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        keyguard?.isDeviceSecure == true
      }

      AsyncFunction("authenticate") { reason: String, promise: Promise ->
        cancelCallback?.invoke("cancelled")

        // The promise settles once only. Later prompt callbacks, or a cancel from a newer call,
        // are ignored after the first status.
        var resolved = false
        fun resolveOnce(status: String) {
          if (!resolved) {
            resolved = true
            promise.resolve(status)
          }
        }
        // Set before the activity check, so even a call that ends "failed" can still be cancelled
        // by the next one.
        cancelCallback = { status -> resolveOnce(status) }

        val activity = appContext.currentActivity as? FragmentActivity
        if (activity == null) {
          resolveOnce("failed")
          return@AsyncFunction
        }

        val callback =
          object : f_2.a_2() {
            override fun onAuthenticationSucceeded(result: f_2.b_2) =
              resolveOnce("ok")

            override fun onAuthenticationError(
              errorCode: Int,
              errString: CharSequence,
            ) {
              val status =
                when (errorCode) {
                  // canceled, user canceled, negative button
                  5, 10, 13 -> "cancelled"
                  // no device credential
                  14 -> "unavailable"
                  // lockout, permanent lockout
                  7, 9 -> "lockout"
                  else -> "failed"
                }
              resolveOnce(status)
            }
          }
        try {
          val info =
            f_2.d_2
              .a_2()
              .d(reason)
              // weak biometrics or device credential
              .b(33023)
              .a()
          // Callbacks run on the main executor, the same queue this function runs on, so the
          // resolved flag is only touched from one thread.
          f_2(activity, ContextCompat.getMainExecutor(activity), callback)
            .a(info)
        } catch (e: Exception) {
          // Prompt could not be shown; resolve "failed" instead of leaving the promise pending.
          resolveOnce("failed")
        }
      }.runOnQueue(Queues.MAIN)

      AsyncFunction("setHiddenInSwitcher") { hidden: Boolean, _: String ->
        hiddenInSwitcher = hidden
        updateRecentsScreenshot()
      }.runOnQueue(Queues.MAIN)
      // Re-apply the recents screenshot setting whenever the app returns to the foreground.
      OnActivityEntersForeground {
        updateRecentsScreenshot()
      }

      // True when another activity of the app sits on top of the current activity's own task.
      Function("coveredByOwnTask") {
        val activity = appContext.currentActivity ?: return@Function false
        try {
          val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return@Function false
          @Suppress("DEPRECATION")
          val ownTask =
            am.appTasks.firstOrNull { task -> extractTaskId(task.taskInfo) == activity.taskId }
          // No matching task or no top activity means not covered.
          val top =
            ownTask?.taskInfo?.topActivity ?: return@Function false
          top != activity.componentName
        } catch (e: Exception) {
          // Any failure while reading tasks reports not covered.
          false
        }
      }
    }
}
