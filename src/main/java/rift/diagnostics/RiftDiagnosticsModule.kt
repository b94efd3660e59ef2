package rift.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Debug
import android.os.PowerManager
import android.os.SystemClock
import android.text.format.DateUtils
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class RiftDiagnosticsModule : Module() {

  /**
   * Throws when there is no React context. Async callers catch this, but sync functions pass it on
   * to JS.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalArgumentException("No React context")

  override fun definition() = ModuleDefinition {
    Name("RiftDiagnostics")

    // Voice runtime resource readings: memory, CPU, thermal and audio state.
    // Resolves null if any of the readings fails.
    AsyncFunction("getVoiceResources") {
      try {
        val activityManager =
          context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val memoryInfo = ActivityManager.MemoryInfo()
        // Fills memoryInfo in place; lowMemory below is null rather than a stale default when
        // there is no manager.
        activityManager?.getMemoryInfo(memoryInfo)
        mapOf(
          "elapsedMs" to SystemClock.elapsedRealtime(),
          "cpuMs" to android.os.Process.getElapsedCpuTime(),
          "pssKb" to Debug.getPss(),
          "javaHeapKb" to
            ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024),
          "nativeHeapKb" to (Debug.getNativeHeapAllocatedSize() / 1024),
          "lowMemory" to activityManager?.let { memoryInfo.lowMemory },
          "thermalStatus" to
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
              // currentThermalStatus needs API 29.
              powerManager?.currentThermalStatus
            } else {
              null
            },
          "audioMode" to audioManager?.mode,
          "microphoneMuted" to audioManager?.isMicrophoneMute,
          "outputDeviceType" to
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
              // communicationDevice needs API 31.
              audioManager?.communicationDevice?.type
            } else {
              null
            },
        )
      } catch (_: Throwable) {
        null
      }
    }

    // getCpuTimes is a sync function, so it runs on the JS thread and
    // currentThreadTimeMillis returns the CPU time of the JS thread itself.
    Function("getCpuTimes") {
      mapOf(
        "jsThreadMs" to SystemClock.currentThreadTimeMillis(),
        "processMs" to android.os.Process.getElapsedCpuTime(),
      )
    }

    // Foreground service and Doze state flags that decide whether the app
    // can keep running when the user backgrounds it.
    Function("getVoiceBackgroundState") {
      val activityManager =
        context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
      val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
      @Suppress("DEPRECATION")
      val isForeground =
        try {
          // On Android 8 and later this only lists the caller's own services. The service is
          // matched by its class name string, so a rename of that class makes this always false.
          activityManager?.getRunningServices(Int.MAX_VALUE)?.any {
            it.service.packageName == context.packageName &&
              it.service.className == "app.notifee.core.ForegroundService" &&
              it.foreground
          }
        } catch (_: Throwable) {
          null
        }
      mapOf(
        "foregroundService" to isForeground,
        "interactive" to powerManager?.isInteractive,
        "powerSave" to powerManager?.isPowerSaveMode,
        "deviceIdle" to powerManager?.isDeviceIdleMode,
        "batteryExempt" to
          powerManager?.isIgnoringBatteryOptimizations(context.packageName),
        "backgroundRestricted" to
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // isBackgroundRestricted needs API 28.
            activityManager?.isBackgroundRestricted
          } else {
            null
          },
      )
    }

    // Post-mortem read-out for unexpected process death. Pulls
    // ApplicationExitInfo for our package via
    // ActivityManager.getHistoricalProcessExitReasons, which describes why
    // each recorded process exited: killed-by-user, anr,
    // excessive-resource-usage, signaled, etc.
    //
    // Returns up to `max` (clamped to 1..20) most-recent records for the
    // package; empty before Android 11 or on failure.
    Function("getExitReasons") { max: Int ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        return@Function emptyList<Map<String, Any?>>()
      }
      val am =
        context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
          ?: return@Function emptyList<Map<String, Any?>>()
      try {
        // For example, 0 becomes 1 and 50 becomes 20.
        val cap = max.coerceIn(1, 20)
        // A pid of 0 asks for records of every process of the package, newest first.
        val records = am.getHistoricalProcessExitReasons(context.packageName, 0, cap)
        records.map { info ->
          mapOf(
            "reason" to exitReasonName(info.reason),
            "reasonCode" to info.reason,
            "status" to info.status,
            "importance" to info.importance,
            "timestamp" to info.timestamp,
            "pid" to info.pid,
            "mainProcess" to (info.processName == context.packageName),
            "lastPssKb" to info.pss.takeIf { it > 0 },
            "lastRssKb" to info.rss.takeIf { it > 0 },
            "description" to info.description?.take(1024),
          )
        }
      } catch (_: Throwable) {
        emptyList<Map<String, Any?>>()
      }
    }

    // Read the ANR (Application Not Responding) trace of the main process
    // exit record whose timestamp equals `sinceMs`, among the 20 most recent
    // records. Resolves null when there is no such record or trace; reads at
    // most 128 KiB of the trace.
    AsyncFunction("getAnrTrace") { sinceMs: Double ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        return@AsyncFunction null
      }
      // NaN and infinities are rejected before toLong(), which would turn NaN into 0 and infinity
      // into Long.MAX_VALUE.
      if (sinceMs.isNaN() || Math.abs(sinceMs) > Double.MAX_VALUE) {
        return@AsyncFunction null
      }
      val cutoff = sinceMs.toLong()
      val now = System.currentTimeMillis()
      // Positive when sinceMs is in the past, e.g. now 1_000_000 and sinceMs 940_000 give 60_000,
      // which is accepted.
      val skew = now - cutoff
      // Reject timestamps more than 5s in the future or older than 24h.
      if (skew < -5_000L || skew > DateUtils.DAY_IN_MILLIS) {
        return@AsyncFunction null
      }
      val am =
        context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
          ?: return@AsyncFunction null
      try {
        val records = am.getHistoricalProcessExitReasons(context.packageName, 0, 20)
        // Exact equality, so sinceMs has to be a timestamp as reported by getExitReasons, not an
        // approximate time.
        val anr = records.firstOrNull {
          it.timestamp == cutoff &&
            it.reason == ApplicationExitInfo.REASON_ANR &&
            it.processName == context.packageName
        } ?: return@AsyncFunction null
        val stream = anr.traceInputStream ?: return@AsyncFunction null
        val cap = 128 * 1024
        stream.use { input ->
          val bytes = ByteArray(cap)
          var read = 0
          // A single read() may return fewer bytes than asked for, so keep reading until the
          // buffer is full or the stream ends (-1).
          while (read < cap) {
            val n = input.read(bytes, read, cap - read)
            if (n <= 0) break
            read += n
          }
          mapOf(
            "pid" to anr.pid,
            "trace" to String(bytes, 0, read, Charsets.UTF_8),
            "truncated" to (read == cap),
          )
        }
      } catch (_: Throwable) {
        null
      }
    }

    // Installs the RTC log tap.
    Function("installRtcLogTap") {
      RtcLogTap.install(context)
    }

    // Consumes the fatal RTC log left behind by a previous process, if any.
    Function("consumeRtcFatalLog") {
      RtcLogTap.consumeFatalLog(context)
    }
  }

  private fun exitReasonName(reason: Int): String =
    when (reason) {
      ApplicationExitInfo.REASON_ANR -> "anr"
      ApplicationExitInfo.REASON_CRASH -> "crash-java"
      ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash-native"
      ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency-died"
      ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive-resource-usage"
      ApplicationExitInfo.REASON_EXIT_SELF -> "exit-self"
      ApplicationExitInfo.REASON_FREEZER -> "freezer"
      ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization-failure"
      ApplicationExitInfo.REASON_LOW_MEMORY -> "low-memory"
      ApplicationExitInfo.REASON_OTHER -> "other"
      ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "package-state-change"
      ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "package-updated"
      ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission-change"
      ApplicationExitInfo.REASON_SIGNALED -> "signaled"
      ApplicationExitInfo.REASON_USER_REQUESTED -> "user-requested"
      ApplicationExitInfo.REASON_USER_STOPPED -> "user-stopped"
      else -> "unknown-$reason"
    }
}
