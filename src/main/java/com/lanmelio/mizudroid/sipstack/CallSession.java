package com.lanmelio.mizudroid.sipstack;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SIP stack's line table and transactions. Also called LineTable and CallManager by the code.
 * Messages are parsed by SipMessage and travel through the signalling UdpChannel (or, when the
 * transport setting asks, one TCP or TLS connection to the server); every request goes to the
 * outbound proxy (the server) and in-dialog requests carry the recorded route. A tunnel transport
 * (tunnelMode) sends the UdpChannel's packets through the engine's TunnelClient while its server
 * answers, and falls back to plain UDP when it does not.
 *
 * Commands (first argument of command and its other names sendCommand, postCommand, sendAction,
 * handleCommand, sendEvent, sendRequest, sendCallAction, request):
 * 0 call, 1 chat MESSAGE, 2 accept, 3 reject, 4 hang up, 5 register, 6 DTMF, 7 mute, 9 hold toggle,
 * 10/11/12/13 accept/reject/hang up/mute on every line (-2), 14 OPTIONS, 15 NAT keep-alive,
 * 16 unregister, 17 hold, 18 refresh registration, 19 conference on, 20 forward, 21 voicemail check,
 * 24/25 ignore, 26 complete transfer, 27 presence SUBSCRIBE, 29 SUBSCRIBE one new user,
 * 30 own presence status, 31 event, 32 chat composing notice, 33 conference off,
 * 34 register through the push gateway, 35 BLF SUBSCRIBE, 38 unsubscribe all.
 *
 * Events handed to the engine (PhoneCore.sendEvent): STATUS,line,text[,peer];
 * CHAT,peer,text; CHATCOMPOSING,peer; PRESENCE,peer,status; BLF,peer,state; DTMF,line,digit;
 * OPTIONS,code,allow.
 */
public final class CallSession implements Runnable {

    /** A client transaction: the request, its retransmissions and what its answer is for. */
    static final class Transaction {
        String method = "";
        String callId = "";
        int cseq = 0;
        String text = "";
        String target = "";     // the user a MESSAGE or SUBSCRIBE goes to
        String extra = "";      // headers of the request, kept for the authenticated resend
        String contentType = "";
        String body = "";
        String ruri = "";
        String from = "";
        String to = "";
        CallLine line = null;
        int authTries = 0;
        int tries = 0;
        long next = 0;
        long interval = 500;
        long deadline = 0;
    }

    public List<CallLine> lines = new CopyOnWriteArrayList<CallLine>();
    public List<CallLine> calls = new CopyOnWriteArrayList<CallLine>();
    public List<Transaction> pendingTransactions = new CopyOnWriteArrayList<Transaction>();

    public int state = 0;           // 0 idle, 1 registering, 2 registered, 3 register failed
    public int transportType = 0;   // 0 UDP, 1 TCP, 2 TLS (the engine's transport setting)
    public java.net.Socket stream = null;   // the TCP or TLS connection to the server
    public String holdState = "0";
    public long lastActivityTime = 0;
    public boolean unregisterDone = false;
    public boolean terminated = false;
    public boolean stopping = false;
    public boolean stopped = false;
    public boolean gatewayFlag = false;
    public boolean resetPending = false;
    public boolean notifyPending = false;   // the API client asks again for the ringing line (WpApiServer)
    public CallLine notifyLine = null;
    int selectedLine = 1;

    public PhoneCore core = null;
    public PhoneCore engine = null;
    public PhoneCore phone = null;
    SipApi api = null;
    public UdpChannel transport = null;
    public UdpChannel connection = null;
    Thread ticker = null;

    // registration
    String regCallId = "";
    String regTag = "";
    int regCseq = 0;
    int regExpires = 0;
    long regRefresh = 0;
    public int registerCount = 0;
    boolean conference = false;
    long lastSendTime = 0;
    String lastChatPeer = "";
    String localIp = "";

    /** Who subscribed to our presence or dialog state: event, call-id, their From, our tag, contact, route, cseq. */
    final List<String[]> watchers = new CopyOnWriteArrayList<String[]>();
    /** Our subscriptions: call-id to [event, user]. */
    final List<String[]> subscriptions = new CopyOnWriteArrayList<String[]>();

    public CallSession(SipApi api) {
        this.api = api;
        core = engine = phone = api.engine;
        engine.callSession = this;      // the engine's other names for its SIP stack (SockSenderThread, WpApiServer)
        engine.lineManager = this;
    }

    public final void start() {
        stopped = false;
        stopping = false;
        terminated = false;
        int kind = engine.transportKind();
        transportType = kind == 1 || kind == 2 ? kind : 0;     // 3 to 5 are tunnel kinds, over UDP
        if (PhoneCore.tunnelMode > 0 && engine.tunnel == null && PhoneCore.portOf(PhoneCore.tunnelServerAddress) > 0) {
            engine.tunnelState = 0;
            engine.tunnel = new TunnelClient(engine, PhoneCore.hostOf(PhoneCore.tunnelServerAddress), PhoneCore.portOf(PhoneCore.tunnelServerAddress));
        }
        if (transport == null || transport.closed) {
            transport = new UdpChannel(this);
            connection = transport;
            transport.bindport(engine.signalingPort > 0 ? engine.signalingPort : 0);
        }
        if (ticker == null || !ticker.isAlive()) {
            ticker = new Thread(this, "sipticker");
            ticker.setDaemon(true);
            ticker.start();
        }
    }

    public final void stop() {
        stopping = true;
        closeLines();
        if (state == 2) sendRegister(0);
        stopped = true;
        terminated = true;
        if (transport != null) transport.shutdown();
        closeStream();
        if (engine.tunnel != null) engine.tunnel.stop();
        engine.tunnel = null;
        for (CallLine c : lines) if (c.rtp != null) c.rtp.shutdown();
    }

    public final void reinit(boolean full) {
        regCallId = "";
        removeEndpoints(full);
    }

    /** Drops the lines that hold no call (with all, every line). */
    public final void removeEndpoints(boolean all) {
        for (CallLine c : lines) {
            if (all || !c.isActive()) {
                if (c.rtp != null) c.rtp.shutdown();
                lines.remove(c);
            }
        }
    }

    public final void closeLines() {
        for (CallLine c : lines) {
            if (c.isActive()) hangup(c, "");
        }
    }

    @Override
    public final void run() {
        while (!stopped) {
            try {
                tick();
                Thread.sleep(100);
            } catch (Throwable t) {
                engine.logError(3, "sip tick", t);
            }
        }
    }

    // ---------------------------------------------------------------- line table

    /** The line with that number; with create, a new free one when none holds it. */
    public final CallLine getLine(int lineNumber, boolean create) {
        int n = lineNumber > 0 ? lineNumber : selectedLine;
        for (CallLine c : lines) {
            if (c.lineNumber == n) return c;
        }
        if (lineNumber <= 0) {
            CallLine c = findLine(0, false, 0L, false);
            if (c != null) return c;
        }
        if (!create) return null;
        CallLine c = new CallLine(this, n);
        lines.add(c);
        return c;
    }

    /** The line for a new call: the asked one when free, else the first free line from 1 up. */
    final synchronized CallLine freeLine(int wanted) {
        int n = wanted > 0 ? wanted : selectedLine;
        CallLine c = getLine(n, true);
        if (!c.isActive()) return resetLine(c);
        for (int i = 1; ; i++) {
            c = getLine(i, true);
            if (!c.isActive()) return resetLine(c);
        }
    }

    private CallLine resetLine(CallLine c) {
        CallLine n = new CallLine(this, c.lineNumber);
        lines.set(lines.indexOf(c), n);
        if (c.rtp != null) c.rtp.shutdown();
        return n;
    }

    public final CallLine getEndpoint(int lineNumber, boolean create) {
        return getLine(lineNumber, create);
    }

    public final CallLine currentEndpoint() {
        return getLine(selectedLine, false);
    }

    public final CallLine getLeg(int lineNumber, boolean anyActive) {
        CallLine c = lineNumber > 0 ? getLine(lineNumber, false) : null;
        if ((c == null || !c.isActive()) && (anyActive || lineNumber <= 0)) c = findLine(0, false, 0L, false);
        return c;
    }

    public final CallLine getIncomingLeg(int lineNumber) {
        CallLine c = lineNumber > 0 ? getLine(lineNumber, false) : null;
        if (c != null && c.incoming && c.state == 9) return c;
        for (CallLine l : lines) {
            if (l.incoming && l.state == 9) return l;
        }
        return null;
    }

    /** Finds a line by number or, for a text that is no number, by call-id or peer. */
    public final CallLine findLine(String ref) {
        if (ref == null) return null;
        try {
            return findLine(Integer.parseInt(ref.trim()));
        } catch (NumberFormatException e) {
        }
        for (CallLine c : lines) {
            if (c.callId.equals(ref) || (c.address.length() > 0 && (c.address.equals(ref) || c.peerUser().equals(ref)))) return c;
        }
        return null;
    }

    public final CallLine findLine(int lineNumber) {
        if (lineNumber == -2 || lineNumber == 0 || lineNumber == -1) return findLine(0, false, 0L, false);
        return getLine(lineNumber, false);
    }

