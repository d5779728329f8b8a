package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Stand-in for Flutter's DartExecutor: it keeps the handler registered on each channel name and
 * plays the Dart side by delivering method calls to it on the calling thread. A call on a channel
 * with no handler answers not implemented, as a missing plugin does.
 */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            callback.notImplemented();
        } else {
            handler.onMethodCall(call, callback);
        }
    }
}
