package com.lanmelio.mizudroid.sipstack;

/**
 * 16 bit little-endian PCM samples in byte arrays, and G.711 (ITU-T): µ-law (PCMU, payload 0) and
 * A-law (PCMA, payload 8), one byte per sample.
 */
public final class AudioSamples
{
    public static short readShort(byte[] buf, int offset)
    {
        return (short) ((buf[offset] & 0xff) | (buf[offset + 1] << 8));
    }

    public static void writeShort(short sample, byte[] buf, int offset)
    {
        buf[offset] = (byte) sample;
        buf[offset + 1] = (byte) (sample >> 8);
    }

    public static short a(byte[] buf, int offset)
    {
        return readShort(buf, offset);
    }

    public static void a(short sample, byte[] buf, int offset)
    {
        writeShort(sample, buf, offset);
    }

    /** Payloads with no codec of their own go out as µ-law. */
    public static void a(byte[] pcm, byte[] out, int samples)
    {
        b(pcm, out, samples);
    }

    /** Encodes samples samples of pcm to µ-law. */
    public static void b(byte[] pcm, byte[] out, int samples)
    {
        for (int i = 0; i < samples; i++)
            out[i] = linearToUlaw(readShort(pcm, i * 2));
    }

    /** Encodes samples samples of pcm to A-law. */
    public static void e(byte[] pcm, byte[] out, int samples)
    {
        for (int i = 0; i < samples; i++)
            out[i] = linearToAlaw(readShort(pcm, i * 2));
    }

    /** Decodes samples µ-law bytes to pcm. */
    public static void ulawToPcm(byte[] in, byte[] pcm, int samples)
    {
        for (int i = 0; i < samples; i++)
            writeShort(ulawToLinear(in[i]), pcm, i * 2);
    }

    /** Decodes samples A-law bytes to pcm. */
    public static void alawToPcm(byte[] in, byte[] pcm, int samples)
    {
        for (int i = 0; i < samples; i++)
            writeShort(alawToLinear(in[i]), pcm, i * 2);
    }

    static byte linearToUlaw(int pcm)
    {
        int mask = 0xff;
        pcm >>= 2;
        if (pcm < 0)
        {
            pcm = -pcm;
            mask = 0x7f;
        }
        pcm = Math.min(pcm, 8159) + 0x21;
        int seg = segment(pcm, 0x40);
        return (byte) ((seg >= 8 ? 0x7f : (seg << 4) | ((pcm >> (seg + 1)) & 0xf)) ^ mask);
    }

    static short ulawToLinear(byte ulaw)
    {
        int u = ~ulaw & 0xff;
        int t = (((u & 0xf) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
    }

    static byte linearToAlaw(int pcm)
    {
        int mask = 0xd5;
        pcm >>= 3;
        if (pcm < 0)
        {
            mask = 0x55;
            pcm = -pcm - 1;
        }
        int seg = segment(pcm, 0x20);
        if (seg >= 8)
            return (byte) (0x7f ^ mask);
        return (byte) (((seg << 4) | ((pcm >> (seg < 2 ? 1 : seg)) & 0xf)) ^ mask);
    }

    static short alawToLinear(byte alaw)
    {
        int a = (alaw & 0xff) ^ 0x55;
        int seg = (a & 0x70) >> 4;
        int t = ((a & 0xf) << 4) + (seg == 0 ? 8 : 0x108);
        if (seg > 1)
            t <<= seg - 1;
        return (short) ((a & 0x80) != 0 ? t : -t);
    }

    /** the G.711 segment of value: segments double in size from size; 8 if value is past the last */
    private static int segment(int value, int size)
    {
        int seg = 0;
        while (seg < 8 && value >= size << seg)
            seg++;
        return seg;
    }
}
