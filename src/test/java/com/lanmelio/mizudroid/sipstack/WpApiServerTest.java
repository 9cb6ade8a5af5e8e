package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.io.InputStream;
import java.io.OutputStream;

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
    private SipApi start(int udpPort, int tcpPort) throws InterruptedException {
        PhoneCore.wpApiUdpListenPort = udpPort;
        PhoneCore.wpApiListenPort = tcpPort;
        stack = new SipStackApi(RuntimeEnvironment.getApplication(), null);
        assertTrue(stack.startStack());
        long end = System.currentTimeMillis() + 20000;
        while (stack.core.wpServer.transport <= 0 && System.currentTimeMillis() < end) Thread.sleep(20);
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
        assertTrue(udpAsk(port, "API_GetVersion", "APIREQUEST:API_GetVersion").startsWith("APIREQUEST:API_GetVersionRPARAM1:RPARAM2:APIRESULT:"));
        String call = udpAsk(port, "API_Call,line=1,peer=1234", "APIREQUEST:API_Call");
        assertTrue(call, call.endsWith("APIRESULT:false"));
        String bad = udpAsk(port, "API_NoSuchThing", "ERROR");
        assertTrue(bad, bad.equals("ERROR: no such function API_NoSuchThing"));
    }

    private static boolean logged(SipApi core, String text) {
        synchronized (core.engine.logBuffer) {
            return core.engine.logBuffer.indexOf(text) >= 0;
        }
    }

    // the command parser: positional arguments are read in order after the function name, named ones
    // by name, quotes are dropped; the BOFCOMMAND/BOFLINE form carries the same
    @Test
    public void parserReadsPositionalNamedAndLineFramedArguments() throws Exception {
        int port = freePort();
        SipApi core = start(port, 0);
        core.engine.logLevel = 5;
        client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        client.setSoTimeout(20000);
        assertEquals("APIREQUEST:API_CallRPARAM1:2RPARAM2:APIRESULT:false", udpAsk(port, "API_Call,2,555", "APIREQUEST:API_Call"));
        assertTrue(logged(core, "EVENT,apicall API_Call 2,555"));
        udpAsk(port, "API_Call,peer='666',line=3", "APIREQUEST:API_Call");
        assertTrue(logged(core, "EVENT,apicall API_Call 3,666"));
        String framed = udpAsk(port, "BOFCOMMANDBOFLINEAPI_CallEOFLINEBOFLINEline=4EOFLINEBOFLINEpeer=\"777\"EOFLINEEOFCOMMAND", "APIREQUEST:API_Call");
        assertEquals("APIREQUEST:API_CallRPARAM1:4RPARAM2:\"777\"APIRESULT:false", framed);
        assertTrue(logged(core, "EVENT,apicall API_Call 4,777"));
    }

    private static String read(InputStream in, String until) throws Exception {
        StringBuilder sb = new StringBuilder();
        while (sb.indexOf(until) < 0) {
            int c = in.read();
            if (c < 0) break;
            sb.append((char) c);
        }
        return sb.toString();
    }

    // S11 over TCP with HTTP framing: a GET with the command in the query gets an HTTP answer
    @Test
    public void tcpHttpCommandIsAnswered() throws Exception {
        int port = freePort();
        start(0, port);
        try (Socket s = connect(port)) {
            s.getOutputStream().write("GET /?function=API_Register&server=x&username=y HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes("ISO-8859-1"));
            String answer = read(s.getInputStream(), "APIRESULT:false");
            assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
            assertTrue(answer, answer.endsWith("\r\n\r\nAPIREQUEST:API_RegisterRPARAM1:xRPARAM2:yAPIRESULT:false"));
        }
    }

    private static Socket connect(int port) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                Socket s = new Socket("127.0.0.1", port);
                s.setSoTimeout(20000);
                return s;
            } catch (java.net.ConnectException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(20);
            }
        }
    }

    // S11 over a WebSocket: the handshake, a masked text frame with a command, the framed answer
    @Test
    public void webSocketCommandIsAnsweredInAFrame() throws Exception {
        int port = freePort();
        start(0, port);
        try (Socket s = connect(port)) {
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();
            out.write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes("ISO-8859-1"));
            String hs = read(in, "\r\n\r\n");
            assertTrue(hs, hs.startsWith("HTTP/1.1 101 ") && hs.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
            byte[] cmd = "API_GetVersion\r\n".getBytes("ISO-8859-1");
            byte[] mask = {1, 2, 3, 4};
            byte[] frame = new byte[6 + cmd.length];
            frame[0] = (byte) 0x81;
            frame[1] = (byte) (0x80 | cmd.length);
            System.arraycopy(mask, 0, frame, 2, 4);
            for (int i = 0; i < cmd.length; i++) frame[6 + i] = (byte) (cmd[i] ^ mask[i & 3]);
            out.write(frame);
            assertEquals(0x81, in.read());
            int len = in.read();
            byte[] payload = new byte[len];
            for (int i = 0; i < len; i++) payload[i] = (byte) in.read();
            assertEquals("APIREQUEST:API_GetVersionRPARAM1:RPARAM2:APIRESULT:", new String(payload, "ISO-8859-1"));
        }
    }
}
