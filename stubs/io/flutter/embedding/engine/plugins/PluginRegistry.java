// Stand-in for the Flutter engine's plugin registry (not served here).
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
