// Stand-in for WebRTC's AudioTrack: live until disposed; its sinks get the recorded audio.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioTrack extends MediaStreamTrack {
  private final PeerConnectionFactory factory;
  private final CopyOnWriteArrayList<AudioTrackSink> sinks = new CopyOnWriteArrayList<>();

  AudioTrack(String id, PeerConnectionFactory factory) {
    super(id);
    this.factory = factory;
  }

  public void addSink(AudioTrackSink sink) {
    sinks.add(sink);
  }

  void deliver(ByteBuffer audio, int sampleRate, int channels, long timestampMs) {
    int frames = audio.remaining() / (2 * channels);
    for (AudioTrackSink sink : sinks)
      sink.onData(audio.duplicate(), 16, sampleRate, channels, frames, timestampMs);
  }

  /**
   * Only tells the factory the track ended; WebRTC's dispose also releases the native track.
   */
  @Override
  public void dispose() {
    factory.trackEnded(this);
  }
}
