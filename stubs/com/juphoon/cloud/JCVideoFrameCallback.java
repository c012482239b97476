// Stand-in for the calling SDK's video frame callback: the methods that the plugin overrides.
package com.juphoon.cloud;

import java.nio.ByteBuffer;

public interface JCVideoFrameCallback {
  void onVideoRenderFrame(String renderId, int sourceType, int angle, int mirror, int width, int height,
      ByteBuffer data, int timeStampMs);

  void onVideoCaptureFrame(String userId, int streamType, int width, int height, int[] stride, ByteBuffer data);
}
