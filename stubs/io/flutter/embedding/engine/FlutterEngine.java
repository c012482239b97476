// Stand-in for the Flutter engine, the host program that loads the plugin. It is the BinaryMessenger
// and the TextureRegistry, attaches a plugin to itself and to an Activity, and plays the Dart side:
// invoke() sends a method call and gives back the answer, listen() and cancel() use an event channel.
// Values pass as they are, with no codec.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.view.TextureRegistry;
import java.util.HashMap;
import java.util.Map;

public class FlutterEngine implements BinaryMessenger, TextureRegistry {
  private final Map<String, Object> handlers = new HashMap<>();
  private long nextTextureId;

  /** What Dart sees when a call is not implemented or has no handler. */
  public static class MissingPluginException extends RuntimeException {
    MissingPluginException(String message) {
      super(message);
    }
  }

  /** What Dart sees when the handler answers with an error. */
  public static class PlatformException extends RuntimeException {
    public final String code;

    PlatformException(String code, String message) {
      super(message);
      this.code = code;
    }
  }

  @Override
  public void setMessageHandler(String channel, Object handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  @Override
  public SurfaceTextureEntry createSurfaceTexture() {
    long id = nextTextureId++;
    SurfaceTexture texture = new SurfaceTexture(0);
    return new SurfaceTextureEntry() {
      @Override
      public SurfaceTexture surfaceTexture() {
        return texture;
      }

      @Override
      public long id() {
        return id;
      }

      @Override
      public void release() {
        texture.release();
      }
    };
  }

  public void attach(FlutterPlugin plugin, Activity activity) {
    plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(this, this));
    if (plugin instanceof ActivityAware) {
      ((ActivityAware) plugin).onAttachedToActivity(new ActivityPluginBinding(activity));
    }
  }

  public void detach(FlutterPlugin plugin) {
    if (plugin instanceof ActivityAware) {
      ((ActivityAware) plugin).onDetachedFromActivity();
    }
    plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(this, this));
  }

  /** Sends a method call on a channel and gives back the value that its handler answered. */
  public Object invoke(String channel, String method, Map<String, Object> arguments) {
    Object handler = handlers.get(channel);
    if (!(handler instanceof MethodCallHandler)) {
      throw new MissingPluginException("No handler for " + method + " on " + channel);
    }
    Object[] answer = new Object[2];
    ((MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), new Result() {
      @Override
      public void success(Object result) {
        answer[0] = result;
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        // errorDetails is dropped here, whereas Dart's PlatformException also carries the details.
        answer[1] = new PlatformException(errorCode, errorMessage);
      }

      @Override
      public void notImplemented() {
        answer[1] = new MissingPluginException(method + " is not implemented on " + channel);
      }
    });
    // The answer is read as soon as onMethodCall returns, so a handler that answers later leaves
    // null here, unlike Dart's invokeMethod, whose Future waits for the answer.
    if (answer[1] != null) {
      throw (RuntimeException) answer[1];
    }
    return answer[0];
  }

  public void listen(String channel, EventSink events) {
    ((StreamHandler) handlers.get(channel)).onListen(null, events);
  }

  public void cancel(String channel) {
    ((StreamHandler) handlers.get(channel)).onCancel(null);
  }
}
