package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class G711Test
{
    @Test
    public void ulawAndAlawRoundTripKeepTheSignal()
    {
        byte[] pcm = Signals.tone(8000, 1600, 440, 8000);
        byte[] ulaw = new byte[1600], alaw = new byte[1600], alaw2 = new byte[1600], alaw3 = new byte[1600];
        byte[] back = new byte[3200];

        AudioSamples.b(pcm, ulaw, 1600);
        AudioSamples.ulawToPcm(ulaw, back, 1600);
        assertTrue(Signals.snr(pcm, back, 0) > 30);

        AudioSamples.e(pcm, alaw, 1600);
        AudioSamples.alawToPcm(alaw, back, 1600);
        assertTrue(Signals.snr(pcm, back, 0) > 30);

        // the table encoder and the compander give the same code
        ALawEncoder.a(pcm, alaw2, 0, 1600);
        Compander.a(pcm, 3200, alaw3);
        assertArrayEquals(alaw, alaw2);
        assertArrayEquals(alaw, alaw3);
    }

    @Test
    public void codeWordsOfSilenceAndFullScaleFollowG711()
    {
        assertEquals((byte) 0xff, AudioSamples.linearToUlaw(0));
        assertEquals((byte) 0x80, AudioSamples.linearToUlaw(32767));
        assertEquals((byte) 0x00, AudioSamples.linearToUlaw(-32768));
        assertEquals((byte) 0xd5, AudioSamples.linearToAlaw(0));
        assertEquals((byte) 0xaa, AudioSamples.linearToAlaw(32767));
        assertEquals((byte) 0x2a, AudioSamples.linearToAlaw(-32768));
        assertEquals(-32124, AudioSamples.ulawToLinear((byte) 0x00));
        assertEquals(32256, AudioSamples.alawToLinear((byte) 0xaa));
    }
}