    /**
     * The first line with a call: with incomingOnly only ringing incoming calls; a line started
     * after since (ms) when since is positive; with connected, only answered calls.
     */
    public final CallLine findLine(int lineNumber, boolean incomingOnly, long since, boolean connected) {
        for (CallLine c : lines) {
            if (lineNumber > 0 && c.lineNumber != lineNumber) continue;
            if (!c.isActive()) continue;
            if (incomingOnly && !(c.incoming && c.state == 9)) continue;
            if (since > 0 && c.startTime < since) continue;
            if (connected && !c.isConnected()) continue;
            return c;
        }
        return null;
    }

    public final CallLine findLineByCallId(String callId, boolean activeOnly) {
        for (CallLine c : lines) {
            if (c.callId.equals(callId) && (!activeOnly || c.state > 0)) return c;
        }
        return null;
    }

    /** A ringing line: an incoming call being offered, or (incomingOnly false) also an outgoing one ringing. */
    public final CallLine findRingingLine(boolean incomingOnly) {
        for (CallLine c : lines) {
            if (c.state == 9 && c.incoming || !incomingOnly && c.state == 8) return c;
        }
        return null;
    }

    /** The first line with a call that is set up or being set up. */
    public final CallLine findActiveLine() {
        return findLine(0, false, 0L, false);
    }

    public final void selectLine(int lineNumber) {
        if (lineNumber > 0) selectedLine = lineNumber;
    }

    /** The line that carries video, if any. */
    public final CallLine getVideoSession() {
        for (CallLine c : lines) {
            if (c.isActive() && c.videoOn) return c;
        }
        return null;
    }

    // ---------------------------------------------------------------- counters and states

    public final int getCallCount() {
        int n = 0;
        for (CallLine c : lines) if (c.isActive()) n++;
        return n;
    }

    public final int getConnectedCallCount() {
        int n = 0;
        for (CallLine c : lines) if (c.isConnected()) n++;
        return n;
    }

    public final int getConnectedCount() {
        return getConnectedCallCount();
    }

    /** 0 no call, 1 a call being set up or ringing, 2 a call connected. */
    public final int getCallStatus() {
        if (getConnectedCallCount() > 0) return 2;
        return getCallCount() > 0 ? 1 : 0;
    }

    public final int getState() {
        return state;
    }

    public final boolean hasActiveCall() {
        return getCallCount() > 0;
    }

    public final boolean hasActiveCall(int lineNumber) {
        if (lineNumber <= 0) return hasActiveCall();
        CallLine c = getLine(lineNumber, false);
        return c != null && c.isActive();
    }

    public final boolean hasActive() {
        return hasActiveCall();
    }

    public final boolean hasAnyCall() {
        return hasActiveCall();
    }

    public final boolean hasCall() {
        return hasActiveCall();
    }

    public final boolean hasCallInProgress() {
        return hasActiveCall();
    }

    public final boolean hasConnectedCall() {
        return getConnectedCallCount() > 0;
    }

    /** Any SIP activity: a call, or with transactions also a pending transaction. */
    public final boolean hasActivity(boolean transactions) {
        return hasActiveCall() || (transactions && pendingTransactions.size() > 0);
    }

    public final boolean hasIncomingCall(boolean connectedToo) {
        for (CallLine c : lines) {
            if (c.incoming && (c.state == 9 || (connectedToo && c.isActive()))) return true;
        }
        return false;
    }

    public final boolean hasIncomingCall(int lineNumber) {
        return getIncomingLeg(lineNumber) != null;
    }

    public final String getStatusText(int lineNumber) {
        CallLine c = lineNumber > 0 ? getLine(lineNumber, false) : findLine(0, false, 0L, false);
        if (c == null) c = getLine(selectedLine, false);
        if (c == null || c.state == 0) return statusText(state == 3 ? 3 : (state == 2 ? 2 : 0));
        return statusText(c.state);
    }

    static String statusText(int state) {
        switch (state) {
            case 1: return "Registering...";
            case 2: return "Registered";
            case 3: return "Register Failed";
            case 7: return "InProgress";
            case 8: return "Ringing";
            case 9: return "Incoming...";
            case 10: return "Connecting...";
            case 12: return "On Hold";
            case 13: return "Speaking";
            case 14: return "Held";
            case 15: return "Hangup";
            case 16: return "Call Finished";
            case 17: return "Call Failed";
            default: return "";
        }
    }

    public final int getLocalPort() {
        if (transportType > 0) {
            java.net.Socket s = stream();
            return s != null ? s.getLocalPort() : 0;
        }
        return transport != null ? transport.localport : 0;
    }

    // ---------------------------------------------------------------- commands

    public final boolean command(int cmd, Object arg, int lineNumber, String p1, String p2) {
        return commandEx(cmd, arg, lineNumber, p1, p2, false);
    }

    public final synchronized boolean commandEx(int cmd, Object arg, int lineNumber, String p1, String p2, boolean flag) {
        lastActivityTime = PhoneCore.now();
        try {
            switch (cmd) {
                case 0: return call(lineNumber, p1.length() > 0 ? p1 : api.extensionNumber) != null;
                case 1: return sendMessage(p1, p2, "text/plain");
                case 2: case 10: return accept(getIncomingLeg(lineNumber));
                case 3: case 11: return reject(getLeg(lineNumber, cmd == 11), 486, "Busy Here");
                case 4: case 12:
                    if (lineNumber == -2) {
                        for (CallLine c : lines) if (c.isActive()) hangup(c, p1);
                        return true;
                    }
                    return hangup(getLeg(lineNumber, true), p1);
                case 5: case 18: case 34: return sendRegister(expires());
                case 6: return sendDtmf(getLeg(lineNumber, true), p1);
                case 7: case 13:
                    for (CallLine c : lines) {
                        if (c.isActive() && (lineNumber <= 0 || c.lineNumber == lineNumber)) c.muted = flag || p2.equals("1") ? 1 : 0;
                    }
                    return true;
                case 9: {
                    CallLine c = getLeg(lineNumber, true);
                    return c != null && hold(c, c.state != 12);
                }
                case 17: {
                    boolean on = flag || p2.equals("1");
                    boolean done = false;
                    for (CallLine c : lines) {
                        if (c.isConnected() && (lineNumber <= 0 || c.lineNumber == lineNumber)) done |= hold(c, on);
                    }
                    return done;
                }
                case 14: return sendOutOfDialog("OPTIONS", "", "", "", "Accept: application/sdp\r\n");
                case 15: return keepAlive();
                case 16: return sendRegister(0);
                case 19: conference = true; joinConference(); return true;
                case 33: conference = false; joinConference(); return true;
                case 20: return forward(getIncomingLeg(lineNumber), p1);
                case 21: return subscribe("message-summary", api.lineId.length() > 0 ? api.lineId : api.realm, 3600);
                case 24: case 25: {
                    CallLine c = getIncomingLeg(lineNumber);
                    if (c != null) c.ignored = true;
                    return c != null;
                }
                case 26: return completeTransfer();
                case 27: case 29: case 35: {
                    String event = cmd == 35 ? "dialog" : "presence";
                    String list = cmd == 29 ? p1 : (cmd == 35 ? engine.blfUserList : engine.presenceUserList + "," + engine.presenceUsers);
                    boolean sent = false;
                    for (String u : list.split(",")) {
                        if (u.trim().length() > 0) sent |= subscribe(event, u.trim(), 3600);
                    }
                    return sent;
                }
                case 30: engine.presenceStatus = p1; notifyWatchers("presence"); return true;
                case 32: {
                    CallLine c = getLine(lineNumber, false);
                    String to = c != null && c.address.length() > 0 ? c.peerUser() : lastChatPeer;
                    return to.length() > 0 && sendMessage(to, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"><state>active</state><contenttype>text/plain</contenttype><refresh>60</refresh></isComposing>", "application/im-iscomposing+xml");
                }
                case 38: {
                    for (String[] s : subscriptions) subscribe(s[1], s[2], 0);
                    return true;
                }
                default: return false;
            }
        } catch (Throwable t) {
            engine.logError(2, "sip command " + cmd, t);
        }
        return false;
    }

    public final boolean sendCommand(int cmd, Object arg, int lineNumber, String p1, String p2) {
        return command(cmd, arg, lineNumber, p1, p2);
    }

    public final boolean postCommand(int cmd, Object arg, int lineNumber, String p1, String p2) {
        return command(cmd, arg, lineNumber, p1, p2);
    }

    public final boolean postCommandEx(int cmd, Object arg, int lineNumber, String p1, String p2, boolean flag) {
        return commandEx(cmd, arg, lineNumber, p1, p2, flag);
    }

    public final boolean sendAction(int cmd, Object arg, int lineNumber, String p1, String p2) {
        return command(cmd, arg, lineNumber, p1, p2);
    }

    public final boolean handleCommand(int cmd, Object arg, int lineNumber, String p1, String p2) {
        return command(cmd, arg, lineNumber, p1, p2);
    }

    public final boolean handleHoldCommand(int cmd, Object arg, int lineNumber, String p1, String hold, boolean flag) {
        return commandEx(cmd, arg, lineNumber, p1, hold, flag);
    }

    public final boolean sendEvent(int cmd, Object arg, int lineNumber, String p1, String p2) {
        return command(cmd, arg, lineNumber, p1, p2);
    }

    public final boolean sendRequest(int cmd, Object arg, int lineNumber, String p1, String p2) {
        return command(cmd, arg, lineNumber, p1, p2);
    }

