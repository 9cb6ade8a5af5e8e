package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;

import org.robolectric.shadows.ShadowAudioTrack;

/** The far side's speaker in a test call: what the listened-to line's player writes to Robolectric's AudioTrack. */
final class FarEndSpeaker implements ShadowAudioTrack.OnAudioDataWrittenListener {

    final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    volatile CallLine listening = null;

    @Override
    public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
        CallLine c = listening;
        if (c != null && c.player != null && c.player.track == track)
            synchronized (heard) { heard.write(data, 0, data.length); }
    }

    /** Hears that line from now on (null: none). */
    void listen(CallLine c) {
        synchronized (heard) { heard.reset(); }
        listening = c;
    }

    /** What was heard since listen(): at least a second, and its last half second a clean tone. */
    void assertToneHeard(String what) {
        assertToneHeard(what, 20);
    }

    /** The same, the tone at least minSnr dB above the codec's noise. */
    void assertToneHeard(String what, double minSnr) {
        byte[] out;
        synchronized (heard) { out = heard.toByteArray(); }
        assertTrue(what + ": " + out.length, out.length >= 8000);
        byte[] last = new byte[8000];
        System.arraycopy(out, out.length - 8000, last, 0, 8000);
        double snr = Signals.snr(Signals.tone(8000, 4000, 400, 8000), last, 20);
        assertTrue(what + " snr " + snr, snr > minSnr);
    }
}
