package com.lanmelio.mizudroid.sipstack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The NAT check started after the stack starts: a STUN binding request (RFC 5389) to the
 * configured STUN server; the mapped address it answers is this device's public address.
 */
public final class NatCheckThread extends Thread {

    PhoneCore engine = null;

    public NatCheckThread(PhoneCore engine) {
        this.engine = engine;
        setName("natcheck");
        setDaemon(true);
    }

    @Override
    public final void run() {
        String server = PhoneCore.stunServer == null ? "" : PhoneCore.stunServer.trim();
        if (server.length() <= 0) return;
        int port = 3478;
        if (server.indexOf(':') > 0) {
            port = PhoneCore.toIntOrDefault(server.substring(server.indexOf(':') + 1), port);
            server = server.substring(0, server.indexOf(':'));
        }
        DatagramSocket s = null;
        try {
            s = new DatagramSocket();
            s.setSoTimeout(1500);
            byte[] q = new byte[20];
            q[1] = 1;                                           // Binding Request, no attributes
            q[4] = 0x21; q[5] = 0x12; q[6] = (byte) 0xA4; q[7] = 0x42;   // magic cookie
            for (int i = 8; i < 20; i++) q[i] = (byte) (Math.random() * 256);
            byte[] r = new byte[600];
            DatagramPacket answer = new DatagramPacket(r, r.length);
            for (int tries = 0; tries < 3; tries++) {
                try {
                    s.send(new DatagramPacket(q, q.length, InetAddress.getByName(server), port));
                    s.receive(answer);
                    String mapped = mappedAddress(r, answer.getLength());
                    if (mapped.length() > 0) {
                        engine.stunIp = mapped.substring(0, mapped.indexOf(':'));
                        engine.stunPort = Integer.parseInt(mapped.substring(mapped.indexOf(':') + 1));
                        engine.stunResult = mapped;
                        engine.log(3, "EVENT,natcheck public address is " + mapped);
                        return;
                    }
                } catch (java.net.SocketTimeoutException e) {
                }
            }
            engine.log(3, "EVENT,natcheck: no answer from " + server);
        } catch (Throwable t) {
            engine.logError(3, "natcheck", t);
        } finally {
            if (s != null) s.close();
        }
    }

    /** "ip:port" of the (XOR-)MAPPED-ADDRESS attribute of a Binding Success Response, or "". */
    static String mappedAddress(byte[] r, int len) {
        if (len < 20 || r[0] != 1 || r[1] != 1) return "";
        for (int p = 20; p + 12 <= len; ) {
            int type = ((r[p] & 0xff) << 8) | (r[p + 1] & 0xff);
            int alen = ((r[p + 2] & 0xff) << 8) | (r[p + 3] & 0xff);
            if ((type == 0x0020 || type == 0x0001) && r[p + 5] == 1) {
                boolean x = type == 0x0020;
                int port = (((r[p + 6] & 0xff) << 8) | (r[p + 7] & 0xff)) ^ (x ? 0x2112 : 0);
                StringBuilder ip = new StringBuilder();
                for (int i = 0; i < 4; i++) ip.append(i > 0 ? "." : "").append((r[p + 8 + i] ^ (x ? r[4 + i] : 0)) & 0xff);
                return ip + ":" + port;
            }
            p += 4 + ((alen + 3) / 4) * 4;
        }
        return "";
    }
}
