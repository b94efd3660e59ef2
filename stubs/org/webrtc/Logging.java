// Stand-in for WebRTC's Logging: the engine's log lines go to android.util.Log and to the one
// injected Loggable, from the severity it asked for.
package org.webrtc;

import android.util.Log;

public class Logging {
  public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

  private static volatile Loggable loggable;
  private static volatile Severity loggableSeverity = Severity.LS_NONE;

  public static void injectLoggable(Loggable injected, Severity severity) {
    loggable = injected;
    loggableSeverity = severity;
  }

  public static void d(String tag, String message) {
    log(Severity.LS_INFO, tag, message);
  }

  public static void e(String tag, String message) {
    log(Severity.LS_ERROR, tag, message);
  }

  private static void log(Severity severity, String tag, String message) {
    Log.println(severity == Severity.LS_ERROR ? Log.ERROR : Log.INFO, tag, message);
    Loggable target = loggable;
    if (target != null && severity.ordinal() >= loggableSeverity.ordinal())
      target.onLogMessage(message, severity, tag);
  }
}
