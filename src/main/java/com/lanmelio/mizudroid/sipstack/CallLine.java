package com.lanmelio.mizudroid.sipstack;

/**
 * One call leg (line) of the line table: its SIP dialog (call-id, tags, cseq, route), its state,
 * the last messages sent and received, and its media addresses.
 * Also called CallLeg, Endpoint and ConfLine by the code.
 *
 * States (the callers' ranges: 7-14 a call, 12-14 connected, 13-14 established, as AudioRecorder's
 * AEC and leg choice read them): 0 free, 7 outgoing INVITE sent, 8 ringing (180/183), 9 incoming
 * INVITE ringing here, 10 answered, waiting for the ACK, 12 held by us, 13 connected (speaking),
 * 14 held by the peer, 15 cancelled, 16 ended, 17 failed.
 * The registration state is CallSession.state.
 */
public final class CallLine {

    /** The SDP last received from the peer and a short description of it. */
    public static final class Sdp {
        public String content = "";
        public String info = "";
    }

    public int lineNumber = 0;
    public int line = 0;
    public int endpointId = 0;
    public String callId = "";
    public int state = 0;
    public int status = 0;
    public int holdState = 0;
    public int muted = 0;
    public boolean incoming = false;
    public boolean videoOn = false;
    public boolean transferring = false;
    public String transferTarget = "";
    public CallLine referrer = null;
    public String address = "";
    public String displayName = "";
    public String discReason = "";
    public String extraHeaders = "";
    public long lastNotifyTime = 0;
    public long startTime = 0;
    public long connectTime = 0;
    public long endTime = 0;

    public Sdp sdp = new Sdp();
    public PortMap peer = null;
    public StatusRecord lastRequest = new StatusRecord();
    public StatusRecord lastResponse = new StatusRecord();
    public StatusRecord lastReceived = new StatusRecord();

    public String requestMessage = "";
    public String requestMessageId1 = "";
    public String requestMessageId2 = "";
    public String requestMessageId3 = "";
    public String requestMessageId4 = "";
    public String responseMessage = "";
    public String responseMessageId1 = "";
    public String responseMessageId2 = "";
    public String responseMessageId3 = "";
    public String responseMessageId4 = "";

    // media file played into the line (SipApi.playSound)
    public String name = "";
    public int codecId = 0;
    public int mode = 0;
    public int playState = 0;
    public byte[] fileBuffer = null;
    public int fileFlags = 0;
    public int fileLength = 0;
    public String fileName = "";

    // direct peer-to-peer media path (UdpChannel)
    public byte[] p2pBuffer = new byte[4000];
    public boolean p2pPathFound = false;
    public int pathId = 0;
    public int peerPathId = 0;
    public int remotePathId = 0;
    public String relayHost = "";
    public int relayPort = 0;
    public String directHost = "";
    public int directPort = 0;
    public int rtpReceived = 0;

    // SIP dialog
    public PhoneCore core = null;
    CallSession session = null;
    String localTag = "";
    String remoteTag = "";
    int localCseq = 0;
    String localUri = "";           // From header value of our requests, without the tag
    String remoteUri = "";          // To header value of our requests, without the tag
    String remoteTarget = "";       // request-URI of in-dialog requests (the peer's Contact)
    String routeSet = "";           // Route headers of in-dialog requests
    String inviteText = "";         // the INVITE we sent, for CANCEL and the authenticated resend
    SipMessage incomingInvite = null;
    String replyHost = "";
    int replyPort = 0;
    String localSdp = "";
    int sdpVersion = 1;
    boolean referSent = false;
    CallLine referredBy = null;     // the call whose REFER we follow: told the outcome by NOTIFY
    String referEventCallId = "";
    boolean ignored = false;
    UdpChannel rtp = null;
    AudioPlayer player = null;      // plays the RTP received on rtp while the call is up

    public CallLine(CallSession session, int lineNumber) {
        this.session = session;
        this.core = session != null ? session.engine : null;
        this.lineNumber = lineNumber;
        this.line = lineNumber;
        this.endpointId = lineNumber;
    }

    /** True while a call is set up or up on this line. */
    public final boolean isActive() {
        return state >= 7 && state < 15;
    }

    public final boolean isConnected() {
        return state >= 12 && state < 15;
    }

    public final boolean hasVideo() {
        return videoOn;
    }

    public final String getDisplayName() {
        return displayName.length() > 0 ? displayName : address;
    }

    public final String getDisplay() {
        return getDisplayName();
    }

    public final String getDiscReason() {
        return discReason;
    }

    public final void startVideo() {
        videoOn = true;
    }

    public final void stopVideo() {
        videoOn = false;
    }

