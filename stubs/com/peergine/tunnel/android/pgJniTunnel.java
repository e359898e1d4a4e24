// Stand-in for the native P2P tunnel library (no registry serves it; its servers and remote
// devices are not rebuilt). It keeps in the process the state that the calls give it and answers
// from that state: no sockets, no threads; events go to the callback on the caller's thread.
// Error codes: 0 success, 3 bad parameter, 4 wrong state (no config, not started, already
// started), 5 no such connection, peer or request, 6 client address in use, 7 no reply.
// Event codes: 1 status changed (parameter: the new status), 2 peer-auth request (parameter:
// {"handle": ..., "peerid": ..., "info": ...} as JSON text).
// Status: 0 stopped, 2 logged in.
package com.peergine.tunnel.android;

import android.net.Uri;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class pgJniTunnel {
    private static final int ERR_PARAM = 3, ERR_STATUS = 4, ERR_NOT_EXIST = 5, ERR_EXIST = 6, ERR_NO_REPLY = 7;
    private static final int EVENT_STATUS = 1, EVENT_PEER_AUTH_REQUEST = 2;

    private static String s_sCfg = "", s_sSelf = "", s_sTunnelID = "", s_sComment = "", s_sDomain = "";
    private static int s_iStatus = 0, s_iHandle = 0;
    private static OnCallback s_callback;
    private static final Map<String, OutConnectInfo> s_connects = new LinkedHashMap<>();
    private static final Map<String, String> s_peerAuth = new HashMap<>();
    private static final Map<String, Integer> s_authReplies = new HashMap<>();
    private static final List<String> s_authPending = new ArrayList<>();

    public interface OnCallback {
        void EventProc(int iEvent, String sParam);
    }

    public static class OutClientAddr {
        public String sClientAddr;
    }

    public static class OutConnectInfo {
        public String sPeerID, sListenAddr, sClientAddr;
        public int iType, iEncrypt;
    }

    public static class OutStatus {
        public int iStatus;
    }

    public static class OutPeerInfo {
        public String sPeerID, sAddrLocal, sAddrRemote, sTunnelLocal, sTunnelRemote, sPrivateRemote;
        public int iType;
    }

    public static class OutDomain {
        public String sDomain;
    }

    public static class OutData {
        public String sData;
    }

    public static class OutSelf {
        public String sSelf;
    }

    public static class OutComment {
        public String sComment;
    }

    /** The value of "(Name){value}" in the text, or "" when it has none. */
    private static String field(String sText, String sName) {
        int iStart = sText.indexOf("(" + sName + "){");
        if (iStart < 0) {
            return "";
        }
        iStart += sName.length() + 3;
        int iEnd = sText.indexOf('}', iStart);
        return iEnd < 0 ? "" : sText.substring(iStart, iEnd);
    }

    private static void raise(int iEvent, String sParam) {
        if (s_callback != null) {
            s_callback.EventProc(iEvent, sParam);
        }
    }

    private static void setStatus(int iStatus) {
        s_iStatus = iStatus;
        raise(EVENT_STATUS, String.valueOf(iStatus));
    }

    public static synchronized int SetCfgParam(String sCfg) {
        if (sCfg.isEmpty()) {
            return ERR_PARAM;
        }
        s_sCfg = sCfg;
        return 0;
    }

    public static synchronized void CallbackSet(OnCallback callback) {
        s_callback = callback;
    }

    public static synchronized int Start(String sSess, String sInfo) {
        if (s_sCfg.isEmpty() || s_iStatus != 0) {
            return ERR_STATUS;
        }
        String sDevID = field(sInfo, "DevID");
        if (sDevID.isEmpty()) {
            return ERR_PARAM;
        }
        s_sSelf = sInfo;
        s_sTunnelID = sDevID;
        s_sComment = field(s_sCfg, "Comment");
        setStatus(2);
        return 0;
    }

    public static synchronized int Control(int iCmd, String sParam) {
        if (s_iStatus == 0) {
            return ERR_STATUS;
        }
        if (iCmd != 0) {
            return ERR_PARAM;
        }
        setStatus(2);
        return 0;
    }

    public static synchronized int StatusGet(int iOption, OutStatus out) {
        out.iStatus = s_iStatus;
        return 0;
    }

    public static synchronized void Stop() {
        s_connects.clear();
        setStatus(0);
    }

    public static synchronized int PeerAuthSet(String sPeerID, String sInfo) {
        s_peerAuth.put(sPeerID, sInfo);
        return 0;
    }

    public static synchronized int ConnectAdd(String sSess, String sPeerID, int iType, int iEncrypt,
                                              String sListenAddr, String sClientAddr, OutClientAddr out) {
        if (s_iStatus == 0) {
            return ERR_STATUS;
        }
        if (sPeerID.isEmpty() || !sListenAddr.matches("[^:]+:\\d+") || !sClientAddr.matches("[^:]+:\\d+")) {
            return ERR_PARAM;
        }
        if (s_connects.containsKey(sClientAddr)) {
            return ERR_EXIST;
        }
        OutConnectInfo info = new OutConnectInfo();
        info.sPeerID = sPeerID;
        info.iType = iType;
        info.iEncrypt = iEncrypt;
        info.sListenAddr = sListenAddr;
        info.sClientAddr = sClientAddr;
        s_connects.put(sClientAddr, info);
        out.sClientAddr = sClientAddr;
        return 0;
    }

    private static int copy(OutConnectInfo info, OutConnectInfo out) {
        if (info == null) {
            return ERR_NOT_EXIST;
        }
        out.sPeerID = info.sPeerID;
        out.iType = info.iType;
        out.iEncrypt = info.iEncrypt;
        out.sListenAddr = info.sListenAddr;
        out.sClientAddr = info.sClientAddr;
        return 0;
    }

    public static synchronized int ConnectLocalQuery(String sClientAddr, OutConnectInfo out) {
        return copy(s_connects.get(sClientAddr), out);
    }

    public static synchronized int ConnectEnum(int iIndex, OutConnectInfo out) {
        List<OutConnectInfo> list = new ArrayList<>(s_connects.values());
        return copy(iIndex >= 0 && iIndex < list.size() ? list.get(iIndex) : null, out);
    }

    public static synchronized int ConnectLocalDelete(String sSess, String sClientAddr) {
        return s_connects.remove(sClientAddr) == null ? ERR_NOT_EXIST : 0;
    }

    public static synchronized int PeerInfoGet(String sPeerID, OutPeerInfo out) {
        for (OutConnectInfo info : s_connects.values()) {
            if (info.sPeerID.equals(sPeerID)) {
                out.sPeerID = sPeerID;
                out.iType = info.iType;
                out.sAddrLocal = info.sClientAddr;
                out.sAddrRemote = info.sListenAddr;
                out.sTunnelLocal = s_sTunnelID;
                out.sTunnelRemote = sPeerID;
                out.sPrivateRemote = info.sListenAddr.substring(0, info.sListenAddr.lastIndexOf(':'));
                return 0;
            }
        }
        return ERR_NOT_EXIST;
    }

    public static synchronized int CommentGet(OutComment out) {
        if (s_iStatus == 0) {
            return ERR_STATUS;
        }
        out.sComment = s_sComment;
        return 0;
    }

    public static synchronized int CommentSet(String sComment) {
        s_sComment = Uri.decode(sComment);
        return 0;
    }

    public static synchronized int TunnelSet(String sTunnelID, String sComment) {
        s_sTunnelID = Uri.decode(sTunnelID);
        s_sComment = Uri.decode(sComment);
        return 0;
    }

    public static synchronized int DomainGet(OutDomain out) {
        out.sDomain = s_sDomain;
        return 0;
    }

    public static synchronized int DomainSet(String sDomain) {
        s_sDomain = Uri.decode(sDomain);
        return 0;
    }

    public static synchronized int SelfGet(OutSelf out) {
        out.sSelf = s_sSelf;
        return 0;
    }

    /** The stand-in's server answers with the data it was sent. */
    public static synchronized int UserExtend(String sData, OutData out, int iTimeout) {
        if (s_iStatus == 0) {
            return ERR_STATUS;
        }
        out.sData = sData;
        return 0;
    }

    public static synchronized int PeerAuthReply(String sHandle, int iResult, String sMsg) {
        if (!s_authPending.remove(sHandle)) {
            return ERR_NOT_EXIST;
        }
        s_authReplies.put(sHandle, iResult);
        return 0;
    }

    /**
     * The remote device's side: asks this device to authenticate it, and gives back the result
     * that PeerAuthReply gave for the request, or ERR_NO_REPLY when none came.
     */
    public static synchronized int RemotePeerAuthRequest(String sPeerID, String sInfo) {
        String sHandle = String.valueOf(++s_iHandle);
        s_authPending.add(sHandle);
        raise(EVENT_PEER_AUTH_REQUEST, new JSONObject(Map.of("handle", sHandle, "peerid", sPeerID, "info", sInfo)).toString());
        s_authPending.remove(sHandle);
        Integer iResult = s_authReplies.remove(sHandle);
        return iResult == null ? ERR_NO_REPLY : iResult;
    }
}
