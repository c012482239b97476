/*
 * Connects the calling plugin to its host. When the engine attaches it, the plugin opens the
 * method channel and the event channel and keeps the texture registry. When the activity attaches,
 * it hands both channels to one JuphoonDuo built from that activity and registry. Detaching from
 * the activity or the engine takes both handlers off again.
 */
package top.obderel.juphoon_flutter

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry

/** The plugin's start: the engine attaches it, and it hands both channels to a JuphoonDuo. */
class JuphoonFlutterPlugin : FlutterPlugin, ActivityAware {
  private var channel: MethodChannel? = null
  private var eventChannel: EventChannel? = null
  private var textureRegistry: TextureRegistry? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(binding.binaryMessenger, "juphoon_flutter")
    eventChannel = EventChannel(binding.binaryMessenger, "juphoon_flutter/event")
    textureRegistry = binding.textureRegistry
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // Flutter attaches the engine before the activity, so textureRegistry is already set here.
    val duo = JuphoonDuo(binding.activity, textureRegistry!!)
    channel?.setMethodCallHandler(duo)
    eventChannel?.setStreamHandler(duo)
  }

  override fun onDetachedFromActivity() {
    channel?.setMethodCallHandler(null)
    eventChannel?.setStreamHandler(null)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    onDetachedFromActivity()
  }
}
