// Stand-in for WebRTC's VideoEncoderFactory: the encoders a factory offers; none here.
package org.webrtc;

public interface VideoEncoderFactory {}
