// Stand-in for the react-native-webrtc fork's WebRTCModule, the part screen audio uses: the video
// codec factories, local track and stream bookkeeping, events to JavaScript, and the two calls
// that start screen audio with a screen share that asks for audio and stop it with its track.
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.webrtc.AudioSource;
import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;

public class WebRTCModule implements NativeModule {
  final VideoEncoderFactory mVideoEncoderFactory = new VideoEncoderFactory() {};
  final VideoDecoderFactory mVideoDecoderFactory = new VideoDecoderFactory() {};

  private final ReactApplicationContext reactContext;
  final Map<String, MediaStreamTrack> localTracks = new HashMap<>();
  private final Map<String, AudioSource> localSources = new HashMap<>();

  public WebRTCModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  /** The audio of a granted screen share: resolves with the new stream's id and its track. */
  public void getDisplayMediaAudio(ScreenCaptureController controller, Promise promise) {
    ThreadUtils.runOnExecutor(() ->
        RiftScreenAudio.engine(this, reactContext).create(controller, reactContext, promise));
  }

  public void mediaStreamTrackStop(String trackId) {
    ThreadUtils.runOnExecutor(() -> {
      RiftScreenAudio.stopTrack(trackId);
      MediaStreamTrack track = localTracks.remove(trackId);
      AudioSource source = localSources.remove(trackId);
      if (track != null)
        track.dispose();
      if (source != null)
        source.dispose();
    });
  }

  void registerTrack(MediaStreamTrack track, AudioSource source) {
    localTracks.put(track.id(), track);
    localSources.put(track.id(), source);
  }

  void createStream(MediaStreamTrack[] tracks, BiConsumer<String, ArrayList<WritableMap>> callback) {
    String streamId = UUID.randomUUID().toString();
    ArrayList<WritableMap> trackInfos = new ArrayList<>();
    for (MediaStreamTrack track : tracks) {
      WritableMap info = Arguments.createMap();
      info.putString("id", track.id());
      info.putString("kind", "audio");
      info.putString("readyState", "live");
      trackInfos.add(info);
    }
    callback.accept(streamId, trackInfos);
  }

  void sendEvent(String eventName, WritableMap params) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
  }
}
