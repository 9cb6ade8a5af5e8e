package com.lanmelio.mizudroid.srtp;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SRTP (RFC 3711) of one RTP stream: AES_CM_128 encryption and an HMAC-SHA1 authentication tag,
 * with javax.crypto. The session keys come from the master key and salt (key derivation rate 0).
 */
public class SrtpContext
{
    /** the AES counter mode cipher */
    public final AesCm l = new AesCm();
    /** packet index: rollover count * 65536 + sequence number */
    public long p;
    /** SSRC */
    public long q;
    /** bytes of the authentication tag: 10 (AES_CM_128_HMAC_SHA1_80) or 4 (_32) */
    public int s;

    final byte[] masterKey, masterSalt;
    byte[] sessionKey, sessionSalt, authKey;

    public SrtpContext(byte[] masterKey, byte[] masterSalt, int tagLength)
    {
        this.masterKey = masterKey;
        this.masterSalt = masterSalt;
        s = tagLength;
    }

    /** The counter of a packet's first block before the session salt: SSRC * 2^64 XOR index * 2^16. */
    public static ByteBuffer a(int ssrc, long index)
    {
        ByteBuffer iv = ByteBuffer.allocate(16);
        iv.putInt(4, ssrc);
        iv.putShort(8, (short) (index >> 32));
        iv.putInt(10, (int) index);
        return iv;
    }

    /** Appends at buf[len] the authentication tag of buf[0..len) (with the rollover count of index p). */
    public void b(byte[] buf, int len)
    {
        System.arraycopy(tag(buf, len), 0, buf, len, s);
    }

    /**
     * Checks the tag of the SRTP packet buf[0..len) at index p and decrypts its payload in place.
     * Returns the length of the RTP packet, or -1 if the tag does not match.
     */
    public int unprotect(byte[] buf, int len)
    {
        int rtpLen = len - s;
        if (rtpLen < 12)
            return -1;
        l.a(p);
        byte[] tag = new byte[s];
        System.arraycopy(buf, rtpLen, tag, 0, s);
        if (!MessageDigest.isEqual(tag, Arrays.copyOf(tag(buf, rtpLen), s)))
            return -1;
        int head = 12 + 4 * (buf[0] & 0x0F);
        if ((buf[0] & 0x10) != 0 && rtpLen >= head + 4)
            head += 4 + 4 * (((buf[head + 2] & 0xFF) << 8) | (buf[head + 3] & 0xFF));
        ByteBuffer out = ByteBuffer.allocate(rtpLen - head);
        l.a(ByteBuffer.wrap(buf, head, rtpLen - head), out, a((int) q, p));
        System.arraycopy(out.array(), 0, buf, head, rtpLen - head);
        return rtpLen;
    }

    private byte[] tag(byte[] buf, int len)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(authKey, "HmacSHA1"));
            mac.update(buf, 0, len);
            mac.update(ByteBuffer.allocate(4).putInt(0, (int) (p >>> 16)).array());
            return mac.doFinal();
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public final class AesCm
    {
        /** Derives the session keys (RFC 3711 4.3; with key derivation rate 0 the first call does it). */
        public void a(long index)
        {
            if (sessionKey != null)
                return;
            sessionKey = derive(0, 16);
            authKey = derive(1, 20);
            sessionSalt = derive(2, 14);
        }

        private byte[] derive(int label, int length)
        {
            byte[] iv = new byte[16];
            System.arraycopy(masterSalt, 0, iv, 0, 14);
            iv[7] ^= (byte) label;
            byte[] out = new byte[length];
            keystream(masterKey, iv, ByteBuffer.wrap(new byte[length]), ByteBuffer.wrap(out));
            return out;
        }

        /** Encrypts (or decrypts) in into out with the key stream from the counter iv. */
        public void a(ByteBuffer in, ByteBuffer out, ByteBuffer iv)
        {
            byte[] counter = new byte[16];
            iv.get(0, counter);
            for (int i = 0; i < 14; i++)
                counter[i] ^= sessionSalt[i];
            keystream(sessionKey, counter, in, out);
        }

        private void keystream(byte[] key, byte[] counter, ByteBuffer in, ByteBuffer out)
        {
            try
            {
                Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(counter));
                aes.doFinal(in, out);
            }
            catch (GeneralSecurityException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }
}
