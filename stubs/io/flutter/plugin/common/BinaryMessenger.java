package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's messenger: calls travel as MethodCall objects, not encoded bytes.
 */
public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /**
     * The Dart side's move: delivers a call on a channel and hands the reply to callback.
     */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
