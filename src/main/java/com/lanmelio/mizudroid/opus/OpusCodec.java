package com.lanmelio.mizudroid.opus;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

/**
 * Opus (RFC 6716) of one direction, an encoder or a decoder after init, over libopus (library
 * opus_jni). Modes: -109 narrowband 8 kHz, -1011 wideband 16 kHz, -1012 super-wideband 24 kHz,
 * -1013 fullband 48 kHz. PCM is mono 16 bit little-endian, one Opus frame a call.
 */
public class OpusCodec
{
    private native long open(int sampleRate, boolean encode, int bitrate, int complexity, int fec, int dtx, int loss);

    private native int run(long handle, boolean encode, byte[] in, int length, byte[] out);

    private native void close(long handle, boolean encode);

    PhoneCore engine;
    long handle;
    boolean encoder;

    public boolean init(PhoneCore engine, boolean encode, int mode)
    {
        this.engine = engine;
        encoder = encode;
        int sampleRate = mode == -1013 ? 48000 : mode == -1012 ? 24000 : mode == -1011 ? 16000 : 8000;
        try
        {
            System.loadLibrary("opus_jni");
            handle = open(sampleRate, encode, engine.opusCfgBitrate, engine.opusCfgComplexity, engine.opusCfgFec, engine.opusCfgDtx, engine.opusCfgLoss);
        }
        catch (Throwable e)
        {
            engine.log(3, "opus init", e);
        }
        return handle != 0;
    }

    /** Encodes count bytes of PCM, or decodes count bytes of Opus, into out; returns its length, 0 on error. */
    public int process(byte[] in, int count, byte[] out)
    {
        return handle != 0 ? run(handle, encoder, in, count, out) : 0;
    }

    public void release()
    {
        close(handle, encoder);
        handle = 0;
    }
}
