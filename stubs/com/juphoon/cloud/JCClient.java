// Stand-in for the calling SDK's client. In place of the cloud service it signs users in within this
// process, so that the clients of one process can call each other. Its callbacks are posted to the
// main looper, so they arrive after the call that caused them has returned.
package com.juphoon.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class JCClient {
  public static final int STATE_NOT_INIT = 0;
  public static final int STATE_IDLE = 1;
  public static final int STATE_LOGINING = 2;
  public static final int STATE_LOGINED = 3;

  private static final List<JCClient> CLIENTS = new ArrayList<>();

  private final JCClientCallback callback;
  private int state = STATE_IDLE;
  String userId;
  private String displayName;
  private boolean foreground;
  /** Set by JCCall.create: where calls to this client's user arrive. */
  JCCall call;

  private JCClient(JCClientCallback callback) {
    this.callback = callback;
  }

  public static JCClient create(Context context, String appKey, JCClientCallback callback, Object createParam) {
    if (appKey == null || appKey.isEmpty()) {
      return null;
    }
    JCClient client = new JCClient(callback);
    CLIENTS.add(client);
    return client;
  }

  public static void destroy() {
    for (JCClient client : CLIENTS) {
      client.logout();
      client.setState(STATE_NOT_INIT);
    }
    CLIENTS.clear();
  }

  static void post(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  /** The logged-in client of this process whose user is userId, or null. */
  static JCClient find(String userId) {
    for (JCClient client : CLIENTS) {
      if (client.state == STATE_LOGINED && client.userId.equals(userId)) {
        return client;
      }
    }
    return null;
  }

  private void setState(int newState) {
    int oldState = state;
    state = newState;
    post(() -> callback.onClientStateChange(newState, oldState));
  }

  public boolean login(String userId, String password, LoginParam loginParam) {
    if (state != STATE_IDLE || userId == null || userId.isEmpty() || password == null || password.isEmpty()) {
      return false;
    }
    this.userId = userId;
    setState(STATE_LOGINING);
    post(() -> {
      if (state == STATE_LOGINING) {
        setState(STATE_LOGINED);
        post(() -> callback.onLogin(true, 0));
      }
    });
    return true;
  }

  public boolean logout() {
    if (state != STATE_LOGINED) {
      return false;
    }
    post(() -> callback.onLogout(0));
    setState(STATE_IDLE);
    return true;
  }

  public int getState() {
    return state;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public void setForeground(boolean foreground) {
    this.foreground = foreground;
  }
}