    public final boolean sendCallAction(int cmd, Object arg, int lineNumber, String p1, String p2) {
        return command(cmd, arg, lineNumber, p1, p2);
    }

    public final boolean request(int cmd, Object arg, int lineNumber, String p1, String p2) {
        return command(cmd, arg, lineNumber, p1, p2);
    }

    // ---------------------------------------------------------------- account

    final String user() {
        return api.lineId.length() > 0 ? api.lineId : api.realm;
    }

    final String domain() {
        return api.domain.length() > 0 ? api.domain : api.apiUrl;
    }

    final String serverHost() {
        return api.contactHost.length() > 0 ? api.contactHost : domain();
    }

    final int serverPort() {
        if (api.authAlgorithm > 0) return api.authAlgorithm;
        return api.port > 0 ? api.port : 5060;
    }

    final int expires() {
        return engine.registerInterval > 0 ? (int) engine.registerInterval : 3600;
    }

    /** The address this machine uses toward the server. */
    final String localIp() {
        if (localIp.length() > 0) return localIp;
        try {
            DatagramSocket s = new DatagramSocket();
            s.connect(new InetSocketAddress(InetAddress.getByName(serverHost()), serverPort()));
            String ip = s.getLocalAddress().getHostAddress();
            s.close();
            if (!ip.equals("0.0.0.0")) localIp = ip;
        } catch (Throwable t) {
        }
        return localIp.length() > 0 ? localIp : "127.0.0.1";
    }

    final String uri(String target) {
        if (target.startsWith("sip:") || target.startsWith("sips:")) return target;
        if (target.startsWith("tel:")) target = target.substring(4);
        return "sip:" + (target.indexOf('@') > 0 ? target : target + "@" + domain());
    }

    final String localUri() {
        String name = api.displayName.length() > 0 ? "\"" + api.displayName + "\" " : "";
        return name + "<sip:" + user() + "@" + domain() + ">";
    }

    final String contact(String ip, int port) {
        return "<sip:" + user() + "@" + ip + ":" + port + (transportType > 0 ? ";transport=" + transportName().toLowerCase() : "") + ">";
    }

    final String transportName() {
        return transportType == 1 ? "TCP" : transportType == 2 ? "TLS" : "UDP";
    }

    static String tag() {
        return Long.toHexString(Double.doubleToLongBits(Math.random())).substring(0, 10);
    }

    final String newCallId() {
        return tag() + tag() + "@" + localIp();
    }

    // ---------------------------------------------------------------- sending

    final boolean send(String host, int port, String text) {
        lastSendTime = PhoneCore.now();
        engine.log(6, "EVENT,sip send to " + host + ":" + port + "\r\n" + text);
        if (transportType > 0) {
            java.net.Socket s = stream();       // everything goes to the server over the one connection
            if (s == null) return false;
            try {
                s.getOutputStream().write(PhoneCore.strToBytes(text));
                s.getOutputStream().flush();
                return true;
            } catch (Throwable t) {
                engine.logError(2, "sip " + transportName() + " send", t);
                closeStream();
                return false;
            }
        }
        return transport != null && transport.sendText(host, port, text);
    }

    /** The TCP or TLS connection to the server, opened when there is none; a reader hands what arrives to onPacket. */
    final synchronized java.net.Socket stream() {
        if (stream != null && !stream.isClosed()) return stream;
        try {
            final java.net.Socket s = transportType == 2 ? javax.net.ssl.SSLContext.getDefault().getSocketFactory().createSocket() : new java.net.Socket();
            if (s instanceof javax.net.ssl.SSLSocket) {      // the certificate must be the server's own (its name or address)
                javax.net.ssl.SSLParameters p = ((javax.net.ssl.SSLSocket) s).getSSLParameters();
                p.setEndpointIdentificationAlgorithm("HTTPS");
                ((javax.net.ssl.SSLSocket) s).setSSLParameters(p);
            }
            s.connect(new InetSocketAddress(InetAddress.getByName(serverHost()), serverPort()), 5000);
            s.setTcpNoDelay(true);
            stream = s;
            Thread reader = new Thread(new Runnable() {
                public void run() {
                    readStream(s);
                }
            }, "sip" + transportName().toLowerCase());
            reader.setDaemon(true);
            reader.start();
        } catch (Throwable t) {
            engine.logError(2, "sip " + transportName() + " connect " + serverHost() + ":" + serverPort(), t);
            closeStream();
        }
        return stream;
    }

    final void closeStream() {
        try {
            if (stream != null) stream.close();
        } catch (Throwable t) {
        }
        stream = null;
    }

    /** Cuts the byte stream into SIP messages: the head up to the empty line, then Content-Length bytes of body. */
    final void readStream(java.net.Socket s) {
        try {
            java.io.InputStream in = s.getInputStream();
            byte[] buf = new byte[65536];
            int have = 0, n;
            while ((n = in.read(buf, have, buf.length - have)) > 0) {
                have += n;
                while (true) {
                    int start = 0;
                    while (start < have && (buf[start] == '\r' || buf[start] == '\n')) start++;   // keep-alive answers
                    String text = new String(buf, start, have - start, "ISO-8859-1");
                    int head = text.indexOf("\r\n\r\n");
                    if (head < 0) {
                        System.arraycopy(buf, start, buf, 0, have - start);
                        have -= start;
                        break;
                    }
                    int end = start + head + 4 + PhoneCore.toIntOrDefault(header(text.substring(0, head + 2), "Content-Length"), 0);
                    if (end > have) break;
                    onPacket(serverHost(), serverPort(), java.util.Arrays.copyOfRange(buf, start, end), end - start, s.getLocalPort());
                    System.arraycopy(buf, end, buf, 0, have - end);
                    have -= end;
                }
            }
        } catch (Throwable t) {
            if (!stopped) engine.logError(3, "sip " + transportName() + " read", t);
        }
        if (stream == s) closeStream();
    }

    final String request(String method, String ruri, String from, String to, String callId, int cseq, String extra, String contentType, String body) {
        String ip = localIp();      // once: over TCP/TLS the port asks for the connection, which may try to connect
        int port = getLocalPort();
        StringBuilder b = new StringBuilder();
        b.append(method).append(' ').append(ruri).append(" SIP/2.0\r\n");
        b.append("Via: SIP/2.0/").append(transportName()).append(' ').append(ip).append(':').append(port).append(";branch=z9hG4bK").append(tag()).append(";rport\r\n");
        b.append("Max-Forwards: 70\r\n");
        b.append("From: ").append(from).append("\r\n");
        b.append("To: ").append(to).append("\r\n");
        b.append("Call-ID: ").append(callId).append("\r\n");
        b.append("CSeq: ").append(cseq).append(' ').append(method).append("\r\n");
        if (!method.equals("CANCEL") && !method.equals("ACK")) b.append("Contact: ").append(contact(ip, port)).append("\r\n");
        b.append("User-Agent: ").append(engine.getUserAgent()).append("\r\n");
        b.append(extra);
        b.append(headers(engine.defaultHeaders));
        if (body.length() > 0) b.append("Content-Type: ").append(contentType).append("\r\n");
        b.append("Content-Length: ").append(PhoneCore.strToBytes(body).length).append("\r\n\r\n").append(body);
        return b.toString();
    }

    /** A header list as the API stores it (one per line or ';'-free text) ending in CRLF. */
    static String headers(String h) {
        if (h == null || h.trim().length() <= 0) return "";
        StringBuilder b = new StringBuilder();
        for (String l : h.replace("\r", "").split("\n")) {
            if (l.trim().indexOf(':') > 0) b.append(l.trim()).append("\r\n");
        }
        return b.toString();
    }

    /** Starts a client transaction: sends the request and keeps it for retransmission and its answer. */
    final Transaction begin(String method, String ruri, String from, String to, String callId, int cseq, String extra, String contentType, String body, CallLine line) {
        Transaction t = new Transaction();
        t.method = method;
        t.ruri = ruri;
        t.from = from;
        t.to = to;
        t.callId = callId;
        t.cseq = cseq;
        t.extra = extra;
        t.contentType = contentType;
        t.body = body;
        t.line = line;
        t.text = request(method, ruri, from, to, callId, cseq, extra + (line != null ? headers(line.extraHeaders) : ""), contentType, body);
        if (line != null) line.lastRequest.text = t.text;
        if (line != null && method.equals("INVITE")) line.inviteText = t.text;      // before it is sent: its answer may resend it at once
        return keep(t);
    }

    /** Sends a request and keeps it for retransmission (tick) until its answer or its deadline. */
    final Transaction keep(Transaction t) {
        t.next = PhoneCore.now() + t.interval;
        t.deadline = PhoneCore.now() + 32000;
        pendingTransactions.add(t);
        send(serverHost(), serverPort(), t.text);
        return t;
    }

    final Transaction find(String callId, int cseq, String method) {
        for (Transaction t : pendingTransactions) {
            if (t.callId.equals(callId) && t.cseq == cseq && t.method.equals(method)) return t;
        }
        return null;
    }

