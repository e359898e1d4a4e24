// Example: does the host's part under Robolectric. Like Flutter's engine, it creates the plug-in
// and attaches it to a binding; then, in the role of the Dart side, it calls each channel method
// once and prints each reply and each tunnelCallback event.
// Run: mvn -q test -Dtest=PgLibTunnelExample
package com.syreto.pglibtunnel.pg_lib_tunnel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.peergine.tunnel.android.pgJniTunnel;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PgLibTunnelExample {

    /** Calls a channel method as Dart does and waits for its reply from the plug-in's threads. */
    static Object call(BinaryMessenger messenger, String method, Object arguments) throws Exception {
        // The reply may come from another thread, so a future carries it back. error and
        // notImplemented become strings so every outcome prints: an error with code "error" reads
        // "error error".
        CompletableFuture<Object> reply = new CompletableFuture<>();
        messenger.send("pg_lib_tunnel", new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) {
                reply.complete(result);
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.complete("error " + errorCode);
            }

            public void notImplemented() {
                reply.complete("notImplemented");
            }
        });
        // Waits at most 5 seconds and then throws TimeoutException, so a handler that never
        // answers fails the run instead of hanging it.
        return reply.get(5, TimeUnit.SECONDS);
    }

    /** Lets the plug-in's threads hand their events on, then runs them on the main looper. */
    static void idle() throws InterruptedException {
        // An event handed on after these 100 ms stays queued until the next idle call, and then
        // prints under a later method's line.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(BinaryMessenger messenger, String method, Object arguments) throws Exception {
        // Prints, for example, "peerInfoGet peer-1 -> " and then the reply. A null argument is
        // left out, and Map.of arguments print in no fixed order.
        System.out.println(method + " " + (arguments == null ? "" : arguments + " ") + "-> " + call(messenger, method, arguments));
        idle();
    }

    @Test
    public void run() throws Exception {
        // Both sides share this messenger. The Dart handler is set before attaching because calls
        // to Dart on a channel with no handler are dropped.
        BinaryMessenger messenger = new BinaryMessenger();
        messenger.setDartHandler("pg_lib_tunnel", event -> System.out.println("  " + event.method + " " + event.arguments));
        new PgLibTunnelPlugin().onAttachedToEngine(
                new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger));

        // The tests expect the Comment in this config to be what pgTunnelCommentGet reports later.
        show(messenger, "tunnelStart", Map.of("deviceID", " dev-1 ", "tunnelConfig", "(SvrAddr){tunnel.local:7781}(Comment){Example tunnel}"));
        show(messenger, "getLoginStatus", null);
        show(messenger, "loginNow", null);
        show(messenger, "connectAdd", Map.of("p2pID", "peer-1", "token", "t1", "cPort", "8001"));
        show(messenger, "peerInfoGet", "peer-1");
        for (String method : new String[]{"getLocalIp", "getRemoteIp", "getTunnelLocalIp", "getTunnelRemoteIp", "getType", "getPrivateRemote"}) {
            show(messenger, method, "peer-1");
        }
        show(messenger, "pgTunnelCommentGet", null);
        show(messenger, "userExtend", null);
        // Plays the remote device: the plug-in must answer the raised auth request before this
        // returns, or the result is 7. With the matching token t1, the tests expect 0.
        System.out.println("peer-1 asks to authenticate with info t1 -> " + pgJniTunnel.RemotePeerAuthRequest("peer-1", "t1"));
        idle();
        show(messenger, "connectDelete", Map.of("p2pID", "peer-1", "cPort", "8001"));
        show(messenger, "peerInfoGet", "peer-1");
        show(messenger, "tunnelStop", null);
        show(messenger, "getPlatformVersion", null);
        show(messenger, "noSuchMethod", null);
    }
}
