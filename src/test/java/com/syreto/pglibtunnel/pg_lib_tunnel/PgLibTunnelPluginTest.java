/*
 * Each test attaches a fresh PgLibTunnelPlugin to a new messenger, drives it through
 * PgLibTunnelExample.call as the Dart side would, and checks the replies and the tunnelCallback
 * events that the Dart handler records. Events are stored as "method arguments" strings. They may
 * arrive after the reply, so awaitEvent polls idle() for them. Some checks read pgJniTunnel
 * directly (SelfGet, ConnectEnum, its private peer-auth map, RemotePeerAuthRequest) to see what
 * the plug-in passed on. pgJniTunnel keeps static state, so stop() ends the tunnel after every
 * test.
 */
package com.syreto.pglibtunnel.pg_lib_tunnel;

import static com.syreto.pglibtunnel.pg_lib_tunnel.PgLibTunnelExample.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.peergine.tunnel.android.pgJniTunnel;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** Calls the attached plug-in through its channel as the Dart side does. */
@RunWith(RobolectricTestRunner.class)
public class PgLibTunnelPluginTest {
    /**
     * Its Comment, "Test tunnel", is what pgTunnelCommentGet must report once the tunnel is
     * started.
     */
    private static final String CONFIG = "(SvrAddr){tunnel.local:7781}(Comment){Test tunnel}";
    private final BinaryMessenger messenger = new BinaryMessenger();
    /**
     * The Dart handler fills this on whatever thread delivers the call while the test thread reads
     * it, hence a copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private PgLibTunnelPlugin plugin;
    private FlutterPlugin.FlutterPluginBinding binding;

    @Before
    public void attach() {
        // tunnelStart must put the MAC set here into the device description as
        // "(MacAddr){AABBCCDDEE0F}", with the colons gone and the letters in upper case.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("aa:bb:cc:dd:ee:0f");
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        // Set before attaching, so no event raised during a test is dropped for want of a handler.
        messenger.setDartHandler("pg_lib_tunnel", call -> events.add(call.method + " " + call.arguments));
        binding = new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);
        plugin = new PgLibTunnelPlugin();
        plugin.onAttachedToEngine(binding);
    }

    @After
    public void stop() {
        // pgJniTunnel keeps static state across tests. Stop clears the connections and sets status
        // 0, so the next Start is not refused as already started. The config, the peer-auth map
        // and the handle counter stay as they are.
        pgJniTunnel.Stop();
    }

    private Object call(String method, Object arguments) throws Exception {
        return PgLibTunnelExample.call(messenger, method, arguments);
    }

    private void start() throws Exception {
        assertEquals(0, call("tunnelStart", Map.of("deviceID", " dev-1 ", "tunnelConfig", CONFIG)));
    }

    private void connect(String token) throws Exception {
        // The padded ID must be trimmed, because later checks look up "peer-1".
        assertEquals(0, call("connectAdd", Map.of("p2pID", " peer-1 ", "token", token, "cPort", "8001")));
    }

    private void awaitEvent(String prefix) throws Exception {
        // Runs up to 50 rounds of idle(), about 5 seconds of sleeps, before the assertion fails
        // and lists the events seen so far.
        for (int i = 0; i < 50 && events.stream().noneMatch(e -> e.startsWith(prefix)); i++) {
            idle();
        }
        assertTrue(events + " holds " + prefix, events.stream().anyMatch(e -> e.startsWith(prefix)));
    }

    @Test
    public void channelAnswersWhileAttached() throws Exception {
        assertEquals("Android 15", call("getPlatformVersion", null));
        assertEquals("notImplemented", call("noSuchMethod", null));
        plugin.onDetachedFromEngine(binding);
        // Detaching must clear the channel's handler, so the messenger itself answers
        // notImplemented.
        assertEquals("notImplemented", call("getPlatformVersion", null));
    }

    @Test
    public void tunnelStartChecksItsArgumentsAndDescribesTheDevice() throws Exception {
        assertEquals(-1, call("tunnelStart", Map.of("deviceID", "dev-1", "tunnelConfig", "")));
        assertEquals(-1, call("tunnelStart", Map.of("deviceID", "  ", "tunnelConfig", CONFIG)));
        // A missing tunnelConfig key must come back as an error with code "error", which call()
        // shows as "error error".
        assertEquals("error error", call("tunnelStart", Map.of("deviceID", "dev-1")));
        start();
        pgJniTunnel.OutSelf self = new pgJniTunnel.OutSelf();
        pgJniTunnel.SelfGet(self);
        assertTrue(self.sSelf, self.sSelf.startsWith("(DevID){dev-1}(MacAddr){AABBCCDDEE0F}"));
    }

    @Test
    public void loginStatusFollowsStartAndStop() throws Exception {
        start();
        assertEquals("2", call("getLoginStatus", null));
        call("tunnelStop", null);
        assertEquals("0", call("getLoginStatus", null));
    }

    @Test
    public void loginNowStatusEventReachesDart() throws Exception {
        start();
        // {1=2} is event 1 (status changed) with status 2. The list is cleared so that the second
        // wait sees only the event that loginNow causes.
        awaitEvent("tunnelCallback {1=2}");
        events.clear();
        assertEquals("LoginNow", call("loginNow", null));
        awaitEvent("tunnelCallback {1=2}");
    }

    @Test
    public void connectAddSetsPeerAuthAndSkipsEmptyPeer() throws Exception {
        start();
        // A blank peer still replies 0 but must add no connection, so enumerating index 0 finds
        // nothing.
        assertEquals(0, call("connectAdd", Map.of("p2pID", " ", "token", "t0", "cPort", "8001")));
        assertNotEquals(0, pgJniTunnel.ConnectEnum(0, new pgJniTunnel.OutConnectInfo()));
        connect("t1");
        // pgJniTunnel has no getter for peer auth, so the private map is read by reflection.
        Field peerAuth = pgJniTunnel.class.getDeclaredField("s_peerAuth");
        peerAuth.setAccessible(true);
        assertEquals("t1", ((Map<?, ?>) peerAuth.get(null)).get("peer-1"));
    }

    @Test
    public void peerInfoReportsTheConnectionUntilDeleted() throws Exception {
        start();
        connect("");
        // AddrLocal comes from cPort, PrivateRemote is the remote address up to its last colon,
        // and TunnelLocal is the trimmed device ID.
        assertEquals("PeerInfoGet: \r\nIErr=0\r\nType=0\r\nPeerID=peer-1\r\nAddrLocal=127.0.0.1:8001\r\n"
                + "AddrRemote=127.0.0.1:9500\r\nTunnelLocal=dev-1\r\nTunnelRemote=peer-1\r\nPrivateRemote=127.0.0.1",
                call("peerInfoGet", " peer-1 "));
        // IErr=5 is pgJniTunnel's no-such-connection code, given both for a peer never added and
        // for one just deleted.
        assertEquals("IErr=5", call("peerInfoGet", "peer-2"));
        call("connectDelete", Map.of("p2pID", "peer-1", "cPort", "8001"));
        assertEquals("IErr=5", call("peerInfoGet", "peer-1"));
    }

    @Test
    public void fieldCallsGiveTheirFieldOrTheTrimmedId() throws Exception {
        start();
        connect("");
        assertEquals("127.0.0.1:8001", call("getLocalIp", "peer-1"));
        assertEquals("127.0.0.1:9500", call("getRemoteIp", "peer-1"));
        assertEquals("dev-1", call("getTunnelLocalIp", "peer-1"));
        assertEquals("peer-1", call("getTunnelRemoteIp", "peer-1"));
        assertEquals("0", call("getType", "peer-1"));
        assertEquals("127.0.0.1", call("getPrivateRemote", "peer-1"));
        // An unknown peer gives back its own trimmed ID instead of a field.
        assertEquals("peer-2", call("getLocalIp", " peer-2 "));
    }

    @Test
    public void commentAndUserExtendNeedAStartedTunnel() throws Exception {
        // Before Start, pgJniTunnel refuses with 4. The comment call then replies "" and
        // userExtend passes the 4 on.
        assertEquals("", call("pgTunnelCommentGet", null));
        assertEquals(4, call("userExtend", null));
        start();
        assertEquals("Test tunnel", call("pgTunnelCommentGet", null));
        assertEquals(0, call("userExtend", null));
    }

    @Test
    public void peerAuthRequestIsAnsweredFromTheToken() throws Exception {
        start();
        connect("t1");
        // The plug-in must answer inside this call, while the request is still pending. A token
        // other than t1 must be refused with 13.
        assertEquals(0, pgJniTunnel.RemotePeerAuthRequest("peer-1", "t1"));
        assertEquals(13, pgJniTunnel.RemotePeerAuthRequest("peer-1", "t2"));
        awaitEvent("tunnelCallback {2={");
    }
}
