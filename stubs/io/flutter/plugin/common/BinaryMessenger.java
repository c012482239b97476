// Stand-in for Flutter's BinaryMessenger: the engine side that channels register their handlers with.
// No codec: a handler is the MethodCallHandler or StreamHandler itself.
package io.flutter.plugin.common;

/**
 * Flutter's BinaryMessenger also sends messages; this stub only registers handlers.
 */
public interface BinaryMessenger {
  void setMessageHandler(String channel, Object handler);
}