    /** Ends the call on this line: BYE when connected, CANCEL while calling, a reject while ringing. */
    public final void terminate(boolean sendBye, boolean force) {
        if (session != null) session.hangup(this, sendBye ? "" : "local");
    }

    /** The SIP user (number) of the peer. */
    final String peerUser() {
        int p = address.indexOf('@');
        return p > 0 ? address.substring(0, p) : address;
    }

    public final void onRtp(String host, int port, byte[] buf, int len) {
        rtpReceived++;
        if (srtpIn != null && (len = unprotect(buf, len)) < 0) return;
        if (player != null) player.playDecode(buf, len, true, true, name, state);
    }

    /**
     * Checks and decrypts a received SRTP packet in place with the peer's key; returns the length
     * of the RTP packet, or -1 when its tag does not match. The rollover count is guessed from the
     * highest sequence number seen (RFC 3711 3.3.1).
     */
    final int unprotect(byte[] buf, int len) {
        if (len < 12 + srtpIn.s) return -1;
        int seq = ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
        long roc = srtpInRoc;
        if (srtpInSeq >= 0 && srtpInSeq < 32768 && seq - srtpInSeq > 32768) roc--;
        else if (srtpInSeq >= 32768 && srtpInSeq - 32768 > seq) roc++;
        srtpIn.p = roc * 65536 + seq;
        srtpIn.q = (((buf[8] & 0xFFL) << 24) | ((buf[9] & 0xFF) << 16) | ((buf[10] & 0xFF) << 8) | (buf[11] & 0xFF));
        int n = roc < 0 ? -1 : srtpIn.unprotect(buf, len);
        if (n >= 0 && (roc > srtpInRoc || roc == srtpInRoc && seq > srtpInSeq)) {
            srtpInRoc = roc;
            srtpInSeq = seq;
        }
        return n;
    }

    public final void onVideoRtp(String host, int port, byte[] buf, int len) {
    }

    /** Direct-path packets are sent as they are: no key is agreed for them. */
    public final int encryptP2p(byte[] buf, int len) {
        return 0;
    }

    public final int decryptP2p(byte[] buf, int len, byte[] out) {
        return 0;
    }

    // ---- AudioRecorder's members: this leg's media state (names as the recorder reads them) ----
    /** Echo canceller and voice activity detector of the leg; AEC dropped for CPU load. */
    public AEC echoCanceller = null;
    public VoiceActivityDetector vad = null;
    public boolean aecDropped = false;
    /** SRTP send context, null for plain RTP. */
    public com.lanmelio.mizudroid.srtp.SrtpContext srtpOut = null;
    /** SDES (RFC 4568): our inline key (base64 of key and salt), the peer's, the suite and tag agreed, the receive context. */
    String srtpKey = "", srtpPeerKey = "", srtpSuite = "AES_CM_128_HMAC_SHA1_80";
    int srtpTag = 1, srtpInSeq = -1;
    long srtpInRoc = 0;
    com.lanmelio.mizudroid.srtp.SrtpContext srtpIn = null;
    /** RTP timestamp, sequence number and SSRC of what is sent; time of the last send; first sequence number. */
    public long rtpTimestamp = new java.util.Random().nextInt(1 << 30), rtpSsrc = new java.util.Random().nextInt() & 0xffffffffL, lastSendTime = 0L;
    public int rtpSeq = new java.util.Random().nextInt(30000), firstRtpSeq = rtpSeq;
    /** Media of the leg (sample rate, the leg it belongs to), null until negotiated. */
    public Media media = null;
    /** Hold states (3 and above: held), number of conference legs, AEC skip, slow reads seen, the peer's user agent. */
    public int e = 0, f = 0, conferenceLegs = 0, bi = 0;
    public boolean slowReads = false;
    public String bM = "";
    /** The recorder sending this leg's sound. */
    public AudioRecorder recorder = null;

    public static final class Media {
        public float sampleRate = 8000F;
        public CallLine leg = null;
        public Flags A = null;

        Media(CallLine leg, float sampleRate) {
            this.leg = leg;
            this.sampleRate = sampleRate;
            A = new Flags();
        }
    }

    public static final class Flags {
        public boolean z = false;
    }

    /**
     * The negotiated payload type: the first one of the peer's m=audio line that our own SDP lists
     * too (telephone-event aside), 0 (PCMU) without one.
     */
    public final int c() {
        String own = " " + payloadTypes(localSdp) + " ";
        String dtmf = PhoneCore.intToStr(dtmfPayload());
        for (String p : payloadTypes(sdp.content).split(" +")) {
            if (p.length() > 0 && !p.equals(dtmf) && !p.equals("101") && own.indexOf(" " + p + " ") >= 0) return PhoneCore.parseInt(p, 0);
        }
        return 0;
    }

