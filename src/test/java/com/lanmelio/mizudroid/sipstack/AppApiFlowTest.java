package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.obmemex.obmemex.CommonGui;
import com.obmemex.obmemex.PhoneService;
import com.obmemex.obmemex.R;
import com.obmemex.obmemex.Settings;
import com.obmemex.obmemex.ShadowSdkSandboxActivityAuthority;
import com.obmemex.obmemex.TabAct;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * S11 as the running app joins it: the launcher starts the service and its stack, the test opens the
 * licence gates, alice logs in on kamailio, and a client on loopback drives a call to bob through the
 * API port the app's setting names (wpapiudplistenport), receiving the call-state events it pushes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class AppApiFlowTest {

    final Application app = RuntimeEnvironment.getApplication();
    PhoneService service;
    CallSession bob;
    DatagramSocket client;
    final StringBuilder received = new StringBuilder();

    @BeforeClass
    public static void server() throws Exception {
        Kamailio.start();
    }

    @AfterClass
    public static void serverStop() throws Exception {
        Kamailio.stop();
    }

    @After
    public void stop() {
        PhoneCore.licenseLevel = 0;
        PhoneCore.serverFieldVisible = false;
        PhoneCore.wpApiUdpListenPort = 0;
        CommonGui.settings.remove("wpapiudplistenport");      // later stacks read the app's settings too
        if (client != null) client.close();
        if (bob != null) {
            bob.engine.registerInterval = 0;
            bob.stop();
        }
        if (service != null) service.onDestroy();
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
            AppCallFlowTest.await(() -> true);      // the main looper runs on (PhoneService's poll)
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
        java.lang.reflect.Field gui = CommonGui.class.getDeclaredField("instance");      // a fresh app
        gui.setAccessible(true);
        gui.set(null, null);
        CommonGui.settings.clear();
        CommonGui.settingsCache.clear();
        CommonGui.accounts.clear();
        PhoneService.callLog.clear();
        PhoneCore.serverFieldVisible = true;
        Robolectric.buildContentProvider(contacts.ContactsProvider.class).create("com.android.contacts;contacts");

        Settings settings = Robolectric.buildActivity(Settings.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        service = Robolectric.buildService(PhoneService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        PhoneCore engine = service.sipStack.core.engine;
        AppCallFlowTest.open(engine);
        int port;
        try (DatagramSocket s = new DatagramSocket(0)) { port = s.getLocalPort(); }
        CommonGui.getInstance().saveParameter("wpapiudplistenport", Integer.toString(port));      // the app's setting of the API port

        ((EditText) settings.findViewById(R.id.login_srv)).setText("127.0.0.1:" + Kamailio.PORT);
        ((EditText) settings.findViewById(R.id.login_username)).setText("alice");
        ((EditText) settings.findViewById(R.id.login_password)).setText("alicepw");
        settings.findViewById(R.id.login_save_settings).performClick();
        AppCallFlowTest.await(settings::isFinishing);
        Intent tabs = shadowOf(app).getNextStartedActivity();
        final TabAct tabAct = Robolectric.buildActivity(TabAct.class, tabs).setup().get();
        AppCallFlowTest.await(() -> "Registered".equals(((TextView) tabAct.findViewById(R.id.status)).getText().toString()));
        AppCallFlowTest.await(() -> service.sipStack.core.wpServer != null && service.sipStack.core.wpServer.transport > 0);
        assertEquals(port, PhoneCore.udpApiPort);

        bob = SipRulesTest.stack("bob");
        bob.start();
        bob.command(5, null, 1, "", "");
        AppCallFlowTest.await(() -> bob.state == 2);

        client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        client.setSoTimeout(100);
        ask("API_Call,line=-1,peer=bob", port, "APIRESULT:true");
        AppCallFlowTest.await(() -> bob.hasIncomingCall(false));
        ask(null, port, "WPNOTIFICATION,STATUS,1,Ringing");
        final CallLine in = bob.getIncomingLeg(-1);
        assertTrue(bob.command(2, null, in.lineNumber, "", ""));
        ask(null, port, "WPNOTIFICATION,STATUS,1,Speaking");

        received.setLength(0);
        ask("API_Hangup,line=-1", port, "APIREQUEST:API_Hangup");
        assertTrue(received.toString(), received.toString().contains("APIRESULT:true"));
        AppCallFlowTest.await(() -> in.state == 16);
        ask(null, port, "WPNOTIFICATION,STATUS,1,Call Finished,bob");

        // the service's end stops the stack, and its stop closes the API port
        final SipApi api = service.sipStack.core;
        service.onDestroy();
        service = null;
        AppCallFlowTest.await(() -> api.wpServer == null);
        new DatagramSocket(port, InetAddress.getByName("127.0.0.1")).close();
    }
}
