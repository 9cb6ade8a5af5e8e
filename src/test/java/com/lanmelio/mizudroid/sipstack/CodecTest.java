package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmelio.mizudroid.ilbc.IlbcCodec;
import com.lanmelio.mizudroid.opus.OpusCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

/** Each codec's encoder and decoder: the decoded tone matches the input (by SNR, at the codec's delay). */
@RunWith(RobolectricTestRunner.class)
public class CodecTest
{
    static PhoneCore engine()
    {
        PhoneCore engine = PhoneCore.getInstance();
        return engine != null ? engine : new PhoneCore(RuntimeEnvironment.getApplication(), null);
    }

    /** Runs pcm through enc and dec in packets of packet PCM bytes; returns the SNR of the decoded sound. */
    static double roundTrip(byte[] pcm, int packet, int maxDelay, Codec enc, Codec dec)
    {
        byte[] out = new byte[pcm.length], coded = new byte[2000], frame = new byte[packet], decoded = new byte[4000];
        for (int pos = 0; pos + packet <= pcm.length; pos += packet)
        {
            System.arraycopy(pcm, pos, frame, 0, packet);
            int n = enc.run(frame, packet, coded);
            assertTrue(n > 0);
            assertEquals(packet, dec.run(coded, n, decoded));
            System.arraycopy(decoded, 0, out, pos, packet);
        }
        return Signals.snr(pcm, out, maxDelay);
    }

    interface Codec
    {
        int run(byte[] in, int len, byte[] out);
    }

    @Test
    public void gsmAndG729RoundTripThroughTheNativeLibraries()
    {
        byte[] pcm = Signals.tone(8000, 8000, 440, 8000);
        gsmnative gsmEnc = new gsmnative(engine()), gsmDec = new gsmnative(engine());
        assertTrue(gsmEnc.init(true));
        assertTrue(gsmDec.init(false));
        assertTrue(roundTrip(pcm, 640, 200, gsmEnc::encode, gsmDec::decode) > 10);
        // an encoder does not decode
        assertEquals(0, gsmEnc.decode(new byte[33], 33, new byte[320]));

        g9main g9Enc = new g9main(engine()), g9Dec = new g9main(engine());
        assertTrue(g9Enc.init(true));
        assertTrue(g9Dec.init(false));
        assertTrue(roundTrip(pcm, 320, 200, g9Enc::encode, g9Dec::decode) > 10);
        // below one 10 ms frame nothing is encoded
        assertEquals(0, g9Enc.encode(pcm, 158, new byte[20]));
    }

    @Test
    public void opusRoundTripAtEachRate()
    {
        int[][] modes = { { -109, 8000 }, { -1011, 16000 }, { -1012, 24000 }, { -1013, 48000 } };
        for (int[] mode : modes)
        {
            OpusCodec enc = new OpusCodec(), dec = new OpusCodec();
            assertTrue(enc.init(engine(), true, mode[0]));
            assertTrue(dec.init(engine(), false, mode[0]));
            double snr = roundTrip(Signals.tone(mode[1], mode[1], 440, 8000), mode[1] / 50 * 2, mode[1] / 50, enc::process, dec::process);
            assertTrue("opus " + mode[1] + ": " + snr, snr > 10);
        }
    }

    @Test
    public void ilbcRoundTrip()
    {
        IlbcCodec enc = new IlbcCodec(engine()), dec = new IlbcCodec(engine());
        assertTrue(enc.init(true));
        assertTrue(dec.init(false));
        assertTrue(roundTrip(Signals.tone(8000, 8000, 440, 8000), 480, 200, enc::process, dec::process) > 10);
    }

    @Test
    public void speexRoundTrip() throws Exception
    {
        int[][] modes = { { 0, 8000 }, { 1, 16000 } };
        for (int[] mode : modes)
        {
            int frame = mode[1] / 50 * 2;
            byte[] pcm = Signals.tone(mode[1], mode[1], 440, 8000), out = new byte[pcm.length], enc = new byte[200];
            SpeexEncoder encoder = new SpeexEncoder();
            encoder.init(mode[0], 8, mode[1], 1);
            encoder.getEncoder().setComplexity(3);
            SpeexDecoder decoder = new SpeexDecoder();
            decoder.init(mode[0], mode[1], 1, false);
            for (int pos = 0; pos < pcm.length; pos += frame)
            {
                encoder.processData(pcm, pos, frame);
                int n = encoder.getProcessedData(enc, 0);
                decoder.processData(enc, 0, n);
                decoder.getProcessedData(out, pos);
            }
            double snr = Signals.snr(pcm, out, 400);
            assertTrue("speex mode " + mode[0] + ": " + snr, snr > 10);
        }
    }
}