    /** Sends a response to a request, with our tag added to To when it has none. */
    final void respond(SipMessage m, String host, int port, int code, String reason, String localTag, String extra, String contentType, String body) {
        StringBuilder b = new StringBuilder();
        b.append("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
        b.append(m.viaHeaders);
        if (m.recordRouteHeader.length() > 0 && code > 100 && code < 300) {
            b.append(m.recordRouteHeader.startsWith("Record-Route:") ? m.recordRouteHeader : "Record-Route: " + m.recordRouteHeader).append("\r\n");
        }
        b.append("From: ").append(m.fromHeader).append("\r\n");
        b.append("To: ").append(m.toHeader);
        if (param(m.toHeader, "tag").length() <= 0 && code > 100 && localTag.length() > 0) b.append(";tag=").append(localTag);
        b.append("\r\n");
        b.append("Call-ID: ").append(m.callId).append("\r\n");
        b.append("CSeq: ").append(header(m.rawMessage, "CSeq")).append("\r\n");
        if (code >= 200 && code < 300 && !cseqMethod(m).equals("MESSAGE")) b.append("Contact: ").append(contact(localIp(), getLocalPort())).append("\r\n");
        b.append("User-Agent: ").append(engine.getUserAgent()).append("\r\n");
        b.append(extra);
        if (body.length() > 0) b.append("Content-Type: ").append(contentType).append("\r\n");
        b.append("Content-Length: ").append(PhoneCore.strToBytes(body).length).append("\r\n\r\n").append(body);
        send(host, port, b.toString());
    }

    // ---------------------------------------------------------------- parsing helpers

    /** The value of the first header of that name (or its compact form), "" when absent. */
    static String header(String raw, String name) {
        String low = "\n" + raw.toLowerCase();
        int p = low.indexOf("\n" + name.toLowerCase() + ":");
        if (p < 0) return "";
        int s = p + name.length() + 1;
        int e = raw.indexOf('\r', s);
        if (e < 0) e = raw.length();
        return raw.substring(s, e).trim();
    }

    /** A ;name=value parameter (or name="value" of a digest challenge) of a header value. */
    static String param(String value, String name) {
        String low = value.toLowerCase();
        int p = -1;
        for (int from = 0; ; from = p + 1) {
            p = low.indexOf(name.toLowerCase() + "=", from);
            if (p < 0) return "";
            if (p == 0 || ";, \t".indexOf(low.charAt(p - 1)) >= 0) break;
        }
        String v = value.substring(p + name.length() + 1).trim();
        if (v.startsWith("\"")) {
            int e = v.indexOf('"', 1);
            return e > 0 ? v.substring(1, e) : v.substring(1);
        }
        int e = v.length();
        for (char c : new char[] {';', ',', '>', ' '}) {
            int i = v.indexOf(c);
            if (i >= 0 && i < e) e = i;
        }
        return v.substring(0, e);
    }

    static int cseq(SipMessage m) {
        String c = header(m.rawMessage, "CSeq");
        int p = c.indexOf(' ');
        try {
            return Integer.parseInt(p > 0 ? c.substring(0, p).trim() : c.trim());
        } catch (Throwable t) {
            return 0;
        }
    }

    static String cseqMethod(SipMessage m) {
        String c = header(m.rawMessage, "CSeq");
        int p = c.indexOf(' ');
        return p > 0 ? c.substring(p + 1).trim().toUpperCase() : "";
    }

    /** The name-addr of a From/To value without its tag. */
    static String withoutTag(String v) {
        int p = v.toLowerCase().indexOf(";tag=");
        if (p < 0) return v;
        int e = v.indexOf(';', p + 1);
        return v.substring(0, p) + (e > 0 ? v.substring(e) : "");
    }

    // ---------------------------------------------------------------- digest authentication

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(PhoneCore.strToBytes(s));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * The Authorization value answering a digest challenge (RFC 2617): MD5 of
     * HA1:nonce[:nc:cnonce:qop]:HA2, HA1 = MD5(user:realm:password), HA2 = MD5(method:uri).
     */
    static String digest(String challenge, String user, String password, String method, String uri, String cnonce) {
        String realm = param(challenge, "realm");
        String nonce = param(challenge, "nonce");
        String opaque = param(challenge, "opaque");
        String qop = param(challenge, "qop");
        String ha1 = md5(user + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        boolean auth = ("," + qop.replace(" ", "") + ",").indexOf(",auth,") >= 0;
        String nc = "00000001";
        String response = auth ? md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2) : md5(ha1 + ":" + nonce + ":" + ha2);
        String v = "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5";
        if (opaque.length() > 0) v += ", opaque=\"" + opaque + "\"";
        if (auth) v += ", qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\"";
        return v;
    }

    /** Sends a request again with credentials for a 401/407; false once the password was refused. */
    final boolean authenticate(Transaction t, SipMessage m) {
        boolean stale = param(m.authChallenge, "stale").equalsIgnoreCase("true");
        if (t.authTries > 0 && !stale) return false;
        String authUser = api.calleeId.length() > 0 ? api.calleeId : user();
        String password = api.authName.length() > 0 ? api.authName : api.boundName;
        String h = (m.methodCode == 407 ? "Proxy-Authorization: " : "Authorization: ") + digest(m.authChallenge, authUser, password, t.method, t.ruri, tag()) + "\r\n";
        int cseq = t.cseq + 1;
        if (t.line != null) t.line.localCseq = cseq;
        if (t.method.equals("REGISTER")) regCseq = cseq;
        Transaction n = begin(t.method, t.ruri, t.from, t.to, t.callId, cseq, t.extra + h, t.contentType, t.body, t.line);
        n.authTries = t.authTries + 1;
        n.target = t.target;
        return true;
    }

    // ---------------------------------------------------------------- registration

    final boolean sendRegister(int expires) {
        if (domain().length() <= 0) return false;
        if (regCallId.length() <= 0) {
            regCallId = newCallId();
            regTag = tag();
        }
        for (Transaction t : pendingTransactions) {
            if (t.method.equals("REGISTER")) pendingTransactions.remove(t);
        }
        if (expires > 0) {
            state = 1;
            engine.registering = true;
            report(-1, "Registering...");
        } else {
            unregisterDone = false;
        }
        regExpires = expires;
        regRefresh = 0;
        String aor = "<sip:" + user() + "@" + domain() + ">";
        begin("REGISTER", "sip:" + domain(), aor + ";tag=" + regTag, aor, regCallId, ++regCseq, "Expires: " + expires + "\r\n", "", "", null);
        return true;
    }

    final void onRegisterResponse(Transaction t, SipMessage m) {
        int code = m.methodCode;
        engine.registering = false;
        if (code >= 200 && code < 300) {
            if (regExpires > 0) {
                int exp = m.contactExpires > 0 ? m.contactExpires : (m.expires > 0 ? m.expires : regExpires);
                regRefresh = PhoneCore.now() + Math.max(1000L, exp * 800L);
                state = 2;
                registerCount++;
                engine.registered = true;
                engine.registeredAt = (int) (PhoneCore.now() / 1000);     // seconds: SipApi only asks whether it is set
                report(-1, "Registered");
            } else {
                state = 0;
                unregisterDone = true;
                engine.registered = false;
                report(-1, "Not registered");
            }
        } else if (code >= 300) {
            state = 3;
            unregisterDone = regExpires <= 0;
            engine.registered = false;
            report(-1, "Register Failed" + (m.authLine.length() > 0 ? " (" + code + " " + m.authLine + ")" : ""));
        }
    }

    final void report(int line, String text) {
        engine.sendEvent("STATUS," + line + "," + text);
    }

    // ---------------------------------------------------------------- calls

    final String sdp(CallLine c, String direction) {
        if (c.rtp == null) {
            c.rtp = new UdpChannel(c);
            c.rtp.bindport(0);
        }
        String ip = localIp();
        // SRTP (mediaencryption 1 auto, 2 SRTP): offered with our key, or answered to an offer that has a key
        boolean crypto = engine.mediaEncryption > 0 && (!c.incoming || c.srtpIn != null);
        if (crypto && c.srtpKey.length() <= 0) c.srtpKey = srtpKey();
        boolean savp = crypto && (c.incoming ? c.sdp.content.indexOf("RTP/SAVP") >= 0 : engine.mediaEncryption >= 2);
        StringBuilder pts = new StringBuilder(), maps = new StringBuilder();
        codecs(c, pts, maps);
        return "v=0\r\no=- " + (c.startTime / 1000) + " " + (c.sdpVersion++) + " IN IP4 " + ip + "\r\ns=-\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n"
                + "m=audio " + c.rtp.localport + (savp ? " RTP/SAVP" : " RTP/AVP") + pts + "\r\n" + maps
                + (crypto ? "a=crypto:" + c.srtpTag + " " + c.srtpSuite + " inline:" + c.srtpKey + "\r\n" : "") + "a=" + direction + "\r\n";
    }

    /**
     * The m=audio payload types and their a=rtpmap/a=fmtp lines: the codecs the settings enable
     * (level above 0, as SettingsLoader.configureCodecs leaves them), the higher level first and in
     * the codec setting's order within a level; PCMU and PCMA when none is. Toward an SDP of the
     * peer only the codecs it lists, in its numbering (a dynamic type the peer numbers otherwise is
     * what the recorder and player use from then on), and its telephone-event type.
     */
    final void codecs(CallLine c, StringBuilder pts, StringBuilder maps) {
        Object[][] all = {
            {1, engine.codecPcmu, 0, "PCMU/8000", ""}, {2, engine.codecPcma, 8, "PCMA/8000", ""}, {3, engine.codecGsm, 3, "GSM/8000", ""},
            {4, engine.codecIlbc, engine.ri, "iLBC/8000", "mode=30"}, {5, engine.codecSpeex, engine.rk, "speex/8000", ""},
            {6, engine.codecSpeexWb, engine.rl, "speex/16000", ""}, {7, engine.codecSpeexUwb, engine.rm, "speex/32000", ""},
            {8, engine.codecG729, 18, "G729/8000", "annexb=no"},
            {10, PhoneCore.kq ? engine.codecOpus : 0, engine.opusPayload > 0 ? engine.opusPayload : 110, "opus/48000/2", "maxplaybackrate=8000"},
            {11, PhoneCore.kq ? engine.codecOpusWb : 0, engine.opusWbPayload > 0 ? engine.opusWbPayload : 111, "opus/48000/2", "maxplaybackrate=16000"},
            {12, PhoneCore.kq ? engine.codecOpusSwb : 0, engine.opusSwbPayload > 0 ? engine.opusSwbPayload : 113, "opus/48000/2", "maxplaybackrate=24000"},
            {13, PhoneCore.kq ? engine.codecOpusUwb : 0, engine.opusUwbPayload > 0 ? engine.opusUwbPayload : 112, "opus/48000/2", "maxplaybackrate=48000"}};
        final String order = "," + engine.readCodec("codec").replace(" ", "") + ",";
        java.util.List<Object[]> on = new java.util.ArrayList<Object[]>();
        for (Object[] k : all) if ((Integer) k[1] > 0) on.add(k);
        if (on.isEmpty()) { on.add(all[0]); on.add(all[1]); }
        java.util.Collections.sort(on, new java.util.Comparator<Object[]>() {      // stable: the table's order last
            public int compare(Object[] a, Object[] b) {
                int la = order.indexOf("," + a[0] + ","), lb = order.indexOf("," + b[0] + ","), levels = (Integer) b[1] - (Integer) a[1];
                return levels != 0 ? levels : (la < 0 ? 999 : la) - (lb < 0 ? 999 : lb);
            }
        });
        String peer = " " + CallLine.payloadTypes(c.sdp.content) + " ";
        boolean answer = peer.trim().length() > 0;
        for (Object[] k : on) {
            int pt = (Integer) k[2];
            if (answer) {
                int theirs = c.payloadTypeOf((String) k[3], pt < 96 && peer.indexOf(" " + pt + " ") >= 0 ? pt : -1);
                if (theirs < 0 || peer.indexOf(" " + theirs + " ") < 0 || (pts + " ").indexOf(" " + theirs + " ") >= 0) continue;
                if (theirs != pt) renumber(pt, theirs);
                pt = theirs;
            }
            pts.append(' ').append(pt);
            maps.append("a=rtpmap:").append(pt).append(' ').append(k[3]).append("\r\n");
            if (((String) k[4]).length() > 0) maps.append("a=fmtp:").append(pt).append(' ').append(k[4]).append("\r\n");
        }
        int dtmf = answer ? c.dtmfPayload() : 101;
        pts.append(' ').append(dtmf);
        maps.append("a=rtpmap:").append(dtmf).append(" telephone-event/8000\r\na=fmtp:").append(dtmf).append(" 0-15\r\n");
    }

    /** The engine's payload type of a dynamic codec, as the peer numbers it. */
    final void renumber(int ours, int theirs) {
        if (ours == engine.ri) engine.ri = theirs;
        else if (ours == engine.rk) engine.rk = theirs;
        else if (ours == engine.rl) engine.rl = theirs;
        else if (ours == engine.rm) engine.rm = theirs;
        else if (ours == (engine.opusPayload > 0 ? engine.opusPayload : 110)) engine.opusPayload = theirs;
        else if (ours == (engine.opusWbPayload > 0 ? engine.opusWbPayload : 111)) engine.opusWbPayload = theirs;
        else if (ours == (engine.opusSwbPayload > 0 ? engine.opusSwbPayload : 113)) engine.opusSwbPayload = theirs;
        else if (ours == (engine.opusUwbPayload > 0 ? engine.opusUwbPayload : 112)) engine.opusUwbPayload = theirs;
    }

    /**
     * The peer's SDES key (RFC 4568 a=crypto, as SipMessage read it) decrypts what the line
     * receives; our own key, the one our SDP gives, encrypts what the recorder sends (leg.srtpOut).
     */
    final void srtp(CallLine c, SipMessage m) {
        String suite = between(m.srtpCrypto, "crypto-suite='", "'");
        String key = m.srtpKeyParams.startsWith("inline:") ? m.srtpKeyParams.substring(7).split("\\|")[0] : "";
        if (engine.mediaEncryption <= 0 || !suite.startsWith("AES_CM_128_HMAC_SHA1_") || key.equals(c.srtpPeerKey)) return;
        byte[] in = android.util.Base64.decode(key, android.util.Base64.DEFAULT);
        if (in.length < 30) return;
        c.srtpSuite = suite;
        c.srtpTag = m.srtpTag;
        c.srtpPeerKey = key;
        int tagLength = suite.endsWith("_32") ? 4 : 10;
        c.srtpIn = srtpContext(in, tagLength);
        c.srtpInSeq = -1;
        c.srtpInRoc = 0;
        if (c.srtpKey.length() <= 0) c.srtpKey = srtpKey();
        if (c.srtpOut == null) c.srtpOut = srtpContext(android.util.Base64.decode(c.srtpKey, android.util.Base64.DEFAULT), tagLength);
        engine.srtpState = 2;
        engine.log(4, "EVENT,srtp on line " + c.lineNumber + ": " + suite);
    }

    /** An SRTP context from a=crypto's key: 16 bytes of master key, then 14 of salt. */
    static com.lanmelio.mizudroid.srtp.SrtpContext srtpContext(byte[] keyAndSalt, int tagLength) {
        return new com.lanmelio.mizudroid.srtp.SrtpContext(java.util.Arrays.copyOf(keyAndSalt, 16), java.util.Arrays.copyOfRange(keyAndSalt, 16, 30), tagLength);
    }

    /** A new SRTP master key and salt (30 random bytes), base64 as a=crypto's inline key. */
    static String srtpKey() {
        byte[] key = new byte[30];
        new java.security.SecureRandom().nextBytes(key);
        return android.util.Base64.encodeToString(key, android.util.Base64.NO_WRAP);
    }

    /** Places a call: INVITE to the number (at the server's domain unless it names its own). */
    final CallLine call(int lineNumber, String destination) {
        return call(lineNumber, destination, "");
    }

    final CallLine call(int lineNumber, String destination, String extra) {
        if (destination == null || destination.trim().length() <= 0) return null;
        CallLine c = freeLine(lineNumber);
        selectedLine = c.lineNumber;
        c.address = destination.trim();
        c.callId = newCallId();
        c.localTag = tag();
        c.localUri = localUri();
        c.remoteUri = "<" + uri(c.address) + ">";
        c.remoteTarget = uri(c.address);
        c.startTime = PhoneCore.now();
        c.localCseq = 1;
        c.state = 7;
        c.status = 7;
        calls.add(c);
        c.localSdp = sdp(c, "sendrecv");
        begin("INVITE", c.remoteTarget, c.localUri + ";tag=" + c.localTag, c.remoteUri, c.callId, c.localCseq, extra, "application/sdp", c.localSdp, c);
        c.lastNotifyTime = PhoneCore.now();
        report(c.lineNumber, "InProgress," + c.address);
        if (engine.host != null) engine.host.setParameter("allcallcount", PhoneCore.intToStr(++engine.allCallCount));      // the app's count of calls, for its rating prompt
        return c;
    }

    final void setState(CallLine c, int s, String text) {
        c.state = s;
        c.status = s;
        if (s >= 15) {
            c.endTime = PhoneCore.now();
            calls.remove(c);
            if (c.rtp != null) c.rtp.shutdown();
            if (c.player != null) c.player.detach(c);
            c.player = null;
            if (c.recorder != null) c.recorder.terminate();
            if (c.echoCanceller != null) c.echoCanceller.stopCanceller();      // the leg's echo canceller (the recorder's close drops its leg before closeLine could stop it)
            c.endRecording();
            if (c.referredBy != null) notifyRefer(c.referredBy, "SIP/2.0 " + (s == 16 && c.connectTime > 0 ? "200 OK" : "603 Declined"), true);
        }
        if (s == 8 || s == 9) engine.ringRequest = s == 9 ? 1 : 2;     // SipApi's tick plays the ring (1 incoming) or the ring-back
        else if (s >= 12) engine.stopRing = true;
        if (s == 13 && c.connectTime == 0) {
            c.connectTime = PhoneCore.now();
            c.media = new CallLine.Media(c, PhoneCore.rateKhz(engine.c(c.c(), true)) * 1000F);      // the recorder's VAD and AEC run on a leg with media
            c.player = engine.openPlayer(c, 0, false);
            c.recorder = new AudioRecorder(c); engine.tv = 2;      // the microphone sends the call's RTP
            c.recorder.setPayloadType(c.c()); engine.qL = c.dtmfPayload();      // as negotiated, in the peer's numbering
            if (engine.asyncAudioOpen == 1 || engine.asyncAudioOpen == 3) c.recorder.startThread();      // that open runs on the recorder's thread
            c.recorder.openWithRetry(c, 0, 0, 0); c.recorder.startThread();      // else the thread starts after it, so run() sizes its frames for the codec (iLBC 30 ms)
            engine.startAudioRoute();
            if (c.referredBy != null) notifyRefer(c.referredBy, "SIP/2.0 200 OK", true);
        }
        joinConference();
        // the engine's call flags, read by SipApi.getCallState and the stop sequence
        int ringing = 0;
        boolean early = false;
        for (CallLine l : lines) {
            if (l.incoming && l.state == 9) ringing++;
            if (!l.incoming && (l.state == 7 || l.state == 8)) early = true;
        }
        engine.ringingCount = ringing;
        engine.callEarly = early;
        engine.callActive = hasActiveCall();
        if (s == 13 && engine.callStartTime == 0) {
            engine.callStartTime = c.connectTime;
            engine.currentPeer = c.address;
            engine.currentPeerName = c.displayName;
        }
        if (s >= 15) {
            if (c.connectTime > 0) engine.callDuration = (int) (c.endTime - c.connectTime);
            if (!engine.callActive) { engine.callStartTime = 0; engine.stopAudioRoute(); }
        }
        c.lastNotifyTime = PhoneCore.now();
        report(c.lineNumber, text + "," + c.address);
        notifyWatchers("dialog");
    }

    /** While the conference is on (commands 19/33), every connected leg is in it, marked with the number of legs (CallLine.conferenceLegs), from two on. */
    final void joinConference() {
        int n = conference ? getConnectedCallCount() : 0;
        for (CallLine l : lines) l.conferenceLegs = n > 1 && l.isConnected() ? n : 0;
    }

    final void onInviteResponse(Transaction t, SipMessage m) {
        CallLine c = t.line;
        int code = m.methodCode;
        if (c == null) return;
        c.lastResponse.text = m.rawMessage;
        c.responseMessage = m.rawMessage;
        if (code < 200) {
            if (code > 100 && c.state == 7) setState(c, 8, "Ringing");
            return;
        }
        if (code < 300 && (c.state < 12 || c.state == 15)) {
            c.remoteTag = param(m.toHeader, "tag");
            c.routeSet = routeSet(m, true);
        }
        if (code < 300 && m.contactUri.length() > 0) c.remoteTarget = m.contactUri;
        ack(c, t, m);
        if ((code == 401 || code == 407) && c.state < 15 && authenticate(t, m)) return;
        if (code < 300) {
            readSdp(c, m);
            if (c.state == 15) {
                inDialog(c, "BYE", "", "", "");
                setState(c, 16, "Call Finished");
            } else if (c.state < 12) {
                setState(c, 13, "Speaking");
            }
            return;
        }
        if (c.state == 12 || c.state == 13) return;     // a refused re-INVITE keeps the call
        if (code < 400 && PhoneCore.allowCallRedirect > 0 && m.contactUri.length() > 0 && c.state < 15) {     // a redirect, where the allowcallredirect setting allows, is followed to its Contact
            c.remoteTarget = m.contactUri;
            begin("INVITE", c.remoteTarget, t.from, t.to, c.callId, ++c.localCseq, "", t.contentType, t.body, c);
            return;
        }
        c.discReason = code + " " + m.authLine;
        setState(c, code == 487 ? 16 : 17, code == 487 ? "Call Finished" : "Call Failed (" + code + " " + m.authLine + ")");
    }

    /**
     * The route set of a dialog as Route headers: the Record-Route in order for a dialog the peer
     * started, reversed for one we started (from the answer).
     */
    static String routeSet(SipMessage m, boolean reversed) {
        String rr = m.recordRouteHeader;
        if (rr.length() <= 0) return "";
        String[] parts = rr.replace("Record-Route:", ",").replace("\r\n", "").split(",");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String p = parts[reversed ? parts.length - 1 - i : i].trim();
            if (p.length() > 0) b.append("Route: ").append(p).append("\r\n");
        }
        return b.toString();
    }

