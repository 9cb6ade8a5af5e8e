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

/** The local control API, driven by a client on loopback with the stack started as SipStackApi starts it. */
@RunWith(RobolectricTestRunner.class)
public class WpApiServerTest {
    private SipStackApi stack;
    private DatagramSocket client;

    @After
    public void stop() {
        if (client != null) client.close();
        if (stack != null) stack.stopStack(true);
        PhoneCore.wpApiUdpListenPort = PhoneCore.wpApiListenPort = 0;
        PhoneCore.connectPortA = PhoneCore.connectPortB = PhoneCore.connectPortC = 0;
        PhoneCore.platformDesktop = false;
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** The stack as SipStackApi makes it, with the given level on the API's start gate (the licence stays at 0). */
    private SipApi stack(int accessLevel) {
        stack = new SipStackApi(RuntimeEnvironment.getApplication(), null);
        stack.core = new SipApi(RuntimeEnvironment.getApplication(), stack);
        stack.core.engine = new PhoneCore(RuntimeEnvironment.getApplication(), stack);
        stack.core.engine.attach(stack.core);
        stack.core.engine.accessLevel = accessLevel;
        return stack.core;
    }

    /** Starts the stack beneath the API's start gate, the API listening where the settings say (udp or tcp port, 0 for none). */
    private SipApi start(int udpPort, int tcpPort) throws InterruptedException {
        PhoneCore.wpApiUdpListenPort = udpPort;
        PhoneCore.wpApiListenPort = tcpPort;
        SipApi core = stack(21);
        assertTrue(stack.startStack());
        long end = System.currentTimeMillis() + 20000;
        while ((core.wpServer == null || core.wpServer.transport <= 0) && System.currentTimeMillis() < end) Thread.sleep(20);
        return core;
    }

    // the licence: started as the app starts it (level 0), startApi refuses the API and no API server listens
    @Test
    public void licenceRefusesTheApiServer() throws Exception {
        int port = freePort();
        PhoneCore.wpApiListenPort = port;
        SipApi core = stack(0);
        assertTrue(stack.startStack());
        Thread.sleep(500);
        assertTrue(logged(core, "ERROR,api not allowed"));
        assertEquals(null, core.wpServer);
        try (Socket s = new Socket("127.0.0.1", port)) {
            throw new AssertionError("API server listens");
        } catch (java.net.ConnectException expected) {
        }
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

    // over UDP: answers come back to the sender; the licence refuses the call API_Call queues; unknown commands get the error
    @Test
    public void udpCommandsAreAnswered() throws Exception {
        int port = freePort();
        SipApi core = start(port, 0);
        client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        client.setSoTimeout(20000);
        assertTrue(udpAsk(port, "API_GetVersion", "APIREQUEST:API_GetVersion").startsWith("APIREQUEST:API_GetVersionRPARAM1:RPARAM2:APIRESULT:"));
        core.engine.logLevel = 5;
        String call = udpAsk(port, "API_Call,line=1,peer=1234", "APIREQUEST:API_Call");
        assertTrue(call, call.endsWith("APIRESULT:true"));      // queued past the API's level gate; the key gate refuses placing it
        long end = System.currentTimeMillis() + 10000;
        while (!logged(core, "ERROR, enter your key first") && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(logged(core, "ERROR, enter your key first"));
        String cred = udpAsk(port, "API_SetCredentials,server=127.0.0.1,username=alice,password=alicepw", "APIREQUEST:API_SetCredentials");
        assertTrue(cred, cred.endsWith("APIRESULT:false") && logged(core, "ERROR,api not allowed") && core.pendingUsername.length() == 0);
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
        assertEquals("APIREQUEST:API_CallRPARAM1:2RPARAM2:APIRESULT:true", udpAsk(port, "API_Call,2,555", "APIREQUEST:API_Call"));
        assertTrue(logged(core, "EVENT,apicall API_Call 2,555"));
        udpAsk(port, "API_Call,peer='666',line=3", "APIREQUEST:API_Call");
        assertTrue(logged(core, "EVENT,apicall API_Call 3,666"));
        String framed = udpAsk(port, "BOFCOMMANDBOFLINEAPI_CallEOFLINEBOFLINEline=4EOFLINEBOFLINEpeer=\"777\"EOFLINEEOFCOMMAND", "APIREQUEST:API_Call");
        assertEquals("APIREQUEST:API_CallRPARAM1:4RPARAM2:\"777\"APIRESULT:true", framed);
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

    // over TCP with HTTP framing: a GET with the command in the query gets an HTTP answer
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
        // asked in JSON, the answer is a JSON object
        try (Socket s = connect(port)) {
            s.getOutputStream().write("POST /?function=API_GetVersion HTTP/1.1\r\nContent-Type: application/json\r\nContent-Length: 7\r\n\r\n{\"a\":1}".getBytes("ISO-8859-1"));
            String answer = read(s.getInputStream(), "}\r\n");
            org.json.JSONObject json = new org.json.JSONObject(answer.substring(answer.indexOf("\r\n\r\n") + 4));
            assertEquals("API_GetVersion", json.getString("frequest"));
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

    private static Socket webSocket(int port) throws Exception {
        Socket s = connect(port);
        s.getOutputStream().write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes("ISO-8859-1"));
        String hs = read(s.getInputStream(), "\r\n\r\n");
        assertTrue(hs, hs.startsWith("HTTP/1.1 101 ") && hs.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
        return s;
    }

    /** The payload of the next text frame from the server that starts with start (frames before it are passed). */
    private static String frame(InputStream in, String start) throws Exception {
        while (true) {
            assertEquals(0x81, in.read());
            int len = in.read();
            if (len == 126) len = (in.read() << 8) | in.read();
            byte[] payload = new byte[len];
            for (int i = 0; i < len; i++) payload[i] = (byte) in.read();
            String text = new String(payload, "ISO-8859-1");
            if (text.startsWith(start)) return text;
        }
    }

    // over a WebSocket: a masked text frame with a command, the framed answer
    @Test
    public void webSocketCommandIsAnsweredInAFrame() throws Exception {
        int port = freePort();
        start(0, port);
        try (Socket s = webSocket(port)) {
            byte[] cmd = "API_GetVersion\r\n".getBytes("ISO-8859-1");
            byte[] mask = {1, 2, 3, 4};
            byte[] frame = new byte[6 + cmd.length];
            frame[0] = (byte) 0x81;
            frame[1] = (byte) (0x80 | cmd.length);
            System.arraycopy(mask, 0, frame, 2, 4);
            for (int i = 0; i < cmd.length; i++) frame[6 + i] = (byte) (cmd[i] ^ mask[i & 3]);
            s.getOutputStream().write(frame);
            assertEquals("APIREQUEST:API_GetVersionRPARAM1:RPARAM2:APIRESULT:2.6", frame(s.getInputStream(), "APIREQUEST:"));
        }
    }

    // events: the stack registers at kamailio (the line table given SipApi's register command beneath
    // the licence) and the registration state reaches a WebSocket client in a frame of its own
    @Test
    public void registrationEventIsPushedToAWebSocketClient() throws Exception {
        Kamailio.start();
        CallSession line = null;
        try {
            int port = freePort();
            SipApi core = start(0, port);
            try (Socket s = webSocket(port)) {
                core.server = "127.0.0.1:" + Kamailio.PORT;
                core.username = core.lineId = core.realm = core.calleeId = "alice";
                core.password2 = core.authName = "alicepw";
                core.domain = core.apiUrl = core.contactHost = "127.0.0.1";
                core.port = core.authAlgorithm = Kamailio.PORT;
                line = core.callManager = core.engine.sipStack = new CallSession(core);
                line.start();
                line.command(5, null, 1, "", "");
                assertEquals("WPNOTIFICATION,STATUS,-1,Registered,NEOL\r\n", frame(s.getInputStream(), "WPNOTIFICATION,STATUS,-1,Registered"));
            }
        } finally {
            if (line != null) {
                line.engine.registerInterval = 0;
                line.stop();
            }
            Kamailio.stop();
        }
    }

    // the platform's ports (WebPhoneMainThread picks them from the "platform" setting): on a desktop the
    // API listens on UDP 18422 and pushes its events to 18421 before a client has spoken
    @Test
    public void desktopPlatformPortsCarryPushedEvents() throws Exception {
        client = new DatagramSocket(18421, InetAddress.getByName("127.0.0.1"));
        client.setSoTimeout(20000);
        SipApi core = stack(21);
        core.engine.saveSetting("platform", "desktop");
        assertTrue(stack.startStack());
        DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
        do client.receive(p); while (!new String(p.getData(), 0, p.getLength(), "ISO-8859-1").equals("WPNOTIFICATION,START,api,NEOL\r\n"));
        assertEquals(18422, PhoneCore.udpApiPort);
        assertTrue(udpAsk(18422, "API_GetVersion", "APIREQUEST:").startsWith("APIREQUEST:API_GetVersion"));
    }
}
