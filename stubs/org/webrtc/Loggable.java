// Stand-in for WebRTC's Loggable: receives the engine's log lines once injected into Logging.
package org.webrtc;

public interface Loggable {
  void onLogMessage(String message, Logging.Severity severity, String tag);
}
