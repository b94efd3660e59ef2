package logging

import android.util.Log

import com.facebook.react.bridge.ReactContext
import com.facebook.react.util.RCTLog

object ReactLogger {

    /**
     * Logs an informational message natively.
     * @param message Message to log
     */
    @JvmStatic
    fun logInfo(
        message: String
    ) {
        // Info messages are logged natively only and never reach the JS console.
        M5.a_2.j("ReactNative", message)
    }

    // Forwards warnings and errors to the JS console when a React instance is active.
    private fun logIfEnabled(context: ReactContext?, message: String?, level: Int) {
        // Only WARN and above reach JS, and only with a live React instance and a non-null
        // message.
        if (level >= Log.WARN && context != null && context.hasActiveReactInstance() && message != null) {
            context.getJSModule(RCTLog::class.java).logIfNoNativeHook(levelName(level), message)
        }
    }

    private fun levelName(level: Int): String {
        return when (level) {
            Log.VERBOSE, Log.DEBUG -> "log"
            Log.INFO, Log.WARN -> "warn"
            Log.ERROR -> "error"
            else -> "none"
        }
    }

    @JvmStatic
    fun logWarn(context: ReactContext?, message: String) {
        logIfEnabled(context, message, Log.WARN)
        // The native log is written whether or not the JS forward happened.
        M5.a_2.F("ReactNative", message)
    }
}
