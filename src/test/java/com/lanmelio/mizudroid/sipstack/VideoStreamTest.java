package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The RTSP relay of a call leg's channel (UdpChannel mode 4) and the stream it describes. */
@RunWith(RobolectricTestRunner.class)
public class VideoStreamTest {
    private SipStackApi stack;
    private UdpChannel channel;

    @After
    public void stop() {
        if (channel != null) channel.shutdown();
        if (stack.core.engine.videoServer != null) stack.core.engine.videoServer.stopServer();
        stack.stopStack(true);
    }

    private static String ask(DatagramSocket client, int port, String request) throws Exception {
        byte[] b = request.getBytes();
        client.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
        DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
        client.receive(reply);
        return new String(reply.getData(), 0, reply.getLength());
    }

    // a request over the leg's UDP channel is answered to its sender: DESCRIBE carries the SDP of
    // the one H.263 stream (control streamid=0, as SETUP names it), SETUP the server's port pair
    @Test
    public void rtspOverUdpDescribesTheVideoStream() throws Exception {
        stack = new SipStackApi(RuntimeEnvironment.getApplication(), null);
        assertTrue(stack.startStack());
        PhoneCore engine = stack.core.engine;
        engine.serverPortBase = 6000;
        channel = new UdpChannel(new CallLine(new CallSession(stack.core), 1));
        channel.mode = 4;
        int port = channel.bindport(0);
        String url = stack.core.getVideoPlaybackAddress();
        try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            client.setSoTimeout(10000);
            String r = ask(client, port, "DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 2\r\n\r\n");
            String sdp = r.substring(r.indexOf("\r\n\r\n") + 4);
            assertTrue(r, r.startsWith("RTSP/1.0 200 OK\r\nContent-Type: application/sdp\r\n"));
            assertTrue(r, r.contains("Content-Length: " + sdp.length() + "\r\n"));
            assertTrue(sdp, sdp.startsWith("v=0\r\no=- "));
            assertTrue(sdp, sdp.contains("\r\nc=IN IP4 127.0.0.1\r\n"));
            assertTrue(sdp, sdp.endsWith("\r\nm=video 0 RTP/AVP 34\r\na=rtpmap:34 H263/90000\r\na=control:streamid=0\r\n"));

            r = ask(client, port, "SETUP " + url + "/streamid=0 RTSP/1.0\r\nCSeq: 3\r\nTransport: RTP/AVP/UDP;unicast;client_port=5000-5001\r\n\r\n");
            assertTrue(r, r.contains(";client_port=5000-5001;server_port=6000-6001;source=127.0.0.1\r\n"));
        }
    }
}
