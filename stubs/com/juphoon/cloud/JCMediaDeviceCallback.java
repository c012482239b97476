// Stand-in for the calling SDK's media device callback: the methods that the plugin overrides.
package com.juphoon.cloud;

public interface JCMediaDeviceCallback {
  void onCameraUpdate();

  void onAudioOutputTypeChange(int type);

  void onAudioError(boolean unknownError);

  void onAudioResume();

  void onRenderReceived(JCMediaDeviceVideoCanvas canvas);

  void onRenderStart(JCMediaDeviceVideoCanvas canvas);

  void onVideoError(JCMediaDeviceVideoCanvas canvas);

  void onNeedKeyFrame();
}