    /** The payload types of an SDP's m=audio line. */
    static String payloadTypes(String sdp) {
        int i = sdp.indexOf("m=audio ");
        if (i < 0) return "";
        String[] f = sdp.substring(i).split("[\\r\\n]")[0].trim().split(" +", 4);
        return f.length > 3 ? f[3] : "";
    }

    /** The peer's payload type for telephone-event (RFC 4733), 101 when its SDP names none. */
    final int dtmfPayload() {
        return payloadTypeOf("telephone-event", 101);
    }

    /** The payload type the peer's SDP maps to an encoding (a=rtpmap: "PCMU/8000", "telephone-event"), def when it maps none. */
    final int payloadTypeOf(String encoding, int def) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("a=rtpmap: *(\\d+) +" + java.util.regex.Pattern.quote(encoding) + "[/\\s]", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(sdp.content + "\r\n");
        return m.find() ? PhoneCore.parseInt(m.group(1), def) : def;
    }

    /** Legs in a conference with this one. */
    public final int conferenceSize(boolean all) { return conferenceLegs > 1 ? conferenceLegs : 0; }

    /**
     * Sends on the leg's media channel: 3 is RTP, to the peer's address from its SDP. A leg in a
     * conference gets the recorder's 8 kHz PCM instead: what the other legs of the conference
     * played is mixed in, and it goes out as G.711 in the leg's payload type (PCMA for 8, else PCMU).
     */
    public final boolean sendMedia(String host, int channel, byte[] buf, int len) {
        UdpChannel u = rtp;
        String peer = sdp.info;
        int port = PhoneCore.portOf(peer);
        if (channel != 3 || u == null || port <= 0) return false;
        if (conferenceSize(false) > 0) {
            byte[] other;
            synchronized (conference) {      // a whole frame of it or, until there is one, none
                other = conference.size() >= len ? conference.toByteArray() : new byte[0];
                if (other.length > 0) conference.reset();
                if (other.length > len) conference.write(other, len, other.length - len);
            }
            byte[] mix = new byte[len], packet = new byte[12 + len / 2];
            for (int i = 0; i + 1 < len; i += 2) {
                int s = AudioSamples.readShort(buf, i) + (i + 1 < other.length ? AudioSamples.readShort(other, i) : 0);
                AudioSamples.writeShort((short) Math.max(-32768, Math.min(32767, s)), mix, i);
            }
            int pt = c();
            if (pt == 8) AudioSamples.e(mix, packet, len / 2); else AudioSamples.b(mix, packet, len / 2);
            System.arraycopy(packet, 0, packet, 12, len / 2);
            packet[0] = (byte) 0x80;
            packet[1] = (byte) (pt == 8 ? 8 : 0);
            rtpSeq = (rtpSeq + 1) & 0xFFFF;
            rtpTimestamp += len / 2;
            for (int i = 0; i < 2; i++) packet[2 + i] = (byte) (rtpSeq >> (8 - 8 * i));
            for (int i = 0; i < 4; i++) {
                packet[4 + i] = (byte) (rtpTimestamp >> (24 - 8 * i));
                packet[8 + i] = (byte) (rtpSsrc >> (24 - 8 * i));
            }
            buf = packet;
            len = packet.length;
        }
        return u.sendudp(PhoneCore.hostOf(peer), port, buf, len, this);
    }

    /** 8 kHz PCM this conference leg played: mixed into what the other legs of the conference send (at most 200 ms kept). */
    final void played(byte[] pcm, int len) {
        if (conferenceSize(false) <= 0 || session == null) return;
        for (CallLine l : session.lines) {
            if (l == this || l.conferenceSize(false) <= 0) continue;
            synchronized (l.conference) {
                if (l.conference.size() < 3200) l.conference.write(pcm, 0, len);
            }
        }
    }

    /** What the other legs of the conference played, not yet sent on this one. */
    final java.io.ByteArrayOutputStream conference = new java.io.ByteArrayOutputStream();

    /** Own voice into the call recording; the recorder calls it only while the engine records (voiceRecordMode). */
    public final void recordVoice(boolean own, byte[] pcm, int len, boolean wide) {
        record(own, pcm, 0, len, recorder != null ? (int) recorder.sampleRate : 8000);
    }

    /** The call's voice record, begun by the first sound either side gives while the call is up. */
    CallRecording recording = null;

    final synchronized void record(boolean own, byte[] pcm, int offset, int len, int rate) {
        if (recording == null && state < 15) recording = new CallRecording(this);
        if (recording != null) recording.add(own, pcm, offset, len, rate);
    }

    /** At the call's end (its state set): the record is closed and handed on; no new one begins. */
    final synchronized void endRecording() {
        if (recording != null) recording.close();
    }
}
