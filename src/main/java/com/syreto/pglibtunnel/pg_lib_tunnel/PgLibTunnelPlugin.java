/*
 * Bridges a Flutter method channel named "pg_lib_tunnel" to the pgJniTunnel native tunnel library.
 * onAttachedToEngine gives the plugin an application context and registers it as the channel
 * handler. onMethodCall then runs each request on a thread pool, picks a helper by method name,
 * and answers with an int or a string. TunnelStart registers m_eventCB before starting the
 * library. Native events then pass through m_eventCB, which answers peer-auth requests with the
 * token saved by ConnectAdd, and through m_hdrEventCB back to Dart as "tunnelCallback" calls.
 */
package com.syreto.pglibtunnel.pg_lib_tunnel;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.peergine.tunnel.android.pgJniTunnel;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Extends Activity only to reach Context methods such as getAssets and getApplicationContext.
 * These work once onAttachedToEngine has called attachBaseContext, so no helper that needs a
 * context may run before that.
 */
public class PgLibTunnelPlugin extends Activity implements FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;
    /**
     * Log tag shared by every log line in this class.
     */
    final String TAG = "demoTunnel";
    /** The library's event code for a peer's authentication request. */
    static final int EVENT_PEER_AUTH_REQUEST = 2;


    /**
     * Peer ID from the latest ConnectAdd, trimmed. It starts as "" so ConnectDelete can test it
     * with equals before any connect has happened.
     */
    private String m_sPeerID = "";
    /**
     * Both are null until ConnectAdd sets them. m_token is set only when a non-empty token is
     * passed, and TunnelEventPeerAuthRequest compares incoming auth info against it.
     */
    private String m_sClientAddr, m_token;
    /**
     * These three threads run incoming channel calls.
     */
    ExecutorService messageExecutorService = Executors.newFixedThreadPool(3);

    /**
     * Reads the asset demoTunnel.cfg and joins its lines with no separator, so lines "a" and "b"
     * become "ab". Returns "" if the asset can't be opened or read.
     */
    private String CfgFileLoadDef() {//加载config文件
        String sCfg = "";

        AssetManager assetManager = getAssets();
        try {
            InputStream inputStream = assetManager.open("demoTunnel.cfg");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line = "";
            while (null != (line = reader.readLine())) {
                sCfg += line;
            }
            inputStream.close();
            return sCfg;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Synchronized because channel calls run on several pool threads and this method writes the
     * shared peer, token and address fields.
     */
    private synchronized int ConnectAdd(String sPeerID, String strToken,String cPort) {
        int iError = 0;
        m_sPeerID = sPeerID;
        m_sPeerID = m_sPeerID.trim();
        // A blank peer ID returns 0 without calling the library, because iError is still 0 at this
        // point.
        if (m_sPeerID.equals("")) {
            Log.e(TAG, "Remote device id is empty");
            return iError;
        }
        // An empty token skips PeerAuthSet and leaves m_token holding any earlier value. The
        // iError from PeerAuthSet is only logged, because the ConnectAdd call below overwrites it.
        if (!strToken.isEmpty()) {
            m_token = strToken;
            iError = pgJniTunnel.PeerAuthSet(m_sPeerID, strToken);
            Log.d(TAG, "PeerAuthSet iErr" + iError);
        }

        m_sClientAddr = "127.0.0.1" + ':' + cPort;
        if (!m_sClientAddr.equals("") && m_sClientAddr.indexOf(':') < 0) {
            Log.e(TAG, "Invalid client address! Format is 'x.x.x.x:y'");
            return 0;
        }
        pgJniTunnel.OutClientAddr outClientAddr = new pgJniTunnel.OutClientAddr();
        iError = pgJniTunnel.ConnectAdd("", m_sPeerID, 0, 0, "127.0.0.1:9500", m_sClientAddr, outClientAddr);
        Log.d(TAG, "pgJniTunnel ConnectAdd result:" + iError);
        return iError;

    }

    private void ConnectDelete(String p2pID,String cPort) {

        // Tests the peer ID stored by the last ConnectAdd, not the p2pID argument.
        if (m_sPeerID.equals("")) {
            Log.e(TAG, "Remote device id is empty: " + p2pID);
            return;
        }
        String sClientAddr = "127.0.0.1" + ':' + cPort;
        if (!m_sClientAddr.equals("") && m_sClientAddr.indexOf(':') < 0) {
            Log.e(TAG, "Invalid client address! Format is 'x.x.x.x:y'");
            return;
        }
        int iError = pgJniTunnel.ConnectLocalDelete("", sClientAddr);
        if (iError != 0) {
            Log.e(TAG, "ConnectLocalDelete, iError=" + iError);
        } else {
            Log.e(TAG, "ConnectLocalDelete No connect");
        }

        pgJniTunnel.OutConnectInfo outConnectInfo = new pgJniTunnel.OutConnectInfo();
        iError = pgJniTunnel.ConnectLocalQuery(sClientAddr, outConnectInfo);
        if (iError != 0) {
            Log.e(TAG, "ConnectLocalQuery, iError=" + iError);
        } else {
            Log.e(TAG, "ConnectLocalQuery, sClientAddr=" + outConnectInfo.sClientAddr);
        }
    }

    /**
     * Calls Control with 0 and an empty string, logging any non-zero code. Nothing is returned, so
     * the loginNow channel call always answers "LoginNow".
     */
    private void LoginNow() {
        int iError = pgJniTunnel.Control(0, "");
        if (iError != 0) {
            Log.e(TAG, "Control, iError=" + iError);
            return;
        }
    }

    /**
     * Returns the StatusGet error code when the query fails, otherwise outStatus.iStatus, both as
     * decimal strings. Every switch case returns the same value as the fall-through, so a status
     * of 2 gives "2".
     */
    private String LoginStatusGet() {
        pgJniTunnel.OutStatus outStatus = new pgJniTunnel.OutStatus();
        int iError = pgJniTunnel.StatusGet(0, outStatus);
        if (iError != 0) {
            return String.valueOf(iError);
        } else {
            switch (outStatus.iStatus) {
                case 0:
                    return String.valueOf(outStatus.iStatus);
                case 1:
                    return String.valueOf(outStatus.iStatus);
                case 2:
                    return String.valueOf(outStatus.iStatus);
            }
        }
        return String.valueOf(outStatus.iStatus);
    }

    /**
     * Builds a readable report for one peer. On failure it returns just "IErr=<code>", for example
     * "IErr=5". On success it returns CRLF-separated name=value lines starting with
     * "PeerInfoGet:".
     */
    private String PeerInfoGet(String sPeerID) {
        sPeerID = sPeerID.trim();
        pgJniTunnel.OutPeerInfo outPeerInfo = new pgJniTunnel.OutPeerInfo();
        int iError;
        iError = pgJniTunnel.PeerInfoGet(sPeerID, outPeerInfo);
        if (iError != 0) {
            return "IErr=" + iError;
        } else {
            String strMsg = "PeerInfoGet: \r\n";
            strMsg += "IErr=" + iError + "\r\n";
            strMsg += "Type=" + outPeerInfo.iType + "\r\n";
            strMsg += "PeerID=" + outPeerInfo.sPeerID + "\r\n";
            strMsg += "AddrLocal=" + outPeerInfo.sAddrLocal + "\r\n";
            strMsg += "AddrRemote=" + outPeerInfo.sAddrRemote + "\r\n";
            strMsg += "TunnelLocal=" + outPeerInfo.sTunnelLocal + "\r\n";
            strMsg += "TunnelRemote=" + outPeerInfo.sTunnelRemote + "\r\n";
            strMsg += "PrivateRemote=" + outPeerInfo.sPrivateRemote;
            return strMsg;

        }
    }

    private void TestAllhttpApi() {
        pgJniTunnel.OutPeerInfo outPeerInfo = new pgJniTunnel.OutPeerInfo();
        int iError = pgJniTunnel.PeerInfoGet(m_sPeerID, outPeerInfo);
        if (iError != 0) {
            Log.d(TAG, "PeerInfoGet, iError=" + iError);
        }

        // %20 stands for a space, matching the encoding used in the TunnelSet note below.
        iError = pgJniTunnel.CommentSet("My%20p2p%20tunnel%20client");
        if (iError != 0) {
            Log.d(TAG, "CommentSet, iError=" + iError);
        }

        pgJniTunnel.OutDomain outDomain = new pgJniTunnel.OutDomain();
        iError = pgJniTunnel.DomainGet(outDomain);
        if (iError != 0) {
            Log.d(TAG, "DomainGet, iError=" + iError);
        } else {
            Log.d(TAG, "DomainGet, sDomain=" + outDomain.sDomain);
        }

        // Sets the domain to "123456" right after reading it, so the DomainGet log shows the value
        // before the change.
        iError = pgJniTunnel.DomainSet("123456");
        if (iError != 0) {
            Log.d(TAG, "DomainSet, iError=" + iError);
        }

        iError = pgJniTunnel.TunnelSet("123456", "My%20client");//将当前设备隧道 ID(或者自定义一个隧道 ID)和备注修改为 123456(设备 ID)和"My client"(设置一个隧道备注+前面的隧道 ID 即：123456

        if (iError != 0) {
            Log.d(TAG, "TunnelSet, iError=" + iError);
        }

        pgJniTunnel.OutConnectInfo outConnectInfo = new pgJniTunnel.OutConnectInfo();
        iError = pgJniTunnel.ConnectLocalQuery("127.0.0.1:8001", outConnectInfo);
        if (iError != 0) {
            Log.d(TAG, "ConnectLocalQuery, iError=" + iError);
        } else {
            Log.d(TAG, "ConnectLocalQuery, sPeerID=" + outConnectInfo.sPeerID + ", iType=" + outConnectInfo.iType + ", iEncrypt=" + outConnectInfo.iEncrypt + ", sListenAddr=" + outConnectInfo.sListenAddr + ", " +
                    "sClientAddr=" + outConnectInfo.sClientAddr);
        }

        iError = pgJniTunnel.ConnectLocalDelete("", "127.0.0.1:8001");
        if (iError != 0) {
            Log.d(TAG, "ConnectLocalDelete, iErr=" + iError);
        }

        pgJniTunnel.OutData outData = new pgJniTunnel.OutData();
        iError = pgJniTunnel.UserExtend("Hello", outData, 5000);
        if (iError != 0) {
            Log.d(TAG, "UserExtend, iError=" + iError);
        } else {
            Log.d(TAG, "UserExtend, sData=" + outData.sData);
        }

        pgJniTunnel.OutSelf outSelf = new pgJniTunnel.OutSelf();
        iError = pgJniTunnel.SelfGet(outSelf);
        if (iError != 0) {
            Log.d(TAG, "SelfGet, Self=" + outSelf.sSelf);
        }

        // Enumerates connection slots 0 to 3, reusing outConnectInfo from the earlier query. Only
        // failures are logged.
        for (int i = 0; i < 4; i++) {
            iError = pgJniTunnel.ConnectEnum(i, outConnectInfo);
            if (iError != 0) {
                Log.d(TAG, "ConnectEnum, Index=" + i + ", iError=" + iError);
            }
        }
    }

    /**
     * Answers a peer-auth event by reading "handle", "peerid" and "info" from the event JSON.
     * Result 0 is sent when info equals m_token, otherwise 13. If no token was ever set, m_token
     * is null, equals returns false, and the reply is 13.
     */
    private void TunnelEventPeerAuthRequest(String strJson) {
        try {
            // getJsonItemString returns "" for a missing key or bad JSON, so the reply is still
            // sent, with an empty handle.
            String handle = this.getJsonItemString(strJson, "handle");
            String peerid = this.getJsonItemString(strJson, "peerid");
            String strInfo = this.getJsonItemString(strJson, "info");
            int iResult = -1;
            String strMsg = "";
            // 检查PeerAuth的info字段
            if (strInfo.equals(m_token)) {
                iResult = 0;
                strMsg = "test PeerAuthReply1";
            } else {
                iResult = 13;
                strMsg = "test PeerAuthReply2";
            }

            int iError = pgJniTunnel.PeerAuthReply(handle, iResult, strMsg);
            Log.d(TAG, "PeerAuthReply ret=" + iError);
        } catch (Exception e) {
            Log.d(TAG, "TunnelEventPeerAuthRequest had Exception=" + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Returns -1 for every local check failure, otherwise the code from pgJniTunnel.Start. The
     * tunnelConfig is the config parameter and must not be empty.
     */
    private int TunnelStart(String deviceID, String tunnelConfig) {
        if (tunnelConfig.isEmpty()) {
            Log.e(TAG, "Replace server address failed");
            return -1;
        }

        // Set config param
        int iRet = pgJniTunnel.SetCfgParam(tunnelConfig);
        if (iRet != 0) {
            Log.e(TAG, "Set config param failed");
            return -1;
        }

        // Get local id
        String sLocalID = deviceID.trim();
        if (sLocalID.isEmpty()) {
            Log.e(TAG, "Local device id is empty");
            return -1;
        }

        // Run tunnel
        String sInfo = "";
        // Builds the device descriptor the library expects, for example ID " ABC " becomes
        // "(DevID){ABC}(MacAddr){...}" followed by the fixed CPU, memory and OS fields.
        sInfo += "(DevID){";
        sInfo += sLocalID;
        sInfo += "}";
        sInfo += "(MacAddr){";
        sInfo += getMacAddr();
        sInfo += "}";
        sInfo += "(CpuMHz){0}(MemSize){0}(BrwVer){}(OSVer){}(OSSpk){}(OSType){Android}";
        // The callback is registered before Start so that events raised while the tunnel starts
        // already reach m_eventCB.
        pgJniTunnel.CallbackSet(m_eventCB);
        int result = pgJniTunnel.Start("", sInfo);
        Log.d(TAG, "pgJniTunnel Start result:" + result);
        return result;
    }

    /**
     * Stops the native tunnel. Used by the tunnelStop channel call and by the exit dialog handler.
     */
    private void TunnelStop() {
        pgJniTunnel.Stop();
    }

    /**
     * Returns the Wi-Fi MAC address in upper case with no colons, for example "aa:bb:cc:dd:ee:ff"
     * becomes "AABBCCDDEEFF". Any failure, including a null address, leaves "".
     */
    private String getMacAddr() {
        String sMac = "";
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    sMac = wifiInfo.getMacAddress().replace(":", "").toUpperCase();
                }
            }
        } catch (Exception e) {
        }
        return sMac;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the plugin.
     * handleMessage wraps each event as a one-entry map of event code to parameter string, then
     * forwards it to Dart as "tunnelCallback".
     */
    private Handler m_hdrEventCB = new Handler() {
        public void handleMessage(android.os.Message msg) {
            Map param = new HashMap();
            param.put(msg.what, msg.obj);
            Log.e(TAG, "event=" + msg.what + ", param=" + msg.obj);
            channel.invokeMethod("tunnelCallback", param);
        }
    };

    /**
     * Receives native events on the library's calling thread.
     */
    private pgJniTunnel.OnCallback m_eventCB = new pgJniTunnel.OnCallback() {
        @Override
        public void EventProc(final int iEvent, final String sParam) {
            // The auth reply is sent synchronously here, before the event is queued for Dart, so
            // the reply does not wait on the Dart side.
            if (iEvent == EVENT_PEER_AUTH_REQUEST) {
                TunnelEventPeerAuthRequest(sParam);
            }

            // Native events are posted to the handler's looper in the order they were raised, so
            // they reach Dart in that order.
            m_hdrEventCB.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The posted runnable only sends a Message to the same handler, so the
                        // event reaches handleMessage on one further pass through the queue.
                        android.os.Message msg = new android.os.Message();
                        msg.what = iEvent;
                        msg.obj = sParam;
                        m_hdrEventCB.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    };

    /**
     * On the positive button, stops the tunnel before killing the process, so the library shuts
     * down before the process ends.
     */
    private DialogInterface.OnClickListener m_DlgClick =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        TunnelStop();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            };

    /**
     * After onDetachedFromEngine shuts the pool down, execute throws RejectedExecutionException,
     * so later channel calls fail before reaching any handler.
     */
    private void runInExecutor(Runnable runnable){
        messageExecutorService.execute(runnable);
    }


    /**
     * On failure the trimmed peer ID itself is returned. sField selects a single field, and any
     * unmatched value yields the full report.
     */
    private String getMessage(String p2pID,String sField) {
        // The peer ID is trimmed before the lookup, so a failed lookup returns the trimmed value.
        p2pID = p2pID.trim();
        pgJniTunnel.OutPeerInfo outPeerInfo = new pgJniTunnel.OutPeerInfo();
        int iError;
        iError = pgJniTunnel.PeerInfoGet(p2pID, outPeerInfo);
        if (iError != 0) {
            return p2pID;
        } else if (Objects.equals(sField, "getType")) {
            return String.valueOf(outPeerInfo.iType);
        } else {
            if (sField == "getLocalIp") {
                return outPeerInfo.sAddrLocal;
            } else if (sField == "getRemoteIp") {
                return outPeerInfo.sAddrRemote;
            } else if (sField == "getTunnelLocalIp") {
                return outPeerInfo.sTunnelLocal;
            } else if (sField == "getTunnelRemoteIp") {
                return outPeerInfo.sTunnelRemote;
            } else if (sField == "getPrivateRemote") {
                return outPeerInfo.sPrivateRemote;
            } else {
                // The full report lists PeerID before Type and has no IErr line, unlike the report
                // from PeerInfoGet.
                String strMsg = "PeerInfoGet: \r\n";
                strMsg += "PeerID=" + outPeerInfo.sPeerID + "\r\n";
                strMsg += "Type=" + outPeerInfo.iType + "\r\n";
                strMsg += "AddrLocal=" + outPeerInfo.sAddrLocal + "\r\n";
                strMsg += "AddrRemote=" + outPeerInfo.sAddrRemote + "\r\n";
                
                strMsg += "TunnelLocal=" + outPeerInfo.sTunnelLocal + "\r\n";
                strMsg += "TunnelRemote=" + outPeerInfo.sTunnelRemote + "\r\n";
                strMsg += "PrivateRemote=" + outPeerInfo.sPrivateRemote;
                return strMsg;
            }
        }

    }
 
    /**
     * Returns the library's comment text, or "" when CommentGet fails, so an empty comment and a
     * failure look the same.
     */
    private String pgTunnelCommentGet(){
        pgJniTunnel.OutComment outComment = new pgJniTunnel.OutComment();
        int iErr = pgJniTunnel.CommentGet(outComment);
        if (iErr != 0) {
            return "";
        } else {
            return outComment.sComment;
        }
    }

    /**
     * Sends the current time in milliseconds as text with a 3000 timeout argument. It returns 0 or
     * the library error code, and the reply data is only logged.
     */
    private int userExtend(){
        pgJniTunnel.OutData outData = new pgJniTunnel.OutData();
        int iErr = pgJniTunnel.UserExtend("" + System.currentTimeMillis(), outData, 3000);
        Log.d(TAG, "userExtend:" + outData.sData);
        if (iErr != 0) {
            return iErr;
        } else {
            return 0;
        }
    }

    /**
     * Reads one item as a string. Returns "" when the JSON can't be parsed or the key is missing,
     * since JSONObject.getString throws in both cases.
     */
    public String getJsonItemString(String strJson, String strItem) {
        try {
            JSONObject jsonObject = new JSONObject(strJson);
            String strItemString = jsonObject.getString(strItem);
            Log.d(TAG, "sItemString:" + strItemString);
            return strItemString;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // Gives this Activity an application context so its Context methods work. This must happen
        // before any helper that reads assets or system services.
        attachBaseContext(flutterPluginBinding.getApplicationContext());


        // The channel name must match the one used on the Dart side, and the same channel carries
        // the tunnelCallback events back.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "pg_lib_tunnel");
        channel.setMethodCallHandler(this);

    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Clears the handler before shutting the pool down. Tasks already queued still run, but
        // later calls are not received.
        channel.setMethodCallHandler(null);
        messageExecutorService.shutdown();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Every channel call runs on the shared three-thread pool, not the platform thread, so
        // several calls can run at once and finish in any order. If a call throws, the exception
        // is printed and the call is answered with an error.
        runInExecutor(new Runnable() {
            @Override
            public void run() {
                try {


                    // Sends the device's Android release, for example "Android 13".
                    if (call.method.equals("getPlatformVersion")) {
                        result.success("Android " + android.os.Build.VERSION.RELEASE);
                    } else if (call.method.equals("tunnelStart")) {
                        // The arguments map must hold "deviceID" and "tunnelConfig". A missing key
                        // throws inside the task, and the call is answered with an error.
                        Map<String, Object> deviceInfo = call.arguments();
                        String deviceID = deviceInfo.get("deviceID").toString();
                        String tunnelConfig = deviceInfo.get("tunnelConfig").toString();
                        int iResult = TunnelStart(deviceID, tunnelConfig);
                        result.success(iResult);
                    } else if (call.method.equals("connectAdd")) {
                        // Requires "p2pID", "token" and "cPort" keys. The token may be an empty
                        // string, but a missing key throws and is answered as an error.
                        Map<String, Object> peerInfo = call.arguments();
                        String p2pID = peerInfo.get("p2pID").toString();
                        String token = peerInfo.get("token").toString();
                        String cPort= peerInfo.get("cPort").toString();
                        int iResult = ConnectAdd(p2pID, token,cPort);
                        result.success(iResult);
                    } else if (call.method.equals("loginNow")) {
                        LoginNow();
                        result.success("LoginNow");
                    } else if (call.method.equals("peerInfoGet")) {
                        // For the single-peer queries the argument is the peer ID itself, not a
                        // map, and its toString is used.
                        String p2pID = call.arguments.toString();
                        String strRes = PeerInfoGet(p2pID);
                        result.success(strRes);
                    } else if (call.method.equals("tunnelStop")) {
                        TunnelStop();
                        result.success("TunnelStop!");
                    } else if (call.method.equals("connectDelete")) {
                        // Requires "p2pID" and "cPort". The answer is always "ConnectDelete!",
                        // whatever the library returned.
                        Map<String, Object> peerInfo = call.arguments();
                        String p2pID = peerInfo.get("p2pID").toString();
                        String cPort = peerInfo.get("cPort").toString();
                        ConnectDelete(p2pID,cPort);
                        result.success("ConnectDelete!");
                    } else if (call.method.equals("getLocalIp")) {
                        String p2pID = call.arguments.toString();
                        // Each of these field queries passes its own method name as the field
                        // selector, so the name must match a branch in getMessage or the full
                        // report is returned.
                        String strRes = getMessage(p2pID, "getLocalIp");
                        result.success(strRes);
                    } else if (call.method.equals("getRemoteIp")) {
                        String p2pID = call.arguments.toString();
                        String strRes = getMessage(p2pID, "getRemoteIp");
                        result.success(strRes);
                    } else if (call.method.equals("getTunnelLocalIp")) {
                        String p2pID = call.arguments.toString();
                        String strRes = getMessage(p2pID, "getTunnelLocalIp");
                        result.success(strRes);
                    } else if (call.method.equals("getTunnelRemoteIp")) {
                        String p2pID = call.arguments.toString();
                        String strRes = getMessage(p2pID, "getTunnelRemoteIp");
                        result.success(strRes);
                    } else if (call.method.equals("getType")) {
                        String p2pID = call.arguments.toString();
                        String strRes = getMessage(p2pID, "getType");
                        result.success(strRes);
                    } else if (call.method.equals("getPrivateRemote")) {
                        String p2pID = call.arguments.toString();
                        String strRes = getMessage(p2pID, "getPrivateRemote");
                        result.success(strRes);
                    } else if (call.method.equals("getLoginStatus")) {
                        String strRes = LoginStatusGet();
                        result.success(strRes);
                    } else if (call.method.equals("pgTunnelCommentGet")) {
                        String strRes = pgTunnelCommentGet();
                        result.success(strRes);
                    } else if (call.method.equals("userExtend")) {
                        // Answers with an int: 0 on success, otherwise the library error code.
                        int res = userExtend();
                        result.success(res);
                    } else {
                        // Any other method name is answered as not implemented, so Dart receives a
                        // MissingPluginException.
                        result.notImplemented();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception message becomes the error message, and the error code is
                    // always "error".
                    result.error("error", e.getMessage(), null);
                }
            }

        });
    }
}
