// Stand-in for WebRTC's JavaAudioDeviceModule. This one never opens the platform recorder: while
// its factory has a live audio track, its recording thread asks the AudioBufferCallback for each
// 10 ms buffer of 16-bit PCM at the input rate and channel count, as WebRTC's recording thread
// does, and hands the filled buffer on.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.webrtc.Logging;

public class JavaAudioDeviceModule {
  private static final String TAG = "JavaAudioDeviceModule";

  public interface AudioBufferCallback {
    long onBuffer(ByteBuffer buffer, int audioFormat, int channelCount, int sampleRate,
        int bytesRead, long captureTimeNs);
  }

  /** Where each recorded buffer goes: the factory's live tracks. */
  public interface RecordedAudio {
    void deliver(ByteBuffer audio, int sampleRate, int channels, long timestampMs);
  }

  public static Builder builder(Context context) {
    return new Builder();
  }

  public static class Builder {
    private int inputSampleRate = 48_000;
    private boolean stereoInput;
    private AudioBufferCallback audioBufferCallback;

    public Builder setInputSampleRate(int inputSampleRate) {
      this.inputSampleRate = inputSampleRate;
      return this;
    }

    public Builder setUseStereoInput(boolean useStereoInput) {
      this.stereoInput = useStereoInput;
      return this;
    }

    public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
      return this;
    }

    public Builder setUseHardwareNoiseSuppressor(boolean use) {
      return this;
    }

    public Builder setAudioBufferCallback(AudioBufferCallback audioBufferCallback) {
      this.audioBufferCallback = audioBufferCallback;
      return this;
    }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule(inputSampleRate, stereoInput ? 2 : 1, audioBufferCallback);
    }
  }

  private final int sampleRate;
  private final int channels;
  private final AudioBufferCallback callback;
  private ScheduledExecutorService recordingThread;
  private ScheduledFuture<?> recording;

  private JavaAudioDeviceModule(int sampleRate, int channels, AudioBufferCallback callback) {
    this.sampleRate = sampleRate;
    this.channels = channels;
    this.callback = callback;
  }

  /** The platform recorder is never used here; the buffer callback supplies the audio. */
  public void setAudioRecordEnabled(boolean enabled) {}

  /** Drops the caller's reference; the factory keeps using the module. */
  public void release() {}

  public synchronized void startRecording(RecordedAudio sink) {
    if (recording != null || callback == null)
      return;
    if (recordingThread == null)
      recordingThread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "AudioRecordJavaThread");
        thread.setDaemon(true);
        return thread;
      });
    ByteBuffer buffer = ByteBuffer.allocateDirect(sampleRate / 100 * channels * 2);
    Logging.d(TAG, "recording " + sampleRate + " Hz, " + channels + " channels");
    recording = recordingThread.scheduleAtFixedRate(() -> {
      buffer.clear();
      callback.onBuffer(buffer, AudioFormat.ENCODING_PCM_16BIT, channels, sampleRate,
          buffer.capacity(), System.nanoTime());
      buffer.rewind();
      sink.deliver(buffer, sampleRate, channels, System.currentTimeMillis());
    }, 0, 10, TimeUnit.MILLISECONDS);
  }

  public synchronized void stopRecording() {
    if (recording == null)
      return;
    recording.cancel(false);
    recording = null;
    Logging.d(TAG, "recording stopped");
  }
}
