/*
 * Captures microphone PCM on its own thread, processes it, encodes it with the codec chosen by
 * payloadType and sends it as RTP, optionally with SRTP, to one or more call lines. The run loop
 * calls recordLoopStep, which reads from an AudioRecord, or makes silent frames when the device is
 * not used or could not be opened, until it has a full frame. Each frame then passes through
 * processCapturedFrame (file playback, VAD, AEC, gain, inband DTMF, conference, streaming),
 * encodeRecorded and sendRtpFrame, which hands the finished packet to sendRtpPacket. Between
 * stages, queueRecordedBytes, queueEncodeBytes and queueSendBytes either call the next stage
 * directly or copy the bytes into a lazily started AudioQueue, depending on engine.audioRecThread.
 * openRecorder is synchronized and may run on a caller thread (openWithRetry, reopen paths) or on
 * the recorder thread through the openState handshake. terminateForEp and terminate stop the
 * queues and close the device.
 */
package com.lanmelio.mizudroid.sipstack;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.lanmelio.mizudroid.ilbc.IlbcCodec;
import com.lanmelio.mizudroid.opus.OpusCodec;
import com.lanmelio.mizudroid.srtp.SrtpContext;

import java.nio.ByteBuffer;
import java.util.Iterator;

import org.xiph.speex.SpeexEncoder;

/**
 * Captures microphone audio, runs the preprocessing (AEC, volume, DTMF), encodes it and sends it out as RTP.
 */
public final class AudioRecorder extends Thread {
    /**
     * Counts instances created in this process. initState increments it and copies the result into
     * recorderId, which log appends to detailed messages.
     */
    static int recorderCount;
    /**
     * Shared across instances. initState seeds it once from engine.e(0, 7), then increments it for
     * each new recorder, and any value of 10 or more wraps back to 1.
     */
    static int instanceSlot;
    AudioFormat recordFormat;
    boolean recording = false;
    /**
     * Null while the device is closed. openRecorder creates and starts it, and closeLine stops,
     * releases and clears it.
     */
    AudioRecord recorder = null;
    int slot = 0;
    boolean ready = false;
    Mediaench mediaEngine = null;
    /**
     * The line whose RTP sequence, timestamp, SSRC and SRTP context are used for outgoing packets.
     * It is set by assignEp, assignBestEp, useEpForRecording and openRecorder, and cleared by
     * closeRecorder and by terminateForEp when that line ends.
     */
    CallLine activeEp = null;
    /**
     * Up to five lines that this recorder serves. assignEp fills the first slot that is empty or
     * already holds the line. When engine.rB is 3 or more, sendRtpPacket sends each packet to
     * every non-null slot. A sixth distinct line is made active but is not stored in a slot.
     */
    CallLine epSlot1 = null;
    CallLine epSlot2 = null;
    CallLine epSlot3 = null;
    CallLine epSlot4 = null;
    CallLine epSlot5 = null;
    /**
     * Checked before and after each blocking step and at the start of each stage. Once set, the
     * run loop ends after the current step, and run closes the line on exit.
     */
    boolean stopRequested = false;
    SpeexEncoder narrowCodec = null;
    SpeexEncoder wideCodec = null;
    SpeexEncoder superWideCodec = null;
    Compander companderCodec = null;
    OpusCodec codecNb = null;
    OpusCodec codecWb = null;
    OpusCodec codecFb = null;
    OpusCodec codecSwb = null;
    gsmnative gsmCodec = null;
    GsmFallbackCodec gsmFallback = null;
    g9main g9Codec = null;
    IlbcCodec ilbcCodec = null;
    /**
     * Chooses the encoder in encodeRecorded and fills the payload-type bits of the RTP header.
     * initState takes engine.qO, or engine.wT when that is not -1, and setPayloadType may replace
     * it later.
     */
    public int payloadType = 0;
    public int lastPayloadType = 0;
    /**
     * dtmfPacketCount is shared by the inband path in processCapturedFrame and the RFC 2833 path
     * in sendRtpFrame. Both paths reset it to 0 when a digit ends or a space is reached.
     */
    int rfcDigitPacketCount = 0;
    int dtmfPacketCount = 0;
    /**
     * Digits still to send, consumed one character per digit from the front. A space in either
     * string means a pause of 1600 ms before the next digit.
     */
    String rfcDtmfDigits = "";
    String inbandDtmfDigits = "";
    DtmfTone dtmfTone = null;
    /**
     * While the current time is not past this value, neither DTMF path starts a new digit and
     * normal audio is sent. 0 means no pause is pending.
     */
    long dtmfNextMs = 0L;
    float volumeScale = 1.0F;
    /**
     * sampleRate is the rate that the next open should use. The codec branches change it and then
     * call reopenRecorder. openedSampleRate records the rate the device was last opened with, and
     * openRecorder compares the two to decide whether to reopen.
     */
    float sampleRate = 8000.0F;
    float openedSampleRate = 8000.0F;
    /**
     * Starts from engine.in. It is cleared when a high-rate open fails, when reads stay empty at a
     * high rate, or when a reopen has to fall back to 8000 Hz. While it is false, the wideband
     * Speex and Opus branches of encodeRecorded are skipped.
     */
    boolean widebandAllowed = true;
    boolean waitOverride = false;
    PhoneCore engine = null;
    /**
     * Negative codec id from engine.c(payloadType, true). -109 is the id the narrowband Opus
     * encoder is initialised with, and -1011, -1012 and -1013 are the ids of the 16, 24 and 48 kHz
     * Opus encoders.
     */
    int recordCodecId = -101;
    int frameCount = 1;
    /**
     * frameSize is in bytes of 16-bit PCM per codec frame, and frameCount is how many frames go
     * into one packet. Their product is the amount read per packet, and allocBuffers stores it in
     * frameBytes.
     */
    int frameSize = 320;
    int minEncodedBytes = 1;
    int minBytes = 80;
    /**
     * Added to the line's rtpTimestamp for each audio packet. RFC 2833 duration fields are
     * multiples of it. openRecorder recomputes it together with frameIntervalMs.
     */
    int frameBits = 240;
    int frameIntervalMs = 20;
    int statSeq = 0;
    boolean fastOpenAllowed = true;
    boolean firstEncodeLog = true;
    /**
     * Holds processed samples shorter than minBytes. processCapturedFrame adds them to the next
     * frame instead of encoding a packet that is too short.
     */
    int cacheLen = 0;
    byte[] cacheBuf = null;
    long lastSendDelayMs = 0L;
    long lastReadMs = 0L;
    long lastSendMs = 0L;
    SipApi sipApi = null;
    boolean payloadOverridden = false;
    int readCount = 0;
    boolean threadDone = false;
    float volumeGain = 1.0F;
    boolean aecFastSuppressing = false;
    boolean firstDtmfSent = true;
    byte[] streamBuf = null;
    int recorderId = 0;
    long packetsRead = 0L;
    long firstReadMs = 0L;
    long packetsSinceStat = 0L;
    long statStartMs = 0L;
    /**
     * Nonzero while closeLine is running. A second close within 4000 ms returns at once, and
     * recordLoopStep skips device reads during that window.
     */
    public long closeLineMs = 0L;
    boolean reopenedOnce = false;
    boolean reopenPending = false;
    int reopenCount = 0;
    boolean openFailed = false;
    /**
     * Handshake with openWithRetry: 0 means idle, 1 means an open is requested, 2 means the
     * recorder thread is opening, 3 means success and 4 means failure.
     */
    int openState = 0;
    long openTimeMsAsync = 0L;
    CallLine openEpAsync = null;
    boolean openCheckOnlyAsync = false;
    int openTrycountAsync = 0;
    boolean openOnlyWaitAsync = false;
    int openStateAsync = 999;
    int openMethodAsync = 999;
    boolean running = false;
    /**
     * Set at the start of terminateForEp and reset to 0 at its end. While it is less than 60 s
     * old, recordLoopStep only sleeps, and a second terminateForEp call returns at once.
     */
    long reopenTimeMs = 0L;
    int statLevel = 0;
    /**
     * 0 on a normal open. It becomes 3 when the physical device is disabled, and engine.aE after
     * an open failure when a fallback is configured. Values above 2 make recordLoopStep produce
     * paced silent frames instead of reading.
     */
    int openResult = 0;
    long lastOpenMs = 0L;
    int zeroReadCount = 0;
    int widebandMarked = 0;
    /**
     * Bytes already stored at the start of pcmBuf from short reads. The next read appends after
     * them until a whole frame is present.
     */
    int partialBytes = 0;
    /**
     * Marker bit for the next RTP packet. openRecorder sets it, the first packet of each RFC 2833
     * digit sets it, and sendRtpFrame clears it once it has been written.
     */
    int firstFrameFlag = 0;
    int stage = 0;
    long startTimeMs = 0L;
    long readTotal = 0L;
    /**
     * frameBytes is the read size, frameCount × frameSize. bufferBytes is the allocated size of
     * the work buffers and is larger. allocBuffers recomputes both.
     */
    int frameBytes = 640;
    int bufferBytes = 640;
    int readBytes = 640;
    byte[] pcmBuf = null;
    byte[] encodedBuf = null;
    byte[] rtpBuf = null;
    long statStartMs2 = 0L;
    long idleCount = 0L;
    long ioCount = 0L;
    long ioTimeSum = 0L;
    long ioStartMs = 0L;
    long ioElapsedMs = 0L;
    boolean openPending = true;
    int lastReadBytes = 0;
    int lastFrameCount = 0;
    boolean hasPendingData = false;
    /**
     * -1 until the first call to queueSendBytes decides whether sending runs inline (0) or through
     * encodeQueueC (1). The choice is then kept for this recorder.
     */
    int codecChoice = -1;
    boolean logWaitOnce = true;
    boolean logRecOnlyOnce = true;
    int errorCount = 0;
    int traceStage = 0;
    int readLen = 0;
    /**
     * Start of the current suppressed-silence stretch in processCapturedFrame, or 0 when no frames
     * are being held back.
     */
    long silenceSinceMs = 0L;
    int rtpOffset = 0;
    /**
     * Fields of the first RTP header word: version 2, no padding, no extension and no CSRCs.
     * sendRtpFrame shifts them together with the marker bit, payload type and sequence number.
     */
    int rtpVersionBits = 2;
    int rtpPadding = 0;
    int rtpExtension = 0;
    int rtpCsrcCount = 0;
    int rtpHeaderBits = 0;
    byte[] tsBytes = new byte[4];
    byte[] seqBytes = new byte[4];
    byte[] ssrcBytes = new byte[4];
    AudioQueue encodeQueueA = null;
    AudioQueue encodeQueueB = null;
    AudioQueue encodeQueueC = null;
    /**
     * Counts wraps of the 16-bit RTP sequence number. sendRtpPacket adds it to the SRTP packet
     * index and detects a wrap by comparing with lastRtpSeq.
     */
    long rtpWrapCount = 0L;
    long lastRtpSeq = 0L;

    /**
     * With no line given, activeEp stays null until assignEp or assignBestEp sets it. sipApi is
     * taken from the engine directly.
     */
    public AudioRecorder(PhoneCore myenginein) {
        engine = myenginein;
        sipApi = engine.sipApi;
        if (activeEp != null) {
            activeEp = null;
        }
        initState();
    }

    /**
     * assignEp accepts the line only if its state is between 7 and 14, so for a line outside that
     * range activeEp and sipApi stay null after construction.
     */
    public AudioRecorder(CallLine ep) {
        engine = ep.core;
        assignEp(ep);
        if (activeEp != null) {
            sipApi = engine.sipApi;
        }
        initState();
    }

    /**
     * Returns the encoded byte count written to encodedBuf, or 0 if the encoder throws. With
     * several frames per packet, the frames are fed one at a time and the combined output is read
     * once. For example, with frameCount 2, frameSize 320 and count 640, it processes offsets 0
     * and 320 and then calls getProcessedData. encodeStage only labels the exception log.
     */
    private int encodeSpeex(SpeexEncoder speex, byte[] pcmBuf, int count, byte[] encodedBuf) {
        int encodeStage = 2;

        try {
            // The per-frame loop only runs when there are at least two frames and more than one
            // frame of data. Otherwise the whole buffer is passed in one call.
            if (frameCount >= 2 && count > frameSize) {
                // feed the encoder frame by frame
                for (int offset = 0; offset < count; offset += frameSize) {
                    encodeStage = 6;
                    speex.processData(pcmBuf, offset, frameSize);
                }
                encodeStage = 8;
                return speex.getProcessedData(encodedBuf, 0);
            }
            speex.processData(pcmBuf, 0, count);
            encodeStage = 3;
            return speex.getProcessedData(encodedBuf, 0);
        } catch (Throwable t) {
            engine.logException(3, "audiorecorder.SpeexEncode (" + PhoneCore.intToStr(encodeStage) + ")", t);
        }
        return 0;
    }

    /**
     * Levels 0 and 1 always reach the engine, and higher levels are dropped when they exceed
     * engine.logLevel. The recorder id is appended except to level 0 and 1 messages while
     * engine.logLevel is 5 or less. For example, level 5 with logLevel 4 is dropped, and level 1
     * with logLevel 6 gets the suffix.
     */
    private void log(int level, String msg) {
        if (engine != null) {
            if (level > 1 && level > engine.logLevel) {
                return;
            }
            if (level < 2 && engine.logLevel <= 5) {
                engine.log(level, msg, false);
            } else {
                engine.log(level, msg + " [audiorecorder " + PhoneCore.intToStr(recorderId) + "]", false);
            }
        }
    }

    /**
     * Stops and releases the AudioRecord, ignoring errors from either call. It also drops the
     * active line's VAD and echo canceller, because both are bound to the stream being closed. The
     * 4-second closeLineMs window makes overlapping calls return at once. closeLineMs is cleared
     * at the end even after an exception, so a later close is never blocked.
     */
    private void closeLine(boolean force) {
        try {
            // A close that began less than 4000 ms ago is still running or just finished, so this
            // call does nothing.
            if (closeLineMs != 0L && PhoneCore.now() - closeLineMs < 4000L) {
                return;
            }
            closeLineMs = PhoneCore.now();

            // Cleared before the device is touched, so recordLoopStep stops reading from a
            // recorder that is being released.
            recording = false;

            if (force) {
                int rz = engine.rz;
            }

            if (recorder != null) {
                log(5, "EVENT,audiorecorder closeline");

                try {
                    recorder.stop();
                } catch (Throwable ignored) {
                }

                try {
                    recorder.release();
                } catch (Throwable ignored) {
                }

                recorder = null;
            }

            // needsRecording only records that a VAD or canceller was removed. It triggers the log
            // line and the short sleep below.
            boolean needsRecording = false;
            if (activeEp != null && activeEp.vad != null) {
                activeEp.vad = null;
                needsRecording = true;
            }
            if (activeEp != null && activeEp.echoCanceller != null) {
                try {
                    activeEp.echoCanceller.stopCanceller();
                } catch (Throwable ignored) {
                }

                activeEp.echoCanceller = null;
                needsRecording = true;
            }

            // Dropped so that any later reader of recordFormat does not see the format of the
            // closed stream.
            recordFormat = null;

            if (needsRecording) {
                log(5, "EVENT,audiorecorder closeline finished");
                PhoneCore.sleep(1L);
            }

            recording = false;
        } catch (Throwable e) {
            engine.logException(2, "audiorecorder.CloseLine", e);
        }
        // Reset even when the body threw, so the 4-second guard does not block the next close.
        closeLineMs = 0L;
    }

