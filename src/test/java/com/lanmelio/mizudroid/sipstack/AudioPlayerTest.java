package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioAttributes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import com.lanmelio.mizudroid.opus.OpusCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** Playback: received RTP decoded to the speaker (Robolectric's AudioTrack), DTMF events, the ring file; the Java GSM encoder. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest
{
    final ByteArrayOutputStream played = new ByteArrayOutputStream();
    int playedUsage = -1, playedRate = 0;
    final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
            playedUsage = track.getAudioAttributes().getUsage();
            playedRate = format.getSampleRate();
        }
    };

    @Before
    public void listen()
    {
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void stopListening()
    {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    static byte[] rtp(int payloadType, int seq, byte[] payload, int len)
    {
        byte[] p = new byte[12 + len];
        p[0] = (byte) 0x80;
        p[1] = (byte) payloadType;
        p[2] = (byte) (seq >> 8);
        p[3] = (byte) seq;
        p[7] = (byte) seq;
        System.arraycopy(payload, 0, p, 12, len);
        return p;
    }

    @Test
    public void receivedG711GsmAndOpusPlayAsTheSentSound()
    {
        PhoneCore engine = CodecTest.engine();
        byte[] pcm = Signals.tone(8000, 1600, 440, 8000);
        byte[] ulaw = new byte[1600], alaw = new byte[1600];
        AudioSamples.b(pcm, ulaw, 1600);
        AudioSamples.e(pcm, alaw, 1600);
        gsmnative gsm = new gsmnative(engine);
        assertTrue(gsm.init(true));

        for (int payloadType : new int[] {0, 8, 3}) {
            AudioPlayer player = new AudioPlayer(engine, null, false);
            played.reset();
            int seq = 0;
            for (int pos = 0; pos < pcm.length; pos += 320, seq++) {
                byte[] frame = new byte[320], coded = new byte[200];
                System.arraycopy(pcm, pos, frame, 0, 320);
                int n = 160;
                if (payloadType == 3) n = gsm.encode(frame, 320, coded);
                else System.arraycopy(payloadType == 0 ? ulaw : alaw, pos / 2, coded, 0, 160);
                assertTrue(player.playDecode(rtp(payloadType, seq, coded, n), 12 + n, true, true, "", 12));
            }
            player.detach(null);
            assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, playedUsage);
            assertTrue("payload " + payloadType, Signals.snr(pcm, played.toByteArray(), 200) > 10);
            assertEquals(0, player.abruptions);
        }

        // Opus wideband, by the recorder's default payload type, plays at 16 kHz
        byte[] wide = Signals.tone(16000, 3200, 440, 8000);
        OpusCodec opus = new OpusCodec();
        assertTrue(opus.init(engine, true, -1011));
        AudioPlayer player = new AudioPlayer(engine, null, false);
        played.reset();
        for (int pos = 0, seq = 0; pos < wide.length; pos += 640, seq++) {
            byte[] frame = new byte[640], coded = new byte[400];
            System.arraycopy(wide, pos, frame, 0, 640);
            int n = opus.process(frame, 640, coded);
            assertTrue(player.playDecode(rtp(111, seq, coded, n), 12 + n, true, true, "", 12));
        }
        player.detach(null);
        assertEquals(16000, playedRate);
        assertTrue(Signals.snr(wide, played.toByteArray(), 320) > 10);
    }

    @Test
    public void javaGsmEncoderFramesDecodeThroughLibgsm()
    {
        PhoneCore engine = CodecTest.engine();
        byte[] pcm = Signals.tone(8000, 8000, 440, 8000);
        GsmFallbackCodec enc = new GsmFallbackCodec(engine);
        gsmnative dec = new gsmnative(engine);
        assertTrue(dec.init(false));
        double snr = CodecTest.roundTrip(pcm, 640, 200, enc::a, dec::decode);
        assertTrue("snr " + snr, snr > 10);
    }

    @Test
    public void dtmfEventsAreReportedOnceAndGapsCounted()
    {
        PhoneCore engine = CodecTest.engine();
        AudioPlayer player = new AudioPlayer(engine, null, false);
        byte[] event = {5, (byte) 0x8a, 0, 100};
        engine.eventQueue.setLength(0);
        assertTrue(player.playDecode(rtp(0, 0, new byte[160], 160), 172, true, true, "", 12));
        // the end of an event is sent three times, with one timestamp
        for (int seq = 1; seq <= 3; seq++) {
            byte[] p = rtp(101, seq, event, 4);
            p[7] = 1;
            assertTrue(player.playDecode(p, 16, true, true, "", 12));
        }
        assertEquals("DTMF,0,5\r\n", engine.eventQueue.toString());

        // the events share the sequence numbers with the sound: 4 follows, 6 is a gap
        assertTrue(player.playDecode(rtp(0, 4, new byte[160], 160), 172, true, true, "", 12));
        assertTrue(player.playDecode(rtp(0, 6, new byte[160], 160), 172, true, true, "", 12));
        assertEquals(1, player.abruptions);
        // not RTP, and a payload with no decoder
        assertFalse(player.playDecode(new byte[20], 20, true, true, "", 12));
        assertFalse(player.playDecode(rtp(97, 7, new byte[20], 20), 32, true, true, "", 12));
    }

    @Test
    public void ringFileLoopsOnTheRingStreamUntilDetached() throws Exception
    {
        PhoneCore engine = CodecTest.engine();
        // loaded as SipApi.playSound loads the resource: at offset 44
        InputStream st = AudioPlayer.class.getClassLoader().getResourceAsStream("webphone/ring.wav");
        int n = st.available();
        engine.ringBuffer = new byte[n];
        engine.ringLength = st.read(engine.ringBuffer, 44, n - 44);
        st.close();

        AudioPlayer player = new AudioPlayer(engine, null, true);
        player.loop = true;
        player.play(2);
        long until = System.currentTimeMillis() + 5000;
        while (played.size() <= 2 * (n - 88) && System.currentTimeMillis() < until)
            Thread.sleep(10);
        player.detach(null);
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, playedUsage);
        byte[] out = played.toByteArray();
        assertTrue(out.length > 2 * (n - 88));
        // the samples after the WAV header, then again from the start
        for (int i = 0; i < n - 88; i++)
            assertEquals(engine.ringBuffer[88 + i], out[i]);
        assertEquals(engine.ringBuffer[88], out[n - 88]);
    }

    /**
     * What a call leg's player plays is the far-end signal of the leg's echo canceller (AEC): the
     * echo of it that the microphone hears is taken out.
     */
    @Test
    public void playedSoundIsTakenOutOfTheMicrophoneByTheLegsEchoCanceller() throws Exception
    {
        PhoneCore engine = MediaTest.engine();
        CallLine leg = new CallLine(null, 1);
        AudioPlayer player = new AudioPlayer(engine, leg, false);
        leg.echoCanceller = new AEC(leg, "rec");
        leg.echoCanceller.sampleRate = 8000;
        assertTrue(leg.echoCanceller.init(0, 1, 0, 1, 10, 0, 8000, 320) > 0);
        leg.echoCanceller.start();
        java.util.Random random = new java.util.Random(2);
        byte[][] ulaw = new byte[400][160];
        byte[] echo = new byte[320];
        double in = 0, out = 0;
        for (int frame = 0, got = 0; frame < 400; frame++)
        {
            for (int i = 0; i < 160; i++)
                ulaw[frame][i] = AudioSamples.linearToUlaw((int) (random.nextGaussian() * 3000));
            assertTrue(player.playDecode(rtp(0, frame, ulaw[frame], 160), 172, true, true, "", 12));
            // the microphone hears what was played 60 ms before
            java.util.Arrays.fill(echo, (byte) 0);
            if (frame >= 3)
                AudioSamples.ulawToPcm(ulaw[frame - 3], echo, 160);
            double energy = Signals.energy(echo);
            int n = leg.echoCanceller.process(echo, 320);
            if (n > 0)
                got++;
            if (frame >= 300)
            {
                in += energy;
                out += n > 0 ? Signals.energy(echo) : energy;
            }
            while (got + leg.echoCanceller.cleaned.size() <= frame)     // the canceller's thread has taken this frame
                Thread.sleep(1);
        }
        leg.echoCanceller.stopCanceller();
        assertTrue(in + " " + out, out < in / 10);
    }

    /**
     * Near-end speech passes the leg's echo canceller the same way whether or not the player's
     * frame came in time (here the player is 60 ms late once): it is not delayed differently.
     */
    @Test
    public void nearEndToneKeepsItsShapeThroughTheEchoCancellerWhenThePlayerIsLate() throws Exception
    {
        CallLine leg = new CallLine(null, 1);
        AudioPlayer player = new AudioPlayer(MediaTest.engine(), leg, false);
        leg.echoCanceller = new AEC(leg, "rec");
        leg.echoCanceller.sampleRate = 8000;
        assertTrue(leg.echoCanceller.init(0, 1, 0, 1, 10, 0, 8000, 320) > 0);
        leg.echoCanceller.start();
        byte[] tone = Signals.tone(8000, 100 * 160, 400, 8000), silence = new byte[160], mic = new byte[320];
        java.util.Arrays.fill(silence, AudioSamples.linearToUlaw(0));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (int frame = 0, seq = 0; frame < 100; frame++)
        {
            for (int late = frame == 88 ? 4 : frame >= 85 && frame < 88 ? 0 : 1; late > 0; late--)
                assertTrue(player.playDecode(rtp(0, seq++, silence, 160), 172, true, true, "", 12));
            System.arraycopy(tone, frame * 320, mic, 0, 320);
            sent.write(mic, 0, leg.echoCanceller.process(mic, 320));
            while (sent.size() / 320 + leg.echoCanceller.cleaned.size() <= frame)     // the canceller's thread has taken this frame
                Thread.sleep(1);
        }
        leg.echoCanceller.stopCanceller();
        byte[] out = sent.toByteArray();
        double snr = Signals.snr(tone, java.util.Arrays.copyOfRange(out, out.length - 8000, out.length), 20);
        assertTrue("snr " + snr, snr > 20);
    }
}
