package com.lanmelio.mizudroid.ilbc;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * iLBC (RFC 3951) of one direction, an encoder or a decoder after init, in 30 ms frames (mode=30,
 * as the offer's a=fmtp and the engine's frame table for iLBC): 480 PCM bytes (16 bit
 * little-endian) to 50 bytes. The codec is libjitsi's Java iLBC, whose classes are
 * package-private, so they are reached by reflection.
 */
public class IlbcCodec
{
    private static final String PACKAGE = "org.jitsi.impl.neomedia.codec.audio.ilbc.";
    private static final int MODE = 30, PCM = 480, FRAME = 50;

    PhoneCore engine;
    Object codec;
    Method run;
    boolean encoder;

    public IlbcCodec(PhoneCore engine)
    {
        this.engine = engine;
    }

    public boolean init(boolean encode)
    {
        encoder = encode;
        try
        {
            Class<?> type = Class.forName(PACKAGE + (encode ? "ilbc_encoder" : "ilbc_decoder"));
            Constructor<?> ctor = encode ? type.getDeclaredConstructor(int.class) : type.getDeclaredConstructor(int.class, int.class);
            ctor.setAccessible(true);
            codec = encode ? ctor.newInstance(MODE) : ctor.newInstance(MODE, 1);
            run = encode ? type.getDeclaredMethod("encode", byte[].class, int.class, byte[].class, int.class)
                    : type.getDeclaredMethod("decode", byte[].class, int.class, byte[].class, int.class, short.class);
            run.setAccessible(true);
            return true;
        }
        catch (Exception e)
        {
            engine.log(3, "ilbc init", e);
            codec = null;
        }
        return false;
    }

    /** Encodes count bytes of PCM, or decodes count bytes of iLBC, into out; returns its length, 0 on error. */
    public int process(byte[] in, int count, byte[] out)
    {
        if (codec == null)
            return 0;
        int n = 0;
        try
        {
            for (int pos = 0; pos + (encoder ? PCM : FRAME) <= count; pos += encoder ? PCM : FRAME)
            {
                if (encoder)
                    run.invoke(codec, out, n, in, pos);
                else
                    run.invoke(codec, out, n, in, pos, (short) 1);
                n += encoder ? FRAME : PCM;
            }
        }
        catch (Exception e)
        {
            engine.log(3, "ilbc", e);
            return 0;
        }
        return n;
    }
}
