package com.lanmelio.mizudroid.sipstack;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.lanmelio.mizudroid.ilbc.IlbcCodec;
import com.lanmelio.mizudroid.opus.OpusCodec;

import java.io.FileInputStream;

/**
 * Plays sound through AudioTrack: the RTP a call leg receives, decoded with the negotiated codec
 * (playDecode, then playOutput), and the engine's ring buffer or the last voice record (play),
 * once or in a loop until detach.
 */
public final class AudioPlayer {
    static int playerCount = 0;

    PhoneCore engine = null;
    CallLine activeEp = null;
    public int playerId = 0;
    /** bytes of PCM handed to the track by the last write */
    public int available = 0;
    /** gaps seen in the received RTP sequence numbers */
    public int abruptions = 0;
    /** sequence number of the last RTP packet played, -1 before the first */
    public int sequenceNumber = -1;
    public boolean loop = false;
    public String deviceName = "";
    boolean ring = false;
    volatile boolean stopped = false;

    AudioTrack track = null;
    int trackRate = 0;
    gsmnative gsmDecoder = null;
    g9main g9Decoder = null;
    OpusCodec opusDecoder = null;
    IlbcCodec ilbcDecoder = null;
    org.xiph.speex.SpeexDecoder speexDecoder = null;
    int speexRate = 0;
    int opusMode = 0;
    /** payload type of telephone-event (RFC 4733) and the timestamp of the last event reported */
    int dtmfPayloadType = 101;
    long lastDtmfTimestamp = -1;
    Thread playThread = null;

    public AudioPlayer(PhoneCore engine, CallLine ep, boolean ring) {
        this.engine = engine;
        this.activeEp = ep;
        this.ring = ring;
        playerId = ++playerCount;
    }

    /**
     * Decodes one received RTP packet and plays it. Packets of a line that is not the active one
     * (active false) or while output is off (enabled false) are only counted. Returns false for a
     * packet that is not RTP or not decoded.
     */
    public boolean playDecode(byte[] data, int length, boolean active, boolean enabled, String name, int state) {
        if (stopped || data == null || length < 12 || (data[0] & 0xC0) != 0x80) return false;
        int headerLen = 12 + 4 * (data[0] & 0x0F);
        if ((data[0] & 0x10) != 0 && length >= headerLen + 4) headerLen += 4 + 4 * (((data[headerLen + 2] & 0xFF) << 8) | (data[headerLen + 3] & 0xFF));
        int payloadLen = length - headerLen;
        if ((data[0] & 0x20) != 0 && payloadLen > 0) payloadLen -= data[length - 1] & 0xFF;
        if (payloadLen <= 0) return false;
        int payloadType = data[1] & 0x7F;
        int seq = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        long timestamp = ((long) (data[4] & 0xFF) << 24) | ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);

        if (sequenceNumber >= 0 && seq != ((sequenceNumber + 1) & 0xFFFF) && seq != sequenceNumber) abruptions++;
        sequenceNumber = seq;
        if (payloadType == dtmfPayloadType) {
            // one report per event: the end bit, once for each timestamp
            if (payloadLen >= 4 && (data[headerLen + 1] & 0x80) != 0 && timestamp != lastDtmfTimestamp) {
                lastDtmfTimestamp = timestamp;
                int event = data[headerLen] & 0xFF;
                if (event < 16) engine.sendEvent("DTMF," + PhoneCore.intToStr(activeEp != null ? activeEp.lineNumber : 0) + "," + "0123456789*#ABCD".charAt(event));
            }
            return true;
        }
        if (!active || !enabled) return true;

