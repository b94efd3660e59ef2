/*
 * Feeds system playback audio, captured through a MediaProjection, into a WebRTC audio track. One
 * engine per module owns a PeerConnectionFactory whose audio device module calls onBuffer.
 * onBuffer paces itself to 10 ms and copies one frame from the active Capture's AudioRecord into
 * the supplied buffer, or leaves it silent. create builds the Capture and track, publishes the
 * capture in the shared volatile field and resolves the promise with a new stream. stopTrack,
 * failed and the projection's stop callback tear that capture down, and create rejects a second
 * capture while one is set.
 */
package com.gardalor.WebRTCModule;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.locks.LockSupport;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.JavaAudioDeviceModule;

final class RiftScreenAudio implements JavaAudioDeviceModule.AudioBufferCallback {
  /**
   * Sample rate in Hz, shared by the device module input, the AudioRecord format and the onBuffer
   * format check.
   */
  private static final int RATE = 48_000;

  /** 10 ms of 16-bit stereo PCM at RATE. */
  private static final int FRAME_BYTES = (RATE / 100) * 2 * Short.BYTES;

  /**
   * Weak keys let an entry go once its module is otherwise unreachable; the engine refers to the
   * module only through a WeakReference.
   */
  private static final WeakHashMap<WebRTCModule, RiftScreenAudio> engines
      = new WeakHashMap<>();

  /**
   * Returns the module's cached engine, creating it on first use; later calls reuse the same
   * factory and ignore the context argument.
   */
  static RiftScreenAudio engine(WebRTCModule module, Context context) {
    RiftScreenAudio engine = engines.get(module);
    if (engine == null) {
      engine = new RiftScreenAudio(module, context);
      engines.put(module, engine);
    }
    return engine;
  }

  /**
   * Clearing the field before closing makes onBuffer stop reading and makes any queued failure
   * task skip this capture, so no ended event is sent from here.
   */
  static void stopTrack(String trackId) {
    for (RiftScreenAudio engine : engines.values()) {
      Capture capture = engine.capture;
      if (capture == null || !trackId.equals(capture.trackId))
        continue;

      engine.capture = null;
      capture.close();
    }
  }

  private final WeakReference<WebRTCModule> module;

  final PeerConnectionFactory factory;

  /**
   * Active capture or null; volatile because onBuffer reads it on the device module's callback
   * thread while create, stopTrack and the failure task write it.
   */
  private volatile Capture capture;

  /**
   * Deadline for the next onBuffer return in System.nanoTime units; 0 means pacing has not
   * started.
   */
  private long nextBufferNs;

  /**
   * Builds a 48 kHz stereo device module with recording disabled and this engine as its buffer
   * callback, then the factory with the module's video codec factories; the local adm reference is
   * released whether or not the factory builds.
   */
  private RiftScreenAudio(WebRTCModule module, Context context) {
    this.module = new WeakReference<>(module);
    @SuppressWarnings("deprecation")
    JavaAudioDeviceModule adm = JavaAudioDeviceModule.builder(context)
        .setInputSampleRate(RATE)
        .setUseStereoInput(true)
        /* Recording is unused here; keep both preprocessors from entering this path. */
        .setUseHardwareAcousticEchoCanceler(false)
        .setUseHardwareNoiseSuppressor(false)
        .setAudioBufferCallback(this)
        .createAudioDeviceModule();
    adm.setAudioRecordEnabled(false);
    try {
      this.factory = PeerConnectionFactory.builder()
          .setAudioDeviceModule(adm)
          .setVideoEncoderFactory(module.mVideoEncoderFactory)
          .setVideoDecoderFactory(module.mVideoDecoderFactory)
          .createPeerConnectionFactory();
    } finally {
      adm.release();
    }
  }

