package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import android.os.Looper;
import android.webkit.WebView;

import com.obmemex.obmemex.AjvoipVideotest;
import com.obmemex.obmemex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Video: the loopback RTSP server and the web phone's video page. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private SipStackApi stack;

    @After
    public void stopStack() {
        if (stack != null) {
            if (stack.core.engine.videoServer != null) stack.core.engine.videoServer.stopServer();
            stack.stopStack(true);
        }
        PhoneCore.webRtcServerAddress = "";
    }

    private SipApi startedCore() {
        stack = new SipStackApi(RuntimeEnvironment.getApplication(), null);
        assertTrue(stack.startStack());
        return stack.core;
    }

    /** Reads one RTSP reply: its lines up to the blank line that ends the headers. */
    private static String reply(BufferedReader in) throws Exception {
        StringBuilder b = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            if (line.length() == 0) {
                if (b.length() > 0) break;
                continue;
            }
            b.append(line).append('\n');
        }
        return b.toString();
    }

    // a client on loopback asks the playback address's server OPTIONS, DESCRIBE, SETUP, PLAY and
    // TEARDOWN, and each request gets the handler's reply with its CSeq and the session of SETUP
    @Test
    public void rtspClientTalksToTheLoopbackServer() throws Exception {
        SipApi core = startedCore();
        String url = core.getVideoPlaybackAddress();
        assertTrue(url, url.matches("rtsp://127\\.0\\.0\\.1:\\d+/mizudroid\\d+\\.(3gp|mp4)"));
        int port = Integer.parseInt(url.replaceAll("rtsp://127\\.0\\.0\\.1:(\\d+)/.*", "$1"));
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.setSoTimeout(10000);
            OutputStream out = s.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));

            out.write(("OPTIONS " + url + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes());
            String r = reply(in);
            assertTrue(r, r.startsWith("RTSP/1.0 200 OK\nPublic: DESCRIBE, OPTIONS, SETUP, PLAY, TEARDOWN\nCSeq: 1\n"));

            out.write(("DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 2\r\nAccept: application/sdp\r\n\r\n").getBytes());
            r = reply(in);
            assertTrue(r, r.startsWith("RTSP/1.0 200 OK\nContent-Type: application/sdp\n"));
            assertTrue(r, r.contains("Content-Base: " + url + "/\nCSeq: 2\n"));
            char[] sdp = new char[Integer.parseInt(r.replaceAll("(?s).*\nContent-Length: (\\d+)\n.*", "$1"))];
            for (int n = 0; n < sdp.length; ) n += in.read(sdp, n, sdp.length - n);
            r = new String(sdp);
            assertTrue(r, r.startsWith("v=0\r\n") && r.contains("\r\nm=video 0 RTP/AVP "));

            // TCP interleaving alone is refused
            out.write(("SETUP " + url + "/streamid=0 RTSP/1.0\r\nCSeq: 3\r\nTransport: RTP/AVP/TCP;interleaved=0-1\r\n\r\n").getBytes());
            r = reply(in);
            assertTrue(r, r.startsWith("RTSP/1.0 461 Unsupported Transport\nCSeq: 3\nSession: s"));

            out.write(("SETUP " + url + "/streamid=0 RTSP/1.0\r\nCSeq: 4\r\nTransport: RTP/AVP/UDP;unicast;client_port=5000-5001;ssrc=1\r\n\r\n").getBytes());
            r = reply(in);
            assertTrue(r, r.startsWith("RTSP/1.0 200 OK\nTransport: RTP/AVP/UDP;unicast;mode=play;client_port=5000-5001;server_port="));
            assertEquals(5000, core.engine.clientPortNum);
            String session = r.replaceAll("(?s).*\nSession: (\\S+)\n.*", "$1");

            out.write(("PLAY " + url + " RTSP/1.0\r\nCSeq: 5\r\nSession: " + session + "\r\n\r\n").getBytes());
            r = reply(in);
            assertTrue(r, r.startsWith("RTSP/1.0 200 OK\nRTP-Info: url=" + url + "/streamid=0;seq=0\nCSeq: 5\nSession: " + session + "\n"));

            out.write(("TEARDOWN " + url + " RTSP/1.0\r\nCSeq: 6\r\nSession: " + session + "\r\n\r\n").getBytes());
            r = reply(in);
            assertEquals("RTSP/1.0 200 OK\nCSeq: 6\nSession: " + session + "\nServer: Example RTSP 1.0\n", r);
        }
    }

    // the video test screen adds the fragment with the page of getVideoCallUrl, the page's events
    // reach the engine's event queue through the bridge, its hang-up button calls webphone_api,
    // the page's hangup removes the fragment, and the remove button removes a new one
    @Test
    public void videoFragmentLoadsThePageAndBridgesItsEvents() throws Exception {
        SipApi core = startedCore();
        PhoneCore.webRtcServerAddress = "http://127.0.0.1:9/webphone/?mode=video";
        AjvoipVideotest screen = Robolectric.buildActivity(AjvoipVideotest.class).setup().get();
        screen.findViewById(R.id.btn_video_call).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GvideoFragment fragment = (GvideoFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        WebView page = fragment.webView;
        assertEquals("http://127.0.0.1:9/webphone/?mode=video&callto=4444", GUtility.getVideoCallUrl("4444", true));
        assertEquals(GUtility.getVideoCallUrl("4444", true), shadowOf(page).getLastLoadedUrl());

        GvideoFragment.WebphoneJsBridge bridge = (GvideoFragment.WebphoneJsBridge) shadowOf(page).getJavascriptInterface("AndroidWebphoneJsInterface");
        bridge.jstoandroidEvents("STATUS,1,Ringing");
        assertTrue(core.engine.eventQueue.toString(), core.engine.eventQueue.toString().contains("STATUS,1,Ringing\r\n"));

        screen.findViewById(R.id.btn_hangup_call).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:webphone_api.hangup();", shadowOf(page).getLastLoadedUrl());

        bridge.jstoandroidEvents("[HANGUP]_4444");
        shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS);
        assertNull(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container));

        screen.findViewById(R.id.btn_video_call).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof GvideoFragment);
        screen.findViewById(R.id.btn_remove_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }
}
