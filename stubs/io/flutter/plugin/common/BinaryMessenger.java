// Stand-in for Flutter's engine (io.flutter.*, served by no registry here): carries method calls between the
// app and the Dart side as objects, without a codec. The Dart side (the start and the tests) sends calls with
// send() and sees the app's calls towards Dart through setDartListener().
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * A concrete class passing objects, where Flutter's BinaryMessenger is an interface carrying
 * encoded ByteBuffer messages.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private BiConsumer<String, MethodCall> dartListener;

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void invokeDart(String channel, MethodCall call) {
        if (dartListener != null) {
            dartListener.accept(channel, call);
        }
    }

    /** A call from the Dart side: the channel's handler answers it through reply, or notImplemented when none. */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            // Runs synchronously on the caller's thread; Flutter delivers on the platform thread.
            handler.onMethodCall(call, reply);
        }
    }

    /** Sees each call that the app sends towards Dart, with its channel's name. */
    public void setDartListener(BiConsumer<String, MethodCall> listener) {
        dartListener = listener;
    }
}
