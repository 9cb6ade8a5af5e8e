package com.lanmelio.mizudroid.sipstack;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

/** Debian's kamailio on free loopback UDP, TCP and TLS ports with the test config (users alice, bob, carol). */
final class Kamailio {
    static int PORT = 15060, TCP = 15062, TLS = 15061;
    static Process process;

    static void start() throws Exception {
        File dir = Files.createTempDirectory("kamailio").toFile();
        String cfg = new File(Kamailio.class.getResource("/kamailio/kamailio.cfg").toURI()).getPath();
        String bin = new File("/usr/sbin/kamailio").exists() ? "/usr/sbin/kamailio" : "kamailio";
        DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        PORT = free.getLocalPort();
        free.close();
        TCP = freeTcpPort();
        TLS = freeTcpPort();
        process = new ProcessBuilder(bin, "-DD", "-E", "-f", cfg, "-A", "SIPPORT=" + PORT, "-A", "TCPPORT=" + TCP, "-A", "TLSPORT=" + TLS, "-Y", dir.getPath(), "-P", dir.getPath() + "/k.pid", "-m", "32", "-M", "8")
                .redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
        // ready once it answers an OPTIONS
        DatagramSocket s = new DatagramSocket();
        s.setSoTimeout(200);
        byte[] q = ("OPTIONS sip:127.0.0.1:" + PORT + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + s.getLocalPort() + ";branch=z9hG4bKready\r\n"
                + "From: <sip:t@127.0.0.1>;tag=1\r\nTo: <sip:127.0.0.1>\r\nCall-ID: ready\r\nCSeq: 1 OPTIONS\r\nMax-Forwards: 5\r\nContent-Length: 0\r\n\r\n").getBytes();
        for (int i = 0; i < 50; i++) {
            try {
                s.send(new DatagramPacket(q, q.length, InetAddress.getByName("127.0.0.1"), PORT));
                s.receive(new DatagramPacket(new byte[2000], 2000));
                s.close();
                return;
            } catch (java.net.SocketTimeoutException e) {
            }
        }
        s.close();
        throw new IllegalStateException("kamailio did not start");
    }

    static int freeTcpPort() throws Exception {
        java.net.ServerSocket s = new java.net.ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    static void stop() throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
    }
}
