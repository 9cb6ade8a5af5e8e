package com.lanmelio.mizudroid.srtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

public class SrtpContextTest
{
    static byte[] hex(String s)
    {
        return HexFormat.of().parseHex(s);
    }

    @Test
    public void keystreamAndKeyDerivationMatchRfc3711()
    {
        // B.3: session keys from the master key
        SrtpContext ctx = new SrtpContext(hex("E1F97A0D3E018BE0D64FA32C06DE4139"), hex("0EC675AD498AFEEBB6960B3AABE6"), 10);
        ctx.l.a(0L);
        assertArrayEquals(hex("C61E7A93744F39EE10734AFE3FF7A087"), ctx.sessionKey);
        assertArrayEquals(hex("30CBBC08863D8C85D49DB34A9AE1"), ctx.sessionSalt);
        assertArrayEquals(hex("CEBE321F6FF7716B6FD4AB49AF256A15"), Arrays.copyOf(ctx.authKey, 16));

        // B.2: AES-CM key stream of SSRC 0, index 0
        ctx.sessionKey = hex("2B7E151628AED2A6ABF7158809CF4F3C");
        ctx.sessionSalt = hex("F0F1F2F3F4F5F6F7F8F9FAFBFCFD");
        ByteBuffer out = ByteBuffer.allocate(48);
        ctx.l.a(ByteBuffer.allocate(48), out, SrtpContext.a(0, 0));
        assertArrayEquals(hex("E03EAD0935C95E80E166B16DD92B4EB4D23513162B02D0F72A43A2FE4A5F97AB41E95B3BB0A2E8DD477901E4FCA894C0"), out.array());
    }

    @Test
    public void protectedPacketUnprotectsAndRejectsTampering()
    {
        byte[] key = hex("E1F97A0D3E018BE0D64FA32C06DE4139"), salt = hex("0EC675AD498AFEEBB6960B3AABE6");
        byte[] rtp = new byte[12 + 160 + 10];
        rtp[0] = (byte) 0x80;
        for (int i = 12; i < 172; i++)
            rtp[i] = (byte) i;
        byte[] plain = Arrays.copyOf(rtp, 172);

        // the sender's steps (AudioRecorder.sendRtpPacket), past a sequence wrap
        SrtpContext tx = new SrtpContext(key, salt, 10);
        tx.p = 65536 + 5;
        tx.q = 0x1234;
        tx.l.a(800L);
        ByteBuffer out = ByteBuffer.allocate(160);
        tx.l.a(ByteBuffer.wrap(rtp, 12, 160), out, SrtpContext.a((int) tx.q, tx.p));
        System.arraycopy(out.array(), 0, rtp, 12, 160);
        tx.b(rtp, 172);
        assertFalse(Arrays.equals(plain, Arrays.copyOf(rtp, 172)));

        SrtpContext rx = new SrtpContext(key, salt, 10);
        rx.p = tx.p;
        rx.q = tx.q;
        byte[] tampered = rtp.clone();
        tampered[20] ^= 1;
        assertEquals(-1, rx.unprotect(tampered, rtp.length));
        rx.p = 5; // another rollover count gives another tag
        assertEquals(-1, rx.unprotect(rtp.clone(), rtp.length));
        rx.p = tx.p;
        assertEquals(172, rx.unprotect(rtp, rtp.length));
        assertArrayEquals(plain, Arrays.copyOf(rtp, 172));

        // with a contributing source and a one-word header extension the payload starts at byte 24
        byte[] mixed = new byte[24 + 160 + 10];
        mixed[0] = (byte) 0x91;
        mixed[19] = 1;
        for (int i = 24; i < 184; i++)
            mixed[i] = (byte) i;
        byte[] mixedPlain = Arrays.copyOf(mixed, 184);
        out = ByteBuffer.allocate(160);
        tx.l.a(ByteBuffer.wrap(mixed, 24, 160), out, SrtpContext.a((int) tx.q, tx.p));
        System.arraycopy(out.array(), 0, mixed, 24, 160);
        tx.b(mixed, 184);
        assertEquals(184, rx.unprotect(mixed, mixed.length));
        assertArrayEquals(mixedPlain, Arrays.copyOf(mixed, 184));
    }
}