    final void ack(CallLine c, Transaction t, SipMessage m) {
        String to = m.toHeader;
        String ruri = m.methodCode < 300 ? c.remoteTarget : t.ruri;
        String ack = request("ACK", ruri, t.from, to, t.callId, t.cseq, m.methodCode < 300 ? c.routeSet : "", "", "");
        if (m.methodCode >= 300) ack = ack.replace(header(ack, "Via"), header(t.text, "Via"));     // same transaction as the INVITE
        send(serverHost(), serverPort(), ack);
    }

    final void readSdp(CallLine c, SipMessage m) {
        if (m.body.length() <= 0 || m.audioPort < 0) return;
        c.sdp.content = m.body;
        c.sdp.info = m.connectionAddress + ":" + m.audioPort;
        engine.remoteSdp = m.body;
        if (m.srtpCrypto.length() > 0) srtp(c, m);
    }

    /** Sends an in-dialog request on a call. */
    final Transaction inDialog(CallLine c, String method, String extra, String contentType, String body) {
        c.localCseq++;
        return begin(method, c.remoteTarget, c.localUri + ";tag=" + c.localTag, c.remoteUri + (c.remoteTag.length() > 0 ? ";tag=" + c.remoteTag : ""), c.callId, c.localCseq, c.routeSet + extra, contentType, body, c);
    }

