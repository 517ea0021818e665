// Stand-in for the Flutter engine's BinaryMessenger (not served here): no codec, messages pass as Java objects.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    TaskQueue makeBackgroundTaskQueue();

    // handler: a MethodChannel.MethodCallHandler or an EventChannel.StreamHandler; null removes it.
    void setMessageHandler(String channel, Object handler);

    // message: the MethodCall the app invokes on the Dart side.
    void send(String channel, Object message);

    interface TaskQueue {
    }
}
