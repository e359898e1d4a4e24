// Stand-in for Flutter's engine (no registry serves it): the in-process messenger between the Dart
// side and the platform side. It carries a Dart call to the handler that a channel of that name
// set, with its reply, and carries the platform's invokeMethod calls to the Dart side's handler of
// that channel. Calls are handed over on the caller's thread, as they are (no codec).
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, Consumer<MethodCall>> dartHandlers = new ConcurrentHashMap<>();

    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Dart side to platform: a channel with no handler answers notImplemented, as Flutter does. */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }

    public void setDartHandler(String channel, Consumer<MethodCall> handler) {
        dartHandlers.put(channel, handler);
    }

    /** Platform to Dart side: dropped when the Dart side has no handler for that channel. */
    void sendToDart(String channel, MethodCall call) {
        // In this stub the Dart handler runs at once on any calling thread. Flutter requires
        // invokeMethod on the main thread and delivers the call to Dart later.
        Consumer<MethodCall> handler = dartHandlers.get(channel);
        if (handler != null) {
            handler.accept(call);
        }
    }
}
