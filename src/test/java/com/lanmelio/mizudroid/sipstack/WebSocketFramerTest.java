package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebSocketFramerTest {

    private static int feed(WebSocketFramer ws, byte[] buffer, byte[] data) {
        System.arraycopy(data, 0, buffer, 0, data.length);
        return ws.parseReceived(buffer, data.length);
    }

    private static byte[] masked(int first, String text) {
        byte[] p = text.getBytes(StandardCharsets.UTF_8), mask = {1, 2, 3, 4};
        byte[] f = new byte[p.length + 6];
        f[0] = (byte) first;
        f[1] = (byte) (0x80 | p.length);
        System.arraycopy(mask, 0, f, 2, 4);
        for (int i = 0; i < p.length; i++) f[6 + i] = (byte) (p[i] ^ mask[i & 3]);
        return f;
    }

    @Test
    public void handshakeThenMaskedFragmentedTextThenClose() {
        WebSocketFramer ws = new WebSocketFramer(null);
        byte[] buffer = new byte[40000];
        String req = "GET /api HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n";
        assertEquals(0, feed(ws, buffer, req.getBytes(StandardCharsets.ISO_8859_1)));
        assertTrue(ws.responseReady);
        assertTrue(ws.pendingResponse.startsWith("HTTP/1.1 101 "));
        assertTrue(ws.pendingResponse.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n")); // RFC 6455 1.3
        assertEquals(1, ws.state);

        byte[] whole = masked(0x81, "API_GetVersion");
        assertEquals(0, feed(ws, buffer, java.util.Arrays.copyOf(whole, 5))); // a partial frame waits
        byte[] rest = java.util.Arrays.copyOfRange(whole, 5, whole.length);
        assertEquals("API_GetVersion", new String(buffer, 0, feed(ws, buffer, rest), StandardCharsets.UTF_8));

        assertEquals(0, feed(ws, buffer, masked(0x01, "API_")));             // first fragment, no FIN
        int n = feed(ws, buffer, masked(0x80, "Hangup"));                    // continuation with FIN
        assertEquals("API_Hangup", new String(buffer, 0, n, StandardCharsets.UTF_8));

        byte[] out = new byte[200];
        byte[] body = "OK".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(body, 0, out, 0, body.length);
        assertEquals(4, ws.frameSendData(out, body.length));
        assertEquals((byte) 0x81, out[0]);
        assertEquals(2, out[1]);
        assertEquals('O', out[2]);

        assertEquals(-1, feed(ws, buffer, masked(0x88, "")));
        assertEquals(2, ws.state);
        assertEquals(-1, ws.frameSendData(out, 2));
    }
}
