package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S11: the local control API, driven by a client on loopback with the stack started as SipStackApi starts it. */
@RunWith(RobolectricTestRunner.class)
public class WpApiServerTest {
    private SipStackApi stack;
    private DatagramSocket client;

    @After
    public void stop() {
        if (client != null) client.close();
        if (stack != null) stack.stopStack(true);
        PhoneCore.wpApiUdpListenPort = PhoneCore.wpApiListenPort = 0;
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** Starts the stack with the API listening where the settings say (udp or tcp port, 0 for none). */
    private SipApi start(int udpPort, int tcpPort) {
        PhoneCore.wpApiUdpListenPort = udpPort;
        PhoneCore.wpApiListenPort = tcpPort;
        stack = new SipStackApi(RuntimeEnvironment.getApplication(), null);
        assertTrue(stack.startStack());
        return stack.core;
    }

    private String udpAsk(int port, String command, String answerStart) throws Exception {
        byte[] b = command.getBytes("ISO-8859-1");
        client.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), port));
        DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
        while (true) {
            client.receive(p);
            String s = new String(p.getData(), 0, p.getLength(), "ISO-8859-1");
            if (s.startsWith(answerStart)) return s.trim();
        }
    }

    // S11 over UDP: answers come back to the sender; the licence refuses API_Call; unknown commands get the error
    @Test
    public void udpCommandsAreAnswered() throws Exception {
        int port = freePort();
        SipApi core = start(port, 0);
        client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        client.setSoTimeout(20000);
        long end = System.currentTimeMillis() + 20000;
        while (!(core.wpServer.transport == 3) && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(udpAsk(port, "API_GetVersion", "APIREQUEST:API_GetVersion").startsWith("APIREQUEST:API_GetVersionRPARAM1:RPARAM2:APIRESULT:"));
        String call = udpAsk(port, "API_Call,line=1,peer=1234", "APIREQUEST:API_Call");
        assertTrue(call, call.endsWith("APIRESULT:false"));
        String bad = udpAsk(port, "API_NoSuchThing", "ERROR");
        assertTrue(bad, bad.equals("ERROR: no such function API_NoSuchThing"));
    }
}
