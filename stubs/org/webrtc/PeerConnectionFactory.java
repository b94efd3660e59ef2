// Stand-in for WebRTC's PeerConnectionFactory: makes audio sources and tracks. Its audio device
// module records while any of its audio tracks is live, and each recorded buffer goes to those
// tracks.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
  private static final String TAG = "PeerConnectionFactory";

  private final JavaAudioDeviceModule audioDeviceModule;
  private final CopyOnWriteArrayList<AudioTrack> liveTracks = new CopyOnWriteArrayList<>();

  private PeerConnectionFactory(JavaAudioDeviceModule audioDeviceModule) {
    this.audioDeviceModule = audioDeviceModule;
    Logging.d(TAG, "created");
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private JavaAudioDeviceModule audioDeviceModule;

    public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
      this.audioDeviceModule = audioDeviceModule;
      return this;
    }

    /**
     * The encoder and decoder factories are ignored here; WebRTC's builder keeps them for the
     * factory's video codecs.
     */
    public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory(audioDeviceModule);
    }
  }

  /**
   * Only keeps the constraints; WebRTC creates a native source that applies them.
   */
  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource(constraints);
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    AudioTrack track = new AudioTrack(id, this);
    liveTracks.add(track);
    Logging.d(TAG, "audio track " + id + " live");
    if (audioDeviceModule != null && liveTracks.size() == 1)
      audioDeviceModule.startRecording(this::deliver);
    return track;
  }

  void trackEnded(AudioTrack track) {
    if (!liveTracks.remove(track))
      return;
    Logging.d(TAG, "audio track " + track.id() + " ended");
    if (audioDeviceModule != null && liveTracks.isEmpty())
      audioDeviceModule.stopRecording();
  }

  private void deliver(ByteBuffer audio, int sampleRate, int channels, long timestampMs) {
    for (AudioTrack track : liveTracks)
      track.deliver(audio, sampleRate, channels, timestampMs);
  }
}
