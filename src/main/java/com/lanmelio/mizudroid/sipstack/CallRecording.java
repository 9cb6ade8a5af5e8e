package com.lanmelio.mizudroid.sipstack;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * The voice record of one call leg, made while engine.voiceRecordMode is above 0: both directions,
 * the microphone (AudioRecorder through CallLine.a) and the far end as played (AudioPlayer), mixed
 * into an 8 kHz 16-bit mono WAV in the engine's recording folder, named by voiceRecordFile when it
 * is set. Each side's samples wait for the other's to be summed; what one side has more than a
 * second ahead is written alone. Closed at the call's end: the engine's lastRecordFile, and for
 * mode 2 and up an upload to the URL voiceRecord split (else the voicerecupload setting's).
 * CallLine calls it under its lock.
 */
final class CallRecording {
    final PhoneCore engine;
    final String path;
    RandomAccessFile file;
    final short[][] pending = new short[2][16000];
    final int[] count = new int[2];
    int bytes = 0;

    /** Opens the file; when it cannot be written, the call goes unrecorded. */
    CallRecording(CallLine c) {
        engine = c.core;
        String name = PhoneCore.getFileName(engine.voiceRecordFile);
        if (name.length() <= 0) name = "rec_" + PhoneCore.dateTimeString() + "_" + PhoneCore.intToStr(c.lineNumber);
        if (name.indexOf('.') < 0) name += ".wav";
        path = engine.getRecordingDir() + name;
        try {
            new File(engine.getRecordingDir()).mkdirs();
            file = new RandomAccessFile(path, "rw");
            file.setLength(0);
            file.write(header(0));
        } catch (Exception e) {
            engine.logException(3, "voice record open " + path, e);
            file = null;
        }
    }

    /** 16-bit little-endian PCM of one side at its rate, taken down to 8 kHz. */
    void add(boolean own, byte[] pcm, int offset, int len, int rate) {
        if (file == null) return;
        int side = own ? 0 : 1, step = Math.max(1, rate / 8000);
        for (int i = offset; i + 1 < offset + len; i += 2 * step) {
            if (count[side] == pending[side].length) mix(false);
            pending[side][count[side]++] = AudioSamples.readShort(pcm, i);
        }
        mix(false);
    }

    /** Writes the samples both sides have (all: everything, the shorter side padded with silence). */
    private void mix(boolean all) {
        int most = Math.max(count[0], count[1]), n = all ? most : Math.max(Math.min(count[0], count[1]), most - 8000);
        if (n <= 0) return;
        byte[] out = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            int s = (i < count[0] ? pending[0][i] : 0) + (i < count[1] ? pending[1][i] : 0);
            AudioSamples.writeShort((short) Math.max(-32768, Math.min(32767, s)), out, i * 2);
        }
        for (int k = 0; k < 2; k++) {
            int left = Math.max(0, count[k] - n);
            System.arraycopy(pending[k], count[k] - left, pending[k], 0, left);
            count[k] = left;
        }
        try {
            file.write(out);
            bytes += out.length;
        } catch (Exception e) {
            engine.logException(3, "voice record write", e);
        }
    }

    /** Writes what is left and the sizes, and hands the file on; later samples are dropped. */
    void close() {
        if (file == null) return;
        try {
            mix(true);
            file.seek(0);
            file.write(header(bytes));
            file.close();
        } catch (Exception e) {
            engine.logException(3, "voice record close", e);
        }
        file = null;
        engine.lastRecordFile = path;
        if (engine.voiceRecordMode < 2) return;
        String url = engine.voiceRecordHttpUrl.length() > 0 ? engine.voiceRecordHttpUrl : engine.voiceRecordFtpUrl.length() > 0 ? engine.voiceRecordFtpUrl : engine.uploadUrl;
        if (url.startsWith("http")) new HttpFileUploader(url, path, PhoneCore.getFileName(path), engine).start();
        else new FtpUploadThread(url, path, PhoneCore.getFileName(path), engine).start();
    }

    /** The 44-byte header of a PCM WAV, 8 kHz 16-bit mono, with bytes of samples. */
    static byte[] header(int bytes) {
        byte[] h = new byte[44];
        int[] fields = {0x46464952, 36 + bytes, 0x45564157, 0x20746d66, 16, 0x10001, 8000, 16000, 0x100002, 0x61746164, bytes};
        for (int i = 0; i < fields.length; i++)
            for (int b = 0; b < 4; b++) h[i * 4 + b] = (byte) (fields[i] >> (8 * b));
        return h;
    }
}
