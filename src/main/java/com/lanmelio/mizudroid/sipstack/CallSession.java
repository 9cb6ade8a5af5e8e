package com.lanmelio.mizudroid.sipstack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SIP stack's line table and transactions. Also called LineTable and CallManager by the code.
 *
 * Commands (first argument of command and its other names sendCommand, postCommand, sendAction,
 * handleCommand, sendEvent, sendRequest, sendCallAction, request):
 * 0 call, 1 chat MESSAGE, 2 accept, 3 reject, 4 hang up, 5 register, 6 DTMF, 7 mute, 9 hold toggle,
 * 10/11/12/13 accept/reject/hang up/mute on every line (-2), 14 OPTIONS, 15 NAT keep-alive,
 * 16 unregister, 17 hold, 18 refresh registration, 19 conference on, 20 forward, 21 voicemail check,
 * 24/25 ignore, 26 complete transfer, 27 presence SUBSCRIBE, 29 SUBSCRIBE one new user,
 * 30 own presence status, 31 event, 32 chat composing notice, 33 conference off,
 * 34 register through the push gateway, 35 BLF SUBSCRIBE, 38 unsubscribe all.
 */
public final class CallSession {

    public List<CallLine> lines = new CopyOnWriteArrayList<CallLine>();
    public List<CallLine> calls = new CopyOnWriteArrayList<CallLine>();
    public List<Object> pendingTransactions = new CopyOnWriteArrayList<Object>();

    public int state = 0;           // 0 idle, 1 registering, 2 registered, 3 failed
    public int transportType = 0;   // 0 UDP, 1 TCP, 2 TLS
    public String holdState = "0";
    public long lastActivityTime = 0;
    public boolean unregisterDone = false;
    public boolean terminated = false;
    public boolean stopping = false;
    public boolean stopped = false;
    public boolean gatewayFlag = false;
    public boolean resetPending = false;
    int selectedLine = 1;

    Object api = null;

    public CallSession(Object api) {
        this.api = api;
    }

    public final void start() {
        stopped = false;
        stopping = false;
    }

    public final void stop() {
        stopping = true;
        closeLines();
        stopped = true;
        terminated = true;
    }

    public final void reinit(boolean full) {
        removeEndpoints(full);
    }

    /** Drops the lines that hold no call. */
    public final void removeEndpoints(boolean all) {
        for (CallLine c : lines) {
            if (all || !c.isActive()) lines.remove(c);
        }
    }

    public final void closeLines() {
        for (CallLine c : lines) {
            if (c.isActive()) endLine(c, true, true, "");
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

    public final CallLine getEndpoint(int lineNumber, boolean create) {
        return getLine(lineNumber, create);
    }

    public final CallLine currentEndpoint() {
        return getLine(selectedLine, false);
    }

    public final CallLine getLeg(int lineNumber, boolean anyActive) {
        CallLine c = getLine(lineNumber, false);
        if ((c == null || !c.isActive()) && anyActive) c = findLine(0, false, 0L, false);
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
            if (c.callId.equals(ref) || (c.address.length() > 0 && (c.address.equals(ref) || c.address.startsWith(ref + "@")))) return c;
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
        if (c == null) return state == 2 ? "Registered" : "";
        return statusText(c.state);
    }

    static String statusText(int state) {
        switch (state) {
            case 0: return "";
            case 1: return "Registering...";
            case 2: return "Registered";
            case 7: return "Calling...";
            case 8: return "Ringing...";
            case 9: return "Incoming...";
            case 10: return "Connecting...";
            case 12: return "Speaking";
            case 13: return "On hold";
            case 14: return "Held";
            case 15: return "Hangup";
            case 16: return "Call Finished";
            case 17: return "Call Failed";
            default: return "";
        }
    }

    public final int getLocalPort() {
        return 0;
    }

    // ---------------------------------------------------------------- commands

    public final boolean command(int cmd, Object arg, int lineNumber, String p1, String p2) {
        return commandEx(cmd, arg, lineNumber, p1, p2, false);
    }

    public final boolean commandEx(int cmd, Object arg, int lineNumber, String p1, String p2, boolean flag) {
        lastActivityTime = System.currentTimeMillis();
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

    /** Ends the call on a line. */
    final void endLine(CallLine c, boolean sendBye, boolean force, String reason) {
        c.discReason = reason;
        c.state = 16;
        c.endTime = System.currentTimeMillis();
        calls.remove(c);
    }

    /** A packet from the signalling socket. */
    public final void onPacket(String host, int port, byte[] buf, int len, int localPort) {
        lastActivityTime = System.currentTimeMillis();
    }
}
