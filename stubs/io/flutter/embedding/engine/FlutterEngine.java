// Stand-in for the Flutter engine's FlutterEngine (not served here): a messenger and a plugin registry, no Dart VM.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private ActivityPluginBinding activityBinding;

    public PluginRegistry getPlugins() {
        return this::add;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    // Stand-in for the engine's activity control surface: plugins added from now on that are
    // ActivityAware get this binding.
    public void attachToActivity(ActivityPluginBinding binding) {
        activityBinding = binding;
    }

    private void add(FlutterPlugin plugin) {
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(dartExecutor));
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }
}
