package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.lanmelio.mizudroid.srtp.SrtpContext;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The media rules of a call's SDP: the SDES answer to a foreign offer, SRTP received across a rollover, the payload types. */
@RunWith(RobolectricTestRunner.class)
public class SdpMediaRulesTest
{
    /** As the sender does it (AudioRecorder): encrypt the payload at the index, then append the tag. */
    static int protect(SrtpContext tx, byte[] packet, int len, long index)
    {
        tx.p = index;
        tx.q = 0x1234abcdL;
        tx.l.a(index);
        ByteBuffer out = ByteBuffer.allocate(len - 12);
        tx.l.a(ByteBuffer.wrap(Arrays.copyOfRange(packet, 12, len)), out, SrtpContext.a((int) tx.q, index));
        System.arraycopy(out.array(), 0, packet, 12, len - 12);
        tx.b(packet, len);
        return len + tx.s;
    }

    @Test
    public void answerToAForeignSdesOfferAndItsSrtpAcrossTheRolloverAndAForgedPacketDropped()
    {
        CallSession bob = SipRulesTest.stack("bob");
        bob.engine.mediaEncryption = 1;
        bob.engine.srtpState = 1;
        byte[] master = new byte[30];
        for (int i = 0; i < 30; i++)
            master[i] = (byte) (i * 7 + 1);
        String offer = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 5004 RTP/SAVP 9 8 0 96\r\n"
                + "a=rtpmap:96 telephone-event/8000\r\na=crypto:2 AES_CM_128_HMAC_SHA1_32 inline:" + Base64.encodeToString(master, Base64.NO_WRAP) + "|2^20|1:32\r\n";
        SipMessage m = new SipMessage(bob);
        assertTrue(m.parse(SipRulesTest.INVITE.replace("\n", "\r\n").replaceAll("v=0[\\s\\S]*", "") + offer, "127.0.0.1"));
        CallLine in = new CallLine(bob, 1);
        in.incoming = true;
        bob.readSdp(in, m);
        in.localSdp = bob.sdp(in, "sendrecv");
        assertTrue(in.localSdp, in.localSdp.contains(" RTP/SAVP 0 8 101\r\n"));
        assertTrue(in.localSdp, in.localSdp.matches("(?s).*\r\na=crypto:2 AES_CM_128_HMAC_SHA1_32 inline:[A-Za-z0-9+/]{40}\r\n.*"));
        assertEquals(2, bob.engine.srtpState);
        // the recorder sends PCMA, the first codec of the offer that we list too, and DTMF in the offer's numbering
        assertEquals(8, in.c());
        assertEquals(96, in.dtmfPayload());

        // the offerer's stream, with its key: sequence 65534, then 0 in the next rollover, decrypt; a forged packet does not
        SrtpContext tx = new SrtpContext(Arrays.copyOf(master, 16), Arrays.copyOfRange(master, 16, 30), 4);
        long[] index = {65534, 65536, 65537};
        for (long i : index) {
            byte[] plain = new byte[12 + 160 + 4];
            plain[0] = (byte) 0x80;
            plain[1] = 8;
            plain[2] = (byte) (i >> 8);
            plain[3] = (byte) i;
            ByteBuffer.wrap(plain).putInt(8, 0x1234abcd);
            Arrays.fill(plain, 12, 172, (byte) (i + 5));
            byte[] packet = plain.clone();
            int len = protect(tx, packet, 172, i);
            if (i == 65537)
                packet[20] ^= 1;
            assertEquals(i == 65537 ? -1 : 172, in.unprotect(packet, len));
            if (i != 65537)
                assertArrayEquals(Arrays.copyOf(plain, 172), Arrays.copyOf(packet, 172));
        }
    }
}
