// Stand-in for the calling SDK's media configuration, made for a mode: 2 mobile, 3 IoT.
package com.juphoon.cloud;

public class MediaConfig {
  public final int mode;

  private MediaConfig(int mode) {
    this.mode = mode;
  }

  public static MediaConfig generateByMode(int mode) {
    return mode == 2 || mode == 3 ? new MediaConfig(mode) : null;
  }
}
