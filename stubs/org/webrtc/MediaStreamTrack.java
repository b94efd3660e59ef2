// Stand-in for WebRTC's MediaStreamTrack: a track of a stream, known by its id.
package org.webrtc;

public abstract class MediaStreamTrack {
  private final String id;

  MediaStreamTrack(String id) {
    this.id = id;
  }

  public String id() {
    return id;
  }

  public abstract void dispose();
}
