package rift.diagnostics

import android.content.Context
import org.webrtc.Loggable
import org.webrtc.Logging
import java.io.File

/**
 * Keeps the RTC engine's most recent log lines and, when the process dies on an uncaught error,
 * leaves them in a file of the app's files before the error goes on to the previous handler. The
 * next process reads that file once through [consumeFatalLog].
 */
object RtcLogTap {
  private const val MAX_LINES = 200
  private const val FILE_NAME = "rtc-fatal.log"

  private val lines = ArrayDeque<String>()
  @Volatile private var fatalLog: File? = null

  @Synchronized
  fun install(context: Context) {
    val hooked = fatalLog != null
    fatalLog = File(context.filesDir, FILE_NAME)
    if (hooked) return
    Logging.injectLoggable(Loggable { message, severity, tag -> record("$severity $tag: $message") }, Logging.Severity.LS_INFO)
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      runCatching { fatalLog?.writeText(synchronized(lines) { lines.joinToString("\n", postfix = "\n") } + "fatal: $error\n") }
      previous?.uncaughtException(thread, error)
    }
  }

  private fun record(line: String) {
    synchronized(lines) {
      if (lines.size == MAX_LINES) lines.removeFirst()
      lines.addLast("${System.currentTimeMillis()} $line")
    }
  }

  /** The log a fatal error left behind, once; null when there is none. */
  fun consumeFatalLog(context: Context): String? {
    val file = File(context.filesDir, FILE_NAME)
    if (!file.isFile) return null
    return try {
      file.readText()
    } finally {
      file.delete()
    }
  }
}