    /**
     * Opens the microphone for the current payload and returns true when recording is running, or
     * when the physical device is disabled. It picks a sample rate from the payload, returns early
     * if the device is already open at an acceptable rate, and computes codec framing and buffer
     * sizes. It then settles the AEC flags, builds an AudioRecord with a source and buffer size
     * that depend on trycount, and turns on the platform effects. It is synchronized because the
     * caller thread (openWithRetry) and the recorder thread (checkStartMedia, reopenRecorder) can
     * both call it. Any failure releases the line and returns false.
     */
    @SuppressLint("NewApi")
    private synchronized boolean openRecorder(CallLine newEp, boolean checkonly, int trycount, boolean onlywaitforopen, int openedflag) {
        int openstage = 1;

        try {
            // Clears both reopen requests, because this open replaces whatever reopen was pending.
            reopenPending = false;
            engine.wm = false;
            if (newEp != null && activeEp != newEp) {
                log(5, "EVENT,set audio recording2 as ep " + newEp.name);
                activeEp = newEp;
            }

            // Throughout this class, a line state of 15 or more is treated as ended. Opening for
            // an ended line, or while the engine exits, is refused.
            if ((activeEp != null && activeEp.state >= 15) || engine.exiting) {
                log(5, "EVENT,ep terminated while opening");
                return false;
            }

            log(3, "EVENT,open audio recorder try " + PhoneCore.intToStr(trycount) + " from " + PhoneCore.intToStr(openedflag));
            engine.tx = "";

            // -2 means keep the current sampleRate. Each branch asks for the rate its codec needs
            // when the current rate is outside that codec's band. For example, payload 111 with
            // wideband Opus enabled and sampleRate 8000 asks for 16000. onlywaitforopen skips this
            // choice, so reopens keep the rate the caller already set.
            float wantedSampleRate = -2.0F;
            if (!onlywaitforopen) {
                if ((payloadType == engine.opusWbPayload || payloadType == 111) && engine.codecOpusWb > 0 && (sampleRate < 15000.0F || sampleRate > 17000.0F)) {
                    log(4, "EVENT,audio recorder set sample rate to 16002 before open");
                    wantedSampleRate = 16000.0F;
                } else if ((payloadType == engine.rl || payloadType == 105) && engine.codecSpeexWb > 0 && (sampleRate < 15000.0F || sampleRate > 17000.0F)) {
                    log(4, "EVENT,audio recorder set sample rate to 16000 before open");
                    wantedSampleRate = 16000.0F;
                } else if ((payloadType == engine.rm || payloadType == 106) && engine.codecSpeexUwb > 0 && (sampleRate < 31000.0F || sampleRate > 33000.0F)) {
                    log(4, "EVENT,audio recorder set sample rate to 32000 before open");
                    wantedSampleRate = 32000.0F;
                } else if ((payloadType == engine.opusUwbPayload || payloadType == 112) && engine.codecOpusUwb > 0 && sampleRate < 47000.0F) {
                    log(4, "EVENT,audio recorder set sample rate to 48000 before open");
                    wantedSampleRate = 48000.0F;
                } else if ((payloadType == engine.opusSwbPayload || payloadType == 113) && engine.codecOpusSwb > 0 && (sampleRate < 23000.0F || sampleRate > 25000.0F)) {
                    log(4, "EVENT,audio recorder set sample rate to 24000 before open");
                    wantedSampleRate = 24000.0F;
                }

                // A check-only open without wideband permission is forced down to 8000 Hz whatever
                // the payload asked for.
                if (!widebandAllowed && checkonly) {
                    log(4, "WARNING,high sample rate not supported. set sample rate back to 8000");
                    wantedSampleRate = 8000.0F;
                }
            }

            readCount = 0;

            // The rate this open would use: the requested rate if one was chosen above, otherwise
            // the current sampleRate.
            float checkedsamplerate = wantedSampleRate < 0.0F ? sampleRate : wantedSampleRate;

            // When engine.rB is 3 or more and the device is already recording, the open reports
            // success without reopening. The exception is when engine.reopenWithDiffSampleRate is
            // 2 or more and PhoneCore.a(openedSampleRate, checkedsamplerate) returns false; then
            // it logs and reopens.
            if ((engine.rB == 3 || engine.rB > 3) && recording) {
                if (engine.reopenWithDiffSampleRate < 2 || PhoneCore.a(openedSampleRate, checkedsamplerate)) {
                    log(3, "EVENT,open audio recorder already opened");
                    return true;
                }
                log(3, "EVENT,reopen audio recorder with different samplerate. old: " + PhoneCore.format(openedSampleRate) + " new: " + PhoneCore.format(checkedsamplerate));
            } else {
                log(4, "EVENT,open new audio instance " + PhoneCore.intToStr(engine.rB));
            }

            if (wantedSampleRate > 0.0F) {
                sampleRate = wantedSampleRate;
            }

            if (trycount > 1) {
                engine.kn = true;
            }

            if (trycount > 0) {
                engine.jB = 7;
            }

            // lastOpenMs restarts the 3-second window that recordLoopStep uses before it gives up
            // on empty reads at a high rate.
            lastOpenMs = PhoneCore.now();
            zeroReadCount = 0;

            recordCodecId = engine.c(payloadType, true);

            // Without wideband permission, a full open maps codec ids -104 and -105 to -101, and
            // the wideband Opus ids to the narrowband Opus id -109, so the framing below matches
            // an 8000 Hz stream.
            if (!widebandAllowed && !checkonly) {
                if (recordCodecId == -104 || recordCodecId == -105) {
                    recordCodecId = -101;
                } else if (recordCodecId == -1011 || recordCodecId == -1013 || recordCodecId == -1012) {
                    recordCodecId = -109;
                }
            }

            // Cached short samples belong to the old framing, so they are discarded before the
            // frame sizes change.
            cacheLen = 0;
            cacheBuf = null;

            // Reuses the frame count seen on the receive side when engine.useLastRecvFrameCount is
            // set, the received codec (engine.cF) matches the send codec, and the received size
            // engine.cG is a multiple of 160. For example, cG 480 with frameSize 160 gives
            // frameCount 3. If cG is not a multiple of frameSize, or the quotient is above 6, the
            // codec's default framesPerPacket is used.
            if (engine.useLastRecvFrameCount > 0 && engine.cG > 0 && engine.c(engine.cF, false) == recordCodecId && engine.cG % 160 == 0) {
                log(5, "EVENT,audio recorder set frame size after last rec " + PhoneCore.intToStr(engine.cG) + " " + PhoneCore.intToStr(engine.cF));
                frameCount = 0;
                frameSize = engine.frameBytes(recordCodecId);
                if (engine.cG % frameSize == 0) {
                    frameCount = engine.cG / frameSize;
                }

                if (frameCount <= 0 || frameCount > 6) {
                    frameCount = engine.framesPerPacket(recordCodecId);
                }
            } else {
                frameSize = engine.frameBytes(recordCodecId);
                frameCount = engine.framesPerPacket(recordCodecId);
            }

            // minEncodedBytes is the smallest encoder output that encodeRecorded will send.
            // minBytes is the smallest PCM length that processCapturedFrame encodes before caching
            // instead.
            minEncodedBytes = PhoneCore.minEncodedBytes(recordCodecId);

            minBytes = engine.minReadBytes(recordCodecId);
            // Frame interval and timestamp step scale with frameCount. With 2 frames of 20 ms and
            // 160 samples each, that gives 40 ms and frameBits 2*8*160=2560. frameBits is 8 times
            // the per-packet timestamp increment, and the sender adds it to rtpTimestamp unchanged.
            frameIntervalMs = frameCount * engine.frameMs(recordCodecId);
            frameBits = frameCount * 8 * engine.v(recordCodecId);

            // With engine.ptime of 10 or more and a codec id above -109, frameBits becomes ptime ×
            // 8 and frameCount becomes ptime / engine.v(recordCodecId). A quotient of 0 or above 6
            // falls back to framesPerPacket, and then to 2. frameIntervalMs keeps the value
            // computed above.
            if (engine.ptime >= 10 && recordCodecId > -109) {
                frameBits = engine.ptime * 8;
                frameCount = engine.ptime / engine.v(recordCodecId);

                if (frameCount <= 0 || frameCount > 6) {
                    frameCount = engine.framesPerPacket(recordCodecId);
                    if (frameCount <= 0 || frameCount > 6) {
                        frameCount = 2;
                    }
                }
            }

            // A new stream starts with no partial frame, and its first packet carries the RTP
            // marker bit.
            partialBytes = 0;
            firstFrameFlag = 1;

            // Restarts the pacing base that recordLoopStep uses when it produces silent frames
            // without a device.
            statStartMs2 = PhoneCore.now();
            idleCount = 0L;

            openstage = 3;

            if (engine.audioDeviceIn == null) {
                engine.audioDeviceIn = "";
            }

            String ploadinfo = "";
            if (activeEp != null) {
                ploadinfo = " payload: " + PhoneCore.intToStr(activeEp.c()) + " codec:  " + engine.g(engine.c(activeEp.c(), false), 0) + " starting with rtp cseq " + PhoneCore.intToStr(activeEp.firstRtpSeq);
            }
            log(3, "EVENT,open audio recorder instance: " + PhoneCore.intToStr(engine.bY) + " device: " + engine.audioDeviceIn + " samplerate: " + PhoneCore.format(sampleRate) + " timing: " + PhoneCore.intToStr((long) (frameBits / 8)) + " (" + engine.v(recordCodecId) + ")" + " frames: " + PhoneCore.intToStr(frameCount) + " (" + PhoneCore.intToStr(engine.framesPerPacket(recordCodecId)) + ") pcmbuff: " + PhoneCore.intToStr(frameCount * frameSize) + " (" + PhoneCore.intToStr(frameSize) + ") min: " + PhoneCore.intToStr(minBytes) + " " + ploadinfo);

            // Any existing AudioRecord is closed before a new one is created. Tries above 1 pass
            // force to closeLine.
            releaseLine(trycount);

            log(5, "EVENT,audiorec open 100...");

            // Recorded before the open can fail, so a later comparison in openRecorder sees the
            // rate that was attempted.
            openedSampleRate = sampleRate;

            AudioManager rateman = (AudioManager) engine.service("audio");

            // Runs only until engine.EC is set below. A wired headset sets engine.aecCountG to 0,
            // and no headset sets it to 2. PhoneCore.sdkVersion() must be at least 5 for the
            // headset query.
            if (!engine.EC && engine.aecCountG == 1) {
                log(6, "EVENT, check devisheadset");

                if (engine.audioDeviceIn == null) {
                    engine.audioDeviceIn = "";
                }

                int headsetState;
                if (PhoneCore.sdkVersion() >= 5 && rateman.isWiredHeadsetOn()) {
                    log(5, "EVENT,audiotrick headset is on on rec");
                    engine.jB = 8;
                    headsetState = 1;
                } else {
                    headsetState = 0;
                }

                if (headsetState == 2) {
                    log(6, "EVENT, check firstheadset");
                    headsetState = engine.J();
                }

                if (headsetState == 1) {
                    engine.aecCountG = 0;
                } else {
                    engine.aecCountG = 2;
                }
            }

            // Same headset check for engine.aecCount, skipped entirely when engine.jf is set,
            // which zeroes aecCount and aecCountB. engine.jX then chooses aecCountB: 0 forces 0,
            // and 1 derives it from the CPU score when it is not already set.
            if (!engine.EC && engine.aecCount == 1) {
                if (engine.jf) {
                    engine.aecCount = 0;
                    engine.aecCountB = 0;
                } else {
                    log(6, "EVENT, check devisheadset2");

                    if (engine.audioDeviceIn == null) {
                        engine.audioDeviceIn = "";
                    }

                    int headsetState;
                    if (PhoneCore.sdkVersion() >= 5 && rateman.isWiredHeadsetOn()) {
                        log(5, "EVENT,audiotrick headset is on on rec");
                        engine.jB = 9;
                        headsetState = 1;
                    } else {
                        headsetState = 0;
                    }

                    if (headsetState == 2) {
                        log(6, "EVENT, check firstheadset2");
                        headsetState = engine.J();
                    }

                    if (headsetState == 1) {
                        engine.aecCount = 0;
                    } else {
                        engine.aecCount = 2;
                    }

                    if (engine.jX == 0) {
                        engine.aecCountB = 0;
                    } else if (engine.jX == 1) {
                        if (engine.aecCount == 0 && engine.aecCountB != 2) {
                            engine.aecCountB = 0;
                        } else if (engine.aecCountB <= 0) {
                            if (engine.cpuScore() < 4000) {
                                engine.aecCountB = 1;
                            } else {
                                engine.aecCountB = 2;
                            }
                        }
                    }
                }
            }

            // Setting engine.EC stops the two headset checks above from running on later opens
            // unless it is cleared again.
            engine.EC = true;

            // aecCountB is derived again from aecCount and the CPU score whatever the branch above
            // chose. For example, aecCount 2 with cpuScore 3500 gives 1, and with 4500 gives 2.
            if (engine.aecCount <= 0) {
                engine.aecCountB = 0;
            } else if (engine.cpuScore() < 4000) {
                engine.aecCountB = 1;
            } else {
                engine.aecCountB = 2;
            }

            // An aecCountC of 3 is resolved here into 1, 2 or 0, based on aecCount and aecCountB.
            // For example, aecCount 2 and aecCountB 2 give 2, and aecCountB 1 gives 1.
            if (engine.aecCountC == 3) {
                if (engine.aecCount > 0 || engine.aecCountB > 0) {
                    if (engine.aecCountB == 1 || engine.aecCount == 1) {
                        engine.aecCountC = 1;
                    } else if (engine.aecCountB == 2) {
                        engine.aecCountC = 2;
                    } else {
                        engine.aecCountC = 0;
                    }
                } else {
                    engine.aecCountC = 0;
                }
            }

            // When the physical device is disabled, no AudioRecord is created. openResult 3 makes
            // recordLoopStep produce paced silent frames, which are still encoded and sent.
            if (!engine.useAudioDeviceRecord) {
                log(3, "EVENT, not using audio physical recorder device");
                openResult = 3;
                recording = true;
                lastPayloadType = payloadType;
                return true;
            }

            // The platform parameters are only set while a wired headset is on. A device that
            // rejects them throws, which is ignored.
            try {
                if (PhoneCore.sdkVersion() >= 5 && rateman.isWiredHeadsetOn()) {
                    rateman.setParameters("noise_suppression=on");
                    rateman.setParameters("auto_gain=on");
                    rateman.setParameters("echo_cancellation=on");
                    rateman.setParameters("echo_cancel=on");
                    rateman.setParameters("aec=on");
                    rateman.setParameters("agc=on");
                }
            } catch (Throwable ignored) {
            }

            int channelConfig;
            // Tries 4 and above, and platforms below API 5, use the legacy mono constant instead
            // of CHANNEL_IN_MONO.
            if (PhoneCore.sdkVersion() >= 5 && trycount < 4) {
                channelConfig = AudioFormat.CHANNEL_IN_MONO;
            } else {
                channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            }

            // getMinBufferSize returns a negative error code for unsupported settings. That, or a
            // value above 32000, is replaced by 320.
            int minsize = AudioRecord.getMinBufferSize((int) sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

            if (minsize <= 0) {
                log(3, "WARNING,audiorecorder min buffsize ret " + PhoneCore.intToStr(minsize));
                minsize = 320;
            } else if (minsize > 32000) {
                log(3, "WARNING,audiorecorder min buffsize ret " + PhoneCore.intToStr(minsize));
                minsize = 320;
            } else {
                log(5, "EVENT,audiorecorder min buffsize ret " + PhoneCore.intToStr(minsize));
            }

            // The start size is one packet times engine.recAudioBuffers, and at least twice the
            // platform minimum. For example, 2 frames × 320 bytes × 4 buffers gives 2560, which is
            // kept with minsize 1280. Tries 2 to 5 then change the size (2 sets 4 × minsize, 3
            // doubles, 4 halves, 5 sets 2 × minsize), and the result is never below minsize.
            int bufferSize = frameCount * frameSize * engine.recAudioBuffers;
            if (bufferSize < minsize) {
                bufferSize = 2 * minsize;
            }

            if (trycount == 2) {
                bufferSize = 4 * minsize;
            } else if (trycount == 3) {
                bufferSize = bufferSize * 2;
            } else if (trycount == 4) {
                bufferSize = bufferSize / 2;
            } else if (trycount == 5) {
                bufferSize = 2 * minsize;
            }

            if (bufferSize < minsize) {
                bufferSize = minsize;
            }

            // A microphone muted by another component would give silent reads, so it is unmuted
            // before the open. A failure is only logged.
            try {
                rateman.setMicrophoneMute(false);
            } catch (Throwable ex) {
                engine.logMinorError(2, "audiorecorder.setMicrophoneMuteOff", ex);
            }

            boolean openwasok;
            try {
                // engine.recAudioMode picks the audio source. Try 1 swaps modes 0 and 1, so the
                // second attempt uses the other of the two default choices.
                int iD = engine.recAudioMode;
                if (trycount == 1) {
                    log(5, "EVENT,audiotrickrec trycount");
                    if (iD == 0) {
                        iD = 1;
                    } else if (iD == 1) {
                        iD = 0;
                    }
                }

                String pralname = "";
                int pralias;
                // Maps the mode to an AudioRecord source constant: 0 DEFAULT, 1 MIC, 2
                // VOICE_UPLINK, 3 VOICE_DOWNLINK, 4 VOICE_CALL and 7 VOICE_COMMUNICATION. Mode 1
                // picks VOICE_COMMUNICATION on API 10 and above, but MIC for GT-I9100 devices
                // below API 11. Unknown modes fall to MIC with no name for the log.
                switch (iD) {
                    case 0:
                        pralias = 0;
                        pralname = "DEFAULT";
                        break;
                    case 1:
                        if (PhoneCore.sdkVersion() < 11 && Build.DEVICE.toUpperCase().startsWith("GT-I9100")) {
                            pralias = 1;
                            pralname = "MIC";
                        } else if (PhoneCore.sdkVersion() >= 11) {
                            pralias = 7;
                            pralname = "VOICE_COMMUNICATION";
                        } else if (PhoneCore.sdkVersion() >= 10) {
                            pralias = 7;
                            pralname = "VOICE_COMMUNICATION_old";
                        } else {
                            pralias = 0;
                            pralname = "DEFAULT";
                        }
                        break;
                    case 2:
                        pralias = 1;
                        pralname = "MIC";
                        break;
                    case 3:
                        pralias = 4;
                        pralname = "VOICE_CALL";
                        break;
                    case 4:
                        pralias = 3;
                        pralname = "VOICE_DOWNLINK";
                        break;
                    case 5:
                        pralias = 2;
                        pralname = "VOICE_UPLINK";
                        break;
                    case 6:
                        if (PhoneCore.sdkVersion() >= 11) {
                            pralias = 7;
                            pralname = "VOICE_COMMUNICATION";
                        } else {
                            pralias = 0;
                            pralname = "DEFAULT";
                        }
                        break;
                    default:
                        pralias = 1;
                        break;
                }

                // When engine.ah() is true, the audio mode is switched to in-call and back to
                // normal before creating the recorder, except on try 5.
                if (engine.ah() && trycount != 5) {
                    log(5, "EVENT,recorder samsung trick");
                    engine.jB = 10;
                    rateman.setMode(AudioManager.MODE_IN_CALL);
                    rateman.setMode(AudioManager.MODE_NORMAL);
                }

                // Later tries override the source regardless of the configured mode: try 2 uses
                // MIC, try 3 DEFAULT after an in-call/normal mode toggle, try 4 VOICE_UPLINK with
                // MODE_IN_COMMUNICATION on API 11 and above, and try 6 DEFAULT.
                if (trycount == 2) {
                    pralias = 1;
                    pralname = "MIC";
                } else if (trycount == 3) {
                    pralname = "DEFAULT";
                    rateman.setMode(AudioManager.MODE_IN_CALL);
                    rateman.setMode(AudioManager.MODE_NORMAL);
                    pralias = 0;
                } else if (trycount == 4) {
                    pralname = "VOICE_UPLINK";
                    if (PhoneCore.sdkVersion() >= 11) {
                        rateman.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    }
                    pralias = 2;
                } else if (trycount == 6) {
                    pralias = 0;
                    pralname = "DEFAULT";
                }

                log(5, "EVENT,audiorecorder opening with mode " + PhoneCore.intToStr(iD) + " " + PhoneCore.intToStr(rateman.getMode())
                        + " buffer " + PhoneCore.intToStr(minsize) + " " + PhoneCore.intToStr(bufferSize) + " sample: " + PhoneCore.intToStr((int) sampleRate) + " source: " + PhoneCore.intToStr(pralias)
                        + " " + pralname + " channel: " + PhoneCore.intToStr(1));
                // The AudioRecord constructor reports failure through getState rather than by
                // throwing, so the state is checked right after creation.
                recorder = new AudioRecord(pralias, (int) sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

                int recorderState = recorder.getState();
                if (recorderState != AudioRecord.STATE_INITIALIZED) {
                    log(4, "WARNING,recorder state is " + PhoneCore.intToStr(recorderState));

                    // On the fifth try, at 8000 Hz, the sources 0,1,7,5,4 are tried first with the
                    // computed buffer and then with the bare minimum. Each failed instance is
                    // released before the next is created. The state check below reads the
                    // current recorder, so a fallback that succeeds here starts recording.
                    if (trycount == 5) {
                        // last resort: narrowband with a list of fallback sources and buffer sizes
                        sampleRate = 8000.0F;
                        int channelConfig2;
                        if (PhoneCore.sdkVersion() >= 5) {
                            channelConfig2 = AudioFormat.CHANNEL_IN_MONO;
                        } else {
                            channelConfig2 = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                        }

                        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                            try {
                                recorder.release();
                            } catch (Throwable ignored) {
                            }
                            recorder = new AudioRecord(0, (int) sampleRate, channelConfig2, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                        }
                        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                            try {
                                recorder.release();
                            } catch (Throwable ignored) {
                            }
                            recorder = new AudioRecord(1, (int) sampleRate, channelConfig2, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                        }
                        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                            try {
                                recorder.release();
                            } catch (Throwable ignored) {
                            }
                            recorder = new AudioRecord(7, (int) sampleRate, channelConfig2, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                        }
                        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                            try {
                                recorder.release();
                            } catch (Throwable ignored) {
                            }
                            recorder = new AudioRecord(5, (int) sampleRate, channelConfig2, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                        }
                        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                            try {
                                recorder.release();
                            } catch (Throwable ignored) {
                            }
                            recorder = new AudioRecord(4, (int) sampleRate, channelConfig2, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                        }
                        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                            try {
                                recorder.release();
                            } catch (Throwable ignored) {
                            }
                            recorder = new AudioRecord(0, (int) sampleRate, channelConfig2, AudioFormat.ENCODING_PCM_16BIT, minsize);
                        }
                        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                            try {
                                recorder.release();
                            } catch (Throwable ignored) {
                            }
                            recorder = new AudioRecord(1, (int) sampleRate, channelConfig2, AudioFormat.ENCODING_PCM_16BIT, minsize);
                        }
                        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                            try {
                                recorder.release();
                            } catch (Throwable ignored) {
                            }
                            recorder = new AudioRecord(7, (int) sampleRate, channelConfig2, AudioFormat.ENCODING_PCM_16BIT, minsize);
                        }
                        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                            try {
                                recorder.release();
                            } catch (Throwable ignored) {
                            }
                            recorder = new AudioRecord(5, (int) sampleRate, channelConfig2, AudioFormat.ENCODING_PCM_16BIT, minsize);
                        }
                        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                            try {
                                recorder.release();
                            } catch (Throwable ignored) {
                            }
                            recorder = new AudioRecord(4, (int) sampleRate, channelConfig2, AudioFormat.ENCODING_PCM_16BIT, minsize);
                        }
                    }
                }