    final boolean accept(CallLine c) {
        if (c == null || c.state != 9) return false;
        c.localSdp = sdp(c, c.incomingInvite.sendOnly ? "recvonly" : "sendrecv");
        respond(c.incomingInvite, c.replyHost, c.replyPort, 200, "OK", c.localTag, "", "application/sdp", c.localSdp);
        setState(c, 10, "Connecting...");
        return true;
    }

    final boolean reject(CallLine c, int code, String reason) {
        if (c == null) return false;
        if (c.incoming && c.state == 9) {
            respond(c.incomingInvite, c.replyHost, c.replyPort, code, reason, c.localTag, "", "", "");
            c.discReason = code + " " + reason;
            setState(c, 16, "Call Finished");
            return true;
        }
        return hangup(c, "");
    }

    final boolean forward(CallLine c, String destination) {
        if (c == null || destination.length() <= 0) return false;
        respond(c.incomingInvite, c.replyHost, c.replyPort, 302, "Moved Temporarily", c.localTag, "Contact: <" + uri(destination) + ">\r\n", "", "");
        c.discReason = "302 forwarded to " + destination;
        setState(c, 16, "Call Finished");
        return true;
    }

    /** Ends a call as its state asks: CANCEL while calling, a decline while ringing, else BYE. */
    final boolean hangup(CallLine c, String reason) {
        if (c == null || !c.isActive()) return false;
        if (c.incoming && c.state == 9) return reject(c, 603, "Decline");
        if (!c.incoming && c.state < 12 && c.remoteTag.length() <= 0) {
            String via = header(c.inviteText, "Via");
            int cseq = Integer.parseInt(header(c.inviteText, "CSeq").split(" ")[0]);
            String cancel = "CANCEL " + c.remoteTarget + " SIP/2.0\r\nVia: " + via + "\r\nMax-Forwards: 70\r\nFrom: " + header(c.inviteText, "From")
                    + "\r\nTo: " + header(c.inviteText, "To") + "\r\nCall-ID: " + c.callId + "\r\nCSeq: " + cseq + " CANCEL\r\nContent-Length: 0\r\n\r\n";
            Transaction t = new Transaction();     // kept, so it is retransmitted until answered
            t.method = "CANCEL";
            t.callId = c.callId;
            t.cseq = cseq;
            t.text = cancel;
            keep(t);
            c.discReason = "cancelled";
            setState(c, 15, "Hangup");
            return true;
        }
        inDialog(c, "BYE", reason.length() > 0 && !reason.equals("local") ? "Reason: SIP;text=\"" + reason + "\"\r\n" : "", "", "");
        c.discReason = "local hangup";
        setState(c, 16, "Call Finished");
        return true;
    }

    /** Hold or resume with a re-INVITE whose SDP says sendonly or sendrecv. */
    final boolean hold(CallLine c, boolean on) {
        if (!c.isConnected()) return false;
        c.localSdp = sdp(c, on ? "sendonly" : "sendrecv");
        inDialog(c, "INVITE", "", "application/sdp", c.localSdp);
        c.holdState = on ? 2 : 0;
        holdState = on ? "1" : "0";
        setState(c, on ? 12 : 13, on ? "On Hold" : "Speaking");
        return true;
    }

    final boolean sendDtmf(CallLine c, String digits) {
        if (c == null || !c.isConnected() || digits.length() <= 0) return false;
        int m = PhoneCore.dtmfMode;     // 1 SIP INFO, 2 auto, 3 INFO and NTE, 4 NTE (RFC 4733 in the RTP), 5 inband, 6 INFO and inband
        if (c.recorder != null && m >= 2) { if (m >= 5) c.recorder.inbandDtmfDigits += digits; else c.recorder.rfcDtmfDigits += digits; if (m == 2 || m == 4 || m == 5) return true; }
        for (char d : digits.toCharArray()) {
            inDialog(c, "INFO", "", "application/dtmf-relay", "Signal=" + d + "\r\nDuration=160\r\n");
        }
        return true;
    }

