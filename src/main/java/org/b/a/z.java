package org.b.a;

import org.xiph.speex.SpeexEncoder;

/**
 * The Speex encoder under the name the code calls it by: JSpeex's SpeexEncoder.
 */
public class z extends SpeexEncoder
{
    /** the encoder's settings */
    public final Settings a = new Settings();

    /** Starts a mono encoder: mode 0 narrowband, 1 wideband, 2 ultra-wideband; quality 0 to 10. */
    public boolean a(int mode, int quality, int sampleRate)
    {
        return init(mode, quality, sampleRate, 1);
    }

    /** Encodes one frame of 16 bit little-endian PCM. */
    public boolean a(byte[] pcm, int offset, int length)
    {
        return processData(pcm, offset, length);
    }

    /** Moves the frames encoded so far into out; returns their length. */
    public int a(byte[] out)
    {
        return getProcessedData(out, 0);
    }

    public final class Settings
    {
        public void c(int complexity)
        {
            getEncoder().setComplexity(complexity);
        }
    }
}
