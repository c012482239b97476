// Stand-in for Flutter's ActivityAware: what an engine calls on a plugin as an Activity comes and goes.
package io.flutter.embedding.engine.plugins.activity;

/**
 * Flutter's ActivityAware also has config-change detach and reattach methods, which this stub
 * omits.
 */
public interface ActivityAware {
  void onAttachedToActivity(ActivityPluginBinding binding);

  void onDetachedFromActivity();
}
