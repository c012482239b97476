// Stand-in for the calling SDK's call item: one side of a call between two clients of this process,
// with its peer's item on the other side.
package com.juphoon.cloud;

public class JCCallItem {
  public static class ChangeParam {
  }

  final JCCall call;
  JCCallItem peer;
  private final String userId;
  private final int direction;
  private final boolean video;
  private int state = JCCall.STATE_PENDING;
  boolean microphoneMute;
  boolean speakerMute;
  private boolean uploadVideoStreamSelf;
  private boolean uploadVideoStreamOther;
  /** Whether this side takes the peer's frames: between startOtherVideo and stopOtherVideo. */
  boolean otherVideo;

  JCCallItem(JCCall call, String userId, int direction, boolean video) {
    this.call = call;
    this.userId = userId;
    this.direction = direction;
    this.video = video;
  }

  void update() {
    JCClient.post(() -> call.callback.onCallItemUpdate(this, new ChangeParam()));
  }

  /** Sets the state of both sides and tells both. */
  void setStates(int state) {
    this.state = peer.state = state;
    update();
    peer.update();
  }

  void end(int reason, String description) {
    state = JCCall.STATE_OK;
    call.items.remove(this);
    call.mediaDevice.stopCamera(this);
    JCClient.post(() -> call.callback.onCallItemRemove(this, reason, description));
  }

  private boolean selfVideo(boolean start) {
    if (!call.items.contains(this)) {
      return false;
    }
    uploadVideoStreamSelf = start;
    peer.uploadVideoStreamOther = start;
    if (start) {
      call.mediaDevice.startCamera(this);
    } else {
      call.mediaDevice.stopCamera(this);
    }
    update();
    peer.update();
    return true;
  }

  public boolean startSelfVideo(int streamType) {
    return selfVideo(true);
  }

  public boolean stopSelfVideo() {
    return selfVideo(false);
  }

  public boolean startOtherVideo(int streamType) {
    otherVideo = true;
    return true;
  }

  public boolean stopOtherVideo() {
    otherVideo = false;
    return true;
  }

  public String getUserId() {
    return userId;
  }

  public int getState() {
    return state;
  }

  public int getDirection() {
    return direction;
  }

  public boolean getVideo() {
    return video;
  }

  public boolean getMicrophoneMute() {
    return microphoneMute;
  }

  public boolean getSpeakerMute() {
    return speakerMute;
  }

  public boolean getUploadVideoStreamSelf() {
    return uploadVideoStreamSelf;
  }

  public boolean getUploadVideoStreamOther() {
    return uploadVideoStreamOther;
  }
}
