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
    public void offerInTheSettingsOrderAndAnAnswerInThePeersNumbering()
    {
        CallSession alice = SipRulesTest.stack("alice");
        PhoneCore e = alice.engine;
        e.codecPcmu = 1;
        e.codecIlbc = e.codecGsm = 2;
        e.codecSpeexWb = 3;
        e.setParameter("codec", "3,4,6", false, 0);      // GSM before iLBC at the same level
        CallLine out = new CallLine(alice, 1);
        assertTrue(out.localSdp = alice.sdp(out, "sendrecv"), out.localSdp.contains(" RTP/AVP 105 3 97 0 101\r\na=rtpmap:105 speex/16000\r\na=rtpmap:3 GSM/8000\r\n"
                + "a=rtpmap:97 iLBC/8000\r\na=fmtp:97 mode=30\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\n"));

        // an offer of PCMU and Speex WB as 99: answered in its numbers, PCMU (its first) is sent, Speex WB is 99 from now on
        CallLine in = new CallLine(alice, 2);
        in.incoming = true;
        in.sdp.content = "v=0\r\nm=audio 5004 RTP/AVP 0 99\r\na=rtpmap:99 SPEEX/16000\r\n";
        in.localSdp = alice.sdp(in, "sendrecv");
        assertTrue(in.localSdp, in.localSdp.contains(" RTP/AVP 99 0 101\r\na=rtpmap:99 speex/16000\r\na=rtpmap:0 PCMU/8000\r\n"));
        assertEquals(0, in.c());
        assertEquals(99, e.rl);
        assertEquals(-104, e.c(99, true));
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
        assertTrue(in.localSdp, in.localSdp.contains(" RTP/SAVP 0 8 96\r\n") && in.localSdp.contains("a=rtpmap:96 telephone-event/8000\r\n"));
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
