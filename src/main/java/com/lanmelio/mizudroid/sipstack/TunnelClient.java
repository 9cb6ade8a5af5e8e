package com.lanmelio.mizudroid.sipstack;

/**
 * Client side of the tunnel: signalling (channel 15) and media packets are queued to a
 * SockSenderThread, which sends them to the tunnel server over one UDP channel (mode 6, so that
 * what the server sends back arrives through onServerPacket and is handed to the SIP stack;
 * media comes back through onMediaPacket to the call line).
 * CallSession.start joins it as the engine's tunnel when the transport setting asks for one
 * (tunnelMode) and a tunnel server address is set; while the server has not answered
 * (tunnelState 0) and requests go unanswered, CallSession drops it and the stack's own UDP path is used.
 */
public final class TunnelClient {

    public PhoneCore stack = null;
    String remoteHost = "";
    int remotePort = 0;
    UdpChannel channel = null;
    SockSenderThread sender = null;

    public TunnelClient(PhoneCore stack, String host, int port) {
        this.stack = stack;
        this.remoteHost = host == null ? "" : host.trim();
        this.remotePort = port;
    }

    public final String getRemoteHost() {
        return remoteHost;
    }

    public final int getRemotePort() {
        return remotePort;
    }

    /** Queues a packet for the tunnel server; false when there is no server to send to. */
    public final synchronized boolean send(int ch, byte[] buf, int len) {
        if (remoteHost.length() <= 0 || remotePort <= 0 || len <= 0) return false;
        if (sender == null) {
            sender = new SockSenderThread(this);
            sender.start();
        }
        return sender.enqueue(new AudioPacket(this, ch, buf, len));
    }

    /** Sends one queued packet; only the SockSenderThread calls it, so the packets being queued by send do not wait on the network. */
    public final boolean sendWithFlags(String host, int port, byte[] buf, int len, int ch) {
        if (channel == null) {
            channel = new UdpChannel(stack);
            channel.mode = 6;      // the tunnel server's packets come back to onServerPacket
            channel.bindport(0);
        }
        return channel.sendudp(host, port, buf, len, null);
    }

    public final void onServerPacket(String host, int port, byte[] buf, int len, int localPort, Object from) {
        stack.tunnelState = 1;     // the tunnel server answers
        if (stack.sipStack != null) stack.sipStack.onPacket(host, port, buf, len, localPort);
    }

    /** Media from the tunnel: kind 1 audio RTP, 2 video RTP, others RTCP (dropped). */
    public final void onMediaPacket(Object from, byte[] buf, int len, Object dest, int kind) {
        if (stack.sipStack == null || (kind != 1 && kind != 2)) return;
        CallLine c = stack.sipStack.findLine(0, false, 0L, true);
        if (c == null) return;
        if (kind == 1) c.onRtp(remoteHost, remotePort, buf, len);
        else c.onVideoRtp(remoteHost, remotePort, buf, len);
    }

    public final void stop() {
        if (sender != null) sender.requestStop();
        if (channel != null) channel.shutdown();
    }
}
