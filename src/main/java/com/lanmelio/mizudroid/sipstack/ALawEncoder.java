package com.lanmelio.mizudroid.sipstack;

/**
 * A-law (G.711) encoder through a table of all 13 bit input values, which A-law keeps.
 */
public final class ALawEncoder
{
    private static final byte[] table = new byte[8192];

    static
    {
        for (int i = 0; i < table.length; i++)
            table[i] = AudioSamples.linearToAlaw((short) ((i - 4096) << 3));
    }

    /** Encodes samples samples of pcm to A-law into out from offset. */
    public static void a(byte[] pcm, byte[] out, int offset, int samples)
    {
        for (int i = 0; i < samples; i++)
            out[offset + i] = table[(AudioSamples.readShort(pcm, i * 2) >> 3) + 4096];
    }
}
