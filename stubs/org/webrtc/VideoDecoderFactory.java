// Stand-in for WebRTC's VideoDecoderFactory: the decoders a factory offers; none here.
package org.webrtc;

public interface VideoDecoderFactory {}