    /** Blind transfer: REFER the peer to the target, the call ends when the target answers. */
    final boolean refer(CallLine c, String target, String replaces) {
        c.referSent = true;
        String to = uri(target) + (replaces.length() > 0 ? "?Replaces=" + replaces : "");
        inDialog(c, "REFER", "Refer-To: <" + to + ">\r\nReferred-By: " + c.localUri + "\r\n", "", "");
        report(c.lineNumber, "Transferring," + target);
        return true;
    }

    /** Attended transfer: the held first call is referred to the connected second one. */
    final boolean completeTransfer() {
        CallLine first = null, second = null;
        for (CallLine c : lines) {
            if (!c.isConnected()) continue;
            if (first == null || c.connectTime < first.connectTime) {
                second = first;
                first = c;
            } else if (second == null || c.connectTime < second.connectTime) {
                second = c;
            }
        }
        if (first == null || second == null) return false;
        String replaces = second.callId.replace("@", "%40") + "%3Bto-tag%3D" + second.remoteTag + "%3Bfrom-tag%3D" + second.localTag;
        return refer(first, second.address, replaces);
    }

    // ---------------------------------------------------------------- out of dialog requests

    final boolean sendOutOfDialog(String method, String target, String contentType, String body, String extra) {
        String ruri = target.length() > 0 ? uri(target) : "sip:" + domain();
        String to = "<" + ruri + ">";
        Transaction t = begin(method, ruri, localUri() + ";tag=" + tag(), to, newCallId(), 1, extra, contentType, body, null);
        t.target = target;
        return true;
    }

    final boolean sendMessage(String target, String text, String contentType) {
        if (target == null || target.length() <= 0) return false;
        lastChatPeer = target;
        return sendOutOfDialog("MESSAGE", target, contentType, text, "");
    }

    final boolean subscribe(String event, String target, int expires) {
        String callId = "";
        for (String[] s : subscriptions) {
            if (s[1].equals(event) && s[2].equals(target)) callId = s[0];
        }
        if (callId.length() <= 0) {
            callId = newCallId();
            subscriptions.add(new String[] {callId, event, target});
        }
        String ruri = uri(target);
        String accept = event.equals("presence") ? "application/pidf+xml" : event.equals("dialog") ? "application/dialog-info+xml" : "application/simple-message-summary";
        Transaction t = begin("SUBSCRIBE", ruri, localUri() + ";tag=" + tag(), "<" + ruri + ">", callId, (int) (PhoneCore.now() / 1000 % 100000), "Event: " + event + "\r\nAccept: " + accept + "\r\nExpires: " + expires + "\r\n", "", "", null);
        t.target = target;
        return true;
    }

    /** CRLF keep-alive to the server, which keeps the NAT binding of the signalling port open. */
    final boolean keepAlive() {
        if (transport == null) return false;
        transport.keepAliveCount++;
        transport.keepAliveActive = true;
        return send(serverHost(), serverPort(), "\r\n\r\n");
    }

    // ---------------------------------------------------------------- timers

    final synchronized void tick() {
        long now = PhoneCore.now();
        for (Transaction t : pendingTransactions) {
            if (now > t.deadline) {
                pendingTransactions.remove(t);
                timeout(t);
            } else if (now >= t.next && t.tries < 6) {
                t.tries++;
                if (t.tries >= 3 && engine.tunnel != null && engine.tunnelState == 0) {
                    // no answer through the tunnel: plain UDP from now on, as UdpChannel sends without one
                    engine.log(3, "EVENT,tunnel server not answering, fallback to udp");
                    engine.wantsFallback = true;
                    engine.tunnel.stop();
                    engine.tunnel = null;
                }
                t.interval = Math.min(t.interval * 2, 4000);
                t.next = now + t.interval;
                send(serverHost(), serverPort(), t.text);
            }
        }
        if (state == 2 && regRefresh > 0 && now >= regRefresh) sendRegister(regExpires);
        if (notifyPending && notifyLine != null) {
            notifyPending = false;
            report(notifyLine.lineNumber, statusText(notifyLine.state) + "," + notifyLine.address);
        }
        for (CallLine c : lines) {
            if (c.isActive() && c.lastNotifyTime == 0) {
                c.lastNotifyTime = now;
                report(c.lineNumber, statusText(c.state) + "," + c.address);
            }
        }
        for (CallLine c : lines) {
            if (c.transferring && !c.referSent && c.transferTarget.length() > 0 && c.isConnected()) refer(c, c.transferTarget, "");
        }
        if (engine.customSipMessage != null && engine.customSipMessage.length() > 0) {
            String raw = engine.customSipMessage;
            engine.customSipMessage = "";
            send(serverHost(), serverPort(), raw.replace("\r\n", "\n").replace("\n", "\r\n"));
        }
        if (state == 2 && engine.keepAliveIval > 0 && now - lastSendTime > engine.keepAliveIval) keepAlive();
    }

    final void timeout(Transaction t) {
        if (t.method.equals("REGISTER")) {
            engine.registering = false;
            state = 3;
            engine.registered = false;
            report(-1, "Register Failed (408 Request Timeout)");
        } else if (t.method.equals("INVITE") && t.line != null && t.line.state < 12) {
            t.line.discReason = "408 Request Timeout";
            setState(t.line, 17, "Call Failed (408 Request Timeout)");
        }
    }

    // ---------------------------------------------------------------- receiving

    /** A packet from the signalling socket. */
    public final synchronized void onPacket(String host, int port, byte[] buf, int len, int localPort) {
        lastActivityTime = PhoneCore.now();
        try {
            String text = new String(buf, 0, len, "UTF-8");
            if (text.trim().length() <= 0) return;     // keep-alive answer
            SipMessage m = new SipMessage(this);
            if (engine.srtpState < 2) engine.srtpState = engine.mediaEncryption > 0 ? 1 : 0;     // SipMessage reads a=crypto from 1 on
            if (!m.parse(text, host)) return;
            engine.log(6, "EVENT,sip received from " + host + ":" + port + "\r\n" + text);
            if (m.methodCode >= 100) onResponse(m);
            else onRequest(m, host, port);
        } catch (Throwable t) {
            engine.logError(2, "sip onPacket", t);
        }
    }

    final void onResponse(SipMessage m) {
        engine.responseMessage = m.rawMessage;
        Transaction t = find(m.callId, cseq(m), cseqMethod(m));
        if (t == null) return;
        if (m.methodCode < 200) {
            t.tries = 99;       // provisional answer: no more retransmissions
            t.deadline = PhoneCore.now() + 180000;
            if (t.method.equals("INVITE")) onInviteResponse(t, m);
            return;
        }
        pendingTransactions.remove(t);
        // a challenge is answered by the request again with credentials; an INVITE's is, once it is acknowledged
        if (!t.method.equals("INVITE") && (m.methodCode == 401 || m.methodCode == 407) && authenticate(t, m)) return;
        if (t.method.equals("REGISTER")) {
            onRegisterResponse(t, m);
        } else if (t.method.equals("INVITE")) {
            onInviteResponse(t, m);
        } else if (t.method.equals("OPTIONS")) {
            engine.sendEvent("OPTIONS," + m.methodCode + "," + m.allowMethods);
        } else if (t.method.equals("MESSAGE") && m.methodCode >= 300) {
            engine.sendEvent("CHATREPORT,-1," + t.target + ",2," + m.methodCode + " " + m.authLine);
        } else if (t.method.equals("REFER") && t.line != null && m.methodCode >= 300) {
            t.line.referSent = false;
            t.line.transferring = false;
            report(t.line.lineNumber, "Transfer failed," + m.methodCode);
        }
    }