        byte[] payload = new byte[payloadLen];
        System.arraycopy(data, headerLen, payload, 0, payloadLen);
        byte[] pcm = new byte[Math.max(payloadLen * 16, 640)];
        int n = 0;
        switch (payloadType) {
            case 0:
                AudioSamples.ulawToPcm(payload, pcm, payloadLen);
                n = payloadLen * 2;
                break;
            case 8:
                AudioSamples.alawToPcm(payload, pcm, payloadLen);
                n = payloadLen * 2;
                break;
            case 3:
                if (gsmDecoder == null) {
                    gsmDecoder = new gsmnative(engine);
                    gsmDecoder.init(false);
                }
                n = gsmDecoder.decode(payload, payloadLen, pcm);
                break;
            case 18:
                if (g9Decoder == null) {
                    g9Decoder = new g9main(engine);
                    g9Decoder.init(false);
                }
                n = g9Decoder.decode(payload, payloadLen, pcm);
                break;
            default:
                int codec = engine.c(payloadType, false);
                if (codec == -108) {
                    // iLBC by its negotiated payload type (engine.ri), 30 ms frames as the recorder encodes them
                    if (ilbcDecoder == null) {
                        ilbcDecoder = new IlbcCodec(engine);
                        ilbcDecoder.init(false);
                    }
                    n = ilbcDecoder.process(payload, payloadLen, pcm);
                    break;
                }
                if (codec == -103 || codec == -104 || codec == -105) {
                    // Speex NB, WB, UWB (modes 0-2) at their rates, as the recorder encodes them
                    int rate = PhoneCore.rateKhz(codec) * 1000;
                    if (pcm.length < rate / 25) pcm = new byte[rate / 25];      // a 20 ms frame
                    try {
                        if (speexDecoder == null || speexRate != rate) {
                            speexDecoder = new org.xiph.speex.SpeexDecoder();
                            speexDecoder.init(-103 - codec, rate, 1, false);
                            speexRate = rate;
                        }
                        speexDecoder.processData(payload, 0, payloadLen);
                        n = speexDecoder.getProcessedData(pcm, 0);
                    } catch (Throwable e) {
                        return false;
                    }
                    if (rate == 8000) break;
                    if (n <= 0) return false;
                    writePcm(pcm, 0, n, rate);
                    return true;
                }
                // Opus by its negotiated payload type or the recorder's defaults (110-113)
                int mode = engine.opusCodec(payloadType);
                if (mode != 0) {
                    if (opusDecoder == null || opusMode != mode) {
                        opusDecoder = new OpusCodec();
                        opusMode = mode;
                        opusDecoder.init(engine, false, mode);
                    }
                    pcm = new byte[5760];
                    n = opusDecoder.process(payload, payloadLen, pcm);
                    if (n <= 0) return false;
                    writePcm(pcm, 0, n, PhoneCore.rateKhz(mode) * 1000);
                    return true;
                }
                if (engine.logLevel >= 5) engine.log(5, "WARNING,audioplayer cannot decode payload " + PhoneCore.intToStr(payloadType) + " " + name, false);
                return false;
        }
        if (n <= 0) return false;
        playOutput(pcm, n, state);
        return true;
    }

    /** Writes 8 kHz 16-bit mono PCM to the track, which is opened on the first write. */
    public void playOutput(byte[] pcm, int length, int state) {
        writePcm(pcm, 0, length, 8000);
        if (activeEp != null) activeEp.played(pcm, length);
    }

    private void writePcm(byte[] pcm, int offset, int length, int rate) {
        try {
            if (track == null || trackRate != rate) {
                releaseTrack();
                int min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                track = new AudioTrack(ring ? AudioManager.STREAM_RING : AudioManager.STREAM_VOICE_CALL, rate, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(min, rate / 5), AudioTrack.MODE_STREAM);
                trackRate = rate;
                track.play();
            }
            available = track.write(pcm, offset, length);
            // the leg's echo canceller gets what is played (under the lock the recorder makes and drops it under)
            CallLine ep = activeEp;
            if (ep != null && ep.echoCanceller != null && ep.echoCanceller.sampleRate == rate) {
                synchronized (engine.iO) {
                    if (ep.echoCanceller != null) ep.echoCanceller.played(pcm, offset, length);
                }
            }
            if (ep != null && engine.voiceRecordMode > 0) ep.record(false, pcm, offset, length, rate);      // the far end into the call's voice record
        } catch (Throwable e) {
            engine.logException(3, "audioplayer write", e);
        }
    }

    private void releaseTrack() {
        if (track == null) return;
        try {
            track.stop();
            track.release();
        } catch (Throwable e) {
        }
        track = null;
    }

    /**
     * Plays a sound on its own thread: 1 the last voice record (a WAV file), 2 the engine's ring
     * buffer (a WAV, loaded at offset 0 or 44). Repeats while loop is set, until detach.
     */
    public void play(int what) {
        byte[] buf;
        int end;
        try {
            if (what == 1) {
                FileInputStream in = new FileInputStream(engine.lastRecordFile);
                buf = new byte[in.available()];
                end = in.read(buf);
                in.close();
            } else {
                buf = engine.ringBuffer;
                end = engine.ringLength;
                if (buf != null && buf.length >= 48 && buf[44] == 'R' && buf[45] == 'I' && buf[46] == 'F' && buf[47] == 'F') end += 44;
            }
        } catch (Throwable e) {
            engine.logException(3, "audioplayer play " + PhoneCore.intToStr(what), e);
            return;
        }
        if (buf == null || end <= 0) return;
        final byte[] sound = buf;
        final int soundEnd = Math.min(end, buf.length);
        stopped = false;
        playThread = new Thread("AudioPlayer_" + PhoneCore.intToStr(playerId)) {
            public void run() {
                int start = 0, rate = 8000;
                for (int riff = 0; riff <= 44 && riff + 44 <= soundEnd; riff += 44) {
                    if (sound[riff] == 'R' && sound[riff + 1] == 'I' && sound[riff + 2] == 'F' && sound[riff + 3] == 'F') {
                        rate = (sound[riff + 24] & 0xFF) | ((sound[riff + 25] & 0xFF) << 8) | ((sound[riff + 26] & 0xFF) << 16);
                        start = riff + 44;
                    }
                }
                do {
                    for (int pos = start; pos < soundEnd && !stopped; pos += 640) writePcm(sound, pos, Math.min(640, soundEnd - pos), rate);
                } while (loop && !stopped);
                if (!stopped) releaseTrack();
            }
        };
        playThread.start();
    }

    /** Stops playback and frees the track, for the given leg or (null) whichever this plays. */
    public void detach(CallLine ep) {
        if (ep != null && ep != activeEp) return;
        stopped = true;
        if (playThread != null) {
            try {
                playThread.join(1000);
            } catch (InterruptedException e) {
            }
            playThread = null;
        }
        releaseTrack();
    }
}
