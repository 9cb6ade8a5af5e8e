package com.lanmelio.mizudroid.sipstack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Client side of the tunnel: signalling (channel 15) and media packets are sent to the tunnel
 * server over one UDP socket; what the server sends back
 * arrives through onServerPacket / onMediaPacket and is handed to the SIP stack or the call line.
 * With no tunnel server known, send() refuses and the stack's own UDP path is used.
 */
public final class TunnelClient {

    public PhoneCore stack = null;
    String remoteHost = "";
    int remotePort = 0;
    DatagramSocket channel = null;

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
    public final boolean send(int ch, byte[] buf, int len) {
        if (remoteHost.length() <= 0 || remotePort <= 0 || len <= 0) return false;
        return sendWithFlags(remoteHost, remotePort, buf, len, ch);
    }

    /** Sends one packet to the tunnel server (also called by the SockSenderThread). */
    public final synchronized boolean sendWithFlags(String host, int port, byte[] buf, int len, int ch) {
        try {
            if (channel == null) channel = new DatagramSocket();
            channel.send(new DatagramPacket(buf, len, InetAddress.getByName(host), port));
            return true;
        } catch (Throwable t) {
            stack.log(3, "EVENT,tunnel send failed: " + t);
            return false;
        }
    }

    public final void onServerPacket(String host, int port, byte[] buf, int len, int localPort, Object from) {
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
        if (channel != null) channel.close();
    }
}
