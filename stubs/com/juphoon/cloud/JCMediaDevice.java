// Stand-in for the calling SDK's media device: the speaker setting, and a camera that, while self video
// runs on a call item, makes a plain grey I420 frame every 1000/frameRate ms on the main looper and hands
// it to this device's frame callback and, where the peer has started other video, to the peer's.
package com.juphoon.cloud;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JCMediaDevice {
  private static final List<JCMediaDevice> DEVICES = new ArrayList<>();

  public boolean defaultSpeakerOn;
  public int videoAngle;
  private Boolean speakerOn;
  private int width = 640;
  private int height = 360;
  private int frameRate = 24;
  private JCVideoFrameCallback frameCallback;
  private JCCallItem cameraItem;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable capture = this::capture;

  public static JCMediaDevice create(JCClient client, JCMediaDeviceCallback callback) {
    if (client == null) {
      return null;
    }
    JCMediaDevice device = new JCMediaDevice();
    DEVICES.add(device);
    return device;
  }

  public static void destroy() {
    for (JCMediaDevice device : DEVICES) {
      device.stopCamera(device.cameraItem);
    }
    DEVICES.clear();
  }

  public boolean isSpeakerOn() {
    return speakerOn != null ? speakerOn : defaultSpeakerOn;
  }

  public void enableSpeaker(boolean enable) {
    speakerOn = enable;
  }

  public void setCameraProperty(int width, int height, int frameRate) {
    this.width = width;
    this.height = height;
    this.frameRate = frameRate;
  }

  public void setVideoFrameCallback(JCVideoFrameCallback callback) {
    frameCallback = callback;
  }

  void startCamera(JCCallItem item) {
    cameraItem = item;
    handler.removeCallbacks(capture);
    handler.post(capture);
  }

  void stopCamera(JCCallItem item) {
    if (cameraItem == item) {
      cameraItem = null;
      handler.removeCallbacks(capture);
    }
  }

  private void capture() {
    byte[] frame = new byte[width * height * 3 / 2];
    Arrays.fill(frame, (byte) 128);
    int time = (int) SystemClock.uptimeMillis();
    if (frameCallback != null) {
      frameCallback.onVideoRenderFrame("self", 0, videoAngle, 1, width, height,
          ByteBuffer.wrap(frame), time);
    }
    JCCallItem peer = cameraItem.peer;
    JCVideoFrameCallback peerCallback = peer.call.mediaDevice.frameCallback;
    if (peer.otherVideo && peerCallback != null) {
      peerCallback.onVideoRenderFrame("JssCall" + peer.getUserId(), 0, videoAngle, 0, width, height,
          ByteBuffer.wrap(frame), time);
    }
    handler.postDelayed(capture, 1000 / frameRate);
  }
}
