package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** RTP header, voice activity, DTMF tones, the speex_jni echo canceller and the Bluetooth route. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest
{
    static PhoneCore engine()
    {
        return CodecTest.engine();
    }

    static long field(byte[] b, int from, int to)
    {
        long v = 0;
        for (int i = from; i < to; i++)
            v = (v << 8) | (b[i] & 0xff);
        return v;
    }

    @Test
    public void rtpHeaderFields()
    {
        engine();
        byte[] buf = new byte[200];
        buf[0] = 2; // two CSRC entries
        long before = PhoneCore.nowTimestamp() & 0xffffffffL;
        RtpPacket rtp = new RtpPacket(buf, 12);
        long after = PhoneCore.nowTimestamp() & 0xffffffffL;
        assertEquals(0x82, buf[0] & 0xff);
        assertEquals(15, buf[1]);
        long timestamp = field(buf, 4, 8), ssrc = field(buf, 8, 12);
        assertTrue(timestamp >= before && timestamp <= after);
        assertTrue(ssrc >= 1 && ssrc <= 99998);

        rtp.setPayloadType(8);
        rtp.setMarker();
        assertEquals(0x88, buf[1] & 0xff);
        rtp.setPayloadType(0);
        assertEquals(0x80, buf[1] & 0xff);
        rtp.addPayloadFrame();
        assertEquals(12 + 8 + 160, rtp.getLength());
    }

    @Test
    public void voiceActivityOnSilenceAndTone()
    {
        VoiceActivityDetector vad = new VoiceActivityDetector(false, engine(), 2, "rec", "t");
        assertFalse(vad.process(new byte[320], 320));
        assertTrue(vad.process(Signals.tone(8000, 160, 440, 8000), 320));
        assertTrue(vad.isTalking());
        assertFalse(vad.process(new byte[0], 0));
        // detection off, or a length that is not whole frames: talk
        assertTrue(new VoiceActivityDetector(false, engine(), 0, "rec", "t").process(new byte[320], 320));
        assertTrue(new VoiceActivityDetector(false, engine(), 2, "rec", "t").process(new byte[100], 100));
    }

    static final String KEYS = "123A456B789C*0#D";

    /** the key whose row and column tones are the strongest in pcm (Goertzel) */
    static char detect(byte[] pcm, int rate)
    {
        double[] freqs = { 697, 770, 852, 941, 1209, 1336, 1477, 1633 };
        int row = 0, col = 4;
        double[] power = new double[8];
        for (int f = 0; f < 8; f++)
        {
            double k = 2 * Math.cos(2 * Math.PI * freqs[f] / rate), s1 = 0, s2 = 0;
            for (int i = 0; i < pcm.length / 2; i++)
            {
                double s = AudioSamples.readShort(pcm, i * 2) + k * s1 - s2;
                s2 = s1;
                s1 = s;
            }
            power[f] = s1 * s1 + s2 * s2 - k * s1 * s2;
            if (f < 4 && power[f] > power[row])
                row = f;
            if (f >= 4 && power[f] > power[col])
                col = f;
        }
        return KEYS.charAt(row * 4 + col - 4);
    }

    @Test
    public void dtmfTonesAreDetectedAsTheirKeys()
    {
        for (char key : (KEYS + "X").toCharArray())
        {
            // the dual tone as AudioRecorder plays it
            DtmfTone tone = new DtmfTone(engine(), String.valueOf(key));
            byte[] pcm = new byte[1600];
            for (int i = 0; i < 800; i++)
                AudioSamples.writeShort((short) ((Math.sin(tone.lowFreq * 2 * Math.PI / 8000 * i) + Math.sin(tone.highFreq * 2 * Math.PI / 8000 * i)) * 0.5 * 32767), pcm, i * 2);
            // an unknown key plays "#"
            assertEquals(key == 'X' ? '#' : key, detect(pcm, 8000));
        }
    }

    @Test
    public void echoCancellerSuppressesNoise() throws Exception
    {
        AEC aec = new AEC(null, "rec");
        PhoneCore.denoise = 1;      // the denoise setting
        assertTrue(aec.init(0, 1, 0, 1, 10, 1, 8000, 320) > 0);
        PhoneCore.denoise = 0;
        aec.start();
        java.util.Random random = new java.util.Random(1);
        byte[] noise = new byte[320];
        double in = 0, out = 0;
        for (int frame = 0, got = 0; got < 100 && frame < 2000; frame++)
        {
            for (int i = 0; i < 160; i++)
                AudioSamples.writeShort((short) (random.nextGaussian() * 1000), noise, i * 2);
            double energy = Signals.energy(noise);
            int n = aec.process(noise, 320);
            if (n > 0 && ++got > 50)
            {
                in += energy;
                out += Signals.energy(noise);
            }
            Thread.sleep(1);
        }
        aec.stopCanceller();
        assertTrue(in > 0 && out < in / 4);
    }

    @Test
    public void bluetoothScoRouteFollowsTheLinkState()
    {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        engine();
        AudioRouteManager route = AudioRouteManager.create(context);
        route.registerReceiver();
        route.setBluetoothSco(true);
        assertFalse(audio.isBluetoothScoOn());
        context.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        ShadowLooper.idleMainLooper();
        assertTrue(audio.isBluetoothScoOn());
        route.setBluetoothSco(false);
        assertFalse(audio.isBluetoothScoOn());
        route.unregisterReceiver();
    }
}
