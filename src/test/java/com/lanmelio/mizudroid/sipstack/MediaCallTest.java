package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.ToneGenerator;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * A call's sound between alice and bob over kamailio on loopback: each side's AudioRecorder reads
 * Robolectric's AudioRecord (a 400 Hz tone in real time) and sends RTP, and the other side's
 * AudioPlayer plays it; DTMF digits go as RFC 4733 events. The ring while a call comes in, the
 * ring-back while the called side rings, both stopped on answer, and the speaker, played by
 * SipApi's tick (the main thread's step) from what the line table reports; the Bluetooth headset
 * as the autousebluetooth setting asks.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaCallTest extends KamailioHarness
{
    final List<CallSession> stacks = new ArrayList<CallSession>();
    final FarEndSpeaker speaker = new FarEndSpeaker();

    @After
    public void stop()
    {
        for (CallSession s : stacks) {
            s.engine.registerInterval = 0;
            s.stop();
        }
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
        PhoneCore.dtmfMode = 0;
        PhoneCore.autoUseBluetooth = 0;
    }

    CallSession registered(String user) throws Exception
    {
        final CallSession s = SipRulesTest.stack(user);
        s.start();
        stacks.add(s);
        s.command(5, null, 1, "", "");
        SipServerTest.waitFor(() -> s.state == 2);
        return s;
    }

    static void toneIntoMicrophone()
    {
        toneIntoMicrophone(null, null);
    }

    /**
     * Robolectric's AudioRecord gives a 400 Hz tone, in real time: to the recorders of that engine
     * only (null: of all); the others hear what others holds (taken as read), or silence.
     */
    static void toneIntoMicrophone(PhoneCore only, ByteArrayOutputStream others)
    {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            int n = 0;

            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking)
            {
                try {
                    Thread.sleep(len / 16);
                } catch (InterruptedException e) {
                }
                Thread t = Thread.currentThread();
                int level = only == null || t instanceof AudioRecorder && ((AudioRecorder) t).engine == only ? 8000 : 0;
                for (int i = 0; i + 1 < len; i += 2, n++)
                    AudioSamples.writeShort((short) (level * Math.sin(2 * Math.PI * 400 * n / 8000)), b, off + i);
                if (level == 0 && others != null)
                    synchronized (others) {
                        byte[] heard = others.toByteArray();
                        others.reset();
                        System.arraycopy(heard, 0, b, off, Math.min(len, heard.length));
                        if (heard.length > len)
                            others.write(heard, len, heard.length - len);
                    }
                return len;
            }
        });
    }

    @Test
    public void microphoneSoundAndDtmfReachThePeerInTheNegotiatedG711GsmSpeexAndIlbc() throws Exception
    {
        toneIntoMicrophone();
        ShadowAudioTrack.addAudioDataListener(speaker);
        PhoneCore.dtmfMode = 4;
        // PCMA: alice offers PCMU first (no codec set), bob's settings answer PCMA first, so alice sends PCMA; GSM, Speex, iLBC: the one codec of both
        for (int payloadType : new int[] {8, 3, 104, 97}) {
            CallSession alice = registered("alice"), bob = registered("bob");
            if (payloadType == 8) {
                bob.engine.codecPcma = 3;
                bob.engine.codecPcmu = 2;
            } else if (payloadType == 3)
                alice.engine.codecGsm = bob.engine.codecGsm = 3;
            else if (payloadType == 104)
                alice.engine.codecSpeex = bob.engine.codecSpeex = 3;
            else
                alice.engine.codecIlbc = bob.engine.codecIlbc = 3;
            final CallLine[] c = SipServerTest.connect(alice, bob, "bob");
            speaker.listen(c[1]);
            SipServerTest.waitFor(() -> speaker.heard.size() >= 12000);
            speaker.assertToneHeard("payload " + payloadType, payloadType == 97 ? 15 : 20);     // iLBC keeps the tone 19.6 dB above its noise
            assertEquals(payloadType, c[0].recorder.payloadType);

            assertTrue(alice.api.sendDtmf(c[0].lineNumber, "5"));
            SipServerTest.waitFor(() -> bob.engine.eventQueue.toString().contains("DTMF," + c[1].lineNumber + ",5"));
            assertTrue(bob.api.apiHangup(c[1].lineNumber, ""));
            SipServerTest.waitFor(() -> c[0].state == 16 && c[1].state == 16);
            speaker.listen(null);
            for (CallSession s : stacks) s.stop();
            stacks.clear();
        }
    }

    /**
     * With SRTP asked for (mediaencryption 2 on the caller, 1 auto on the called side), the call's
     * SDP carries RTP/SAVP and each side's a=crypto key; what goes on the wire (through the test's
     * relay) is encrypted and tagged, and the far side still plays the tone.
     */
    @Test
    public void srtpCallEncryptsOnTheWireAndThePeerPlaysTheSound() throws Exception
    {
        toneIntoMicrophone();
        ShadowAudioTrack.addAudioDataListener(speaker);
        CallSession alice = registered("alice"), bob = registered("bob");
        alice.engine.mediaEncryption = 2;
        bob.engine.mediaEncryption = 1;
        final CallLine[] c = SipServerTest.connect(alice, bob, "bob");
        assertTrue(c[0].localSdp, c[0].localSdp.contains(" RTP/SAVP 0 8 101\r\n") && c[0].localSdp.contains("a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:"));
        assertTrue(c[1].localSdp, c[1].localSdp.contains(" RTP/SAVP 0 8 101\r\n") && c[1].localSdp.contains("a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:"));

        final DatagramSocket relay = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        final List<byte[]> wire = new ArrayList<byte[]>();
        final String bobRtp = c[0].sdp.info;
        Thread forward = new Thread(() -> {
            byte[] b = new byte[2000];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(b, b.length);
                    relay.receive(p);
                    synchronized (wire) { wire.add(java.util.Arrays.copyOf(b, p.getLength())); }
                    relay.send(new DatagramPacket(b, p.getLength(), InetAddress.getLoopbackAddress(), PhoneCore.portOf(bobRtp)));
                }
            } catch (Exception e) {
            }
        });
        forward.start();
        c[0].sdp.info = "127.0.0.1:" + relay.getLocalPort();
        speaker.listen(c[1]);
        SipServerTest.waitFor(() -> speaker.heard.size() >= 12000);
        relay.close();
        speaker.assertToneHeard("srtp");
        byte[] packet;
        synchronized (wire) { packet = wire.get(wire.size() - 1); }
        assertEquals(12 + 160 + 10, packet.length);     // a PCMU frame and the 80 bit tag
        assertEquals(0, packet[1] & 0x7f);
        byte[] pcm = new byte[320];
        AudioSamples.ulawToPcm(java.util.Arrays.copyOfRange(packet, 12, 172), pcm, 160);
        assertTrue(Signals.snr(Signals.tone(8000, 160, 400, 8000), pcm, 20) < 3);
    }

    @Test
    public void ringInWhileIncomingRingBackWhileRingingOutStoppedOnAnswerAndSpeaker() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);     // the ringstream setting's default stream
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        final CallSession alice = registered("alice"), bob = registered("bob");
        final CallLine out = alice.call(0, "bob");
        SipServerTest.waitFor(() -> bob.hasIncomingCall(false) && out.state == 8);

        bob.api.processTick();
        assertTrue(bob.api.mediaPlayer.isPlaying());
        alice.api.processTick();
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().get(0).type());

        final CallLine in = bob.getIncomingLeg(-1);
        assertTrue(bob.command(2, null, in.lineNumber, "", ""));
        SipServerTest.waitFor(() -> out.state == 13 && in.state == 13);
        bob.api.processTick();
        alice.api.processTick();
        assertNull(bob.api.mediaPlayer);
        assertNull(SipApi.toneGenerator);

        assertTrue(alice.api.setSpeaker(1));
        assertTrue(am.isSpeakerphoneOn());
        assertTrue(bob.api.apiHangup(in.lineNumber, ""));
        SipServerTest.waitFor(() -> out.state == 16 && in.state == 16);
    }

    @Test
    public void bluetoothHeadsetTakesTheCallWhenTheSettingSaysSo() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        PhoneCore.autoUseBluetooth = 2;     // the autousebluetooth setting: Yes
        final CallSession alice = registered("alice"), bob = registered("bob");
        final CallLine out = alice.call(0, "bob");
        SipServerTest.waitFor(() -> bob.hasIncomingCall(false));
        final CallLine in = bob.getIncomingLeg(-1);
        assertTrue(bob.command(2, null, in.lineNumber, "", ""));
        SipServerTest.waitFor(() -> out.state == 13 && in.state == 13 && alice.engine.audioRoute == 8);
        sco(context, AudioManager.SCO_AUDIO_STATE_CONNECTED);     // the headset's link comes up
        assertTrue(am.isBluetoothScoOn());
        assertTrue(bob.api.apiHangup(in.lineNumber, ""));
        SipServerTest.waitFor(() -> out.state == 16 && in.state == 16 && !am.isBluetoothScoOn());
        sco(context, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
    }

    static void sco(Context context, int state)
    {
        context.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        ShadowLooper.idleMainLooper();
    }
}