                // Recording is only started on an initialized instance. Any other state counts as
                // a failed open below.
                if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    recorder.startRecording();
                    openwasok = true;
                } else {
                    openwasok = false;
                }
            } catch (Throwable ex) {
                // fastOpenAllowed is cleared after the first exception while creating the
                // recorder. The failure is then handled like a bad state.
                engine.logException(2, "audiorecorder.OpendefaultX (" + PhoneCore.intToStr(openstage) + ")", ex);
                if (fastOpenAllowed) {
                    fastOpenAllowed = false;
                }

                openwasok = false;
            }

            // A check-only open that failed releases the device and returns false without changing
            // any settings.
            if (!openwasok && checkonly) {
                log(3, "ERROR,cannot open audio recorder device with high sample rate checkonly");
                releaseLine(trycount);
                return false;
            }

            // A failed open above 9000 Hz lowers sampleRate to 8000 and turns wideband off for
            // this recorder and for the engine, unless the line has ended. It returns false so the
            // caller's next try runs at 8000 Hz.
            if (!openwasok && sampleRate > 9000.0F) {
                if (activeEp == null || activeEp.state < 15) {
                    log(2, "ERROR,cannot open audio recorder device with high sample rate");
                    sampleRate = 8000.0F;
                    widebandAllowed = false;
                    engine.in = false;
                }
                releaseLine(trycount);
                return false;
            }

            // A narrowband failure sets engine.av, and engine.as to 55 if it was not set. On try
            // 3, sipApi.resetState(214) is called and the thread sleeps 150 ms before the next
            // attempt.
            if (!openwasok) {
                engine.av = true;
                if (engine.as <= 0) {
                    engine.as = 55;
                }
                if (checkonly) {
                    log(3, "WARNING,cannot open audio recorder device checkonly");
                } else {
                    log(1, "ERROR,cannot open audio recorder device");
                }
                releaseLine(trycount);

                if (trycount == 3) {
                    sipApi.resetState(214);
                    PhoneCore.sleep(150L);
                }

                return false;
            }

            // The platform echo canceller is enabled on API 16 and above when engine.aecCountJ is
            // above 1, or above 0 while engine.jn is not 1. Creating it sets aecCountJ to 3. The
            // noise suppressor and gain control below follow the same rule with aecCountF and
            // aecCountI.
            if (PhoneCore.sdkVersion() >= 16 && (engine.aecCountJ > 1 || engine.aecCountJ > 0 && engine.jn != 1)) {
                try {
                    if (PhoneCore.sdkVersion() >= 16 && AcousticEchoCanceler.isAvailable()) {
                        log(5, "EVENT,audiorec set hardware aec");
                        AcousticEchoCanceler echoCanceler = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                        if (echoCanceler != null) {
                            engine.aecCountJ = 3;
                            echoCanceler.setEnabled(true);
                        }
                    }
                } catch (Throwable ex) {
                    engine.logException(2, "audiorecorder.sethardwareaec", ex);
                }
            }

            if (PhoneCore.sdkVersion() >= 16 && (engine.aecCountF > 1 || engine.aecCountF > 0 && engine.jn != 1)) {
                try {
                    if (PhoneCore.sdkVersion() >= 16 && NoiseSuppressor.isAvailable()) {
                        log(5, "EVENT,audiorec set hardware denoise");
                        NoiseSuppressor suppressor = NoiseSuppressor.create(recorder.getAudioSessionId());
                        if (suppressor != null) {
                            suppressor.setEnabled(true);
                        }
                    }
                } catch (Throwable ex) {
                    engine.logException(2, "audiorecorder.sethardwarenoisesupress", ex);
                }
            }

            if (PhoneCore.sdkVersion() >= 16 && (engine.aecCountI > 1 || engine.aecCountI > 0 && engine.jn != 1)) {
                try {
                    if (PhoneCore.sdkVersion() >= 16 && AutomaticGainControl.isAvailable()) {
                        log(5, "EVENT,audiorec set hardware agc");
                        AutomaticGainControl gain = AutomaticGainControl.create(recorder.getAudioSessionId());
                        if (gain != null) {
                            gain.setEnabled(true);
                        }
                    }
                } catch (Throwable ex) {
                    engine.logException(2, "audiorecorder.sethardwareagc", ex);
                }
            }

            // recording is set only after the effects, and lastPayloadType records the payload
            // this open was framed for.
            recording = true;
            openstage = 9;
            lastPayloadType = payloadType;

            log(3, "EVENT,audiorecorder opened successfully");

            return true;
        } catch (Throwable e) {
            engine.logException(1, "audiorecorder.Open (" + PhoneCore.intToStr(openstage) + ")", e);
            releaseLine(trycount);
            return false;
        }
    }

    /**
     * Calls openRecorder up to method times, passing the loop index as the try number, so each
     * retry gets different source and buffer choices. trycount only appears in the log. Returns
     * true on success, or on failure when engine.aE gives a fallback. The fallback makes the loop
     * send paced silence and keeps AEC off for an hour.
     */
    private boolean checkStartMedia(CallLine newEp, boolean checkOnly, int trycount, boolean onlyWaitForOpen, int openFlags, int method) {
        try {
            traceStage = 13;
            log(5, "EVENT,check start media 4009 " + PhoneCore.intToStr(trycount));

            boolean sok = false;
            int retry = 0;
            // The loop stops early when the line ends or the engine exits. After the third failed
            // try (index 2), it waits 150 ms and calls sipApi.resetState(63) before trying again.
            while (retry < method) {
                traceStage = 14;
                log(5, "EVENT,check start media 4010 " + PhoneCore.intToStr(retry));
                if ((newEp != null && newEp.state >= 15) || engine.exiting) {
                    break;
                }
                if (openRecorder(newEp, checkOnly, retry, onlyWaitForOpen, openFlags)) {
                    sok = true;
                    break;
                }
                if (retry == 2) {
                    log(5, "EVENT,check start media 4011");
                    PhoneCore.sleep(150L);
                    sipApi.resetState(63);
                }
                retry++;
            }

            traceStage = 15;
            log(5, "EVENT,check start media 4012");
            // For an ended line, terminateForEp removes it and possibly stops this recorder, and
            // the open counts as failed.
            if ((newEp != null && newEp.state >= 15) || engine.exiting) {
                terminateForEp(newEp);
                return false;
            }

            // A successful open clears any AEC off-period left by an earlier fallback.
            if (sok) {
                traceStage = 16;
                engine.aecOffUntil = 0L;
                log(5, "EVENT,check start media 4013");
                return true;
            }

            // No fallback when engine.rB is 1 with more than one call, when the line ended, or
            // when engine.aE is 0 or less.
            if (engine.rB == 1 && engine.callSession.getCallCount() > 1 || (newEp != null && newEp.state >= 15) || engine.aE <= 0) {
                return false;
            }

            // open failed: keep sending RTP in the configured fallback mode
            openResult = engine.aE;
            engine.aecOffUntil = PhoneCore.now() + 3600000L;
            log(5, "EVENT,check start media 4014");
            return true;
        } catch (Throwable e) {
            engine.logException(3, "audiorecorder.OpenInnerEx (" + PhoneCore.intToStr(traceStage) + ")", e);
        }
        return false;
    }

    /**
     * Returns true to keep the run loop going, false to stop it. Each call increments errorCount,
     * and from the fifth error on, or the third with the float buffer message, engine.in is
     * cleared. Up to six errors are tolerated unless engine.gK lies less than 500 ms in the past.
     * sendRtpFrame lowers errorCount by 2 per sent packet, so only errors that come faster than
     * packets build up.
     */
    private boolean handleRunError(Throwable e, String where) {
        try {
            ++errorCount;
            String em = e.getMessage();
            if (em == null) {
                em = "";
            }

            if (errorCount > 2 && em.indexOf("nsufficient float buffer to convert the sampl") >= 0) {
                engine.in = false;
            }

            if (errorCount > 4) {
                engine.in = false;
            }

            // Within 500 ms after engine.gK, only the message is logged instead of a full
            // exception.
            if (engine.gK != 0L && PhoneCore.now() - engine.gK < 500L && e.getMessage() != null) {
                log(4, "EVENT, on audiorecorder.innerrunxa (" + PhoneCore.intToStr(traceStage) + " " + PhoneCore.intToStr(stage) + ") " + where + " " + e.getMessage());
            } else {
                engine.logException(2, "audiorecorder.innerrunxb (" + PhoneCore.intToStr(traceStage) + " " + PhoneCore.intToStr(stage) + ") " + where, e);
            }

            // Example: the seventh error returns false and ends the loop. So does an error at
            // errorCount 3 when engine.gK is 200 ms old.
            if (errorCount <= 6) {
                if (engine.gK == 0L || PhoneCore.now() - engine.gK < 0L) {
                    return true;
                }
                if (PhoneCore.now() - engine.gK >= 500L) {
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
        }

        // A failure while handling the error lets the loop continue.
        return true;
    }

    /**
     * Tries above 1 close with force set.
     */
    private void releaseLine(int trycount) {
        if (trycount > 1) {
            closeLine(true);
            return;
        }
        closeLine(false);
    }

    /**
     * Closes and reopens the device at the current sampleRate. It makes up to 7 openRecorder
     * attempts with onlywaitforopen set, so the codec does not choose a new rate. If all fail
     * above 9000 Hz, it makes 7 more at 8000 Hz with wideband off. After a successful open the
     * buffers are reallocated, because openRecorder recomputed the frame sizes.
     */
    private boolean reopenRecorder(int method) {
        try {
            ++reopenCount;
            // Limits this recorder to 19 reopens. From the 20th call on it only returns false, and
            // logs once.
            if (reopenCount >= 20) {
                if (reopenCount == 20) {
                    log(5, "ERROR,skipping reopen because too many");
                }
                return false;
            }

            log(3, "EVENT,reopen audio recorder with samplerate " + PhoneCore.format(sampleRate) + " old was " + PhoneCore.format(openedSampleRate));
            reopenPending = false;
            engine.wm = false;
            // Reopen requests are cleared before closing, so a request raised during this reopen
            // is not lost.
            closeLine(false);

            if (activeEp != null && activeEp.state >= 15) {
                log(5, "EVENT,ep terminated");
                return false;
            }

            // wait a bit so the old line can be closed
            if (recorder != null) {
                PhoneCore.sleep(1L);
            }

            // Each try passes its index as the try number, giving the source and buffer variations
            // of openRecorder. After the third failure, it waits 100 ms.
            int retry = 0;
            boolean reopenok;
            while (true) {
                if (retry >= 7) {
                    reopenok = false;
                    break;
                }

                if (openRecorder(activeEp, false, retry, true, method)) {
                    allocBuffers();
                    reopenok = true;
                    break;
                }

                if (activeEp != null && activeEp.state >= 15) {
                    log(5, "EVENT,ep terminated");
                    return false;
                }

                if (retry == 2) {
                    PhoneCore.sleep(100L);
                }
                ++retry;
            }

            if (activeEp != null && activeEp.state >= 15) {
                log(5, "EVENT,ep terminated");
                return false;
            }

            // The narrowband pass sets sampleRate before opening, because openRecorder keeps the
            // current rate when onlywaitforopen is true.
            if (!reopenok && sampleRate > 9000.0F) {
                log(4, "WARNING,reopen retry with narrowband");

                widebandAllowed = false;
                engine.in = false;
                sampleRate = 8000.0F;

                for (retry = 0; retry < 7; retry++) {
                    if (openRecorder(activeEp, false, retry, true, method)) {
                        allocBuffers();
                        return true;
                    }

                    if (activeEp != null && activeEp.state >= 15) {
                        log(5, "EVENT,ep terminated");
                        return false;
                    }

                    if (retry == 2) {
                        PhoneCore.sleep(100L);
                    }
                }
            }

            // Only reached when the first pass succeeded, or when the rate was already 8000 Hz or
            // less.
            return reopenok;
        } catch (Throwable e) {
            engine.logException(2, "audiorecorder.ReOpen", e);
            return false;
        }
    }

    /**
     * True if any slot other than oldep holds a line in state 10 to 14. terminateForEp uses it to
     * decide whether recording must continue for another call.
     */
    private boolean hasBetterEp(CallLine oldep) {
        try {
            if (epSlot1 != null && epSlot1.state < 15 && epSlot1.state >= 10 && epSlot1 != oldep) {
                return true;
            }
            if (epSlot2 != null && epSlot2.state < 15 && epSlot2.state >= 10 && epSlot2 != oldep) {
                return true;
            }
            if (epSlot3 != null && epSlot3.state < 15 && epSlot3.state >= 10 && epSlot3 != oldep) {
                return true;
            }
            if (epSlot4 != null && epSlot4.state < 15 && epSlot4.state >= 10 && epSlot4 != oldep) {
                return true;
            }
            if (epSlot5 != null && epSlot5.state < 15 && epSlot5.state >= 10 && epSlot5 != oldep) {
                return true;
            }
        } catch (Throwable e) {
            engine.logException(3, "audiorecorder.HasBestEp ", e);
        }
        return false;
    }

    /**
     * First handoff after a full frame is read. An empty count or null buffer counts as handled.
     * With engine.audioRecThread at 0 or less and no queue yet, processCapturedFrame runs inline.
     * Otherwise encodeQueueA is started once and gets a copy, because pcmBuf is refilled by the
     * next read. Once the queue exists it is used even if audioRecThread later drops to 0.
     */
    private boolean queueRecordedBytes(byte[] pcmBuf, int count) {
        if (count <= 0) {
            return true;
        }

        if (pcmBuf == null) {
            return true;
        }

        int preprocessStage = 11;
        try {
            if (engine.audioRecThread <= 0 && encodeQueueA == null) {
                preprocessStage = 12;
                return processCapturedFrame(pcmBuf, count);
            }

            if (encodeQueueA == null && engine.audioRecThread > 0) {
                preprocessStage = 3;
                encodeQueueA = new AudioQueue(null, this, 2);
                preprocessStage = 31;
                encodeQueueA.start();
                preprocessStage = 32;
            } else {
                preprocessStage = 2;
            }

            if (encodeQueueA == null) {
                if (engine.logLevel >= 5) {
                    log(5, "WARNING, no audio rec queue1");
                }
                return false;
            }

            preprocessStage = 4;
            // The packet copy is sized count + 64 and addressed to the current activeEp, so later
            // line changes do not affect frames already queued.
            PacketInfo rtppacket = new PacketInfo();
            preprocessStage = 41;
            rtppacket.destination = activeEp;
            preprocessStage = 42;
            rtppacket.length = count;
            preprocessStage = 43;
            rtppacket.data = new byte[count + 64];
            preprocessStage = 5;
            System.arraycopy(pcmBuf, 0, rtppacket.data, 0, count);
            preprocessStage = 6;
            encodeQueueA.enqueue(rtppacket);
            return true;
        } catch (Throwable e) {
            engine.logException(3, "audioplayer.ARecord_PreprocessExtern (" + PhoneCore.intToStr(preprocessStage) + ")", e);
        }
        return false;
    }

    /**
     * Sets the thread name and starts the send and read clocks now, so the first pacing and delay
     * checks do not see a zero base. It also takes wideband permission and the default payload
     * from the engine, and counts this instance in engine.bY and recorderCount. Exceptions are
     * only logged, so construction never fails.
     */
    private void initState() {
        try {
            setName("AudioRecorder");
            recording = false;

            lastSendDelayMs = PhoneCore.now();
            lastReadMs = PhoneCore.now();
            lastSendMs = PhoneCore.now();
            statStartMs2 = PhoneCore.now();
            idleCount = 0L;

            widebandAllowed = engine.in;
            engine.wm = false;

            payloadType = engine.qO;
            if (engine.wT != -1) {
                payloadType = engine.wT;
            }

            engine.bY++;

            recorderCount++;
            recorderId = recorderCount;

            // The static slot is seeded once, advanced for each instance and wrapped back to 1
            // when it reaches 10. The result is stored in slot.
            if (instanceSlot == 0) {
                instanceSlot = engine.e(0, 7);
            }

            if (++instanceSlot >= 10) {
                instanceSlot = 1;
            }

            slot = instanceSlot;

            log(5, "EVENT,new audiorecorder created " + PhoneCore.intToStr(engine.bY));
            // Only the line-based constructor has an activeEp at this point, because assignEp ran
            // before initState.
            if (activeEp != null) {
                engine.iM = activeEp.rtpSsrc;
            }
        } catch (Throwable e) {
            engine.logException(3, "audiorecorder.ctor ", e);
        }
    }

    /**
     * Picks activeEp from the slots in three tiers. First, slots 1 to 5 in state 10 to 14. Then
     * slots 1 to 5 in state 7 to 15. Last, and only when activeEp is null, any non-null slot from
     * 5 down to 1 regardless of state. avoidEp is skipped in the first two tiers only. When
     * nothing matches and activeEp is set, it stays unchanged.
     */
    private void assignBestEp(CallLine avoidEp) {
        try {
            if (epSlot1 != null && epSlot1.state < 15 && epSlot1.state >= 10 && epSlot1 != avoidEp) {
                activeEp = epSlot1;
                log(5, "EVENT,set audio recording as best ep  a 1 " + activeEp.name);
            } else if (epSlot2 != null && epSlot2.state < 15 && epSlot2.state >= 10 && epSlot2 != avoidEp) {
                activeEp = epSlot2;
                log(5, "EVENT,set audio recording as best ep  a 2 " + activeEp.name);
            } else if (epSlot3 != null && epSlot3.state < 15 && epSlot3.state >= 10 && epSlot3 != avoidEp) {
                activeEp = epSlot3;
                log(5, "EVENT,set audio recording as best ep  a 3 " + activeEp.name);
            } else if (epSlot4 != null && epSlot4.state < 15 && epSlot4.state >= 10 && epSlot4 != avoidEp) {
                activeEp = epSlot4;
                log(5, "EVENT,set audio recording as best ep  a 4 " + activeEp.name);
            } else if (epSlot5 != null && epSlot5.state < 15 && epSlot5.state >= 10 && epSlot5 != avoidEp) {
                activeEp = epSlot5;
                log(5, "EVENT,set audio recording as best ep  a 5" + activeEp.name);
            } else if (epSlot1 != null && epSlot1.state < 16 && epSlot1.state >= 7 && epSlot1 != avoidEp) {
                activeEp = epSlot1;
                log(5, "EVENT,set audio recording as best ep  b 1 " + activeEp.name);
            } else if (epSlot2 != null && epSlot2.state < 16 && epSlot2.state >= 7 && epSlot2 != avoidEp) {
                activeEp = epSlot2;
                log(5, "EVENT,set audio recording as best ep  b 2 " + activeEp.name);
            } else if (epSlot3 != null && epSlot3.state < 16 && epSlot3.state >= 7 && epSlot3 != avoidEp) {
                activeEp = epSlot3;
                log(5, "EVENT,set audio recording as best ep  b 3 " + activeEp.name);
            } else if (epSlot4 != null && epSlot4.state < 16 && epSlot4.state >= 7 && epSlot4 != avoidEp) {
                activeEp = epSlot4;
                log(5, "EVENT,set audio recording as best ep  b 4 " + activeEp.name);
            } else if (epSlot5 != null && epSlot5.state < 16 && epSlot5.state >= 7 && epSlot5 != avoidEp) {
                activeEp = epSlot5;
                log(5, "EVENT,set audio recording as best ep  b 5 " + activeEp.name);
            } else if (activeEp == null) {
                if (epSlot5 != null) {
                    activeEp = epSlot5;
                    log(5, "EVENT,set audio recording as best ep  c 5 " + activeEp.name);
                } else if (epSlot4 != null) {
                    activeEp = epSlot4;
                    log(5, "EVENT,set audio recording as best ep  c 4 " + activeEp.name);
                } else if (epSlot3 != null) {
                    activeEp = epSlot3;
                    log(5, "EVENT,set audio recording as best ep  c 3 " + activeEp.name);
                } else if (epSlot2 != null) {
                    activeEp = epSlot2;
                    log(5, "EVENT,set audio recording as best ep  c 2 " + activeEp.name);
                } else if (epSlot1 != null) {
                    activeEp = epSlot1;
                    log(5, "EVENT,set audio recording as best ep  c 1 " + activeEp.name);
                }
            }
        } catch (Throwable e) {
            engine.logException(3, "audiorecorder.AssignToBestEp ", e);
        }
    }

    /**
     * Second handoff, between processing and encoding. It follows the same rules as
     * queueRecordedBytes: inline encodeRecorded while engine.audioRecThread is 0 or less and no
     * queue exists, otherwise a copy goes to encodeQueueB, which is started on first use.
     */
    private boolean queueEncodeBytes(byte[] pcmBuf, int count) {
        if (count <= 0) {
            return true;
        }

        if (pcmBuf == null) {
            return true;
        }

        int encodeStage = 11;
        try {
            if (engine.audioRecThread <= 0 && encodeQueueB == null) {
                encodeStage = 12;
                return encodeRecorded(pcmBuf, count);
            }

            encodeStage = 2;
            if (encodeQueueB == null && engine.audioRecThread > 0) {
                encodeStage = 3;
                encodeQueueB = new AudioQueue(null, this, 3);
                encodeStage = 31;
                encodeQueueB.start();
                encodeStage = 32;
            }
            if (encodeQueueB == null) {
                if (engine.logLevel >= 5) {
                    log(5, "WARNING, no audio rec queue2");
                }
                return false;
            }

            encodeStage = 4;
            PacketInfo rtppacket = new PacketInfo();
            encodeStage = 41;
            rtppacket.destination = activeEp;
            encodeStage = 42;
            rtppacket.length = count;
            encodeStage = 43;
            rtppacket.data = new byte[count + 64];
            encodeStage = 5;
            System.arraycopy(pcmBuf, 0, rtppacket.data, 0, count);
            encodeStage = 6;
            encodeQueueB.enqueue(rtppacket);
            return true;
        } catch (Throwable e) {
            engine.logException(3, "audioplayer.ARecord_EncodeExtern (" + PhoneCore.intToStr(encodeStage) + ")", e);
        }
        return false;
    }

    /**
     * Full shutdown of the device side. It logs read statistics, clears activeEp, closes the line
     * and releases the four Opus encoders, clearing engine.jd when any was released. Returns false
     * only if one of these steps throws.
     */
    private boolean closeRecorder() {
        try {
            log(5, "EVENT,audiorecorder close");

            logStats();

            // activeEp is cleared before closeLine, so that close finds no line whose VAD or echo
            // canceller it must drop.
            activeEp = null;

            closeLine(false);
            if (codecNb != null) {
                codecNb.release();
                codecNb = null;
                engine.jd = false;
            }
            if (codecWb != null) {
                codecWb.release();
                codecWb = null;
                engine.jd = false;
            }
            if (codecSwb != null) {
                codecSwb.release();
                codecSwb = null;
                engine.jd = false;
            }
            if (codecFb != null) {
                codecFb.release();
                codecFb = null;
                engine.jd = false;
            }

            return true;
        } catch (Throwable e) {
            engine.logException(2, "audiorecorder.Close", e);
            return false;
        }
    }

    /**
     * Last handoff, before RTP packing. On the first call it settles codecChoice: inline when
     * engine.audioRecThread is 0 or less, or at most 1 on fewer than 6 cores, otherwise through
     * encodeQueueC. For example, audioRecThread 1 on an 8-core device gives 1, so the queue is
     * used. Unlike the other two handoffs, an exception returns true, dropping only this frame.
     */
    private boolean queueSendBytes(byte[] encodedbuf, int count) {
        if (count <= 0) {
            return true;
        }

        if (encodedbuf == null) {
            return true;
        }

        int sendStage = 11;
        try {
            if (encodeQueueC == null) {
                sendStage = 12;
                boolean willQueue;
                // Once codecChoice is 0 or 1, later calls reuse it without checking the engine
                // again.
                if (codecChoice == 0) {
                    willQueue = false;
                } else if (codecChoice == 1) {
                    willQueue = true;
                } else if (engine.audioRecThread <= 0 || engine.audioRecThread <= 1 && engine.cpuCores() < 6) {
                    codecChoice = 0;
                    willQueue = false;
                } else {
                    codecChoice = 1;
                    willQueue = true;
                }

                if (!willQueue) {
                    sendStage = 122;
                    return sendRtpFrame(encodedbuf, count);
                }

                sendStage = 3;
                encodeQueueC = new AudioQueue(null, this, 4);
                sendStage = 31;
                encodeQueueC.start();
            }

            sendStage = 2;
            if (encodeQueueC == null) {
                if (engine.logLevel >= 5) {
                    log(5, "WARNING, no audio rec queue3");
                }
                return false;
            }

            sendStage = 4;
            PacketInfo rtppacket = new PacketInfo();
            sendStage = 41;
            rtppacket.destination = activeEp;
            sendStage = 42;
            rtppacket.length = count;
            sendStage = 43;
            rtppacket.data = new byte[count + 64];
            sendStage = 5;
            System.arraycopy(encodedbuf, 0, rtppacket.data, 0, count);
            sendStage = 6;
            encodeQueueC.enqueue(rtppacket);
            return true;
        } catch (Throwable e) {
            engine.logException(3, "audioplayer.ARecord_SendeExtern (" + PhoneCore.intToStr(sendStage) + ")", e);
            return true;
        }
    }

    /**
     * Sizes the three work buffers from the current framing. Each is twice a packet plus 128 bytes
     * and at least 3600. For example, 2 frames of 640 bytes give 2688, which is raised to 3600.
     * The slack leaves room for cached bytes that processCapturedFrame adds behind a frame. The
     * cache length is reset because the old bytes no longer match the new framing.
     */
    private void allocBuffers() {
        try {
            frameBytes = frameCount * frameSize;
            readBytes = frameBytes;
            bufferBytes = frameBytes;
            bufferBytes = (frameBytes * 2) + 128;
            if (bufferBytes < 3600) {
                bufferBytes = 3600;
            }

            pcmBuf = new byte[bufferBytes];
            encodedBuf = new byte[bufferBytes];
            rtpBuf = new byte[bufferBytes];
            cacheLen = 0;
        } catch (Throwable e) {
            engine.logException(3, "audiorecorder.InitRunner", e);
        }
    }

    /**
     * Sends a finished packet whose first 12 bytes are the RTP header. It applies the early-media
     * rule, then SRTP when engine.srtpState is 2, and then sends to activeEp, or to every slot
     * when engine.rB is 3 or more. Returns whether any line accepted the packet. With SRTP
     * required (engine.strictSrtp above 2), a missing context or a failed encryption means nothing
     * is sent.
     */
    private boolean sendRtpPacket(byte[] rtpBuf, int packetLen) {
        boolean sent = false;
        try {
            // While the active line is in state 7 to 11 and engine.hN is below 5, packets are
            // withheld (hN below 4) or sent with the payload after the 12-byte header zeroed (hN
            // 4).
            if (engine.hN < 5 && activeEp != null && activeEp.state < 12 && activeEp.state >= 7) {
                if (engine.hN < 4) {
                    return true;
                }
                for (int i = 12; i < packetLen; i++) {
                    rtpBuf[i] = 0;
                }
            }

            if (engine.srtpState == 2) {
                try {
                    CallLine strep = activeEp;
                    if (strep == null) {
                        assignBestEp(null);
                        strep = activeEp;
                    }
                    if (strep.srtpOut != null) {
                        SrtpContext srtp = strep.srtpOut;

                        // track the rollover counter of the 16 bit sequence number
                        long seq = strep.rtpSeq;
                        // A jump from above 60000 to below 10000 counts as a wrap of the 16-bit
                        // sequence number. The SRTP index is wraps × 65536 + seq. For example,
                        // last 65534 and now 0 gives one wrap and index 65536.
                        if (lastRtpSeq > 60000L && seq >= 0L && seq < 10000L) {
                            log(5, "EVENT, rtp out seq wrap x " + PhoneCore.intToStr(lastRtpSeq) + " " + PhoneCore.intToStr(seq) + " " + PhoneCore.intToStr(rtpWrapCount));
                            rtpWrapCount += 1L;
                        }

                        lastRtpSeq = seq;

                        // The context gets the packet index, the line's SSRC and the current
                        // timestamp before the payload is encrypted.
                        srtp.p = rtpWrapCount * 65536L + seq;
                        strep.srtpOut.q = strep.rtpSsrc;
                        strep.srtpOut.l.a(strep.rtpTimestamp);

                        // Only the payload after the 12-byte header is encrypted. The output
                        // buffer is rounded up to whole 32-byte blocks plus two spare blocks. For
                        // example, a 160-byte payload gets (5 + 2) × 32 = 224 bytes, of which the
                        // first 160 are copied back.
                        int payloadLen = packetLen - 12;
                        byte[] payload = new byte[payloadLen];
                        System.arraycopy(rtpBuf, 12, payload, 0, payloadLen);

                        SrtpContext cipherCtx = strep.srtpOut;
                        int ssrcOut = (int) strep.srtpOut.q;
                        long indexOut = strep.srtpOut.p;
                        ByteBuffer inputBytes = ByteBuffer.wrap(payload);
                        ByteBuffer outputBytes = ByteBuffer.allocate((payload.length / 32 + 2) * 32);
                        ByteBuffer ivDir = SrtpContext.a(ssrcOut, indexOut);
                        cipherCtx.l.a(inputBytes, outputBytes, ivDir);

                        System.arraycopy(outputBytes.array(), 0, payload, 0, payload.length);
                        System.arraycopy(payload, 0, rtpBuf, 12, payload.length);
                        packetLen = payload.length + 12;

                        // srtpOut.b processes the whole packet, and the packet then grows by
                        // srtpOut.s bytes.
                        strep.srtpOut.b(rtpBuf, packetLen);
                        packetLen += strep.srtpOut.s;
                    } else if (engine.strictSrtp > 2) {
                        return false;
                    }
                } catch (Throwable e4) {
                    engine.logException(4, "audiorecord srtp", e4);
                    if (engine.strictSrtp > 2) {
                        return false;
                    }
                }
            }

            // In test mode, with a single conference leg and line state 13 or more, the payload
            // start is overwritten with a text counter and the send time.
            if (engine.aqTest > 0 && activeEp != null && activeEp.conferenceLegs == 1 && activeEp.state >= 13) {
                statSeq++;
                byte[] statbuf = PhoneCore.ak(PhoneCore.intToStr(statSeq) + "," + PhoneCore.intToStr(PhoneCore.now()) + ",");
                System.arraycopy(statbuf, 0, rtpBuf, 12, statbuf.length);
            }

            readTotal += 1L;

            // For engine.rB below 3 only activeEp is used. Otherwise each non-null slot gets the
            // packet, and activeEp is tried only when no slot accepted it.
            if (engine.rB != 3 && engine.rB <= 3) {
                return activeEp != null && activeEp.sendMedia("127.0.0.1", 3, rtpBuf, packetLen);
            }

            if (epSlot1 != null && epSlot1.sendMedia("127.0.0.1", 3, rtpBuf, packetLen)) {
                sent = true;
            }
            if (epSlot2 != null && epSlot2.sendMedia("127.0.0.1", 3, rtpBuf, packetLen)) {
                sent = true;
            }
            if (epSlot3 != null && epSlot3.sendMedia("127.0.0.1", 3, rtpBuf, packetLen)) {
                sent = true;
            }
            if (epSlot4 != null && epSlot4.sendMedia("127.0.0.1", 3, rtpBuf, packetLen)) {
                sent = true;
            }
            if (epSlot5 != null && epSlot5.sendMedia("127.0.0.1", 3, rtpBuf, packetLen)) {
                sent = true;
            }

            if (!sent && activeEp != null && activeEp.sendMedia("127.0.0.1", 3, rtpBuf, packetLen)) {
                return true;
            }
            return sent;
        } catch (Throwable e) {
            engine.logException(3, "audiorecorder.RTPReceive", e);
            return sent;
        }
    }

    /**
     * One pass of the run loop. It returns false to stop the thread and true to continue. It idles
     * when nothing must be sent, runs a requested async open, paces silent frames when there is no
     * device, otherwise reads from the AudioRecord and assembles whole frames. Zero reads
     * eventually trigger reopens, at 8000 Hz when wideband was in use. A complete frame goes to
     * queueRecordedBytes.
     */
    private boolean recordLoopStep() {
        try {
            if (stopRequested) {
                return false;
            }

            stage = 4205;

            // nothing to do while no media is expected and no playback to remote is pending
            if ((engine.tv == 0 || engine.tv == 1)
                    && (engine.playState != 1 || engine.fileBuffer != null || engine.fileName.length() <= 0
                    || engine.fileLine > 0 && (activeEp == null || activeEp.codecId != engine.fileLine))
                    && (engine.playState != 2 || engine.fileBuffer == null
                    || engine.fileLine > 0 && (activeEp == null || activeEp.codecId != engine.fileLine))
                    && (engine.fileBuffer == null || engine.playState <= 1 || engine.fileFlags + readLen >= engine.fileLength || engine.fileLength <= 0)
                    && (activeEp == null || activeEp.fileBuffer == null || activeEp.playState <= 1
                    || activeEp.fileFlags + readLen >= activeEp.fileLength || activeEp.fileLength <= 0)) {
                // Reached when engine.tv is 0 or 1 and neither the engine nor activeEp has file or
                // memory playback to the remote that is waiting to start or still has data.
                stage = 3;
                PhoneCore.sleep(300L);
                return true;
            }

            // While terminateForEp is running, or within 60 s of it starting, the loop only sleeps
            // and does not touch the device.
            if (reopenTimeMs != 0L && PhoneCore.now() - reopenTimeMs < 60000L && PhoneCore.now() - reopenTimeMs >= 0L) {
                stage = 4201;
                PhoneCore.sleep(1L);
                return true;
            }

            // Performs the open that openWithRetry requested, on this thread. openState 2 marks it
            // as taken, so it runs once. 3 or 4 then wakes the waiting caller.
            if (openState == 1) {
                stage = 4;
                openState = 2;

                if (checkStartMedia(openEpAsync, openCheckOnlyAsync, openTrycountAsync, openOnlyWaitAsync, openStateAsync, openMethodAsync)) {
                    openFailed = false;
                    openState = 3;
                } else {
                    openFailed = true;
                    openState = 4;
                }
            }

            // With openResult 2 or less and either recording or openResult 0 or less, the device
            // path is used, and the loop waits while not recording or while waitOverride is set.
            if (openResult <= 2 && (recording || openResult <= 0)) {
                if (!recording || waitOverride) {
                    stage = 6;
                    if (logWaitOnce) {
                        logWaitOnce = false;
                        log(5, "EVENT, audio recording run wait for open");
                    }
                    sleep(0L, 1);
                    return true;
                }
            } else if (idleCount >= 12L && openResult <= 1 || idleCount >= (PhoneCore.now() - statStartMs2) / frameIntervalMs) {
                // Pacing for silent frames: idleCount counts frames made since statStartMs2, and a
                // frame is made only while idleCount is below elapsed ÷ frameIntervalMs. For
                // example, with 20 ms frames and 100 ms elapsed, 5 frames are allowed. With
                // openResult 1 and after 12 frames, one frame per engine.dm ms is allowed, up to
                // 500 in total.
                if (openResult != 1 || idleCount >= 500L || engine.dm <= 0L || PhoneCore.now() - lastReadMs < engine.dm) {
                    if (logWaitOnce) {
                        logWaitOnce = false;
                        log(5, "EVENT, audio recording run wait for sendrtpifopenfail " + PhoneCore.intToStr((long) openResult));
                    }
                    stage = 5;
                    sleep(0L, 1);
                    return true;
                }
                lastReadMs = PhoneCore.now();
                idleCount += 1L;
            } else {
                idleCount += 1L;
            }

            stage = 10;

            // Starts pending playback to the remote: a file name is loaded through engine.A, or an
            // existing memory buffer is used. playState becomes 3, and fileFlags, the read offset
            // used by processCapturedFrame, starts at 64. A global request waits until activeEp
            // matches engine.fileLine, when that is set.
            if (engine.playState != 3) {
                if (engine.playState == 1 && engine.fileBuffer == null && engine.fileName.length() > 0
                        && (engine.fileLine <= 0 || activeEp != null && activeEp.codecId == engine.fileLine)) {
                    log(5, "EVENT, voice playback to remote started from file " + engine.fileName);
                    engine.playState = 3;
                    engine.fileBuffer = engine.A(engine.fileName);
                    engine.fileName = "";
                    engine.fileFlags = 64;
                } else if (engine.playState == 2 && engine.fileBuffer != null && (engine.fileLine <= 0 || activeEp != null && activeEp.codecId == engine.fileLine)) {
                    log(5, "EVENT, voice playback to remote started from mem " + PhoneCore.intToStr(engine.fileLength));
                    engine.playState = 3;
                    engine.fileFlags = 64;
                } else if (activeEp != null && activeEp.playState == 1 && activeEp.fileBuffer == null && activeEp.fileName.length() > 0) {
                    log(5, "EVENT, voice playback to remote started from ep file " + activeEp.fileName);
                    activeEp.playState = 3;
                    activeEp.fileBuffer = engine.A(activeEp.fileName);
                    activeEp.fileName = "";
                    activeEp.fileFlags = 64;
                } else if (activeEp != null && activeEp.playState == 2 && activeEp.fileBuffer != null) {
                    log(5, "EVENT, voice playback to remote started from ep mem " + PhoneCore.intToStr(activeEp.fileLength));
                    activeEp.playState = 3;
                    activeEp.fileFlags = 64;
                }

                // During global playback the line's echo canceller and VAD are removed, because
                // they would act on file audio instead of microphone audio.
                if (engine.playState == 3 && activeEp != null) {
                    if (activeEp.echoCanceller != null) {
                        log(4, "EVENT, destroying playside aec on stream");
                        // engine.iO is the lock taken around every echo canceller creation and
                        // removal in this class. The second null check catches a canceller removed
                        // while waiting for the lock.
                        synchronized (engine.iO) {
                            if (activeEp.echoCanceller != null) {
                                try {
                                    activeEp.echoCanceller.stopCanceller();
                                } catch (Throwable ignored) {
                                }
                                activeEp.echoCanceller = null;
                            }
                        }
                    }

                    if (activeEp.vad != null) {
                        activeEp.vad = null;
                    }
                }
            }

            stage = 4206;

            // Not recording with no fallback: no read and no silent frame.
            if (!recording && openResult <= 0) {
                stage = 11;
                sleep(0L, 1);
                if (logWaitOnce) {
                    logWaitOnce = false;
                    log(5, "EVENT, audio recording run wait for sendrtpifopenfailB " + PhoneCore.intToStr((long) openResult));
                }
                return true;
            }

            // A close that started less than 4000 ms ago may be releasing the recorder, so no read
            // is attempted.
            if (closeLineMs != 0L && PhoneCore.now() - closeLineMs < 4000L) {
                stage = 12;
                sleep(0L, 1);
                return true;
            }

            if (openResult <= 2 && (recording || openResult <= 0)) {
                stage = 14;
                ioStartMs = PhoneCore.now();
                stage = 15;
                // Reads only what is missing from the current frame, after the bytes already held.
                // For example, with frameBytes 640 and partialBytes 200, up to 440 bytes are read
                // at offset 200.
                readLen = recorder.read(pcmBuf, partialBytes, frameBytes - partialBytes);
                stage = 16;
                // Read timing is gathered only at log level 5 and above. logStats reports the
                // average from ioCount and ioTimeSum.
                if (engine.logLevel >= 5) {
                    ioElapsedMs = PhoneCore.now() - ioStartMs;
                    if (readCount > 1 && ioElapsedMs > 800L) {
                        log(3, "WARNING, audio read io send took " + PhoneCore.intToStr(ioElapsedMs) + " msec for " + PhoneCore.intToStr(readLen) + " bytes");
                    }
                    ioCount += 1L;
                    ioTimeSum += ioElapsedMs;
                }
                readBytes = readLen;

                if (stopRequested) {
                    return false;
                }

                // terminateForEp may have started while read was blocking, so the data is dropped.
                if (reopenTimeMs != 0L && PhoneCore.now() - reopenTimeMs < 60000L && PhoneCore.now() - reopenTimeMs >= 0L) {
                    stage = 4202;
                    PhoneCore.sleep(1L);
                    return true;
                }

                // The first five reads and any change in read size are logged.
                readCount++;
                if (readCount < 6) {
                    log(5, "EVENT, first audio read " + PhoneCore.intToStr(readLen) + " for " + PhoneCore.intToStr(frameBytes));
                } else if (lastReadBytes != readLen) {
                    log(5, "EVENT, audio read " + PhoneCore.intToStr(readLen) + " for " + PhoneCore.intToStr(frameBytes));
                }
                lastReadBytes = readLen;
                if (readLen > 0) {
                    engine.hu += 1L;
                }
            } else {
                // device could not be opened: send silence instead
                stage = 13;
                // A silent frame is exactly one packet of zero bytes. Any partial read is
                // discarded.
                readLen = frameBytes;
                readBytes = readLen;
                partialBytes = 0;

                for (int i = 0; i < readLen; i++) {
                    pcmBuf[i] = 0;
                }

                if (logWaitOnce) {
                    logWaitOnce = false;
                    log(5, "EVENT, audio recording run sendrtpifopenfail " + PhoneCore.intToStr((long) openResult));
                }

                readCount++;
            }

            stage = 17;

            // packetsRead feeds logStats and packetsSinceStat feeds checkFrameRate. Both count
            // silent frames too.
            packetsRead += 1L;
            packetsSinceStat += 1L;

            if (firstReadMs == 0L) {
                firstReadMs = PhoneCore.now();
            }

            if (statStartMs == 0L) {
                statStartMs = PhoneCore.now();
            }

            checkFrameRate();

            traceStage = 4;

            // Handles empty reads, and reads while nothing is open and no fallback exists. Above
            // 9000 Hz, more than 200 empty reads and more than 3 s since the last full frame or
            // open cause a narrowband reopen.
            if (readLen <= 0 || !recording && openResult <= 0) {
                stage = 18;
                if (logWaitOnce) {
                    logWaitOnce = false;
                    log(5, "EVENT, audio recording run wait for count " + PhoneCore.intToStr((long) readLen));
                }

                zeroReadCount++;

                if (sampleRate > 9000.0F && zeroReadCount > 200 && PhoneCore.now() - lastOpenMs > 3000L) {
                    log(5, "EVENT, no rec data availableB. reopen with narrowband " + PhoneCore.intToStr(zeroReadCount));
                    widebandAllowed = false;
                    sampleRate = 8000.0F;
                    reopenRecorder(2);
                    zeroReadCount = 0;
                    return true;
                }

                // Below log level 7, empty reads 1 to 4 are logged, 5 to 50 are silent, and after
                // 50 only multiples of 60 go on. A positive readLen that reached here also
                // returns.
                if (engine.logLevel < 7 && zeroReadCount >= 5 && (zeroReadCount <= 50 || zeroReadCount % 60 != 0) || (readLen > 0 || hasPendingData)) {
                    return true;
                }

                // The first such count past 50, normally 60, reopens the device once for the life
                // of this recorder. Later streaks are only logged.
                if (zeroReadCount > 50 && !reopenedOnce) {
                    log(2, "WARNING, audio recording read zero. reopen.");
                    reopenedOnce = true;
                    reopenRecorder(555);
                    return true;
                }

                log(5, zeroReadCount > 4 ? "WARNING, audio recording read zero" : "EVENT, audio recording read zero");
                return true;
            }

            // Short reads accumulate. For example, with frameBytes 640, a read of 300 makes
            // partialBytes 300. A following read of 340 completes the frame and readLen becomes
            // 640.
            if (partialBytes + readLen < frameBytes) {
                stage = 19;
                if (engine.logLevel >= 5) {
                    log(5, "EVENT, not enough rec data available." + PhoneCore.intToStr(partialBytes) + " " + PhoneCore.intToStr(readLen) + " " + PhoneCore.intToStr(frameBytes));
                }
                partialBytes += readLen;
                return true;
            }

            // readLen now covers the whole frame from offset 0, and the next read starts a new
            // frame.
            if (partialBytes > 0) {
                readLen += partialBytes;
                partialBytes = 0;
            }

            stage = 20;

            // The thread state is marked once the active line reaches state 12 to 14.
            // widebandMarked at 3 stops it from being marked again.
            if (widebandMarked < 3 && activeEp != null && activeEp.state >= 12 && activeEp.state < 15) {
                widebandMarked = 3;
                engine.markThreadState("rec2");
            }

            // A full frame restarts the 3-second window and the empty-read counter.
            lastOpenMs = PhoneCore.now();
            zeroReadCount = 0;

            // PCM is 16-bit, so an odd byte count is cut to whole samples before processing.
            if (readLen % 2 != 0) {
                if (engine.logLevel >= 7) {
                    log(7, "EVENT, audio rec is not even " + PhoneCore.intToStr(readLen));
                }
                readLen--;
            }

            if (stopRequested) {
                return false;
            }

            if (!queueRecordedBytes(pcmBuf, readLen)) {
                return false;
            }
        } catch (Throwable e) {
            if (!handleRunError(e, "ARecord_Read")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets stopRequested before and after closeRecorder. The run loop sees it and exits, and run
     * closes the line once more on exit.
     */
    public void terminate() {
        log(5, "EVENT,audiorecorder terminate forced");
        stopRequested = true;
        closeRecorder();
        stopRequested = true;
    }

    /**
     * Payload types outside 0 to 129 are ignored. The new value takes effect on the next encoded
     * frame, and encodeRecorded reopens the device if the rate must change.
     */
    public void setPayloadType(int pt) {
        if (pt >= 0 && pt < 130) {
            payloadOverridden = true;
            payloadType = pt;
        }
    }

    /**
     * A line in state 7 to 14 becomes activeEp and is stored in the first slot, from 1 to 5, that
     * is empty or already holds it. A line outside that range is not stored, and assignBestEp
     * picks a line from the slots instead. A null line is ignored.
     */
    public void assignEp(CallLine ep) {
        if (ep == null) {
            return;
        }

        try {
            if (ep.state < 15 && ep.state >= 7) {
                if (activeEp != ep) {
                    log(5, "EVENT,set audio recording as ep " + ep.name);
                } else {
                    log(5, "EVENT,set audio recording same as old ep " + ep.name);
                }
                activeEp = ep;

                if (epSlot1 == null || epSlot1 == ep) {
                    epSlot1 = ep;
                } else if (epSlot2 == null || epSlot2 == ep) {
                    epSlot2 = ep;
                } else if (epSlot3 == null || epSlot3 == ep) {
                    epSlot3 = ep;
                } else if (epSlot4 == null || epSlot4 == ep) {
                    epSlot4 = ep;
                } else if (epSlot5 == null || epSlot5 == ep) {
                    epSlot5 = ep;
                }
                return;
            }

            if (activeEp == null || ep.state >= 15 || ep.state < 7) {
                assignBestEp(null);
            }
        } catch (Throwable e) {
            engine.logException(3, "audiorecorder.AssignEp ", e);
        }
    }

    /**
     * When engine.asyncAudioOpen is 1 or 3, the open runs on the recorder thread. This waits up to 200 × 50 ms
     * = 10 s for openState to pass 2. Otherwise the open runs on the caller's thread.
     */
    public boolean openWithRetry(CallLine newEp, int trycount, int openflags, int method) {
        try {
            // For engine.asyncAudioOpen values other than 1 and 3, the open runs on the caller's
            // thread, with check-only and wait-only both false.
            if (engine.asyncAudioOpen != 1 && engine.asyncAudioOpen != 3) {
                boolean openok = openRecorder(newEp, false, trycount, false, openflags);
                if (openok) {
                    openFailed = false;
                    return openok;
                }
                openFailed = true;
                return openok;
            }

            // let the recorder thread do the open and wait for its result
            openTimeMsAsync = PhoneCore.now();
            openEpAsync = activeEp;
            openCheckOnlyAsync = false;
            openTrycountAsync = trycount;
            openOnlyWaitAsync = false;
            openStateAsync = openflags;
            openMethodAsync = method;
            openState = 1;

            // engine.dO ends the wait early.
            for (int i = 0; i < 200; i++) {
                PhoneCore.sleep(50L);
                if (engine.dO || openState > 2) {
                    break;
                }
            }

            // After a timeout openState can still be 1 or 2, so false is returned even though the
            // open may still finish later on the recorder thread.
            return openState == 3;
        } catch (Throwable e) {
            engine.logException(3, "audiorecorder.OpenExExEx", e);
        }
        return false;
    }

    /**
     * Second stage for one frame of PCM. It handles playback to the remote, line selection,
     * muting, pending reopens, VAD and silence suppression, AEC, short-frame caching, gain, voice
     * recording and inband DTMF. Conference calls are sent from here as raw PCM. Other calls may
     * also stream the PCM, and then go on to queueEncodeBytes. It returns false only when
     * stopping, or when handleRunError gives up.
     */
    public boolean processCapturedFrame(byte[] pcmBuf, int count) {
        try {
            if (stopRequested) {
                return false;
            }

            traceStage = 5;

            // mix in the playback to remote, if any
            if (engine.fileBuffer != null && engine.playState > 1 && engine.fileLength > 0) {
                // Playback ends when the next chunk would reach fileLength. The shorter tail is
                // not copied, and PLAYREADY is sent with the line's codecId and name, or with null
                // and global when there is no line.
                if (engine.fileFlags + count < engine.fileLength) {
                    if (engine.logLevel >= 9) {
                        log(9, "EVENT, voice playback to remote on line main (" + PhoneCore.intToStr(engine.playState) + " " + PhoneCore.intToStr(engine.fileFlags) + " " + PhoneCore.intToStr(count) + " " + PhoneCore.intToStr(engine.fileLength) + ")");
                    }
                    System.arraycopy(engine.fileBuffer, engine.fileFlags, pcmBuf, 0, count);
                    engine.fileFlags += count;
                } else {
                    log(5, "EVENT, voice playback to remote finished " + PhoneCore.intToStr(engine.playState) + " " + PhoneCore.intToStr(engine.fileFlags) + " " + PhoneCore.intToStr(count) + " " + PhoneCore.intToStr(engine.fileLength));

                    if (activeEp != null) {
                        engine.sendEvent("PLAYREADY," + PhoneCore.intToStr(activeEp.codecId) + "," + activeEp.name);
                    } else {
                        engine.sendEvent("PLAYREADY,null,global");
                    }

                    engine.fileBuffer = null;
                    if (engine.playState == 3) {
                        engine.playState = 0;
                    }
                    engine.fileLength = 0;
                }
            } else if (activeEp != null && activeEp.fileBuffer != null && activeEp.playState > 1 && activeEp.fileLength > 0) {
                // Per-line playback follows the same rules, using the line's own buffer, offset
                // and length.
                if (activeEp.fileFlags + count < activeEp.fileLength) {
                    if (engine.logLevel >= 9) {
                        log(9, "EVENT, voice playback to remote on line: " + PhoneCore.intToStr(activeEp.codecId) + " (" + PhoneCore.intToStr(engine.playState) + " " + PhoneCore.intToStr(engine.fileFlags) + " " + PhoneCore.intToStr(count) + " " + PhoneCore.intToStr(engine.fileLength) + ")");
                    }
                    System.arraycopy(activeEp.fileBuffer, activeEp.fileFlags, pcmBuf, 0, count);
                    activeEp.fileFlags += count;
                } else {
                    log(5, "EVENT, voice playback to remote finished from ep " + PhoneCore.intToStr(activeEp.playState) + " " + PhoneCore.intToStr(activeEp.fileFlags) + " " + PhoneCore.intToStr(count) + " " + PhoneCore.intToStr(activeEp.fileLength));
                    engine.sendEvent("PLAYREADY," + PhoneCore.intToStr(activeEp.codecId) + "," + activeEp.name);
                    activeEp.fileBuffer = null;
                    if (activeEp.playState == 3) {
                        activeEp.playState = 0;
                    }
                    activeEp.fileLength = 0;
                }
            }

            stage = 21;
            traceStage = 5501;
            // With engine.rB at 3 or more, a missing line is replaced from the slots. If none is
            // found, the frame is dropped.
            if (activeEp == null && (engine.rB == 3 || engine.rB > 3)) {
                assignBestEp(null);
                if (activeEp == null) {
                    stage = 22;
                    if (logWaitOnce) {
                        logWaitOnce = false;
                        log(5, "EVENT, audio recording run wait for ep");
                    }
                    sleep(0L, 1);
                    return true;
                }
            }

            // When engine.aD is set and the line's e or f is 3 or more, the frame is zeroed but
            // still processed and sent.
            if (engine.aD && activeEp != null && (activeEp.e >= 3 || activeEp.f >= 3)) {
                for (int i = 0; i < count; i++) {
                    pcmBuf[i] = 0;
                }
            }

            stage = 23;
            // A pending reopen drops this frame. The device is reopened at the current sampleRate.
            if (reopenPending || engine.wm) {
                stage = 24;
                reopenPending = false;
                engine.wm = false;
                if (logWaitOnce) {
                    logWaitOnce = false;
                    log(5, "EVENT, audio recording run  reopen");
                }
                reopenRecorder(3);
                return true;
            }

            stage = 25;
            // The VAD runs only for a line in state 12 to 14 with media at the same rate, no
            // playback, e and f at 0 or less, no "-test" tag, AEC not dropped and no fallback.
            // Narrowband is required unless engine.l is set. It is created on first use and kept
            // on the line.
            if ((activeEp == null || !activeEp.aecDropped) && (engine.bl() || engine.jA > 2) && engine.fileBuffer == null
                    && activeEp != null && activeEp.fileBuffer == null && activeEp.media != null && (engine.l || sampleRate < 9000.0F)
                    && sampleRate == activeEp.media.sampleRate && activeEp.state >= 12 && activeEp.state < 15 && activeEp.e <= 0 && activeEp.f <= 0
                    && activeEp.bM.indexOf("-test") < 0 && openResult < 3) {
                stage = 26;

                if (activeEp.vad == null) {
                    activeEp.vad = new VoiceActivityDetector(true, engine, 1, "rec", "567");
                }

                if (activeEp.vad != null) {
                    activeEp.vad.process(pcmBuf, count);

                    // own user speaking detection
                    if (activeEp.vad.talking) {
                        // engine.jJ follows the current talking state, and engine.jI is set on
                        // each change between talking and silence.
                        if (!engine.jJ) {
                            engine.jI = true;
                            engine.jJ = true;
                        }
                    } else if (engine.jJ) {
                        engine.jI = true;
                        engine.jJ = false;
                    }

                    // After 20 reads, with engine.aecCountE or aecCountD enabled, silent frames
                    // are held back. The first silent frame marks the start, and frames are
                    // dropped until more than 25 s have passed since then. One frame then goes
                    // through and the mark is cleared.
                    if (readCount > 20 && !activeEp.vad.talking && (engine.aecCountE > 0 || engine.aecCountD > 0)) {
                        stage = 27;
                        if (logWaitOnce) {
                            logWaitOnce = false;
                            log(5, "EVENT, audio recording run wait for isspeaking silencesupress");
                        }

                        if (silenceSinceMs == 0L) {
                            silenceSinceMs = PhoneCore.now();
                            return true;
                        }
                        if (PhoneCore.now() - silenceSinceMs <= 25000L) {
                            return true;
                        }
                        silenceSinceMs = 0L;
                    }
                }
            } else if (silenceSinceMs != 0L) {
                silenceSinceMs = 0L;
            }

            // echo cancellation
            if ((activeEp == null || !activeEp.aecDropped)
                    && (engine.aecCount > 0 || engine.aecCountC > 0 || engine.aecCountB > 0 || engine.aecCountD > 0) && engine.fileBuffer == null
                    && activeEp != null && activeEp.fileBuffer == null
                    && (engine.ju == 1 || engine.aecOffUntil == 0L || PhoneCore.now() > engine.aecOffUntil)
                    && activeEp.bi <= 0 && activeEp.media != null && openResult < 3 && sampleRate == activeEp.media.sampleRate && !engine.jf
                    && activeEp.state >= 13 && activeEp.state < 15 && activeEp.e <= 0 && activeEp.f <= 0 && engine.playState <= 0 && activeEp.playState <= 0) {
                // AEC runs only when enabled by one of the engine counters, with no playback, a
                // line in state 13 or 14, matching media rate, no fallback, engine.jf clear and
                // the line's bi, e and f at 0 or less. It also requires engine.ju to be 1 or
                // engine.aecOffUntil to be 0 or past.
                try {
                    traceStage = 3201;
                    stage = 28;

                    // A canceller built for another sample rate is stopped and removed, so one is
                    // built again for the current rate.
                    if (activeEp.echoCanceller != null && sampleRate != activeEp.echoCanceller.sampleRate) {
                        traceStage = 3202;
                        log(4, "EVENT, destroying aec on rec with samplerate " + PhoneCore.intToStr((int) activeEp.echoCanceller.sampleRate));
                        stage = 100;
                        synchronized (engine.iO) {
                            stage = 101;
                            if (activeEp.echoCanceller != null && sampleRate != activeEp.echoCanceller.sampleRate) {
                                traceStage = 3999;
                                try {
                                    activeEp.echoCanceller.stopCanceller();
                                } catch (Throwable ignored) {
                                }
                                traceStage = 3203;
                                activeEp.echoCanceller = null;
                            }
                        }
                    }

                    traceStage = 3204;
                    // Lines tagged "-test" get no canceller. init receives the AEC counters,
                    // engine.volumeIn, the rate and one packet length. A result of 0 or less sets
                    // engine.jf, which turns AEC off for later frames.
                    if (activeEp.echoCanceller == null && activeEp.bM.indexOf("-test") < 0) {
                        stage = 29;
                        synchronized (engine.iO) {
                            stage = 102;
                            if (activeEp.echoCanceller == null) {
                                stage = 30;
                                log(4, "EVENT, creating aec on rec with samplerate " + PhoneCore.intToStr((int) sampleRate));
                                traceStage = 3205;
                                traceStage = 3206;
                                activeEp.echoCanceller = new AEC(activeEp, "rec");
                                traceStage = 3207;
                                activeEp.echoCanceller.sampleRate = sampleRate;
                                traceStage = 3208;
                                if (activeEp.echoCanceller.init(0, engine.aecCountB, engine.aecCountC, engine.aecCount, engine.aecCountD, engine.volumeIn, (int) sampleRate, frameCount * frameSize) <= 0) {
                                    traceStage = 3209;
                                    engine.jf = true;
                                } else {
                                    activeEp.echoCanceller.start();
                                    log(4, "EVENT, aec created successfully on recorder");
                                }
                            }
                        }
                    }

                    traceStage = 3210;
                    stage = 31;
                    // process may return a different length than it was given. The shorter or
                    // longer result replaces count for the rest of this frame.
                    if (activeEp.echoCanceller != null && activeEp.echoCanceller.running && !engine.jf) {
                        traceStage = 3211;
                        int dur = activeEp.echoCanceller.process(pcmBuf, count);
                        if (dur != count) {
                            if (engine.logLevel > 4) {
                                log(5, "EVENT, aec modified size from " + PhoneCore.intToStr(count) + " to " + PhoneCore.intToStr(dur));
                            }
                            count = dur;
                        }
                    }

                    traceStage = 3212;
                    // A canceller that returns no samples for this frame drops it.
                    if (count <= 0) {
                        stage = 32;
                        if (logWaitOnce) {
                            logWaitOnce = false;
                            log(5, "EVENT, audio recording run wait for aec");
                        }
                        return true;
                    }
                } catch (Throwable e) {
                    // Any AEC exception sets engine.jf, so AEC stays off for later frames instead
                    // of failing on each one.
                    engine.jf = true;
                    if (engine.logLevel > 4) {
                        engine.logException(3, "audiorecorder.aec (" + PhoneCore.intToStr(traceStage) + ")", e);
                    }
                }
            }

            traceStage = 7201;
            // Cached bytes are copied behind the current samples and count grows by their length.
            // allocBuffers leaves room for this.
            if (cacheLen > 0 && cacheBuf != null) {
                traceStage = 7202;
                System.arraycopy(cacheBuf, 0, pcmBuf, count, cacheLen);
                count += cacheLen;
                cacheLen = 0;
            }

            traceStage = 7203;
            // A frame shorter than minBytes, which can happen after the canceller changes its
            // length, is cached instead of encoded. For example, with minBytes 320, 160 bytes are
            // held and sent together with the next frame.
            if (count < minBytes) {
                traceStage = 7204;
                stage = 321;
                if (logRecOnlyOnce) {
                    logRecOnlyOnce = false;
                    log(5, "EVENT, audio recording rec only " + PhoneCore.intToStr(count) + " but the minimum is " + PhoneCore.intToStr(minBytes) + ". caching.");
                }

                if (cacheBuf == null) {
                    cacheBuf = new byte[bufferBytes];
                }
                traceStage = 7904;
                System.arraycopy(pcmBuf, 0, cacheBuf, cacheLen, count);
                cacheLen += count;
                return true;
            }

            traceStage = 7205;
            stage = 33;
            // Gain starts at engine.volumeIn. While only remote speech is detected on a narrowband
            // call, the microphone is lowered further: × 0.3 or 0.4 when engine.jz is above 1 (0.3
            // for dF 2), otherwise × 0.6, or 0.4 for dF 2. For example, volumeIn 1.0, jz 2 and dF
            // 1 give 0.4.
            volumeGain = engine.volumeIn;

            // fast aec: lower the mic volume while only the remote side is speaking
            if (activeEp != null && activeEp.vad != null && activeEp.bi <= 0
                    && (engine.bl() || engine.jz > 1 || engine.aecCount > 1 || engine.aecCountJ > 1) && sampleRate < 9000.0F && activeEp.state < 15
                    && activeEp.media != null && sampleRate == activeEp.media.sampleRate && activeEp == activeEp.media.leg && !activeEp.vad.talking
                    && activeEp.media.A != null && activeEp.media.A.z && activeEp.e <= 0 && activeEp.f <= 0) {
                traceStage = 7206;
                stage = 34;
                if (engine.jz > 1) {
                    if (engine.dF == 2) {
                        volumeGain *= 0.3F;
                    } else {
                        volumeGain *= 0.4F;
                    }
                } else if (engine.dF != 2) {
                    volumeGain *= 0.6F;
                } else {
                    volumeGain *= 0.4F;
                }

                // The start and end of fast suppression are logged only when the state changes.
                if (!aecFastSuppressing) {
                    log(3, "EVENT,audiorecorder fast aec start to supress (only incoming remote->speaker speech is detected)");
                    aecFastSuppressing = true;
                }
            } else {
                stage = 35;
                if (aecFastSuppressing) {
                    log(3, "EVENT,audiorecorder fast aec start to NOT supress");
                    aecFastSuppressing = false;
                }
                // Outside suppression, an engine.jz above 1 still lowers gain, to × 0.6 for dF 2
                // and × 0.7 otherwise.
                if (engine.jz > 1) {
                    if (engine.dF == 2) {
                        volumeGain *= 0.6F;
                    } else {
                        volumeGain *= 0.7F;
                    }
                }
            }

            // Samples are scaled and clamped to ±32766. For example, 20000 × 2.0 = 40000 becomes
            // 32766, and −40000 becomes −32766.
            if (volumeGain != 1.0F) {
                try {
                    stage = 36;
                    traceStage = 7207;
                    for (int i = 0; i < count / 2; i++) {
                        short sample = AudioSamples.a(pcmBuf, i * 2);

                        int newSample = Math.round(volumeGain * sample);
                        if (newSample <= Short.MIN_VALUE) {
                            newSample = Short.MIN_VALUE + 1;
                        } else if (newSample >= Short.MAX_VALUE) {
                            newSample = Short.MAX_VALUE - 1;
                        }

                        AudioSamples.a((short) newSample, pcmBuf, i * 2);
                    }
                } catch (Throwable x2) {
                    engine.logException(3, "audiorecorder.setvolume (" + PhoneCore.intToStr(traceStage) + ")", x2);
                }
            }

            traceStage = 7208;
            // Voice recording receives the processed PCM, after gain and before DTMF.
            if (activeEp != null && engine.voiceRecordMode > 0) {
                traceStage = 7209;
                stage = 37;
                activeEp.recordVoice(true, pcmBuf, count, false);
                stage = 38;
            }

            traceStage = 6;
            stage = 39;
            // Inband DTMF replaces the frame with silence or a tone. The tone object is made when
            // a digit starts and cleared when it ends.
            if (inbandDtmfDigits.length() > 0 && (dtmfNextMs == 0L || PhoneCore.now() > dtmfNextMs)) {
                stage = 554;
                traceStage = 55101;
                String currdigit = inbandDtmfDigits.substring(0, 1).trim();
                String otherdigits;
                if (currdigit.length() <= 0) {
                    // space in the digit sequence: pause
                    if (engine.logLevel > 8) {
                        log(9, "EVENT,inband dtmf space");
                    }

                    // A space drops this frame and starts a 1600 ms pause. Frames during the pause
                    // are sent as normal audio, because dtmfNextMs blocks the DTMF branch until
                    // then.
                    dtmfNextMs = PhoneCore.now() + 1600L;
                    dtmfPacketCount = 0;
                    if (inbandDtmfDigits.length() > 1) {
                        if (inbandDtmfDigits.length() < 2) {
                            log(4, "EVENT,sending last inband dtmf packet delay (" + currdigit + ") " + inbandDtmfDigits);
                        }
                        otherdigits = inbandDtmfDigits.substring(1);
                    } else {
                        otherdigits = "";
                    }

                    inbandDtmfDigits = otherdigits;
                    return true;
                }

                // A real digit clears any pause, so the digit runs on consecutive frames.
                dtmfNextMs = 0L;
                if (dtmfTone == null) {
                    dtmfTone = new DtmfTone(engine, currdigit);
                }

                // Each inband digit starts with silence until dtmfPacketCount reaches 45 and then
                // plays tones until 195. The counter advances by PhoneCore.o(readBytes) per frame.
                if (dtmfPacketCount < 45) {
                    if (engine.logLevel > 8) {
                        log(9, "EVENT,inband dtmf stage silence " + PhoneCore.intToStr(dtmfPacketCount) + " char: " + currdigit + " packet len: " + PhoneCore.intToStr(count));
                    }

                    for (int i = 0; i < count / 2; i++) {
                        AudioSamples.a((short) 0, pcmBuf, i * 2);
                    }
                } else {
                    if (engine.logLevel > 8) {
                        log(9, "EVENT,inband dtmf stage signal " + PhoneCore.intToStr(dtmfPacketCount) + " char: " + currdigit + " packet len: " + PhoneCore.intToStr(count));
                    }

                    // dual tone
                    for (int i = 0; i < count / 2; i++) {
                        DtmfTone dt = dtmfTone;
                        double samplerate = sampleRate;

                        // The tone index starts at (sampleRate ÷ 1000) × 45 and then advances one
                        // per sample, so the phase continues across frames. For example, at 8000
                        // Hz the first tone sample uses index 360. The two sines are averaged and
                        // scaled to 16-bit.
                        if (dt.startIndex < 0) {
                            dt.startIndex = ((int) (samplerate / 1000)) * 45;
                        } else {
                            dt.startIndex++;
                        }
                        int sampleIndex = dt.startIndex;
                        double incfreq0 = dt.lowFreq * 2 * Math.PI / samplerate;
                        double incfreq1 = dt.highFreq * 2 * Math.PI / samplerate;
                        double v0 = (Math.sin(incfreq0 * (sampleIndex)) + Math.sin(incfreq1 * (sampleIndex))) * 0.5;

                        short currnumstereo = (short) (v0 * 32767);

                        AudioSamples.a(currnumstereo, pcmBuf, i * 2);
                    }
                }

                // The counter advances by PhoneCore.o(readBytes) per frame. Reaching 195 ends the
                // digit.
                dtmfPacketCount += PhoneCore.o(readBytes);

                if (dtmfPacketCount >= 195) {
                    if (engine.logLevel > 8) {
                        log(9, "EVENT,sending last inband dtmf packet (" + currdigit + ") " + inbandDtmfDigits);
                    }
                    dtmfTone = null;
                    dtmfPacketCount = 0;
                    if (inbandDtmfDigits.length() > 1) {
                        if (inbandDtmfDigits.length() < 2) {
                            log(4, "EVENT,sending very last inband dtmf packet (" + currdigit + ") " + inbandDtmfDigits);
                        }
                        otherdigits = inbandDtmfDigits.substring(1);
                    } else {
                        if (engine.logLevel > 8) {
                            log(9, "EVENT,inband dtmf already finished");
                        }
                        otherdigits = "";
                    }
                    inbandDtmfDigits = otherdigits;
                }

                traceStage = 55102;
                // The DTMF frame goes on to encoding and sending like normal audio.
                if (!recording && openResult <= 0) {
                    return true;
                }

                if (firstDtmfSent) {
                    firstDtmfSent = false;
                    log(4, "EVENT,sending first inband dtmf packet (" + currdigit + ") " + inbandDtmfDigits);
                }

                traceStage = 55105;
            }

            // conference: narrowband only, send directly
            if (activeEp != null && activeEp.conferenceSize(false) > 0) {
                stage = 40;
                traceStage = 7210;

                // Conferences run at 8000 Hz. A wideband Speex payload falls back to engine.qO,
                // and wideband Opus to engine.opusPayload with codec id -109. When the rate is
                // still above 9000 Hz, the frame is dropped and the device is reopened at 8000.
                if (payloadType == engine.rl || payloadType == engine.rm) {
                    log(4, "WARNING, wideband rec codec on conf");
                    payloadType = engine.qO;
                }

                if (payloadType == engine.opusWbPayload || payloadType == engine.opusUwbPayload || payloadType == engine.opusSwbPayload) {
                    log(4, "WARNING, wideband opus rec codec on conf. chaning to narrowband");
                    recordCodecId = -109;
                    payloadType = engine.opusPayload;
                    if (sampleRate > 9000.0F) {
                        sampleRate = 8000.0F;
                        log(4, "WARNING, wideband rec samplerate on conf a");
                        reopenRecorder(4);
                        return true;
                    }
                    // The buffers are resized for the narrowband framing when no reopen was
                    // needed.
                    allocBuffers();
                }

                // Any conference frame still above 9000 Hz triggers a narrowband reopen, and the
                // frame is dropped.
                if (sampleRate > 9000.0F) {
                    sampleRate = 8000.0F;
                    log(4, "WARNING, wideband rec samplerate on conf b");
                    reopenRecorder(4);
                    return true;
                }

                traceStage = 661;

                // When the line's e is 3 or more, engine.aD is clear and engine.dm is positive, a
                // zeroed frame is sent once every engine.dm ms and other frames are dropped. For
                // example, dm 500 gives two silent packets per second. Frames for lines with e
                // below 3, or while aD is set, are sent unchanged.
                if (!recording && openResult <= 0 || activeEp == null || activeEp.e < 3 || engine.aD
                        || engine.dm <= 0L || PhoneCore.now() - lastSendDelayMs <= engine.dm) {
                    if (!recording && openResult <= 0 || activeEp != null && !engine.aD && activeEp.e >= 3) {
                        return true;
                    }
                    stage = 42;
                    traceStage = 7212;
                } else {
                    stage = 41;
                    if (engine.dm > 0L) {
                        lastSendDelayMs = PhoneCore.now();
                    }

                    for (int i = 0; i < count; i++) {
                        pcmBuf[i] = 0;
                    }

                    traceStage = 7211;
                }

                // The conference path passes the PCM frame to sendRtpPacket as it is, bypassing
                // encodeRecorded and sendRtpFrame.
                sendRtpPacket(pcmBuf, count);
                return true;
            }

            // With engine.sY positive and engine.sV not 1, the processed PCM is also sent over UDP
            // to engine.ta at port engine.sY. The channel is created on first use and bound to
            // engine.sZ. Modes 2 (above 9000 Hz) and 3 (below) first pass the samples through
            // PhoneCore.a into streamBuf. Other cases send the PCM unchanged.
            if (engine.sY > 0 && engine.sV != 1) {
                // forward the processed PCM as a stream to the configured destination
                if (engine.GU == null) {
                    engine.GU = new UdpChannel(engine);
                    engine.GU.mode = 14;
                    engine.GU.bindport(engine.sZ);
                }

                if (engine.sV == 2 && sampleRate > 9000.0F) {
                    if (streamBuf == null) {
                        streamBuf = new byte[10000];
                    }

                    int len = PhoneCore.a(pcmBuf, count, streamBuf, true);
                    if (engine.GU.sendudp(engine.ta, engine.sY, streamBuf, len, null) && engine.logLevel >= 9) {
                        log(9, "EVENT, sent outgoing streaming audio " + PhoneCore.intToStr(len) + " bytes 8Khz PCM data" + " from port " + PhoneCore.intToStr(engine.GU.localport) + " to " + engine.ta + ":" + PhoneCore.intToStr(engine.sY));
                    }
                } else if (engine.sV == 3 && sampleRate < 9000.0F) {
                    if (streamBuf == null) {
                        streamBuf = new byte[10000];
                    }

                    int len = PhoneCore.a(pcmBuf, count, streamBuf, false);
                    if (engine.GU.sendudp(engine.ta, engine.sY, streamBuf, len, null) && engine.logLevel >= 9) {
                        log(9, "EVENT, sent outgoing streaming audio " + PhoneCore.intToStr(len) + " bytes 16Khz PCM data" + " from port " + PhoneCore.intToStr(engine.GU.localport) + " to " + engine.ta + ":" + PhoneCore.intToStr(engine.sY));
                    }
                } else if (engine.GU.sendudp(engine.ta, engine.sY, pcmBuf, count, null) && engine.logLevel >= 9) {
                    log(9, "EVENT, sent outgoing streaming audio " + PhoneCore.intToStr(count) + " bytes PCM data" + " from port " + PhoneCore.intToStr(engine.GU.localport) + " to " + engine.ta + ":" + PhoneCore.intToStr(engine.sY));
                }
            }

            if (stopRequested) {
                return false;
            }

            // A false result from the handoff ends the run loop.
            if (!queueEncodeBytes(pcmBuf, count)) {
                return false;
            }
        } catch (Throwable e) {
            if (!handleRunError(e, "ARecord_PreprocessIntern")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Thread.start may be called only once per thread, so the running flag stops a second call.
     */
    public void startThread() {
        if (running) {
            return;
        }
        running = true;
        start();
    }

    /**
     * Moves this recorder to another line from engine.callSession.lines, skipping ep. It tries
     * three passes in order: state 13 or 14 not already using this recorder with e 0 or 2, then
     * state 10 to 14 with e 0 or 2, then state 7 to 15. The first match becomes activeEp and gets
     * this recorder. The slots are not changed.
     */
    public void useEpForRecording(CallLine ep) {
        try {
            CallLine tmp;
            Iterator it = engine.callSession.lines.iterator();
            while (it.hasNext()) {
                tmp = (CallLine) it.next();
                if (tmp == null || tmp == ep) {
                    continue;
                }
                if (tmp.state >= 13 && tmp.state < 15 && tmp.recorder != this && (tmp.e == 0 || tmp.e == 2)) {
                    tmp.recorder = this;
                    activeEp = tmp;
                    return;
                }
            }
            it = engine.callSession.lines.iterator();
            while (it.hasNext()) {
                tmp = (CallLine) it.next();
                if (tmp == null || tmp == ep) {
                    continue;
                }
                if (tmp.state >= 10 && tmp.state < 15 && (tmp.e == 0 || tmp.e == 2)) {
                    tmp.recorder = this;
                    activeEp = tmp;
                    return;
                }
            }
            it = engine.callSession.lines.iterator();
            while (it.hasNext()) {
                tmp = (CallLine) it.next();
                if (tmp == null || tmp == ep) {
                    continue;
                }
                if (tmp.state >= 7 && tmp.state < 16) {
                    tmp.recorder = this;
                    activeEp = tmp;
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Third stage. payloadType picks the encoder, and the engine's negotiated payload numbers are
     * checked before the fixed numbers 104 to 106 and 110 to 113. When the device rate is outside
     * the codec's band, the needed rate is set, the device is reopened and this frame is dropped.
     * Encoders are created on first use. Output shorter than minEncodedBytes, or with no device
     * and no fallback, is not sent. Otherwise it goes to queueSendBytes.
     */
    public boolean encodeRecorded(byte[] pcmBuf, int count) {
        try {
            if (stopRequested) {
                return false;
            }

            stage = 43;
            traceStage = 662;

            int encodedLen;

            // Payload 0 (G.711 µ-law) turns each 16-bit sample into one byte, so 320 PCM bytes
            // give 160 encoded bytes.
            if (payloadType == 0) {
                if (sampleRate > 9000.0F) {
                    sampleRate = 8000.0F;
                    reopenRecorder(5);
                    return true;
                }
                encodedLen = count / 2;
                traceStage = 100520;
                AudioSamples.b(pcmBuf, encodedBuf, encodedLen);
                engine.jd = false;
            } else if (payloadType == 8) {
                if (sampleRate > 9000.0F) {
                    sampleRate = 8000.0F;
                    reopenRecorder(6);
                    return true;
                }
                encodedLen = count / 2;
                traceStage = 100521;
                engine.jd = false;

                switch (engine.qC) {
                    case 1:
                        ALawEncoder.a(pcmBuf, encodedBuf, 0, encodedLen);
                        break;
                    case 2:
                        if (companderCodec == null) {
                            companderCodec = new Compander();
                        }
                        Compander.a(pcmBuf, encodedLen * 2, encodedBuf);
                        break;
                    default:
                        AudioSamples.e(pcmBuf, encodedBuf, encodedLen);
                        break;
                }
            } else if (payloadType == 3 && engine.codecGsm > 0) {
                // GSM tries the native encoder first. If its init fails, GsmFallbackCodec is used
                // for the rest of this recorder's life.
                if (sampleRate > 9000.0F) {
                    sampleRate = 8000.0F;
                    reopenRecorder(7);
                    return true;
                }

                if (gsmCodec == null && gsmFallback == null) {
                    gsmCodec = new gsmnative(engine);
                    if (!gsmCodec.init(true)) {
                        gsmFallback = new GsmFallbackCodec(engine);
                    }
                }
                if (gsmFallback != null) {
                    traceStage = 100522;
                    encodedLen = gsmFallback.a(pcmBuf, count, encodedBuf);
                } else {
                    traceStage = 100523;
                    encodedLen = gsmCodec.encode(pcmBuf, count, encodedBuf);
                }
            } else if (payloadType == 18 && engine.codecG729 > 0) {
                if (sampleRate > 9000.0F) {
                    sampleRate = 8000.0F;
                    reopenRecorder(8);
                    return true;
                }

                if (g9Codec == null) {
                    g9Codec = new g9main(engine);
                    g9Codec.init(true);
                    engine.jd = false;
                }

                traceStage = 100525;
                encodedLen = g9Codec.encode(pcmBuf, count, encodedBuf);
            } else if (payloadType == engine.ri && engine.codecIlbc > 0) {
                if (sampleRate > 9000.0F) {
                    sampleRate = 8000.0F;
                    reopenRecorder(9);
                    return true;
                }

                if (ilbcCodec == null) {
                    ilbcCodec = new IlbcCodec(engine);
                    ilbcCodec.init(true);
                    engine.jd = false;
                }

                traceStage = 100526;
                encodedLen = ilbcCodec.process(pcmBuf, count, encodedBuf);
            } else if (payloadType == engine.rk && engine.codecSpeex > 0) {
                traceStage = 100500;
                if (sampleRate > 9000.0F) {
                    sampleRate = 8000.0F;
                    reopenRecorder(10);
                    return true;
                }

                if (narrowCodec == null) {
                    traceStage = 100501;
                    narrowCodec = new SpeexEncoder();
                    // init takes mode, quality, sample rate and channels: narrowband mode 0 at
                    // quality 3. Wideband uses mode 1 at quality 6 and ultra-wideband mode 2 at
                    // quality 8. All use PhoneCore.rt as complexity.
                    narrowCodec.init(0, 3, 8000, 1);
                    narrowCodec.getEncoder().setComplexity(PhoneCore.rt);
                }

                traceStage = 100502;
                encodedLen = encodeSpeex(narrowCodec, pcmBuf, count, encodedBuf);
            } else if (payloadType == engine.rl && engine.codecSpeexWb > 0 && widebandAllowed) {
                traceStage = 7220;
                if (sampleRate < 15000.0F || sampleRate > 17000.0F) {
                    traceStage = 7221;
                    sampleRate = 16000.0F;
                    reopenRecorder(11);
                    return true;
                }

                traceStage = 7222;
                if (wideCodec == null) {
                    traceStage = 7223;
                    wideCodec = new SpeexEncoder();
                    traceStage = 7224;
                    wideCodec.init(1, 6, 16000, 1);
                    traceStage = 7225;
                    wideCodec.getEncoder().setComplexity(PhoneCore.rt);
                }

                traceStage = 110503;
                // Wideband Speex expects 320-byte frames at 16 kHz, and smaller inputs are logged.
                if (count < 320) {
                    log(5, "WARNING, passing " + PhoneCore.intToStr(count) + " bytes for speexwb");
                }

                encodedLen = encodeSpeex(wideCodec, pcmBuf, count, encodedBuf);
            } else if (payloadType == engine.rm && engine.codecSpeexUwb > 0 && widebandAllowed) {
                traceStage = 7226;
                if (sampleRate < 31000.0F || sampleRate > 33000.0F) {
                    sampleRate = 32000.0F;
                    reopenRecorder(12);
                    return true;
                }

                if (superWideCodec == null) {
                    traceStage = 7227;
                    superWideCodec = new SpeexEncoder();
                    superWideCodec.init(2, 8, 32000, 1);
                    superWideCodec.getEncoder().setComplexity(PhoneCore.rt);
                }

                traceStage = 100506;
                encodedLen = encodeSpeex(superWideCodec, pcmBuf, count, encodedBuf);
                if (encodedLen < minEncodedBytes || !recording && openResult <= 0) {
                    return true;
                }
            } else if (payloadType == 104 && engine.codecSpeex > 0) {
                // The fixed payload numbers 104, 105 and 106 map to narrow, wide and ultra-wide
                // Speex with the same rate rules as the negotiated Speex payloads.
                traceStage = 7228;
                if (sampleRate > 9000.0F) {
                    sampleRate = 8000.0F;
                    reopenRecorder(13);
                    return true;
                }

                if (narrowCodec == null) {
                    traceStage = 7229;
                    narrowCodec = new SpeexEncoder();
                    narrowCodec.init(0, 3, 8000, 1);
                    narrowCodec.getEncoder().setComplexity(PhoneCore.rt);
                }

                traceStage = 100508;
                encodedLen = encodeSpeex(narrowCodec, pcmBuf, count, encodedBuf);
            } else if (payloadType == 105 && engine.codecSpeexWb > 0 && widebandAllowed) {
                traceStage = 7230;
                if (sampleRate < 15000.0F || sampleRate > 17000.0F) {
                    sampleRate = 16000.0F;
                    reopenRecorder(14);
                    return true;
                }

                if (wideCodec == null) {
                    traceStage = 7231;
                    wideCodec = new SpeexEncoder();
                    wideCodec.init(1, 6, 16000, 1);
                    wideCodec.getEncoder().setComplexity(PhoneCore.rt);
                }

                traceStage = 100510;
                encodedLen = encodeSpeex(wideCodec, pcmBuf, count, encodedBuf);
            } else if (payloadType == 106 && engine.codecSpeexUwb > 0 && widebandAllowed) {
                traceStage = 7232;
                if (sampleRate < 31000.0F || sampleRate > 33000.0F) {
                    sampleRate = 32000.0F;
                    reopenRecorder(15);
                    return true;
                }

                if (superWideCodec == null) {
                    traceStage = 7233;
                    superWideCodec = new SpeexEncoder();
                    superWideCodec.init(2, 8, 32000, 1);
                    superWideCodec.getEncoder().setComplexity(PhoneCore.rt);
                }

                traceStage = 100512;
                encodedLen = encodeSpeex(superWideCodec, pcmBuf, count, encodedBuf);
                if (encodedLen < minEncodedBytes || !recording && openResult <= 0) {
                    return true;
                }
            } else if (payloadType == engine.opusPayload && engine.codecOpus > 0 && PhoneCore.kq) {
                // Opus branches need PhoneCore.kq in addition to the codec setting. The encoder id
                // passed to init sets its mode: -109 narrowband, -1011 at 16 kHz, -1013 at 48 kHz
                // and -1012 at 24 kHz. Creating any of them sets engine.jd.
                traceStage = 7234;
                if (sampleRate > 9000.0F) {
                    sampleRate = 8000.0F;
                    reopenRecorder(16);
                    return true;
                }

                if (codecNb == null) {
                    traceStage = 7235;
                    codecNb = new OpusCodec();
                    codecNb.init(engine, true, -109);
                    engine.jd = true;
                }

                encodedLen = codecNb.process(pcmBuf, count, encodedBuf);
                if (encodedLen < minEncodedBytes || !recording && openResult <= 0) {
                    return true;
                }
            } else if (payloadType == engine.opusWbPayload && engine.codecOpusWb > 0 && widebandAllowed && PhoneCore.kq) {
                traceStage = 7236;
                if (sampleRate < 15000.0F || sampleRate > 17000.0F) {
                    sampleRate = 16000.0F;
                    reopenRecorder(17);
                    return true;
                }

                if (codecWb == null) {
                    traceStage = 72370;
                    log(5, "EVENT, (audiorecorder) create opus wb");
                    codecWb = new OpusCodec();
                    traceStage = 72371;
                    codecWb.init(engine, true, -1011);
                    engine.jd = true;
                }
                traceStage = 72372;
                encodedLen = codecWb.process(pcmBuf, count, encodedBuf);
                if (encodedLen < minEncodedBytes || !recording && openResult <= 0) {
                    return true;
                }
            } else if (payloadType == engine.opusUwbPayload && engine.codecOpusUwb > 0 && widebandAllowed && PhoneCore.kq) {
                traceStage = 7238;
                // Full-band Opus accepts any rate of 47000 Hz or more and reopens at 48000
                // otherwise.
                if (sampleRate < 47000.0F) {
                    sampleRate = 48000.0F;
                    reopenRecorder(18);
                    return true;
                }

                if (codecFb == null) {
                    traceStage = 7239;
                    log(5, "EVENT, (audiorecorder) create opus");
                    codecFb = new OpusCodec();
                    log(5, "EVENT, (audiorecorder) init opus");
                    codecFb.init(engine, true, -1013);
                    log(5, "EVENT, (audiorecorder) init opus done");
                    engine.jd = true;
                }
                encodedLen = codecFb.process(pcmBuf, count, encodedBuf);
                if (encodedLen < minEncodedBytes || !recording && openResult <= 0) {
                    return true;
                }
            } else if (payloadType == engine.opusSwbPayload && engine.codecOpusSwb > 0 && widebandAllowed && PhoneCore.kq) {
                traceStage = 7240;
                if (sampleRate < 23000.0F || sampleRate > 25000.0F) {
                    sampleRate = 24000.0F;
                    reopenRecorder(19);
                    return true;
                }

                if (codecSwb == null) {
                    traceStage = 7241;
                    codecSwb = new OpusCodec();
                    codecSwb.init(engine, true, -1012);
                    engine.jd = true;
                }
                traceStage = 7242;
                encodedLen = codecSwb.process(pcmBuf, count, encodedBuf);
                if (encodedLen < minEncodedBytes || !recording && openResult <= 0) {
                    return true;
                }
            } else if (payloadType == 110 && engine.codecOpus > 0 && PhoneCore.kq) {
                // The fixed payload numbers 110 to 113 map to the same four Opus encoders as the
                // negotiated Opus payloads, shared through the same fields.
                traceStage = 7243;
                if (sampleRate > 9000.0F) {
                    sampleRate = 8000.0F;
                    reopenRecorder(20);
                    return true;
                }

                if (codecNb == null) {
                    traceStage = 7244;
                    codecNb = new OpusCodec();
                    codecNb.init(engine, true, -109);
                    engine.jd = true;
                }

                traceStage = 7245;
                encodedLen = codecNb.process(pcmBuf, count, encodedBuf);
            } else if (payloadType == 111 && engine.codecOpusWb > 0 && widebandAllowed && PhoneCore.kq) {
                traceStage = 7246;
                if (sampleRate < 15000.0F || sampleRate > 17000.0F) {
                    sampleRate = 16000.0F;
                    reopenRecorder(21);
                    return true;
                }

                if (codecWb == null) {
                    traceStage = 7247;
                    codecWb = new OpusCodec();
                    codecWb.init(engine, true, -1011);
                    engine.jd = true;
                }
                encodedLen = codecWb.process(pcmBuf, count, encodedBuf);
            } else if (payloadType == 112 && engine.codecOpusUwb > 0 && widebandAllowed && PhoneCore.kq) {
                traceStage = 7248;
                if (sampleRate < 47000.0F) {
                    sampleRate = 48000.0F;
                    reopenRecorder(22);
                    return true;
                }

                if (codecFb == null) {
                    traceStage = 7249;
                    log(5, "EVENT, (audiorecorder) create opus2");
                    codecFb = new OpusCodec();
                    log(5, "EVENT, (audiorecorder) init opus2");
                    codecFb.init(engine, true, -1013);
                    log(5, "EVENT, (audiorecorder) init opus2 done");
                    engine.jd = true;
                }
                traceStage = 7250;
                encodedLen = codecFb.process(pcmBuf, count, encodedBuf);
                if (encodedLen < minEncodedBytes || !recording && openResult <= 0) {
                    return true;
                }
            } else if (payloadType == 113 && engine.codecOpusSwb > 0 && widebandAllowed && PhoneCore.kq) {
                traceStage = 7251;
                if (sampleRate < 23000.0F || sampleRate > 25000.0F) {
                    sampleRate = 24000.0F;
                    reopenRecorder(23);
                    return true;
                }

                if (codecSwb == null) {
                    traceStage = 7252;
                    codecSwb = new OpusCodec();
                    codecSwb.init(engine, true, -1012);
                    engine.jd = true;
                }
                traceStage = 7253;
                encodedLen = codecSwb.process(pcmBuf, count, encodedBuf);
                if (encodedLen < minEncodedBytes || !recording && openResult <= 0) {
                    return true;
                }
            } else {
                // Any payload that matched no enabled codec is sent as one byte per sample through
                // AudioSamples.a.
                traceStage = 7254;
                encodedLen = count / 2;
                AudioSamples.a(pcmBuf, encodedBuf, encodedLen);
            }

            traceStage = 7255;
            stage = 50;

            // Encoders that return 0 on failure, and frames held back by the encoder, stop here
            // without a packet.
            if (encodedLen < minEncodedBytes || !recording && openResult <= 0) {
                stage = 51;
                return true;
            }

            if (firstEncodeLog) {
                firstEncodeLog = false;
                log(3, "EVENT,recorder payload is " + PhoneCore.intToStr(payloadType) + " " + engine.g(engine.c(payloadType, false), 0));
            }

            traceStage = 6621;

            if (stopRequested) {
                return false;
            }

            // A false result from the send handoff ends the run loop.
            if (!queueSendBytes(encodedBuf, encodedLen)) {
                return false;
            }
        } catch (Throwable e) {
            if (!handleRunError(e, "ARecord_Encode")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the real read interval with frameIntervalMs over the whole run and adjusts engine
     * CPU-load counters. It needs more than 20 packets. Within ±10 %, the load counter drops by 5
     * after more than 1000 packets. Outside that range, the line is marked slowReads and both load
     * counters rise, capped at 18 and 10. The counters reset afterwards, so the next report starts
     * fresh.
     */
    public void logStats() {
        if (packetsRead > 20L && firstReadMs != 0L && frameIntervalMs > 0) {
            try {
                if (ioCount > 0L) {
                    log(5, "EVENT, stat packet read io avgtime: " + PhoneCore.intToStr(ioTimeSum / ioCount));
                }
                ioCount = 0L;
                ioTimeSum = 0L;

                // firstReadMs becomes the elapsed time. For example, 60000 ms at 20 ms frames
                // expects 3000 packets. With packetsRead 2500, 3000 exceeds 2750, so the reads
                // count as slow.
                firstReadMs = PhoneCore.now() - firstReadMs;
                long elapsedRi = firstReadMs / frameIntervalMs;

                engine.tx = " rival: " + PhoneCore.intToStr(firstReadMs / packetsRead) + ", eival: " + PhoneCore.intToStr((long) frameIntervalMs);

                double elapsed = elapsedRi;
                if (!(elapsed > packetsRead * 1.1) && !(elapsed < packetsRead * 0.9)) {
                    log(5, "EVENT, stat packet read frame ival is " + PhoneCore.intToStr(firstReadMs / packetsRead) + ". precalc was: " + PhoneCore.intToStr((long) frameIntervalMs));

                    if (packetsRead > 1000L && engine.subsHighRecorderCpuUsage > 0) {
                        engine.subsHighRecorderCpuUsage -= 5;
                        if (engine.subsHighRecorderCpuUsage < 0) {
                            engine.subsHighRecorderCpuUsage = 0;
                        }
                        engine.setValue("subshighrecordercpuusage", engine.subsHighRecorderCpuUsage);
                    }
                } else {
                    if (activeEp != null) {
                        activeEp.slowReads = true;
                    }
                    log(3, "WARNING, stat packet read frame ival is " + PhoneCore.intToStr(firstReadMs / packetsRead) + " instead of " + PhoneCore.intToStr((long) frameIntervalMs));
                    if (packetsRead > 1000L && engine.subsHighCpuUsage2 < 18) {
                        if (engine.subsHighCpuUsage2 < 0) {
                            engine.subsHighCpuUsage2 = 0;
                        }
                        ++engine.subsHighCpuUsage2;
                        engine.setValue("subshighcpuusage2", engine.subsHighCpuUsage2);
                    }

                    if (packetsRead > 1000L && engine.subsHighRecorderCpuUsage < 10) {
                        ++engine.subsHighRecorderCpuUsage;
                        engine.setValue("subshighrecordercpuusage", engine.subsHighRecorderCpuUsage);
                    }
                }
            } catch (Throwable e) {
                engine.logException(1, "audiorecorder.LogRIValStat", e);
            }
        }
        firstReadMs = 0L;
        packetsRead = 0L;
    }

    public void terminateForEp(CallLine ep) {
        // Only one termination runs at a time. A second call within 60 s of the first returns at
        // once.
        if (reopenTimeMs != 0L && PhoneCore.now() - reopenTimeMs < 60000L && PhoneCore.now() - reopenTimeMs >= 0L) {
            return;
        }
        reopenTimeMs = PhoneCore.now();

        // All three stage queues are stopped and dropped, so no queued frame is processed for a
        // line being removed. Later frames use the inline path until a queue is created again.
        if (encodeQueueA != null) {
            try {
                encodeQueueA.stopQueue();
            } catch (Throwable ignored) {
            }
            encodeQueueA = null;
        }
        if (encodeQueueB != null) {
            try {
                encodeQueueB.stopQueue();
            } catch (Throwable ignored) {
            }
            encodeQueueB = null;
        }
        if (encodeQueueC != null) {
            try {
                encodeQueueC.stopQueue();
            } catch (Throwable ignored) {
            }
            encodeQueueC = null;
        }

        logStats();

        // With engine.rB at 3 or more, the ended line is removed from every slot and from
        // activeEp, and another line is chosen without it. The device stays open while threadDone,
        // openFailed, stopRequested and engine.dO are all false and another slot holds a line in
        // state 10 to 14.
        if (engine.rB == 3 || engine.rB > 3) {
            if (ep != null) {
                if (epSlot1 == ep) {
                    log(5, "EVENT,terminate audio recording for ep1 " + ep.name);
                    epSlot1 = null;
                }
                if (epSlot2 == ep) {
                    log(5, "EVENT,terminate audio recording for ep2 " + ep.name);
                    epSlot2 = null;
                }
                if (epSlot3 == ep) {
                    log(5, "EVENT,terminate audio recording for ep3 " + ep.name);
                    epSlot3 = null;
                }
                if (epSlot4 == ep) {
                    log(5, "EVENT,terminate audio recording for ep4 " + ep.name);
                    epSlot4 = null;
                }
                if (epSlot5 == ep) {
                    log(5, "EVENT,terminate audio recording for ep5 " + ep.name);
                    epSlot5 = null;
                }
                if (activeEp == ep) {
                    log(5, "EVENT,terminate audio recording for ep " + ep.name);
                    activeEp = null;
                }
            }

            assignBestEp(ep);

            // keep recording while another call still needs it
            if (!threadDone && !openFailed && !stopRequested && !engine.dO && hasBetterEp(ep)) {
                log(5, "EVENT,not closing audio rec on terminate b");
            } else {
                // Otherwise the recorder stops: stopRequested ends the run loop, and closeRecorder
                // releases the device and the Opus encoders.
                stopRequested = true;
                closeRecorder();
                stopRequested = true;
            }
        } else {
            stopRequested = true;
            closeRecorder();
            stopRequested = true;
        }
        // Cleared last, so recordLoopStep idles until the shutdown or line switch has finished.
        reopenTimeMs = 0L;
    }

    /**
     * Builds the 12-byte RTP header into rtpBuf, then either an RFC 2833 event payload or the
     * encoded audio, and sends the packet through sendRtpPacket. The sequence number rises on
     * every call, including DTMF packets and the call that only starts a pause. The timestamp
     * rises by frameBits per audio packet, and once at the start of each digit.
     */
    public boolean sendRtpFrame(byte[] encodedbuf, int encodedLen) {
        try {
            if (stopRequested) {
                return false;
            }

            if (activeEp == null) {
                stage = 52;
                return true;
            }

            stage = 53;
            traceStage = 7256;
            // The sequence number wraps back to 0 when it reaches 65535, so it runs from 0 to
            // 65534.
            activeEp.rtpSeq++;
            if (activeEp.rtpSeq >= 65535) {
                activeEp.rtpSeq = 0;
            }

            rtpHeaderBits = 0;

            traceStage = 6622;
            // While RFC 2833 digits are pending, the timestamp rises only at the first packet of a
            // digit or during a pause. All packets of one event then carry the same timestamp.
            if (rfcDtmfDigits.length() > 0) {
                traceStage = 6623;
                if (dtmfPacketCount == 0 && (dtmfNextMs == 0L || PhoneCore.now() > dtmfNextMs)) {
                    // first packet of a dtmf digit
                    firstFrameFlag = 1;
                    activeEp.rtpTimestamp += (long) frameBits;
                    activeEp.lastSendTime = PhoneCore.now();
                    if (dtmfNextMs != 0L) {
                        dtmfNextMs = 0L;
                    }
                } else if (dtmfNextMs != 0L && PhoneCore.now() <= dtmfNextMs) {
                    activeEp.rtpTimestamp += (long) frameBits;
                    activeEp.lastSendTime = PhoneCore.now();
                }
            } else {
                activeEp.rtpTimestamp += (long) frameBits;
                activeEp.lastSendTime = PhoneCore.now();
            }

            traceStage = 6624;
            // RTP header: version, padding, extension, csrc count, marker, payload type
            rtpHeaderBits |= rtpVersionBits;
            rtpHeaderBits <<= 1;
            rtpHeaderBits |= rtpPadding;
            rtpHeaderBits <<= 1;
            rtpHeaderBits |= rtpExtension;
            rtpHeaderBits <<= 4;
            rtpHeaderBits |= rtpCsrcCount;
            rtpHeaderBits <<= 1;
            rtpHeaderBits |= firstFrameFlag;
            if (firstFrameFlag > 0) {
                firstFrameFlag = 0;
            }

            rtpHeaderBits <<= 7;
            // During an RFC 2833 event the payload type is engine.qL instead of the audio payload
            // type.
            if (rfcDtmfDigits.length() > 0 && (dtmfNextMs == 0L || PhoneCore.now() > dtmfNextMs)) {
                rtpHeaderBits |= engine.qL;
            } else {
                rtpHeaderBits |= payloadType;
            }

            if (stopRequested) {
                return true;
            }

            if (activeEp == null) {
                return true;
            }

            rtpHeaderBits <<= 16;
            rtpHeaderBits |= activeEp.rtpSeq;

            // The names tsBytes and seqBytes are swapped relative to their content. tsBytes holds
            // the first header word with the sequence number, and seqBytes holds the timestamp rtpTimestamp.
            // Written in that order, the header is header-word, timestamp, SSRC.
            PhoneCore.intToBytes(rtpHeaderBits, tsBytes);
            PhoneCore.intToBytes((int) activeEp.rtpTimestamp, seqBytes);
            PhoneCore.intToBytes((int) activeEp.rtpSsrc, ssrcBytes);
            rtpOffset = 0;

            System.arraycopy(tsBytes, 0, rtpBuf, rtpOffset, tsBytes.length);
            rtpOffset += tsBytes.length;

            System.arraycopy(seqBytes, 0, rtpBuf, rtpOffset, seqBytes.length);
            rtpOffset += seqBytes.length;

            System.arraycopy(ssrcBytes, 0, rtpBuf, rtpOffset, ssrcBytes.length);
            rtpOffset += ssrcBytes.length;

            traceStage = 6625;
            // Event payload: the event code from PhoneCore.t, a flag byte, and a 16-bit duration.
            // Eight packets are sent per digit. The first six have flag byte 7 and durations 0 to
            // 5 × frameBits. The last two have flag byte 135 (end bit plus 7) and duration 5 ×
            // frameBits. For example, with frameBits 160 the durations are 0, 160, …, 800, 800,
            // 800.
            if (rfcDtmfDigits.length() > 0 && (dtmfNextMs == 0L || PhoneCore.now() > dtmfNextMs)) {
                stage = 54;
                traceStage = 7258;

                String currdigit = rfcDtmfDigits.substring(0, 1).trim();

                if (currdigit.length() <= 0) {
                    // space in the digit sequence: pause before the next digit
                    dtmfNextMs = PhoneCore.now() + 1600L;
                    // No packet is sent for a space. Its sequence number has already been used,
                    // and the next digit waits for the 1600 ms pause.
                    dtmfPacketCount = 0;
                    if (rfcDtmfDigits.length() > 1) {
                        rfcDtmfDigits = rfcDtmfDigits.substring(1);
                        if (rfcDtmfDigits.length() <= 0) {
                            log(4, "EVENT,sending last rfc2833 dtmf packet delay (" + currdigit + ") " + rfcDtmfDigits);
                            return true;
                        }
                    } else {
                        rfcDtmfDigits = "";
                    }
                    return true;
                }

                dtmfNextMs = 0L;
                rtpBuf[rtpOffset] = PhoneCore.t(currdigit);
                rtpOffset++;
                int digitByte = dtmfPacketCount >= 6 ? 135 : 7;
                rtpBuf[rtpOffset] = (byte) digitByte;
                rtpOffset++;
                int duration = frameBits * dtmfPacketCount;
                if (dtmfPacketCount >= 6) {
                    duration = frameBits * 5;
                }
                rtpBuf[rtpOffset] = (byte) (duration >> 8);
                rtpOffset++;
                rtpBuf[rtpOffset] = (byte) (duration & 0xff);
                rtpOffset++;
                ++dtmfPacketCount;
                // After the eighth packet the digit is removed from the front of the string, and
                // the next digit starts a new event.
                if (dtmfPacketCount >= 8) {
                    dtmfPacketCount = 0;
                    if (rfcDtmfDigits.length() > 1) {
                        rfcDtmfDigits = rfcDtmfDigits.substring(1);
                        if (rfcDtmfDigits.length() <= 0) {
                            log(4, "EVENT,sending last rfc2833 dtmf packet (" + currdigit + ") " + rfcDtmfDigits);
                        }
                    } else {
                        rfcDtmfDigits = "";
                    }
                }

                traceStage = 8;
                if (!recording && openResult <= 0) {
                    return true;
                }

                if (firstDtmfSent) {
                    firstDtmfSent = false;
                    log(4, "EVENT,sending first rfc2833 dtmf packet (" + currdigit + ") " + rfcDtmfDigits);
                }

                sendRtpPacket(rtpBuf, rtpOffset);

                traceStage = 9;
                return true;
            }

            stage = 55;
            traceStage = 7259;

            // Audio packets copy the encoded bytes behind the 12-byte header.
            System.arraycopy(encodedbuf, 0, rtpBuf, rtpOffset, encodedLen);

            traceStage = 78;
            if (!recording && openResult <= 0) {
                return true;
            }

            traceStage = 7260;
            // Streaming modes 1 and 4 copy the outgoing audio to engine.ta at port engine.sY: mode
            // 1 sends the whole RTP packet, mode 4 only the encoded bytes.
            if (engine.sY > 0 && (engine.sV == 1 || engine.sV == 4)) {
                if (engine.GU == null) {
                    engine.GU = new UdpChannel(engine);
                    engine.GU.mode = 14;
                    engine.GU.bindport(engine.sZ);
                }

                if (engine.sV == 1) {
                    if (engine.GU.sendudp(engine.ta, engine.sY, rtpBuf, encodedLen + rtpOffset, null) && engine.logLevel >= 9) {
                        log(9, "EVENT, sent outgoing streaming audio " + PhoneCore.intToStr(rtpOffset + encodedLen) + " bytes codec RTP b data" + " from port " + PhoneCore.intToStr(engine.GU.localport) + " to " + engine.ta + ":" + PhoneCore.intToStr(engine.sY));
                    }
                } else if (engine.GU.sendudp(engine.ta, engine.sY, encodedbuf, encodedLen, null) && engine.logLevel >= 9) {
                    log(9, "EVENT, sent outgoing streaming audio " + PhoneCore.intToStr(rtpOffset + encodedLen) + " bytes codec raw b data" + " from port " + PhoneCore.intToStr(engine.GU.localport) + " to " + engine.ta + ":" + PhoneCore.intToStr(engine.sY));
                }
            }

            // Same send rule as the conference path in processCapturedFrame: for a line with e of
            // 3 or more and engine.aD clear, a zeroed packet goes out once per engine.dm ms.
            if (activeEp != null && activeEp.e >= 3 && !engine.aD && engine.dm > 0L && PhoneCore.now() - lastSendDelayMs > engine.dm) {
                if (engine.dm > 0L) {
                    lastSendDelayMs = PhoneCore.now();
                }

                for (int i = rtpOffset; i < rtpOffset + encodedLen; i++) {
                    rtpBuf[i] = 0;
                }

                traceStage = 7261;
                sendRtpPacket(rtpBuf, rtpOffset + encodedLen);
            } else if (activeEp != null && (engine.aD || activeEp.e < 3)) {
                // Lines with e below 3, or any line while engine.aD is set, get every packet
                // unchanged. Other frames are not sent.
                traceStage = 7262;
                sendRtpPacket(rtpBuf, rtpOffset + encodedLen);
            }

            traceStage = 79;
            // Each successful frame takes 2 off the error count, so occasional errors spread over
            // time do not reach the limit in handleRunError.
            if (errorCount > 0) {
                errorCount -= 2;
                return true;
            }
        } catch (Throwable e) {
            if (!handleRunError(e, "ARecord_Send")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks twice during a call whether frames arrive at the expected rate. The first check comes
     * after more than 100 packets and 2 s, and the second after more than 700 packets and 7 s. It
     * runs only on devices with fewer than 6 cores, and not on devices with at least 4 cores and a
     * CPU score above 5000. When reads fall more than 10 % behind, the active line's echo
     * canceller is removed and the AEC settings are lowered step by step.
     */
    public void checkFrameRate() {
        int logLevel = 6;
        if (engine.cpuCores() < 6) {
            if (engine.cpuScore() > 5000 && engine.cpuCores() >= 4) {
                return;
            }

            if (statLevel == 0 && packetsSinceStat > 100L && PhoneCore.now() - statStartMs > 2000L && statStartMs != 0L && frameIntervalMs > 0
                    || statLevel == 1 && packetsSinceStat > 700L && PhoneCore.now() - statStartMs > 7000L && statStartMs != 0L && frameIntervalMs > 0) {
                try {
                    ++statLevel;

                    // Example: 2500 ms at 20 ms frames expects 125 packets. With 101 packets read,
                    // 125 exceeds 111.1, so the thread counts as too slow.
                    statStartMs = PhoneCore.now() - statStartMs;
                    if (statStartMs / frameIntervalMs > packetsSinceStat * 1.1) {
                        if (engine.subsHighRecorderCpuUsage < 10) {
                            ++engine.subsHighRecorderCpuUsage;
                            engine.setValue("subshighrecordercpuusage", engine.subsHighRecorderCpuUsage);
                        }

                        logLevel = 3;
                        if (activeEp != null && activeEp.echoCanceller != null) {
                            log(3, "WARNING, check packet read frame ival is " + PhoneCore.intToStr(statStartMs / packetsSinceStat) + " instead of " + PhoneCore.intToStr((long) frameIntervalMs) + " with aec");

                            // the recorder thread is too slow: drop the aec
                            synchronized (engine.iO) {
                                if (activeEp != null && activeEp.echoCanceller != null) {
                                    try {
                                        // aecDropped stops processCapturedFrame from creating a
                                        // new canceller for this line.
                                        activeEp.aecDropped = true;
                                        activeEp.echoCanceller.stopCanceller();
                                    } catch (Throwable ignored) {
                                    }
                                    activeEp.echoCanceller = null;
                                }
                            }

                            // A load counter above 1 turns AEC off for 4 minutes, and sets
                            // engine.highLoadLevel to 1 if it was 0 or less.
                            if (engine.subsHighRecorderCpuUsage > 1) {
                                log(3, "WARNING, turn off aec temporarily because of high cpu load on recorder thread");
                                if (engine.highLoadLevel <= 0) {
                                    engine.highLoadLevel = 1;
                                }
                                engine.aecOffUntil = PhoneCore.now() + 240000L;
                                // Above 4, the high-load level is 2 and the AEC counters are
                                // cleared. If they were already all 0, AEC is disabled for the
                                // engine and the hardware effect counters are cleared too. The off
                                // period becomes 65 minutes.
                                if (engine.subsHighRecorderCpuUsage > 4) {
                                    engine.highLoadLevel = 2;
                                    if (engine.aecOffUntil == 0L || engine.aecOffUntil < PhoneCore.now()) {
                                        engine.aecDirty = true;

                                        if (engine.aecLevel <= 0 && engine.aecCount > 0) {
                                            log(4, "WARNING, turn off aec for this process because of high cpu load on recorder thread a");
                                            engine.aecLevel = 1;
                                            engine.setValue("doaeccalculated", engine.aecLevel);
                                            engine.putNote("note_highload3", PhoneCore.timestamp());
                                        } else {
                                            if (engine.aecLevel == 2) {
                                                log(4, "WARNING, turn off aec for this process because of high cpu load on recorder thread b");
                                                engine.aecLevel = 0;
                                                engine.setValue("doaeccalculated", engine.aecLevel);
                                                engine.putNote("note_highload4", PhoneCore.timestamp());
                                            } else {
                                                log(4, "WARNING, turn off aec for this process because of high cpu load on recorder thread c");
                                            }
                                            engine.aecCount = 0;
                                        }
                                    }

                                    if (engine.aecCount <= 0 && engine.aecCountB <= 0 && engine.aecCountC <= 0 && engine.aecCountD <= 0) {
                                        engine.aecEnabled = false;
                                        engine.aecCountG = 0;
                                        engine.aecCountH = 0;
                                        engine.aecCountI = 0;
                                        engine.aecCountJ = 0;
                                    } else {
                                        engine.aecCount = 0;
                                        engine.aecCountB = 0;
                                        engine.aecCountC = 0;
                                    }

                                    if (engine.aecModeB != 1) {
                                        engine.aecCountD = 0;
                                        engine.aecCountE = 0;
                                        engine.aecCountF = 0;
                                    }

                                    engine.aecOffUntil = PhoneCore.now() + 3900000L;
                                }
                            }
                        } else {
                            log(logLevel, "WARNING, check packet read frame ival is " + PhoneCore.intToStr(statStartMs / packetsSinceStat) + " instead of " + PhoneCore.intToStr((long) frameIntervalMs) + " without aec");
                        }
                    } else {
                        // On a good check, the load counter drops by 1, or by 2 after more than
                        // 700 packets, and never goes below 0.
                        if (engine.subsHighRecorderCpuUsage > 0) {
                            --engine.subsHighRecorderCpuUsage;
                            if (packetsSinceStat > 700L) {
                                --engine.subsHighRecorderCpuUsage;
                            }
                            if (engine.subsHighRecorderCpuUsage < 0) {
                                engine.subsHighRecorderCpuUsage = 0;
                            }
                            engine.setValue("subshighrecordercpuusage", engine.subsHighRecorderCpuUsage);
                        }
                        log(logLevel, "EVENT, check packet read frame ival is " + PhoneCore.intToStr(statStartMs / packetsSinceStat) + ". precalc was: " + PhoneCore.intToStr((long) frameIntervalMs));
                    }

                    // The window restarts, so the second check measures only the packets after the
                    // first.
                    statStartMs = 0L;
                    packetsSinceStat = 0L;
                } catch (Throwable e) {
                    engine.logException(1, "audiorecorder.CheckRIValStat", e);
                }
            }
        }
    }

    /**
     * Thread body. It registers the thread and installs the crash handler, allocates buffers for
     * the current framing, and repeats recordLoopStep until it returns false, stopRequested is set
     * or handleRunError gives up. On exit it sets threadDone, clears engine.IK and engine.IM if
     * they point to this recorder, closes the line if a stop was requested, and marks the thread
     * as not running.
     */
    @Override
    public void run() {
        try {
            engine.registerThread("AudioRecorder");

            CrashHandler.install();

            if (activeEp != null && activeEp.state >= 12 && activeEp.state < 15) {
                widebandMarked = 3;
                engine.markThreadState("rec1");
            }

            traceStage = 1;

            // Buffers are sized before the first read. Reopens that change the framing size them
            // again.
            allocBuffers();

            traceStage = 2;

            startTimeMs = PhoneCore.now();
            lastOpenMs = PhoneCore.now();
            zeroReadCount = 0;
            log(5, "EVENT, start audio recording run " + PhoneCore.intToStr(engine.volumeIn));
            stage = 1;

            if (engine.volumeIn <= 0.0F) {
                log(3, "WARNING, volumein is " + PhoneCore.intToStr(engine.volumeIn));
            }

            stage = 2;
            statStartMs2 = PhoneCore.now();
            idleCount = 0L;
            while (!stopRequested) {
                try {
                    traceStage = 3;
                    if (recordLoopStep()) {
                        continue;
                    }
                } catch (Throwable e) {
                    // Errors thrown out of a loop step go through the same limit as errors inside
                    // the stages.
                    if (handleRunError(e, "ARecord_Run")) {
                        continue;
                    }
                }
                break;
            }

            log(5, "EVENT, thread terminated");
            traceStage = 10;
        } catch (Throwable e) {
            if (engine.gK != 0L && PhoneCore.now() - engine.gK < 500L && e.getMessage() != null) {
                log(4, "EVENT, on audiorecorder.run (" + PhoneCore.intToStr(traceStage) + ") " + e.getMessage());
            } else {
                engine.logException(2, "audiorecorder.run (" + PhoneCore.intToStr(traceStage) + ")", e);
            }
        }

        // threadDone tells terminateForEp that this recorder can no longer serve another line.
        threadDone = true;

        try {
            if ((engine.rB == 3 || engine.rB > 3) && this == engine.IK) {
                engine.IK = null;
            }

            if ((engine.rB == 3 || engine.rB > 3) && this == engine.IM) {
                engine.IM = null;
            }

            // Closing again here releases a device that a reopen may have opened after terminate
            // ran.
            if (stopRequested) {
                closeLine(true);
            }
        } catch (Throwable ignored) {
        }
        // stopRequested is set on every exit, so any stage still running on a queue stops at its
        // next check.
        stopRequested = true;
        running = false;
    }
}
