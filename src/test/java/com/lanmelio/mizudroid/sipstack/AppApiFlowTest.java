package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obmemex.obmemex.CommonGui;
import com.obmemex.obmemex.PhoneService;
import com.obmemex.obmemex.ShadowSdkSandboxActivityAuthority;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The local control API as the running app joins it: the launcher starts the service and its stack, the test opens the
 * licence gates, alice logs in on kamailio, and a client on loopback drives a call to bob through the
 * API port the app's setting names (wpapiudplistenport), receiving the call-state events it pushes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class AppApiFlowTest extends AppHarness {

    DatagramSocket client;
    final StringBuilder received = new StringBuilder();

    @After
    public void stop() {
        PhoneCore.wpApiUdpListenPort = 0;
        CommonGui.settings.remove("wpapiudplistenport");      // later stacks read the app's settings too
        if (client != null) client.close();
    }

    /** Sends a command and reads what comes back (answers and pushed events) until text has arrived. */
    void ask(String command, int port, String text) throws Exception {
        if (command != null) {
            byte[] b = command.getBytes("ISO-8859-1");
            client.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), port));
        }
        DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
        long end = System.currentTimeMillis() + 20000;
        while (received.indexOf(text) < 0 && System.currentTimeMillis() < end) {
            await(() -> true);      // the main looper runs on (PhoneService's poll)
            try {
                client.receive(p);
                received.append(new String(p.getData(), 0, p.getLength(), "ISO-8859-1")).append('\n');
            } catch (SocketTimeoutException e) {
            }
        }
        assertTrue(received.toString(), received.indexOf(text) >= 0);
    }

    @Test
    public void apiClientCallsBobAndHangsUpWithPushedCallStates() throws Exception {
        int port;
        try (DatagramSocket s = new DatagramSocket(0)) { port = s.getLocalPort(); }
        startAppAndLogIn("wpapiudplistenport", Integer.toString(port));      // the app's setting of the API port
        await(() -> service.sipStack.core.wpServer != null && service.sipStack.core.wpServer.transport > 0);
        assertEquals(port, PhoneCore.udpApiPort);

        client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        client.setSoTimeout(100);
        ask("API_Call,line=-1,peer=bob", port, "APIRESULT:true");
        await(() -> bob.hasIncomingCall(false));
        ask(null, port, "WPNOTIFICATION,STATUS,1,Ringing");
        final CallLine in = bob.getIncomingLeg(-1);
        assertTrue(bob.command(2, null, in.lineNumber, "", ""));
        ask(null, port, "WPNOTIFICATION,STATUS,1,Speaking");

        received.setLength(0);
        ask("API_Hangup,line=-1", port, "APIREQUEST:API_Hangup");
        assertTrue(received.toString(), received.toString().contains("APIRESULT:true"));
        await(() -> in.state == 16);
        ask(null, port, "WPNOTIFICATION,STATUS,1,Call Finished,bob");

        // the service's end stops the stack, and its stop closes the API port and ends the logger
        final SipApi api = service.sipStack.core;
        final LoggerThread logger = api.engine.logThread;
        service.onDestroy();
        service = null;
        await(() -> api.wpServer == null);
        await(() -> !logger.isAlive());
        // the port is freed once the server's thread leaves its blocked receive, just after close
        await(() -> {
            try (DatagramSocket s = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
                return true;
            } catch (java.net.SocketException e) {
                return false;
            }
        });
    }
}
