// Stand-in for the calling SDK's call control. In place of the cloud service it carries a call between
// two clients of this process: each side holds a JCCallItem, and every change reaches both sides'
// callbacks, posted to the main looper.
package com.juphoon.cloud;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls are refused unless the caller is logged in, the callee is another logged-in client with a
 * JCCall, and neither side is at its maxCallNum. Answer and hold set one state on both items, term
 * ends both, and the mute calls only store a flag and post an update. The video argument of
 * answer, and the stored MediaConfig, change nothing here.
 */
public class JCCall {
  public static final int DIRECTION_IN = 0;
  public static final int DIRECTION_OUT = 1;
  public static final int STATE_PENDING = 1;
  public static final int STATE_TALKING = 2;
  public static final int STATE_HOLD = 3;
  public static final int STATE_OK = 4;

  private static final List<JCCall> CALLS = new ArrayList<>();

  public int maxCallNum = 1;
  final JCClient client;
  final JCMediaDevice mediaDevice;
  final JCCallCallback callback;
  final List<JCCallItem> items = new ArrayList<>();
  private MediaConfig mediaConfig;

  public static class CallParam {
    public final String extraParam;
    public final String ticket;

    public CallParam(String extraParam, String ticket) {
      this.extraParam = extraParam;
      this.ticket = ticket;
    }
  }

  private JCCall(JCClient client, JCMediaDevice mediaDevice, JCCallCallback callback) {
    this.client = client;
    this.mediaDevice = mediaDevice;
    this.callback = callback;
  }

  public static JCCall create(JCClient client, JCMediaDevice mediaDevice, JCCallCallback callback) {
    JCCall call = new JCCall(client, mediaDevice, callback);
    client.call = call;
    CALLS.add(call);
    return call;
  }

  public static void destroy() {
    for (JCCall call : CALLS) {
      while (!call.items.isEmpty()) {
        call.term(call.items.get(0), 0, "destroy");
      }
    }
    CALLS.clear();
  }

  public JCCallItem getActiveCallItem() {
    return items.isEmpty() ? null : items.get(0);
  }

  public boolean updateMediaConfig(MediaConfig mediaConfig) {
    this.mediaConfig = mediaConfig;
    return true;
  }

  public boolean call(String userId, boolean video, CallParam callParam) {
    JCClient peer = JCClient.find(userId);
    if (client.getState() != JCClient.STATE_LOGINED || peer == null || peer == client || peer.call == null
        || items.size() >= maxCallNum || peer.call.items.size() >= peer.call.maxCallNum) {
      return false;
    }
    JCCallItem out = new JCCallItem(this, userId, DIRECTION_OUT, video);
    JCCallItem in = new JCCallItem(peer.call, client.userId, DIRECTION_IN, video);
    out.peer = in;
    in.peer = out;
    for (JCCallItem item : new JCCallItem[] {out, in}) {
      item.call.items.add(item);
      JCClient.post(() -> item.call.callback.onCallItemAdd(item));
    }
    return true;
  }

  public boolean answer(JCCallItem item, boolean video) {
    if (!items.contains(item) || item.getDirection() != DIRECTION_IN || item.getState() != STATE_PENDING) {
      return false;
    }
    item.setStates(STATE_TALKING);
    return true;
  }

  public boolean term(JCCallItem item, int reason, String description) {
    if (!items.contains(item)) {
      return false;
    }
    item.end(reason, description);
    item.peer.end(reason, description);
    return true;
  }

  public boolean hold(JCCallItem item) {
    if (!items.contains(item) || item.getState() == STATE_PENDING) {
      return false;
    }
    item.setStates(item.getState() == STATE_TALKING ? STATE_HOLD : STATE_TALKING);
    return true;
  }

  public boolean muteSpeaker(JCCallItem item, boolean mute) {
    if (!items.contains(item)) {
      return false;
    }
    item.speakerMute = mute;
    item.update();
    return true;
  }

  public boolean muteMicrophone(JCCallItem item, boolean mute) {
    if (!items.contains(item)) {
      return false;
    }
    item.microphoneMute = mute;
    item.update();
    return true;
  }
}
