package com.lanmelio.mizudroid.sipstack;

/**
 * A-law (G.711) compander over a PCM byte count.
 */
public final class Compander
{
    /** Encodes bytes bytes of pcm (two a sample) to A-law into out. */
    public static void a(byte[] pcm, int bytes, byte[] out)
    {
        AudioSamples.e(pcm, out, bytes / 2);
    }
}