  /**
   * Playback capture needs API 29 (Q), so older versions reject at once.
   */
  void create(
      ScreenCaptureController controller,
      Context context,
      Promise promise) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      promise.reject(
          "ScreenAudioUnsupported",
          "Playback capture requires Android 10");
      return;
    }

    Capture capture = null;
    AudioSource source = null;
    AudioTrack track = null;
    try {
      if (this.capture != null)
        throw new IllegalStateException("Playback capture already active");
      capture = new Capture(context, controller.getMediaProjection());
      MediaConstraints constraints = new MediaConstraints();
      for (String key : new String[] {
          "googEchoCancellation",
          "googAutoGainControl",
          "googNoiseSuppression",
          "googHighpassFilter" }) {
        /* Disable WebRTC audio processing for the captured playback. */
        constraints.optional.add(new MediaConstraints.KeyValuePair(key, "false"));
      }
      source = factory.createAudioSource(constraints);
      track = factory.createAudioTrack("rift-screen-audio-" + UUID.randomUUID(), source);
      // The track id is stored before the capture is published so stopTrack and the failure event
      // can match it.
      capture.trackId = track.id();
      this.capture = capture;
      module.get().registerTrack(track, source);
      module.get().createStream(
          new MediaStreamTrack[] { track },
          (streamId, streamTracks) -> {
            WritableMap params = Arguments.createMap();
            params.putString("streamId", streamId);
            params.putMap("track", streamTracks.get(0));
            promise.resolve(params);
          });
      return;
    } catch (Exception e) {
      if (capture != null)
        capture.close();
      if (this.capture == capture)
        this.capture = null;
      if (track != null) {
        track.dispose();
      }
      if (source != null) {
        source.dispose();
      }
      promise.reject("ScreenAudioUnavailable", "Playback capture could not start");
    }
  }

  /**
   * Queues teardown once per capture; the flag keeps repeated bad callbacks from queuing more
   * tasks. The task does nothing if the capture was already replaced or stopped, otherwise it
   * closes it and emits mediaStreamTrackEnded with its track id.
   */
  private void failed(Capture capture) {
    if (capture.failureQueued)
      return;
    capture.failureQueued = true;
    ThreadUtils.runOnExecutor(() -> {
      if (this.capture != capture)
        return;
      this.capture = null;
      capture.close();
      WritableMap params = Arguments.createMap();
      params.putString("trackId", capture.trackId);
      WebRTCModule module = this.module.get();
      if (module != null)
        module.sendEvent("mediaStreamTrackEnded", params);
    });
  }

  /** Paces buffer callbacks to one every 10 ms, resetting when it falls behind. */
  private void pace() {
    long now = System.nanoTime();
    // A callback 25 ms past its deadline resets the deadline to now, returns at once, and sets the
    // next deadline to now + 10 ms, instead of returning back-to-back to catch up; 5 ms late keeps
    // the schedule, giving a next deadline 5 ms ahead.
    if (nextBufferNs == 0 || now - nextBufferNs > 10_000_000L) {
      nextBufferNs = now;
    }
    long waitNs = nextBufferNs - now;
    // Rechecks the clock since parkNanos can return early; an interrupt ends the wait, and
    // Thread.interrupted clears the flag.
    while (waitNs > 0) {
      LockSupport.parkNanos(waitNs);
      if (Thread.interrupted()) {
        break;
      }
      waitNs = nextBufferNs - System.nanoTime();
    }
    nextBufferNs += 10_000_000L;
  }

  @Override
  public long onBuffer(
      ByteBuffer buffer,
      int audioFormat,
      int channelCount,
      int sampleRate,
      int bytesRead,
      long captureTimeNs) {
    pace();
    // Zeroing first means every early return hands back silence.
    for (int i = 0; i < buffer.capacity(); i++)
      buffer.put(i, (byte) 0);

    Capture capture = this.capture;
    if (capture == null)
      return 0L;
    // Any format other than 48 kHz stereo 16-bit in a 1920-byte buffer ends the capture, since
    // read copies exactly FRAME_BYTES.
    if (sampleRate != RATE || channelCount != 2
        || audioFormat != android.media.AudioFormat.ENCODING_PCM_16BIT
        || buffer.capacity() != FRAME_BYTES) {
      failed(capture);
      return 0L;
    }

    // A short read is replaced by full silence rather than a partial frame; negative codes,
    // including the closed case, also end the capture.
    int count = capture.read(buffer);
    if (count != FRAME_BYTES) {
      for (int i = 0; i < buffer.capacity(); i++)
        buffer.put(i, (byte) 0);
    }
    if (count < 0)
      failed(capture);
    return 0L;
  }

  /**
   * close and read are synchronized on the capture so a read never overlaps the recorder's
   * release.
   */
  @TargetApi(Build.VERSION_CODES.Q)
  private static final class Capture {
    private final MediaProjection projection;
    private final AudioRecord recorder;
    private final MediaProjection.Callback callback;
    String trackId;
    boolean failureQueued;
    /**
     * Makes close idempotent; read returns ERROR_INVALID_OPERATION once set.
     */
    private boolean closed;

    Capture(Context context, MediaProjection projection) {
      if (projection == null)
        throw new IllegalStateException("Screen capture ended");

      this.projection = projection;
      // After the projection stops, the next read fails, so onBuffer's failure path clears the
      // engine field and emits the ended event.
      this.callback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
          close();
        }
      };

      AudioRecord recorder = null;
      try {
        PlaybackCaptureSupport.ensureAvailable();
        AudioPlaybackCaptureConfiguration configuration
            = PlaybackCaptureConfigFactory.newBuilder(projection)
                /* Capture media, game and unknown usages. */
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                /* Exclude this app's own playback. */
                .excludeUid(context.getApplicationInfo().uid)
                .build();

        int minimumBytes = AudioRecord.getMinBufferSize(
            RATE,
            android.media.AudioFormat.CHANNEL_IN_STEREO,
            android.media.AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns 0 or a negative error code when the format is unsupported.
        if (minimumBytes <= 0)
          throw new IllegalStateException("Playback format unavailable");
        // Buffer holds at least four frames, 4 * 1920 = 7680 bytes, or twice the platform minimum
        // if larger.
        recorder = new AudioRecord.Builder()
            .setAudioFormat(new android.media.AudioFormat.Builder()
                .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(RATE)
                .setChannelMask(android.media.AudioFormat.CHANNEL_IN_STEREO)
                .build())
            .setBufferSizeInBytes(Math.max(minimumBytes * 2, FRAME_BYTES * 4))
            .setAudioPlaybackCaptureConfig(configuration)
            .build();
        // These checks throw so the catch releases the recorder before rethrowing.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
          throw new IllegalStateException("Playback recorder unavailable");
        recorder.startRecording();
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
          throw new IllegalStateException("Playback recording failed");
      } catch (Exception e) {
        if (recorder != null)
          recorder.release();
        throw e;
      }
      this.recorder = recorder;

      // Registered after recording starts; a throw here releases the recorder directly, as close
      // never runs for a capture that fails to construct.
      try {
        projection.registerCallback(
            callback,
            new Handler(Looper.getMainLooper()));
      } catch (Exception e) {
        recorder.release();
        throw e;
      }
    }

    /**
     * Each step swallows its own exception so later steps still run.
     */
    synchronized void close() {
      if (closed)
        return;
      closed = true;
      try {
        projection.unregisterCallback(callback);
      } catch (Exception e) {
      }
      try {
        recorder.stop();
      } catch (Exception e) {
      }
      try {
        recorder.release();
      } catch (Exception e) {
      }
    }

    synchronized int read(ByteBuffer buffer) {
      if (closed)
        return AudioRecord.ERROR_INVALID_OPERATION;

      try {
        // Exceptions map to ERROR_INVALID_OPERATION so onBuffer treats them as failure.
        return recorder.read(buffer, FRAME_BYTES, AudioRecord.READ_NON_BLOCKING);
      } catch (Exception e) {
        return AudioRecord.ERROR_INVALID_OPERATION;
      }
    }
  }
}
