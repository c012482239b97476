// Stand-in for Flutter's EventChannel: registers a StreamHandler under the channel's name.
package io.flutter.plugin.common;

public class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    messenger.setMessageHandler(name, handler);
  }

  /**
   * Flutter's EventSink also has error and endOfStream; this stub keeps only success.
   */
  public interface EventSink {
    void success(Object event);
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }
}
