package com.lanmelio.mizudroid.sipstack;

import static com.lanmelio.mizudroid.sipstack.SipServerTest.connect;
import static com.lanmelio.mizudroid.sipstack.SipServerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The transport setting against kamailio on loopback: registration and a call over TCP and over
 * TLS, and the tunnel transport falling back to plain UDP when its server does not answer.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportTest extends KamailioHarness {

    final List<CallSession> stacks = new ArrayList<CallSession>();
    SSLContext defaultTls;

    @After
    public void reset() throws Exception {
        for (CallSession s : stacks) s.stop();
        PhoneCore.transport = 0;
        PhoneCore.tunnelMode = 0;
        PhoneCore.tunnelServerAddress = "";
        if (defaultTls != null) SSLContext.setDefault(defaultTls);
    }

    /** A stack started as SipApi starts it, with the transport setting as SettingsLoader leaves it, registered. */
    CallSession registered(String user, int transport, int port) throws Exception {
        PhoneCore.transport = transport;
        final CallSession s = SipRulesTest.stack(user);
        s.api.port = s.api.authAlgorithm = port;
        s.start();
        stacks.add(s);
        s.command(5, null, 1, "", "");
        waitFor(() -> s.state == 2);
        return s;
    }

    void callOver(int transport, int port, String via) throws Exception {
        CallSession alice = registered("alice", transport, port), bob = registered("bob", transport, port);
        assertEquals(transport, alice.transportType);
        final CallLine[] c = connect(alice, bob, "bob");
        assertTrue(bob.engine.requestMessage.contains("Via: SIP/2.0/" + via + " "));
        assertTrue(bob.api.apiHangup(c[1].lineNumber, ""));
        waitFor(() -> c[0].state == 16 && c[1].state == 16);
    }

    @Test
    public void registerAndCallOverTcp() throws Exception {
        callOver(1, Kamailio.TCP, "TCP");
    }

    @Test
    public void registerAndCallOverTls() throws Exception {
        // the client trusts the test server's self-signed certificate
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("kamailio", java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(TransportTest.class.getResourceAsStream("/kamailio/tls.pem")));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        defaultTls = SSLContext.getDefault();
        SSLContext.setDefault(tls);
        callOver(2, Kamailio.TLS, "TLS");

        // the certificate is for 127.0.0.1: the same server under another name is not trusted
        final CallSession other = SipRulesTest.stack("carol");
        other.api.port = other.api.authAlgorithm = Kamailio.TLS;
        other.api.contactHost = "localhost";
        other.start();
        stacks.add(other);
        other.command(5, null, 1, "", "");
        Thread.sleep(2000);
        assertTrue(other.lastSendTime > 0);
        assertEquals(1, other.state);
    }

    @Test
    public void tunnelWithoutAnsweringServerFallsBackToUdp() throws Exception {
        DatagramSocket silent = new DatagramSocket();      // a tunnel server that never answers
        PhoneCore.tunnelMode = 2;                          // as SettingsLoader sets it for transport 3 to 5
        PhoneCore.tunnelServerAddress = "127.0.0.1:" + silent.getLocalPort();
        final CallSession alice = SipRulesTest.stack("alice");
        alice.start();
        stacks.add(alice);
        assertNotNull(alice.engine.tunnel);
        alice.command(5, null, 1, "", "");
        waitFor(() -> alice.state == 2);
        assertNull(alice.engine.tunnel);
        assertTrue(alice.engine.wantsFallback);
        silent.close();
    }
}
