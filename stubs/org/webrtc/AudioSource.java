// Stand-in for WebRTC's AudioSource: the source an audio track is made from, with its constraints.
package org.webrtc;

public class AudioSource {
  private final MediaConstraints constraints;

  AudioSource(MediaConstraints constraints) {
    this.constraints = constraints;
  }

  public void dispose() {
    Logging.d("AudioSource", "disposed " + constraints.optional);
  }
}
