package com.vellador.qrmenu_print_android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * The Dart side of one call: sends it on the app's channel through the Flutter stand-in and keeps
 * the reply, idling the main looper until it arrives, since replies come back through
 * runOnUiThread.
 */
final class Reply implements MethodChannel.Result {
    static final String CHANNEL = "com.vellador.print_bridge/native";

    volatile boolean answered;
    Object value;
    String errorCode;
    String errorMessage;
    boolean notImplemented;

    /** Arguments come in key, value pairs. */
    static Reply send(FlutterActivity activity, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send(CHANNEL, new MethodCall(method, arguments), reply);
        return reply;
    }

    static Reply call(FlutterActivity activity, String method, Object... keysAndValues) {
        return send(activity, method, keysAndValues).await();
    }

    Reply await() {
        long deadline = System.currentTimeMillis() + 20000;
        while (!answered && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no reply in time", answered);
        return this;
    }

    @Override
    public void success(Object result) {
        value = result;
        answered = true;
    }

    @Override
    public void error(String code, String message, Object details) {
        errorCode = code;
        errorMessage = message;
        answered = true;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        answered = true;
    }

    @Override
    public String toString() {
        if (notImplemented) {
            return "not implemented";
        }
        return errorCode != null ? "error " + errorCode + ": " + errorMessage : String.valueOf(value);
    }
}
