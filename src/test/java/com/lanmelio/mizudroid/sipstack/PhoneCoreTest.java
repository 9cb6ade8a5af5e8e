package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine's jobs: logging through LoggerThread, packet framing, DNS SRV, the licence. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCoreTest
{
    static PhoneCore engine()
    {
        return new PhoneCore(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void logLinesReachTheLogThroughTheLoggerThread() throws Exception
    {
        PhoneCore engine = engine();
        engine.log(2, "EVENT,hello from the test", false);
        engine.log(9, "EVENT,above the log level", false);
        for (int i = 0; i < 100 && engine.logBuffer.indexOf("hello from the test") < 0; i++)
            Thread.sleep(20);
        assertTrue(engine.logBuffer.indexOf("hello from the test") >= 0);
        assertTrue(engine.logBuffer.indexOf("above the log level") < 0);
    }

    @Test
    public void sockDataFramesAnEncodedBodyThatDecodesBack()
    {
        PhoneCore engine = engine();
        engine.encMode = 4;
        byte[] payload = "INVITE sip:1000@127.0.0.1 SIP/2.0".getBytes();
        SockData d = new SockData(engine, "127.0.0.1", 5060, payload, payload.length, null, true);

        byte[] magic = { 68, 97, 54, 65 };
        assertArrayEquals(magic, Arrays.copyOfRange(d.buffer, 0, 4));
        assertEquals(103, d.buffer[4]);
        assertArrayEquals(magic, Arrays.copyOfRange(d.buffer, d.length - 4, d.length));
        assertEquals(payload.length + 9, d.length);
        byte[] body = Arrays.copyOfRange(d.buffer, 5, 5 + payload.length);
        assertFalse(Arrays.equals(payload, body));
        byte[] back = new byte[payload.length];
        engine.encode(back, 0, body, body.length, true);
        assertArrayEquals(payload, back);
    }

    @Test
    public void obfuscatedAndEncryptedPacketsRoundTrip()
    {
        PhoneCore engine = engine();
        byte[] sip = "REGISTER sip:127.0.0.1 SIP/2.0\r\n\r\n".getBytes();
        byte[] wire = new byte[sip.length + 16];
        int n = engine.obfuscate(wire, 0, sip, sip.length, true);
        assertTrue(engine.isObfuscated(wire, n));
        byte[] plain = new byte[sip.length + 16];
        assertEquals(sip.length, engine.deobfuscate(plain, 0, wire, n));
        assertArrayEquals(sip, Arrays.copyOf(plain, sip.length));
        // a plain packet passes through unchanged
        assertEquals(sip.length, engine.deobfuscate(plain, 0, sip, sip.length));

        PhoneCore.fastEncryptKey = "0123456789abcdef";
        engine.applyEncryption();
        assertTrue(engine.encryptEnabled);
        n = engine.encrypt(sip, sip.length, wire);
        assertTrue(engine.isEncrypted(wire, n));
        assertEquals(sip.length, engine.decrypt(wire, n, plain));
        assertArrayEquals(sip, Arrays.copyOf(plain, sip.length));
        assertEquals(-1, engine.decrypt(sip, sip.length, plain));
    }

    @Test
    public void theLicenceStaysInForce()
    {
        PhoneCore engine = engine();
        assertTrue(engine.keyRequired);
        assertFalse(PhoneCore.checkLicense());
        PhoneCore.licenseKey = "";
        engine.checkLicense("", true, true);
        assertFalse(engine.isBlocked());
        // a key stored without a check (the app's pro-key dialog) is not accepted either
        PhoneCore.licenseKey = "ABCD-1234";
        assertTrue(engine.isBlocked());
        PhoneCore.licenseKey = "";
        engine.checkLicense("ABCD-1234-EFGH-5678", true, true);
        assertTrue(engine.isLicenseBlocked());
        assertTrue(engine.isBlocked());
        assertFalse(PhoneCore.checkLicense());
        assertFalse(engine.isVideoAllowed());
    }

    @Test
    public void srvLookupAsksTheConfiguredServerAndOrdersByPriority() throws Exception
    {
        final DatagramSocket dns = new DatagramSocket(0);
        Thread server = new Thread() {
            @Override public void run() {
                try {
                    for (int n = 0; n < 2; n++) {
                        DatagramPacket q = new DatagramPacket(new byte[512], 512);
                        dns.receive(q);
                        ByteArrayOutputStream a = new ByteArrayOutputStream();
                        a.write(q.getData(), 0, q.getLength());
                        byte[] head = a.toByteArray();
                        head[2] = (byte) 0x81; head[3] = (byte) 0x80; head[7] = (byte) (2 - n); // response, two answers, then one
                        a.reset();
                        a.write(head);
                        if (n == 0) {
                            srv(a, 20, 5080, "backup");
                            srv(a, 10, 5070, "main");
                        } else { // a target name that is a compression pointer to itself
                            a.write(new byte[] { (byte) 0xc0, 12, 0, 33, 0, 1, 0, 0, 0, 60, 0, 8, 0, 10, 0, 1, 0x13, (byte) 0xc4 });
                            a.write(new byte[] { (byte) (0xc0 | a.size() >> 8), (byte) a.size() });
                        }
                        dns.send(new DatagramPacket(a.toByteArray(), a.size(), q.getSocketAddress()));
                    }
                } catch (Exception e) { }
            }
        };
        server.start();
        PhoneCore engine = engine();
        engine.saveSetting("dnsserver", "127.0.0.1:" + dns.getLocalPort());
        assertEquals("main.voip.test:5070,backup.voip.test:5080", engine.dnsSrvLookup("voip.test", true));
        // a reply whose name never ends is a failed lookup, not a lookup that never returns
        java.util.concurrent.FutureTask<String> loop = new java.util.concurrent.FutureTask<String>(() -> engine.dnsSrvLookup("loop.test", true));
        new Thread(loop).start();
        assertEquals("", loop.get(10, java.util.concurrent.TimeUnit.SECONDS));
        dns.close();
    }

    /** One SRV answer: a pointer to the question's name, then priority, weight, port and target. */
    static void srv(ByteArrayOutputStream a, int prio, int port, String host) throws Exception
    {
        a.write(new byte[] { (byte) 0xc0, 12, 0, 33, 0, 1, 0, 0, 0, 60 });
        byte[] target = ("" + (char) host.length() + host + (char) 4 + "voip" + (char) 4 + "test" + (char) 0).getBytes("ISO-8859-1");
        a.write(new byte[] { 0, (byte) (6 + target.length), 0, (byte) prio, 0, 1, (byte) (port >> 8), (byte) port });
        a.write(target);
    }
}
