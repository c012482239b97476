// Stand-in for the calling SDK's client callback: the methods that the plugin overrides.
package com.juphoon.cloud;

public interface JCClientCallback {
  void onLogin(boolean result, int reason);

  void onLogout(int reason);

  void onClientStateChange(int state, int oldState);

  void onOnlineMessageReceive(String userId, String content);

  void onOnlineMessageSendResult(int operationId, boolean result);
}