    final void onRequest(SipMessage m, String host, int port) {
        engine.requestMessage = m.rawMessage;
        String method = m.startLine.substring(0, m.startLine.indexOf(' ')).toUpperCase();
        CallLine c = findLineByCallId(m.callId, false);
        if (c != null) {
            c.lastReceived.text = m.rawMessage;
            c.requestMessage = m.rawMessage;
            c.replyHost = host;
            c.replyPort = port;
        }
        if (method.equals("ACK")) {
            if (c != null && c.state == 10) setState(c, 13, "Speaking");
            return;
        }
        if (method.equals("INVITE")) {
            if (c != null && param(m.toHeader, "tag").length() > 0) {
                reInvite(c, m, host, port);
            } else if (c == null) {
                incoming(m, host, port);
            }
            return;
        }
        if (method.equals("CANCEL")) {
            respond(m, host, port, c != null ? 200 : 481, c != null ? "OK" : "Call/Transaction Does Not Exist", "", "", "", "");
            if (c != null && c.state == 9) {
                respond(c.incomingInvite, c.replyHost, c.replyPort, 487, "Request Terminated", c.localTag, "", "", "");
                c.discReason = "cancelled by the caller";
                setState(c, 16, "Call Finished");
            }
            return;
        }
        if (method.equals("BYE")) {
            respond(m, host, port, c != null ? 200 : 481, c != null ? "OK" : "Call/Transaction Does Not Exist", "", "", "", "");
            if (c != null && c.state < 16) {
                c.discReason = m.reasonHeader.length() > 0 ? m.reasonHeader : "remote hangup";
                setState(c, 16, "Call Finished");
            }
            return;
        }
        String from = m.usernameFromUri(m.fromHeader);
        if (method.equals("MESSAGE")) {
            respond(m, host, port, 200, "OK", tag(), "", "", "");
            lastChatPeer = from;
            if (m.contentType.toLowerCase().indexOf("iscomposing") >= 0) engine.sendEvent("CHATCOMPOSING," + from);
            else engine.sendEvent("CHAT," + from + "," + m.body);
            return;
        }
        if (method.equals("OPTIONS")) {
            respond(m, host, port, 200, "OK", tag(), "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, MESSAGE, REFER, NOTIFY, SUBSCRIBE, INFO\r\nAccept: application/sdp, text/plain, application/pidf+xml, application/dialog-info+xml\r\n", "", "");
            return;
        }
        if (method.equals("INFO")) {
            respond(m, host, port, 200, "OK", "", "", "", "");
            String signal = header(m.body.replace("=", ":"), "Signal");
            if (c != null && signal.length() > 0) engine.sendEvent("DTMF," + c.lineNumber + "," + signal);
            return;
        }
        if (method.equals("NOTIFY")) {
            respond(m, host, port, 200, "OK", "", "", "", "");
            onNotify(m, c, from);
            return;
        }
        if (method.equals("SUBSCRIBE")) {
            onSubscribe(m, host, port);
            return;
        }
        if (method.equals("REFER") && c != null) {
            respond(m, host, port, 202, "Accepted", "", "", "", "");
            c.referEventCallId = m.callId;
            notifyRefer(c, "SIP/2.0 100 Trying", false);
            // an attended transfer names the call we replace: ?Replaces=call-id;to-tag=..;from-tag=.. (RFC 3891)
            String referTo = header(m.rawMessage, "Refer-To");
            int q = referTo.toLowerCase().indexOf("?replaces=");
            String replaces = "";
            if (q > 0) {
                replaces = referTo.substring(q + 10);
                if (replaces.indexOf('>') >= 0) replaces = replaces.substring(0, replaces.indexOf('>'));
                try {
                    replaces = "Replaces: " + java.net.URLDecoder.decode(replaces, "UTF-8") + "\r\n";
                } catch (Throwable t) {
                    replaces = "";
                }
            }
            CallLine n = call(0, m.referTo.length() > 0 ? m.referTo : referTo, replaces);
            if (n != null) n.referredBy = c;
            return;
        }
        respond(m, host, port, c == null && param(m.toHeader, "tag").length() > 0 ? 481 : 501, "Not Implemented", "", "", "", "");
    }

    /** True when the caller's user, or its whole address, is on the blacklist. */
    static boolean blacklisted(String blacklist, String user, String address) {
        if (blacklist == null || blacklist.trim().length() <= 0 || user.length() <= 0) return false;
        String list = ("," + blacklist.replace(" ", "") + ",").toLowerCase();
        return list.indexOf("," + user.toLowerCase() + ",") >= 0 || list.indexOf("," + address.toLowerCase() + ",") >= 0;
    }

    final void incoming(SipMessage m, String host, int port) {
        String user = m.usernameFromUri(m.fromHeader);
        String address = m.addressFromUri(m.fromHeader);
        if (blacklisted(engine.blacklist, user, address)) {
            engine.log(2, "EVENT,blacklisted caller rejected: " + address);
            respond(m, host, port, 403, "Forbidden", tag(), "", "", "");
            return;
        }
        CallLine c = freeLine(0);
        c.incoming = true;
        c.incomingInvite = m;
        c.callId = m.callId;
        c.address = user;
        c.displayName = m.displayNameFromUri(m.fromHeader);
        c.localTag = tag();
        c.remoteTag = param(m.fromHeader, "tag");
        c.localUri = withoutTag(m.toHeader);
        c.remoteUri = withoutTag(m.fromHeader);
        c.remoteTarget = m.contactUri.length() > 0 ? m.contactUri : "sip:" + address;
        c.routeSet = routeSet(m, false);
        c.localCseq = (int) (PhoneCore.now() / 1000 % 100000);
        c.replyHost = host;
        c.replyPort = port;
        c.startTime = PhoneCore.now();
        c.lastReceived.text = m.rawMessage;
        readSdp(c, m);
        calls.add(c);
        respond(m, host, port, 180, "Ringing", c.localTag, "", "", "");
        setState(c, 9, "Incoming...");
        CallLine replaced = m.replacesCallId.length() > 0 ? findLineByCallId(m.replacesCallId, true) : null;
        if (replaced != null && replaced != c && replaced.isConnected()) {
            accept(c);                  // the transferred call takes the place of the consultation call
            hangup(replaced, "");
        }
    }

    final void reInvite(CallLine c, SipMessage m, String host, int port) {
        readSdp(c, m);
        if (m.contactUri.length() > 0) c.remoteTarget = m.contactUri;
        boolean held = m.sendOnly;
        c.localSdp = sdp(c, held ? "recvonly" : (c.state == 12 ? "sendonly" : "sendrecv"));
        c.incomingInvite = m;
        respond(m, host, port, 200, "OK", c.localTag, "", "application/sdp", c.localSdp);
        if (c.state == 13 && held) {
            c.holdState = 3;
            setState(c, 14, "Held");
        } else if (c.state == 14 && !held) {
            c.holdState = 0;
            setState(c, 13, "Speaking");
        }
    }

    final void onNotify(SipMessage m, CallLine c, String from) {
        String event = m.eventHeader.toLowerCase();
        String body = m.body;
        if (event.startsWith("refer") && c != null) {
            if (body.indexOf("SIP/2.0 2") >= 0 && c.isActive()) {
                c.transferring = false;
                hangup(c, "");
            }
        } else if (event.startsWith("presence")) {
            String status = between(body, "<note>", "</note>");
            if (status.length() <= 0) status = between(body, "<basic>", "</basic>").equalsIgnoreCase("open") ? "Online" : "Offline";
            Contact k = engine.findContact(from);
            if (k != null) k.presence = status;
            engine.sendEvent("PRESENCE," + from + "," + status);
        } else if (event.startsWith("dialog")) {
            String st = between(body, "<state>", "</state>");
            engine.sendEvent("BLF," + from + "," + (st.length() > 0 ? st : "terminated"));
        }
    }

    static String between(String s, String a, String b) {
        int p = s.indexOf(a);
        if (p < 0) return "";
        int e = s.indexOf(b, p + a.length());
        return e < 0 ? "" : s.substring(p + a.length(), e).trim();
    }

    /** Someone watches our presence or dialog state: 200, then a NOTIFY with the state now. */
    final void onSubscribe(SipMessage m, String host, int port) {
        String event = m.eventHeader.toLowerCase();
        if (!event.startsWith("presence") && !event.startsWith("dialog")) {
            respond(m, host, port, 489, "Bad Event", tag(), "", "", "");
            return;
        }
        event = event.startsWith("presence") ? "presence" : "dialog";
        String[] w = null;
        for (String[] x : watchers) if (x[1].equals(m.callId)) w = x;
        if (w == null) {
            w = new String[] {event, m.callId, m.fromHeader, tag(), m.contactUri.length() > 0 ? m.contactUri : "sip:" + m.addressFromUri(m.fromHeader), routeSet(m, false), "1"};
            watchers.add(w);
        }
        int expires = m.expires >= 0 ? m.expires : 3600;
        respond(m, host, port, 200, "OK", w[3], "Expires: " + expires + "\r\n", "", "");
        notifyWatcher(w, expires > 0 ? "active;expires=" + expires : "terminated");
        if (expires == 0) watchers.remove(w);
    }

    final void notifyWatchers(String event) {
        for (String[] w : watchers) if (w[0].equals(event)) notifyWatcher(w, "active");
    }

    final void notifyWatcher(String[] w, String subState) {
        String entity = "sip:" + user() + "@" + domain();
        String body, type;
        if (w[0].equals("presence")) {
            String status = engine.presenceStatus == null || engine.presenceStatus.length() <= 0 ? "Online" : engine.presenceStatus;
            boolean open = !status.equalsIgnoreCase("offline") && !status.equalsIgnoreCase("invisible");
            type = "application/pidf+xml";
            body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + entity + "\"><tuple id=\"t1\"><status><basic>"
                    + (open ? "open" : "closed") + "</basic></status><note>" + status + "</note></tuple></presence>";
        } else {
            CallLine c = findLine(0, false, 0L, false);
            String st = c == null ? "terminated" : c.isConnected() ? "confirmed" : "early";
            type = "application/dialog-info+xml";
            body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\"" + w[6] + "\" state=\"full\" entity=\"" + entity + "\">"
                    + (c == null ? "" : "<dialog id=\"" + c.lineNumber + "\"><state>" + st + "</state></dialog>") + "</dialog-info>";
        }
        int cseq = Integer.parseInt(w[6]);
        w[6] = Integer.toString(cseq + 1);
        begin("NOTIFY", w[4], localUri() + ";tag=" + w[3], w[2], w[1], cseq, w[5] + "Event: " + w[0] + "\r\nSubscription-State: " + subState + "\r\n", type, body, null);
    }

    /** Tells the referrer how the call it asked for went (RFC 3515 NOTIFY with a sipfrag). */
    final void notifyRefer(CallLine c, String frag, boolean last) {
        if (!c.isActive()) return;
        inDialog(c, "NOTIFY", "Event: refer\r\nSubscription-State: " + (last ? "terminated;reason=noresource" : "active;expires=60") + "\r\n", "message/sipfrag;version=2.0", frag + "\r\n");
    }
}
