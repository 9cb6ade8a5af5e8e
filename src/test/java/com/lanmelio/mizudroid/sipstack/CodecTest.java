package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.xiph.speex.SpeexDecoder;

/** Each codec's encoder and decoder: the decoded tone matches the input (by SNR, at the codec's delay). */
public class CodecTest
{
    @Test
    public void speexRoundTrip() throws Exception
    {
        int[][] modes = { { 0, 8000 }, { 1, 16000 } };
        for (int[] mode : modes)
        {
            int frame = mode[1] / 50 * 2;
            byte[] pcm = Signals.tone(mode[1], mode[1], 440, 8000), out = new byte[pcm.length], enc = new byte[200];
            org.b.a.z encoder = new org.b.a.z();
            encoder.a(mode[0], 8, mode[1]);
            encoder.a.c(3);
            SpeexDecoder decoder = new SpeexDecoder();
            decoder.init(mode[0], mode[1], 1, false);
            for (int pos = 0; pos < pcm.length; pos += frame)
            {
                encoder.a(pcm, pos, frame);
                int n = encoder.a(enc);
                decoder.processData(enc, 0, n);
                decoder.getProcessedData(out, pos);
            }
            double snr = Signals.snr(pcm, out, 400);
            assertTrue("speex mode " + mode[0] + ": " + snr, snr > 10);
        }
    }
}
