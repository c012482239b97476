// Stand-in for Flutter's FlutterPlugin: what an engine calls on a plugin that it attaches.
package io.flutter.embedding.engine.plugins;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;

public interface FlutterPlugin {
  void onAttachedToEngine(FlutterPluginBinding binding);

  void onDetachedFromEngine(FlutterPluginBinding binding);

  /**
   * Unlike Flutter's binding, this stub holds only a messenger and a texture registry, with no
   * application context.
   */
  class FlutterPluginBinding {
    private final BinaryMessenger binaryMessenger;
    private final TextureRegistry textureRegistry;

    public FlutterPluginBinding(BinaryMessenger binaryMessenger, TextureRegistry textureRegistry) {
      this.binaryMessenger = binaryMessenger;
      this.textureRegistry = textureRegistry;
    }

    public BinaryMessenger getBinaryMessenger() {
      return binaryMessenger;
    }

    public TextureRegistry getTextureRegistry() {
      return textureRegistry;
    }
  }
}
