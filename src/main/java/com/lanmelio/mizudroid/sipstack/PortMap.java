/*
 * Tracks one remote client's session: its address, agent string, traffic counters, timing stamps
 * and up to six UdpChannel handles. Callers stamp lastReceive, lastSend, lastAck and lastPing.
 * isActive compares those stamps against the PhoneCore clock to decide liveness, and hasRecentSend
 * narrows that check further. destroy marks the record dead and shuts down the channels it holds,
 * after which isActive reports false.
 */
package com.lanmelio.mizudroid.sipstack;

public final class PortMap {
    public String userAgent = "";
    public int sessionType = 0;
    UdpChannel rtpReceiver = null;
    UdpChannel rtpSender = null;
    UdpChannel rtcpReceiver = null;
    UdpChannel rtcpSender = null;
    UdpChannel keepAlive = null;
    UdpChannel timeoutChecker = null;
    public String remoteHost = "";
    public int remotePort = 0;
    public int lastSeq = 0;
    public int lostCount = 0;
    public int errorCount = 0;
    long lastPacket = 0;
    long lastSendTime = 0;
    long lastRecvTime = 0;
    public long startTime = 0;
    public long lastPing = 0;
    public long lastReceive = 0;
    public long lastAck = 0;
    public long lastSend = 0;
    public long createdAt = 0;
    PhoneCore stack = null;
    long timeoutMs = 130000;
    boolean closed = false;
    boolean destroyed = false;
    CallLine socket = null;
    public long bytesIn = 0;
    public long bytesOut = 0;

    public PortMap(PhoneCore stack)
    {
        createdAt = PhoneCore.now();
        this.stack = stack;
        // Raises the 130 s default to idleTimeout plus 10 s when that is larger; for example,
        // idleTimeout 180000 gives 190000.
        if( (this.stack.idleTimeout+10000) > timeoutMs) timeoutMs = (this.stack.idleTimeout + 10000);
    }

    final String describe()
    {
        // The age is whole seconds since startTime, truncated by integer division.
        return "client: " + remoteHost + ":" + PhoneCore.format(remotePort) + " " + userAgent + " " + PhoneCore.format((PhoneCore.now() - startTime) / 1000L);
    }

    final boolean isActive()
    {
        // Nothing received yet means inactive, whatever the send or ping stamps say.
        if(lastReceive == 0) return false;
        if(destroyed) return false;
        // With no ack since the latest receive, any receive or send in the last 120 s, or a ping
        // in the last 60 s, keeps it active; a zero stamp means never set and is skipped.
        if(lastAck == 0 || lastAck < lastReceive)
        {
            if((PhoneCore.now() - lastReceive) < 120000) return true;

            if(lastSend!=0 && (PhoneCore.now() - lastSend) < 120000) return true;

            if(lastPing!=0 && (PhoneCore.now() - lastPing) < 60000) return true;

            return false;
        }
        // acknowledged: active only while a newer send is recent
        if((lastSend!=0 && lastSend > lastAck) && (PhoneCore.now() - lastSend) < 5000) return true;
        return false;
    }

    final boolean hasRecentSend()
    {
        // Needs an RTP receiver channel, overall liveness and a send within the last 5 s.
        if(rtpReceiver==null) return false;
        if(!this.isActive()) return false;
        if(lastSend==0) return false;
        return (PhoneCore.now()-lastSend)<5000;
    }

    final void destroy()
    {
        try
        {
            // Set before any shutdown, so isActive turns false even if a shutdown below throws.
            destroyed = true;
            if(rtpReceiver != null) rtpReceiver.shutdown();
            if(rtpSender != null) rtpSender.shutdown();
            if(rtcpReceiver != null) rtcpReceiver.shutdown();
            if(rtcpSender != null) rtcpSender.shutdown();
            if(keepAlive != null) keepAlive.shutdown();
            if(timeoutChecker != null) timeoutChecker.shutdown();
            rtpReceiver = null;
            rtpSender = null;
            rtcpReceiver = null;
            rtcpSender = null;
            keepAlive = null;
            timeoutChecker = null;
        }
        catch(Throwable t)
        {
            stack.logError(3, "portmap.Destroy", t);
        }
    }

}
