/*
 * Runs a loop that, while Call.videoActive stays true, reads chunks of up to 1400 bytes from the
 * call's clientSocket. Each chunk lands after a 12-byte header that the loop writes in the RTP
 * fixed-header layout: version and marker word with sequence number, a 90 kHz timestamp, and a
 * per-thread SSRC. A shared counter of consecutive failed reads stops the loop after too many
 * IOExceptions or bad read lengths. The total packet count is logged when the loop ends.
 */
package com.obmemex.obmemex;

import android.os.SystemClock;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.io.IOException;
import java.io.InputStream;

/**
 * The call supplies the socket to read and the payload type value, defaultVideoValue, used in each
 * header.
 */
final class VideoRecorderThread extends Thread {
    final Call call;

    VideoRecorderThread(Call call) {
        this.call = call;
    }

    @Override
    public final void run() {
        // Counts successful reads, used only in the log messages.
        int packetcount = 0;
        InputStream is = null;
        try {
            byte[] rtppacket;
            int lenbytes;
            int ix;
            byte[] lenbuf;
            byte[] timebuf;
            byte[] ssrcbuf;
            int seqnumber;
            final long ssrc;
            Thread.currentThread().setName("VideoRecorder Thread");
            CommonGui.getInstance().log(5, "EVENT,video recorder thread start");
            try {
                is = this.call.clientSocket.getInputStream();
            } catch (IOException e) {
                CommonGui.getInstance().logError(3, "ERROR, videocamera startVideoRecording inputstream null", e);
                return;
            }
            PhoneCore sipStack = PhoneService.getSipStack();
            // The SSRC stays fixed for the whole run, while the sequence number starts at a random
            // value from 1 to 5000.
            ssrc = sipStack.randomInRange(1, 99999);
            seqnumber = sipStack.randomInRange(1, 5000);
            // Bytes 0 to 3 hold the header word, 4 to 7 the timestamp and 8 to 11 the SSRC. The
            // payload starts at 12, so the largest read of 1400 bytes ends at byte 1412, well
            // inside 1600.
            rtppacket = new byte[1600];
            // lenbytes counts consecutive failed reads, not bytes. ix is 1 until the first good
            // packet and 0 afterwards.
            lenbytes = 0;
            ix = 1;
            lenbuf = new byte[4];
            timebuf = new byte[4];
            ssrcbuf = new byte[4];
            int lenvsb;
            int header;
            while (Call.videoActive) {
                Call.isAvailable();
                try {
                    lenvsb = is.read(rtppacket, 12, 1400);
                } catch (IOException e2) {
                    CommonGui.getInstance().logError(5, "WARNING, videocamera rec error1 (" + PhoneCore.intToString(lenbytes) + ")  [" + PhoneCore.intToString(packetcount) + "]", e2);
                    // After an IOException the loop waits 100 ms and retries. The 41st consecutive
                    // failure stops it, roughly 4 seconds in.
                    lenbytes++;
                    if (lenbytes > 40) {
                        break;
                    }
                    try {
                        sleep(100);
                    } catch (InterruptedException e3) {
                        break;
                    }
                    continue;
                }
                // read returns -1 at end of stream. Such reads wait 20 ms each, and the 601st
                // consecutive bad read ends the loop after about 12 seconds. Both failure kinds
                // add to the same counter.
                if (lenvsb < 0 || lenvsb > 1400) {
                    lenbytes++;
                    if (lenbytes > 600) {
                        CommonGui.getInstance().log(5, "WARNING, videocamera rec error66 (" + PhoneCore.intToString(lenbytes) + ") [" + PhoneCore.intToString(packetcount) + "]");
                        break;
                    }
                    try {
                        sleep(20);
                    } catch (InterruptedException e4) {
                        break;
                    }
                } else {
                    int cycletime;
                    packetcount++;
                    // marker bit is set only on the first packet
                    int m = ix | 256;
                    if (ix > 0) {
                        ix = 0;
                    }
                    // On the first packet m is 257, and 257<<7 is 0x8080: version 2 in the top
                    // byte and the marker bit in the second. Later packets give 0x8000. Example:
                    // defaultVideoValue 96 with sequence 100 produces 0x80E00064 first and
                    // 0x80600064 later. A value above 127 would overlap the marker bit.
                    header = (m << 7 | call.defaultVideoValue) << 16 | seqnumber;
                    seqnumber++;
                    // The sequence wraps to 2 after 65533 has been used, so 65533 is the largest
                    // value written.
                    if (seqnumber > 65533) {
                        seqnumber = 2;
                    }
                    PhoneCore.intToBytes(header, lenbuf);
                    // Converts milliseconds to 90 ticks each, so 1000 ms becomes 90000. The int
                    // cast and the multiplication wrap freely, which keeps the timestamp 32 bits
                    // wide.
                    cycletime = ((int) SystemClock.elapsedRealtime()) * 90;
                    PhoneCore.intToBytes(cycletime, timebuf);
                    PhoneCore.intToBytes((int) ssrc, ssrcbuf);
                    System.arraycopy(lenbuf, 0, rtppacket, 0, 4);
                    System.arraycopy(timebuf, 0, rtppacket, 4, 4);
                    System.arraycopy(ssrcbuf, 0, rtppacket, 8, 4);
                    // A good read resets the consecutive-failure counter.
                    lenbytes = 0;
                }
            }
            CommonGui.getInstance().log(5, "EVENT,video recorder thread finished  [" + PhoneCore.intToString(packetcount) + "]");
        } catch (Throwable e9) {
            CommonGui.getInstance().logError(2, "videocamera startVideoRecording Thread on run()  [" + PhoneCore.intToString(packetcount) + "]", e9);
        }
    }
}
