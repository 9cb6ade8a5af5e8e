/*
 * Parses one raw SIP message into public string and number fields, and writes side results into
 * the shared PhoneCore engine as it goes. A caller builds it with a CallSession, which supplies
 * the engine, then calls parse with the message text and the sender address. reset clears most
 * per-message fields between messages; any field parse does not reach keeps its earlier value.
 * parse finds each header by searching a lowercased copy for a newline plus the header name, then
 * cuts the value from the original text up to the next carriage return. It then reads the SDP
 * lines, Record-Route and Via headers and the body, updating engine flags for server recognition,
 * patterns, credit, voicemail, SRTP and public address. The other methods are stand-alone helpers
 * that cut the user, domain, port, display name or Via address out of a URI or header string.
 */
package com.lanmelio.mizudroid.sipstack;

import java.net.URLDecoder;

public final class SipMessage {

    /**
     * Message text exactly as passed to parse. lowerMessage is its lowercased copy and is used for
     * the whole-message pattern check.
     */
    public String rawMessage = "";
    public String lowerMessage = "";
    public String callId = "";
    public String routeHeader = "";
    public String recordRouteHeader = "";
    /**
     * URI of a Record-Route entry, set only when the first entry lacks ;lr (strict routing). reset
     * does not clear it, so it is cleared only when a later message carries Record-Route headers.
     */
    public String firstRoute = "";
    public String firstRouteAddr = "";
    public String fromHeader = "";
    public String serverName = "";
    /**
     * Peer agent string from FinalUA or M-FinalUA, skipped when it contains this client's own user
     * agent. The SDP s= line fills it only while it is still empty.
     */
    public String finalUserAgent = "";
    public String xCddt = "";
    public String allowMethods = "";
    public String peerAddress = "";
    /**
     * -1 means no X-XCMsgId header was seen; parse sets it back to -1 at the start of each call.
     */
    public int xMsgId = -1;
    /**
     * -1 until an Expires header is read; an unparsable value keeps the previous number rather
     * than resetting it.
     */
    public int expires = -1;
    /**
     * expires parameter read from inside the Contact header, with the same -1 default and the same
     * keep-previous fallback as expires.
     */
    public int contactExpires = -1;
    public int ptime = 0;
    public String toHeader = "";
    public String contactHeader = "";
    public String diversion = "";
    public String contactUri = "";
    public String startLine = "";
    /**
     * Reason phrase of a response start line, paired with its status code in authMethod. parse
     * replaces it only while it is empty or the stored code is 401 or 407, so a challenge gets
     * replaced by the next response, but any other stored line stays until reset.
     */
    public String authLine = "";
    int authMethod = -1;
    /**
     * CSeq method word and sequence number, split at the first space; without a space both hold
     * the whole header value.
     */
    public String cseqMethod = "";
    public String cseqNumber = "";
    public String viaHeaders = "";
    public String firstVia = "";
    public String viaAddress = "";
    /**
     * -1 until extractViaAddress accepts a Via host; with viaAddress it holds the route taken from
     * the first Via of a request when via routing is enabled.
     */
    public int viaPort = -1;
    /**
     * First character of the X-UT header value; 0 when the header has not been seen since reset.
     */
    public char rateTypeChar = 0;
    public boolean fsSupport = false;
    public String authChallenge = "";
    public String referTo = "";
    public String referredBy = "";
    public String requireHeader = "";
    public String supportedHeader = "";
    public String eventHeader = "";
    public String acceptHeader = "";
    public String imStatus = "";
    public String mpushOk = "";
    public String replacesCallId = "";
    public String reasonHeader = "";
    public String authUri = "";
    public String contentType = "";
    public String rseqValue = "";
    /**
     * Scratch text that parse reuses for the X-UT, FinalUA and M-FinalUA values; it carries
     * nothing useful between calls.
     */
    private String viaHost = "";

    public String body = "";
    public String bodyLower = "";
    /**
     * Cleared at the start of every parse, unlike body and bodyLower, so it is empty for a message
     * without a blank line before a body.
     */
    public String bodyCopy = "";
    /**
     * Text after the profile word on the m= line, padded with one space each side, for example "
     * AVP 0 8 101 ". The trailing space lets the codec-count loop close the last token.
     */
    public String audioRtpMap = "";
    public String videoRtpMap = "";
    public String connectionAddress = "";
    public String originAddress = "";
    /**
     * Multi-line crypto description built by parse; srtpChanged becomes true whenever a new text
     * differs from the one stored here.
     */
    public String srtpCrypto = "";
    public boolean srtpChanged = false;
    /**
     * First key parameters seen, prefixed with "inline:" when missing. They are kept across parse
     * calls until reset, so key parameters from later a=crypto lines go into session-params
     * instead.
     */
    public String srtpKeyParams = "";
    public int srtpTag = 0;

    public int audioPort = 0;
    public int videoPort = 0;
    public int imagePort = 0;
    /**
     * Request kind from the start line (REGISTER 0, INVITE 1, ACK 6, CANCEL 5, any unknown request
     * 25) or the numeric status of a response, so values of 100 and above mean a response.
     */
    public int methodCode = -1;
    /**
     * Number of audio payload numbers from 0 to 998 on the m=audio line, leaving out 98 to 103.
     */
    public int codecCount = 0;

    /**
     * Audio direction flags derived from SDP attributes that appear before the m=video line;
     * sendOnly and recvOnly both true means the stream is inactive.
     */
    public boolean sendOnly = false;		// from remote peer
    public boolean recvOnly = false;
    public boolean audioRecvOnly = false;
    /**
     * Video direction flags derived from the same attributes when they appear after the m=video
     * line.
     */
    public boolean videoSendOnly = false;
    public boolean videoRecvOnly = false;

    /**
     * Engine taken from the transport at construction; parse reads its settings and writes many of
     * its fields directly.
     */
    PhoneCore engine = null;
    /**
     * Session whose local port is compared with the Via rport value when detecting the public
     * address.
     */
    CallSession transport = null;

    /**
     * transp must not be null, because its engine is read at once. The three media ports start at
     * 0 here, whereas reset sets them to -1.
     */
    public SipMessage(CallSession transp) {
        transport = transp;
        engine = transport.engine;
        audioPort = 0;
        videoPort = 0;
        imagePort = 0;
        methodCode = -1;
    }

    private void extractViaAddress(String strIni) {
        try {
            if ((strIni==null) || (strIni.length()<4)) return;

            String str=strIni;
            int pos;

            // Each of these three transport tokens is 12 characters including its trailing space,
            // so substring(pos + 12) starts at the host.
            pos=str.indexOf("SIP/2.0/UDP ");
            if (pos<0) {
                pos=str.indexOf("SIP/2.0/TCP ");
                if (pos<0)
                    pos=str.indexOf("SIP/2.0/TLS ");
            }
            if (pos>=0) {
                str = str.substring(pos + 12);
            } else {
                // These two tokens are one character longer, hence the offset of 13. If no token
                // is found, str stays whole and is parsed as it is.
                pos=str.indexOf("SIP/2.0/HTTP ");
                if (pos<0)
                    pos=str.indexOf("SIP/2.0/TCPS ");
                if (pos>=0) {
                    str = str.substring(pos + 13);
                }
            }

            // Drops Via parameters such as branch or received, leaving only "host" or "host:port".
            if (str.indexOf(";")>=0) {
                str=str.substring(0, str.indexOf(";"));
            }
            str=str.trim();
            if (str.length()<3) return;

            String via_host="";
            int via_port=-1;

            // A colon at index 0 is not treated as a port separator; a port that does not parse
            // becomes -1 and is later replaced by 5060.
            if (str.indexOf(":")>0) {
                via_host=str.substring(0, str.indexOf(":")).trim();
                via_port=PhoneCore.toIntOrDefault(str.substring(str.indexOf(":")+1).trim(), -1);
            } else
                via_host=str;

            // The host may be a name; resolveHost turns it into the address that the validity and
            // locality checks below compare.
            via_host=engine.resolveHost(via_host, 7, true);

            if (via_host.length() > 0) {
                if (engine.isValidIp(via_host)) {

                    // ignore loopback and own addresses
                    String host = via_host.trim();
                    // localAddresses is searched for the host framed by a leading comma and a
                    // trailing comma or colon, so entries stored with or without a port both
                    // match.
                    boolean isLocal = host.length() <= 0
                            || host.equals("127.0.0.1")
                            || host.equals("0.0.0.0")
                            || host.equals("localhost")
                            || engine.localAddresses.indexOf("," + host + ",") >= 0
                            || engine.localAddresses.indexOf("," + host + ":") >= 0;
                    if (isLocal) {
                        return;
                    }

                    // Updates and logs only when host or port differs from the stored pair. The
                    // 5060 default is applied after this comparison, so a Via without a port
                    // compares as -1 against the stored value.
                    if ((viaPort!=via_port) || (via_host.equals(viaAddress)==false)) {
                        if (via_port<=0) via_port=5060;
                        viaAddress=via_host;
                        viaPort=via_port;
                        engine.logMessage(5, "EVENT, via route set to "+via_host+":"+ PhoneCore.intToStr(via_port), false);
                    }
                }
            }
        } catch (Throwable t) {
            // On any exception the error is logged and viaAddress and viaPort keep their previous
            // values.
            engine.logError(1, "ExtractViaAddress", t);
        }
    }

    public final String usernameFromTargetUri(String targetUri) {

        String strTargetURI = targetUri;
        try {
            if ((strTargetURI == null) || (strTargetURI.length() <= 0)) {
                return "";
            }

            if ((strTargetURI.charAt(0) == 'S') && (strTargetURI.charAt(1) == 'I') && (strTargetURI.charAt(2) == 'P') && (strTargetURI.charAt(3) == ' ')) {
                return "";
            }

            // Keeps the text between the first space (after the method) and " SIP" (the protocol
            // version), which is the request URI.
            strTargetURI = engine.afterFirst(strTargetURI, " ").trim();
            strTargetURI = engine.beforeFirst(strTargetURI, " SIP").trim();

            if (strTargetURI.indexOf("@")>=0) {
                // Cutting at '@' first means parameters on the host part never reach the scheme
                // and ';' handling below.
                strTargetURI = strTargetURI.substring(0, strTargetURI.indexOf("@"));

                int pos;
                if (strTargetURI.indexOf("sip:")>=0) {
                    pos=strTargetURI.indexOf("sip:");
                    strTargetURI=strTargetURI.substring(pos+4);
                } else if (strTargetURI.indexOf("tel:")>=0) {
                    pos=strTargetURI.indexOf("tel:");
                    strTargetURI=strTargetURI.substring(pos+4);
                } else if (strTargetURI.indexOf("sips:")>=0)
                    strTargetURI=strTargetURI.substring(strTargetURI.indexOf("sips:")+5);
                else
                    return "";

                // URI parameters and headers attached to the user part, as in
                // "sip:100;user=phone", are removed.
                if (strTargetURI.indexOf(";")>=0) {
                    strTargetURI=strTargetURI.substring(0, strTargetURI.indexOf(";"));
                }

                if (strTargetURI.indexOf("?") >= 0) {
                    strTargetURI=strTargetURI.substring(0, strTargetURI.indexOf("?"));
                }

                return strTargetURI;
            }
            return "";
        } catch (Throwable t) {
            engine.logError(1, "UsernameFromTargetURI", t);
        }
        // Reached only after an exception, which is logged; the input as trimmed so far is
        // returned.
        return strTargetURI;
    }

    /**
     * Clears the per-message fields so the next parse starts from defaults. authChallenge,
     * firstRoute, codecCount and viaHost are not touched here and keep their values.
     */
    public final void reset() {
        try {

            rawMessage = "";
            lowerMessage = "";
            callId = "";
            routeHeader = "";
            recordRouteHeader = "";
            fromHeader = "";
            serverName = "";
            finalUserAgent = "";
            allowMethods = "";
            peerAddress = "";
            xCddt = "";
            xMsgId = -1;
            fsSupport = false;
            srtpKeyParams = "";
            srtpCrypto = "";
            srtpTag = 0;
            expires = -1;
            ptime = 0;
            contactExpires = -1;
            toHeader = "";
            replacesCallId = "";
            reasonHeader = "";
            referTo = "";
            referredBy = "";
            requireHeader = "";
            supportedHeader = "";
            eventHeader = "";
            acceptHeader = "";
            imStatus = "";
            mpushOk = "";
            authUri = "";
            contentType = "";
            rseqValue = "";

            cseqMethod = "";
            cseqNumber = "";
            viaHeaders = "";
            firstVia = "";
            viaAddress = "";
            viaPort = -1;
            rateTypeChar=0;

            audioRtpMap = "";
            videoRtpMap = "";

            contactHeader = "";
            diversion = "";
            contactUri = "";
            firstRouteAddr = "";
            startLine = "";
            authLine = "";
            authMethod = -1;
            connectionAddress = "";
            originAddress = "";

            body = "";
            bodyLower = "";
            bodyCopy = "";

            // Media ports become -1 here, while a newly constructed object holds 0 in them.
            audioPort = -1;
            videoPort = -1;
            imagePort = -1;
            methodCode = -1;

            sendOnly = false;		// from remote peer
            recvOnly = false;
            audioRecvOnly = false;
            videoSendOnly = false;
            videoRecvOnly = false;

            srtpChanged = false;

        } catch (Throwable t) {
            // An exception here is only logged; fields after the failing assignment keep their old
            // values.
            engine.logError(1, "clear message", t);
        }
    }

    /**
     * Parses one message and returns true on success, false when the text is shorter than 17
     * characters or when any exception is thrown (which is logged). Fields are set only for
     * headers that are found, so values from an earlier call remain unless reset ran first.
     * remoteAddress is used only to decide whether a Via received= address may be trusted as the
     * public address.
     */
    public final boolean parse(String strIniMessageText, String remoteAddress) {

        try {

            // Only these fields are cleared on each call; everything else is overwritten only when
            // its header or SDP line is present.
            bodyCopy = "";
            rawMessage = strIniMessageText;
            lowerMessage = rawMessage.toLowerCase();
            methodCode = -1;
            xMsgId = -1;

            // Trimming and adding CRLF guarantees that the last header is also terminated by "\r",
            // which every value cut below searches for.
            String strIni = rawMessage.trim() + "\r\n";
            if (strIni.length() < 17) {
                return false;
            }

            // Headers sent with an "X-R-" prefix are turned into their plain names so the same
            // lookups find them.
            if (strIni.indexOf("\r\nX-R-") >= 0) {
                strIni = engine.replaceAll(strIni, "\r\nX-R-", "\r\n");
            }
            // Unfolds continuation lines: a CRLF followed by a space or tab joins the next line
            // onto the previous header value.
            if (strIni.indexOf("\r\n ") >= 0) {
                strIni = engine.replaceAll(strIni, "\r\n ", " ");
            }
            if (strIni.indexOf("\r\n\t") >= 0) {
                strIni = engine.replaceAll(strIni, "\r\n\t", " ");
            }

            // Positions found in strLower are used to cut strIni, which relies on the two strings
            // having matching character positions.
            String strLower = strIni.toLowerCase();
            int pos;

            // For a response, characters 7 to 11 hold the status code, e.g. "sip/2.0 180 ringing"
            // gives " 180", trimmed to 180.
            if (strLower.indexOf("sip/") == 0) {
                methodCode = Integer.parseInt(strLower.substring(7, 11).trim());
            } else if (strLower.indexOf("invite ") == 0) {   //INVITE
                methodCode = 1;
            } else if (strLower.indexOf("register ") == 0) {
                methodCode = 0;
            } else if (strLower.indexOf("options ") == 0) {
                methodCode = 2;
            } else if (strLower.indexOf("ping ") == 0) {
                methodCode = 3;
            } else if (strLower.indexOf("bye ") == 0) {
                methodCode = 4;
            } else if (strLower.indexOf("cancel ") == 0) {
                methodCode = 5;
            } else if (strLower.indexOf("message ") == 0) {
                methodCode = 20;
            } else if (strLower.indexOf("notify ") == 0) {
                methodCode = 13;
            } else if (strLower.indexOf("subscribe ") == 0) {
                methodCode = 11;
            } else if (strLower.indexOf("prack ") == 0) {
                methodCode = 7;
            } else if (strLower.indexOf("refer ") == 0) {
                methodCode = 9;
            } else if (strLower.indexOf("publish ") == 0) {
                methodCode = 16;
            } else if (strLower.indexOf("info ") == 0) {
                methodCode = 17;
            } else if (strLower.indexOf("update ") == 0) {
                methodCode = 18;
            } else if (strLower.indexOf("do ") == 0) {
                methodCode = 19;
            } else if (strLower.indexOf("ack ") == 0) {
                methodCode = 6;
            } else if (strLower.indexOf("licdpwn ") == 0) {
                methodCode = 23;
            } else
                methodCode = 25;

            // The start line ends at the first carriage return, which exists because of the CRLF
            // added above.
            pos = strLower.indexOf("\r");
            startLine = strIni.substring(0, pos).trim();
            // "SIP/2.0 401 " is 12 characters, so "SIP/2.0 401 Unauthorized" stores "Unauthorized"
            // with authMethod 401. Short lines such as "SIP/2.0 200 OK" (14 characters) are
            // skipped by the length test.
            if ((startLine.length()>18) && (startLine.indexOf("SIP/")==0)) {
                if ( (authLine.length()<=0) || (authMethod==401) || (authMethod==407) ) {
                    authLine = startLine.substring(12).trim();
                    authMethod=methodCode;
                }
            }

            //content
            int content = strLower.indexOf("\nv=0\r", 10);
            // The index of "\nv=0\r" marks the start of an SDP body. Without one, 2000 is used, so
            // compact one-letter headers are accepted only within the first 2000 characters; this
            // keeps SDP-like lines from being read as headers.
            if (content < 10) {
                content = 2000;
            }

            // Call-ID is taken from the full header first, then from an X-prefixed variant, and
            // only then from the compact "i:" form, which must appear before the SDP.
            if ((pos = strLower.indexOf("\ncall-id:")) > 0) {
                callId = strIni.substring(pos + 9, strLower.indexOf("\r", pos + 9)).trim();
            } else if ((pos = strLower.indexOf("\nxcall-id:")) > 0) {
                callId = strIni.substring(pos + 10, strLower.indexOf("\r", pos + 10)).trim();
            } else if ((pos = strLower.indexOf("\ni:")) > 0) {
                if (pos < content) {
                    callId = strIni.substring(pos + 3, strLower.indexOf("\r", pos + 3)).trim();
                }
            }

            // The full From header wins over the compact "f:" form, which must appear before the
            // SDP.
            if ((pos = strLower.indexOf("\nfrom:")) > 0) {
                fromHeader = strIni.substring(pos + 6, strLower.indexOf("\r", pos + 6)).trim();
            } else if ((pos = strLower.indexOf("\nf:")) > 0) {
                if (pos < content) {
                    fromHeader = strIni.substring(pos + 3, strLower.indexOf("\r", pos + 3)).trim();
                }
            }

            // Once engine.patternMatched is true it stays set. Each of the three patterns is tried
            // only when non-empty, comparing case-insensitively against the From header.
            if (!engine.patternMatched) {
                if (engine.matchPattern1.length()>0 && fromHeader.toLowerCase().indexOf(engine.matchPattern1.toLowerCase())>=0) engine.patternMatched=true;
                else if (engine.matchPattern2.length()>0 && fromHeader.toLowerCase().indexOf(engine.matchPattern2.toLowerCase())>=0) engine.patternMatched=true;
                else if (engine.matchPattern3.length()>0 && fromHeader.toLowerCase().indexOf(engine.matchPattern3.toLowerCase())>=0) engine.patternMatched=true;

                // If From did not match and whole-message matching is enabled, the same patterns
                // are searched in the lowercased message text.
                if (engine.patternMatched==false && engine.matchWholeMessage) {
                    if (engine.matchPattern1.length()>0 && lowerMessage.indexOf(engine.matchPattern1.toLowerCase())>=0) engine.patternMatched=true;
                    else if (engine.matchPattern2.length()>0 && lowerMessage.indexOf(engine.matchPattern2.toLowerCase())>=0) engine.patternMatched=true;
                    else if (engine.matchPattern3.length()>0 && lowerMessage.indexOf(engine.matchPattern3.toLowerCase())>=0) engine.patternMatched=true;
                }
            }

            // Extension headers whose values are stored as raw text for other code to read.
            if ((pos = strLower.indexOf("\nx-cddt:")) > 0) {
                xCddt = strIni.substring(pos + 8, strLower.indexOf("\r", pos + 8)).trim();
            }

            if ((pos = strLower.indexOf("\nallow:")) > 0) {
                allowMethods = strIni.substring(pos + 7, strLower.indexOf("\r", pos + 7)).trim();
            }

            if ((pos = strLower.indexOf("\nx-peeraddr:")) > 0) {
                peerAddress = strIni.substring(pos + 12, strLower.indexOf("\r", pos + 12)).trim();
            }

            if ((pos = strLower.indexOf("\nx-mpushok:")) > 0) {
                mpushOk = strIni.substring(pos + 11, strLower.indexOf("\r", pos + 13)).trim();
            }

            // X-MSL marks the server as known unless a trustedFrom value is configured and the
            // From header contains its decoded form; the header value is then passed to setMsl as
            // an integer.
            if ((pos = strLower.indexOf("\nx-msl:")) > 0) {
                if (PhoneCore.trustedFrom.length()<=0 || fromHeader.indexOf(PhoneCore.decodeString(PhoneCore.trustedFrom))<0) engine.knownServer=true;
                engine.setMsl(PhoneCore.toInt(strIni.substring(pos + 7, strLower.indexOf("\r", pos + 7)).trim()));
            }

            // PhoneCore.toInt converts the message-id text; the field stays -1 when the header is
            // absent.
            if ((pos = strLower.indexOf("\nx-xcmsgid:")) > 0) {
                xMsgId = PhoneCore.toInt(strIni.substring(pos + 11, strLower.indexOf("\r", pos + 11)).trim());
            }

            if (strLower.indexOf("\nx-fs-support:") > 0) {
                fsSupport = true;
            }

            // Only the first character of X-UT is kept; 's' or 'g' marks the server as known under
            // the same trustedFrom rule as X-MSL.
            if ((pos = strLower.indexOf("\nx-ut:")) > 0) {
                viaHost = strIni.substring(pos + 6, strLower.indexOf("\r", pos + 6)).trim();

                if (viaHost.length()>0) {
                    rateTypeChar=viaHost.charAt(0);

                    if ((rateTypeChar == 's') ||
                        (rateTypeChar == 'g')
                    ) {
                        if (PhoneCore.trustedFrom.length()<=0 || fromHeader.indexOf(PhoneCore.decodeString(PhoneCore.trustedFrom))<0) engine.knownServer=true;
                    }
                }
            }

            // FinalUA is ignored when it contains this client's own user agent, so values echoed
            // back from this client are not stored as the peer's.
            if ((pos = strLower.indexOf("\nfinalua:")) > 0) {
                viaHost = strIni.substring(pos + 9, strLower.indexOf("\r", pos + 9)).trim();
                if (viaHost.indexOf(engine.getUserAgent()) < 0) {
                    finalUserAgent = viaHost;

                    // Marks the server as known when the agent string, lowercased, contains any of
                    // the listed substrings, again under the trustedFrom rule; once knownServer is
                    // true, the check is skipped.
                    if (!engine.knownServer && (
                            (finalUserAgent.toLowerCase().indexOf("lanmelio")>=0) ||
                                    (finalUserAgent.toLowerCase().indexOf("mizusrv")>=0) ||
                                    (finalUserAgent.toLowerCase().indexOf("n-system")>=0) ||
                                    (finalUserAgent.toLowerCase().indexOf("mizuser")>=0) ||
                                    (serverName.toLowerCase().indexOf("mizutechsip")>=0) ||
                                    (finalUserAgent.toLowerCase().indexOf("mizutechse")>=0) ||
                                    (finalUserAgent.toLowerCase().indexOf("mizutechsr")>=0)
                    )) {
                        if ((PhoneCore.trustedFrom.length()<=0) || (fromHeader.indexOf(PhoneCore.decodeString(PhoneCore.trustedFrom))<0))
                            engine.knownServer=true;
                    }
                }
            }

            // M-FinalUA is handled like FinalUA and, when both are present, its value replaces the
            // FinalUA one.
            if ((pos = strLower.indexOf("\nm-finalua:")) > 0) {
                viaHost = strIni.substring(pos + 11, strLower.indexOf("\r", pos + 11)).trim();
                if (viaHost.indexOf(engine.getUserAgent()) < 0) {
                    finalUserAgent = viaHost;
                    if (!engine.knownServer && (
                                  (finalUserAgent.toLowerCase().indexOf("lanmelio")>=0) ||
                                  (finalUserAgent.toLowerCase().indexOf("mizusrv")>=0) ||
                                  (finalUserAgent.toLowerCase().indexOf("n-system")>=0) ||
                                  (finalUserAgent.toLowerCase().indexOf("mizuser")>=0) ||
                                  (serverName.toLowerCase().indexOf("mizutechsip")>=0) ||
                                  (finalUserAgent.toLowerCase().indexOf("mizutechse")>=0) ||
                                  (finalUserAgent.toLowerCase().indexOf("mizutechsr")>=0)
                    )) {
                        if ((PhoneCore.trustedFrom.length()<=0) || (fromHeader.indexOf(PhoneCore.decodeString(PhoneCore.trustedFrom))<0))
                            engine.knownServer=true;
                    }
                }
            }

            // Server is preferred over X-Server. The second test decides which name was found so
            // the right offset (8 or 10) is used.
            pos = strLower.indexOf("\nserver:");
            if (pos <= 0) {
                pos = strLower.indexOf("\nx-server:");
            }
            if (pos > 0) {
                if (strLower.indexOf("\nserver:") > 0) {
                    serverName = strIni.substring(pos + 8, strLower.indexOf("\r", pos + 8)).trim();
                } else {
                    serverName = strIni.substring(pos + 10, strLower.indexOf("\r", pos + 10)).trim();
                }
                // Same known-server substring list and trustedFrom rule as for FinalUA, here
                // applied to the server name.
                if (!engine.knownServer && (
                               (serverName.toLowerCase().indexOf("lanmelio")>=0) ||
                               (serverName.toLowerCase().indexOf("mizusrv")>=0) ||
                               (serverName.toLowerCase().indexOf("n-system")>=0) ||
                               (serverName.toLowerCase().indexOf("mizuser")>=0) ||
                               (serverName.toLowerCase().indexOf("mizutechsip")>=0) ||
                               (serverName.toLowerCase().indexOf("mizutechse")>=0) ||
                               (serverName.toLowerCase().indexOf("mizutechsr")>=0)
                )) {
                    if ((PhoneCore.trustedFrom.length()<=0) || (fromHeader.indexOf(PhoneCore.decodeString(PhoneCore.trustedFrom))<0))
                        engine.knownServer=true;
                }
                // The stored patterns are compared as they are against the lowercased server name.
                if (!engine.patternMatched) {
                    if (engine.matchPattern1.length()>0 && serverName.toLowerCase().indexOf(engine.matchPattern1)>=0) engine.patternMatched=true;
                    else if (engine.matchPattern2.length()>0 && serverName.toLowerCase().indexOf(engine.matchPattern2)>=0) engine.patternMatched=true;
                    else if (engine.matchPattern3.length()>0 && serverName.toLowerCase().indexOf(engine.matchPattern3)>=0) engine.patternMatched=true;
                }
            }

            // User-Agent fills serverName only when no Server header supplied one.
            if ((pos = strLower.indexOf("\nuser-agent:")) > 0) {
                String userAgent = strIni.substring(pos+12, strLower.indexOf("\r", pos + 12)).trim();
                if (serverName.length()<=0) serverName = userAgent;
                // This flag depends on the listed substrings appearing anywhere in the message,
                // not only in the User-Agent value.
                if (!engine.freeSwitchServer && ((strLower.indexOf("mzfs") >= 0 || (strLower.indexOf("freeswitch") >= 0))))
                    engine.freeSwitchServer = true;
                if (!engine.patternMatched) {
                    if (engine.matchPattern1.length()>0 && userAgent.toLowerCase().indexOf(engine.matchPattern1)>=0) engine.patternMatched=true;
                    else if (engine.matchPattern2.length()>0 && userAgent.toLowerCase().indexOf(engine.matchPattern2)>=0) engine.patternMatched=true;
                }
            }

            // Invalid numbers keep the previous expires value; the header is read again later with
            // the same result.
            if ((pos = strLower.indexOf("\nexpires:")) > 0) {
                expires = PhoneCore.toIntOrDefault(strIni.substring(pos + 9, strLower.indexOf("\r", pos + 9)).trim(), expires);
            }

            if ((pos = strLower.indexOf("\ndiversion:")) > 0) {
                diversion = strIni.substring(pos + 11, strLower.indexOf("\r", pos + 11)).trim();
            }

            if ((pos = strLower.indexOf("\ncontact:")) > 0) {
                contactHeader = strIni.substring(pos + 9, strLower.indexOf("\r", pos + 9)).trim();
                // The search requires "expires" past index 0, and a value ends at the next ';' or
                // at the end of the header.
                if ((pos = contactHeader.indexOf("expires")) > 0) {	// expires parameter inside the contact header
                    String header = contactHeader.substring(pos + 7);
                    if ((pos = header.indexOf("=")) >= 0) {
                        header = header.substring(pos + 1);
                        if ((pos = header.indexOf(";")) > 0) {
                            header = header.substring(0, pos).trim();
                        }
                        contactExpires = PhoneCore.toIntOrDefault(header, contactExpires);
                    }
                }
                if ((pos = contactHeader.indexOf("<")) >= 0) {
                    contactHeader = contactHeader.substring(pos + 1).trim();
                }
                if ((pos = contactHeader.indexOf(">")) > 0) {
                    contactHeader = contactHeader.substring(0, pos).trim();
                }
                contactUri = contactHeader;
            } else if (((pos = strLower.indexOf("\nm:")) > 0)) {	// if not found contact, then search for m:
                if (pos < content) {
                    contactHeader = strIni.substring(pos + 3, strLower.indexOf("\r", pos + 3)).trim();
                    if ((pos = contactHeader.indexOf("<")) >= 0) {
                        contactHeader = contactHeader.substring(pos + 1).trim();
                    }
                    if ((pos = contactHeader.indexOf(">")) > 0) {
                        contactHeader = contactHeader.substring(0, pos).trim();
                    }
                    contactUri = contactHeader;
                }
            }

            // When both challenge headers exist, WWW-Authenticate is read second and its value
            // wins.
            if ((pos = strLower.indexOf("\nproxy-authenticate:")) > 0) {
                authChallenge = strIni.substring(pos + 20, strLower.indexOf("\r", pos + 10)).trim();
            }

            if ((pos = strLower.indexOf("\nwww-authenticate:")) > 0) {
                authChallenge = strIni.substring(pos + 18, strLower.indexOf("\r", pos + 10)).trim();
            }

            // Full To header first; the compact "t:" form counts only before the SDP.
            if ((pos = strLower.indexOf("\nto:")) > 0) {
                toHeader = strIni.substring(pos + 4, strLower.indexOf("\r", pos + 4)).trim();
            } else if ((pos = strLower.indexOf("\nt:")) > 0) {
                if (pos < content) {
                    toHeader = strIni.substring(pos + 3, strLower.indexOf("\r", pos + 3)).trim();
                }
            }

            if ((pos = strLower.indexOf("\nrequire:")) > 0) {
                requireHeader = strIni.substring(pos + 9, strLower.indexOf("\r", pos + 9)).trim();
            }

            if ((pos = strLower.indexOf("\nsupported:")) > 0) {
                supportedHeader = strIni.substring(pos + 11, strLower.indexOf("\r", pos + 11)).trim();
            }

            // Event, Accept and instant-message status headers are stored as raw text; SY.IMStatus
            // is read after X-IMStatus and overrides it.
            if ((pos = strLower.indexOf("\nevent:")) > 0) {
                eventHeader = strIni.substring(pos + 7, strLower.indexOf("\r", pos + 7)).trim();
            }

            if ((pos = strLower.indexOf("\naccept:")) > 0) {
                acceptHeader = strIni.substring(pos + 8, strLower.indexOf("\r", pos + 8)).trim();
            }

            if ((pos = strLower.indexOf("\nx-imstatus:")) > 0) {
                imStatus = strIni.substring(pos + 12, strLower.indexOf("\r", pos + 12)).trim();
            }

            if ((pos = strLower.indexOf("\nsy.imstatus:")) > 0) {
                imStatus = strIni.substring(pos + 13, strLower.indexOf("\r", pos + 13)).trim();
            }

            // This value is written straight to the engine rather than to this message.
            if ((pos = strLower.indexOf("\nx-recording:")) > 0) {
                engine.recordingHeader = strIni.substring(pos + 13, strLower.indexOf("\r", pos + 13)).trim();
            }

            // Accepted only from 4 to 239 seconds and stored in milliseconds; e.g.
            // "X-Ring-Timeout: 30" sets ringTimeout to 30000, while 2 or 300 are ignored.
            if ((pos = strLower.indexOf("\nx-ring-timeout:")) > 0) {
                int timeout = PhoneCore.toIntOrDefault(strIni.substring(pos + 16, strLower.indexOf("\r", pos + 16)).trim(), -1);
                if ((timeout > 3) && (timeout < 240)) {
                    engine.ringTimeout = timeout * 1000;
                }
            }

            // x-mparam / x-mparamp header: name=value parameters separated by ';'
            {
                // X-MParam and X-MParamP carry name=value (or name:value) settings separated by
                // ';'; the P variant also applies them as proxy parameters.
                boolean isProxy=false;

                pos = strLower.indexOf("\nx-mparam");
                if (pos > 0) {
                    String mparam;

                    // The "p" variant name is one character longer, hence the value offset of 11
                    // instead of 10. A ';' is appended so the last item is also terminated.
                    if (strLower.indexOf("\nx-mparamp:")>0) {
                        mparam = strIni.substring(pos + 11, strIni.indexOf("\r", pos + 10)).trim() + ';';
                        isProxy=true;
                    } else {
                        mparam = strIni.substring(pos + 10, strIni.indexOf("\r", pos + 10)).trim() + ';';
                    }

                    String param;
                    // Takes one ';'-separated item per pass, stopping after 1000 items or when
                    // fewer than 3 characters remain.
                    for (int i = 0; (i < 1000) && (mparam.length() >= 3); i++) {
                        param = engine.tokenBefore(mparam, ";", false);
                        mparam = engine.tokenAfter(mparam, ";", false);
                        // Items shorter than 3 characters cannot hold a name, separator and value,
                        // so they are skipped.
                        if (param.length() >= 3) {
                            String strName="";
                            String strValue="";
                            if (param.indexOf("=")>0) {
                                strName=engine.tokenBefore(param, "=", false);
                                strValue=engine.tokenAfter(param, "=", false);
                            } else if (param.indexOf(":")>0) {
                                strName=engine.tokenBefore(param, ":", false);
                                strValue=engine.tokenAfter(param, ":", false);
                            }
                            strName = strName.trim();
                            strValue = strValue.trim();
                            // Names starting with '#', '/' or '-' are skipped, as are items with
                            // an empty name or value.
                            if ((strName.length() > 0) && (strValue.length() > 0) &&
                                    (((strName.charAt(0) != '#') && (strName.charAt(0) != '/')))&& (strName.charAt(0) != '-'))
                            {
                                // Surrounding double quotes are removed from value and name, so
                                // "\"a\"=\"1\"" sets a to 1.
                                if ((strValue.length()>1) && (strValue.charAt(0)=='"') && (strValue.charAt(strValue.length()-1)=='"'))
                                    strValue=strValue.substring(1, strValue.length()-1).trim();
                                if ((strName.length()>1) && (strName.charAt(0)=='"') && (strName.charAt(strName.length()-1)=='"'))
                                    strName=strName.substring(1, strName.length()-1).trim();

                                // The value passes through replaceVariables before being applied.
                                strValue = engine.replaceVariables(strValue);

                                // Proxy items go to setProxyParameter and also to setParameter
                                // with true and 7; plain items use false and 8.
                                if ( isProxy ) {
                                    engine.setProxyParameter(strName, strValue);
                                    engine.setParameter(strName, strValue, true, 7);
                                } else {
                                    engine.setParameter(strName, strValue, false, 8);
                                }
                            }
                        }
                    }
                }
            }

            // M-JCFG lists up to 8 entries separated by "---"; each non-empty entry is saved as a
            // numbered setting.
            pos = strLower.indexOf("\nm-jcfg:");
            if (pos > 0) {
                String jcfg;
                String jproxy;
                jcfg = strIni.substring(pos + 8, strLower.indexOf("\r", pos + 8)).trim();

                int k=0;
                boolean firstitem=true;
                for (int i = 0; (i < 8) && (jcfg.length() > 0); i++) {
                    jproxy = engine.tokenBefore(jcfg, "---", true).trim();
                    jcfg = engine.tokenAfter(jcfg, "---", false).trim();
                    if (jproxy.length()>0) {
                        // Before the first entry is saved, eight stored entries (0 to 7) are
                        // cleared, so an entry list in a new header replaces the old list; an
                        // empty header clears nothing.
                        if (firstitem) {
                            //clear old remote proxies
                            for (int j=0; j<=7; j++) {
                                engine.saveSetting("encv2_dyn_jproxy"+PhoneCore.intToStr(j), "");
                            }
                            firstitem=false;
                        }

                        // Saved numbers start at 1 and count only non-empty entries, so "a------b"
                        // saves a as 1 and b as 2.
                        k++;
                        engine.saveSetting("encv2_jproxy_dyn"+PhoneCore.intToStr(k), jproxy);
                        engine.log(6, "EVENT,jproxy dyn set to "+jproxy+" ("+PhoneCore.intToStr(k)+")");
                    }
                }
            }

            // Later checks overwrite earlier ones, so when several are present the hangup-cause
            // header wins, then Warning, then Reason, then X-Reason.
            if ((pos = strLower.indexOf("\nx-reason:")) > 0) {
                reasonHeader = strIni.substring(pos + 10, strLower.indexOf("\r", pos + 10)).trim();
            }
            if ((pos = strLower.indexOf("\nreason:")) > 0) {
                reasonHeader = strIni.substring(pos + 8, strLower.indexOf("\r", pos + 8)).trim();
            }
            if ((pos = strLower.indexOf("\nwarning:")) > 0) {
                reasonHeader = strIni.substring(pos + 9, strLower.indexOf("\r", pos + 9)).trim();
            }
            if ((pos = strLower.indexOf("\nx-asterisk-hangupcause:")) > 0) {
                reasonHeader = strIni.substring(pos + 24, strLower.indexOf("\r", pos + 24)).trim();
            }

            // Only the call id before the first ';' is kept; the tag parameters are dropped.
            if ((pos = strLower.indexOf("\nreplaces:")) > 0) {
                replacesCallId = strIni.substring(pos + 10, strLower.indexOf("\r", pos + 10)).trim();
                if ((pos = replacesCallId.indexOf(";")) >= 0) {
                    replacesCallId = replacesCallId.substring(0, pos).trim();
                }
            }

            // RSeq keeps its first space-separated token.
            if ((pos = strLower.indexOf("\nrseq:")) > 0) {
                rseqValue = strIni.substring(pos + 6, strLower.indexOf("\r", pos + 6)).trim();
                if ((pos = rseqValue.indexOf(" ")) >= 0) {
                    rseqValue = rseqValue.substring(0, pos).trim();
                }
            }

            // referTo gets the user part of the Refer-To URI via usernameFromUri.
            if ((pos = strLower.indexOf("\nrefer-to:")) > 0) {
                String header = strIni.substring(pos + 10, strLower.indexOf("\r", pos + 3));
                referTo = usernameFromUri(header).trim();

                // When replaces handling is enabled, an embedded Replaces value sets the engine's
                // replaces call id and tags for a later transfer.
                if (engine.replacesHandling!=0) {
                    int xpos;
                    xpos = header.toLowerCase().indexOf("replaces=");
                    if (xpos <= 0) {
                        xpos = header.toLowerCase().indexOf("replaces:");
                    }
                    if (xpos > 0) {
                        // The whole header is URL-decoded before searching again, so escaped
                        // "%40", "%3B" and "%3D" become '@', ';' and '='. Malformed escapes throw,
                        // and parse then returns false.
                        header = URLDecoder.decode(header, "UTF-8");
                        xpos = header.toLowerCase().indexOf("replaces=");
                        if (xpos <= 0) {
                            xpos = header.toLowerCase().indexOf("replaces:");
                        }

                        // Both "replaces=" and "replaces:" are 9 characters, so pos + 9 fits
                        // either. E.g. decoded "?Replaces=abc@h;to-tag=1;from-tag=2>" gives call
                        // id "abc@h", to-tag "1" and from-tag "2".
                        engine.replacesCallId = header.substring(xpos + 9).trim();
                        if ((pos = engine.replacesCallId.indexOf(";")) >= 0) {
                            engine.replacesCallId = engine.replacesCallId.substring(0, pos).trim();
                        }
                        if ((pos = engine.replacesCallId.indexOf(">")) >= 0) {
                            engine.replacesCallId = engine.replacesCallId.substring(0, pos).trim();
                        }

                        // replacesTime is stamped only when a call id was found.
                        if (engine.replacesCallId.length() > 0) {
                            engine.replacesTime = PhoneCore.now();
                        }

                        // If a tag is missing, the engine keeps its previous tag value, which is
                        // still cut at ';' and '>' below.
                        pos = header.toLowerCase().indexOf("to-tag=");
                        if (pos >= 0) {
                            engine.replacesToTag = header.substring(pos + 7).trim();
                        }
                        if ((pos = engine.replacesToTag.indexOf(";")) >= 0) {
                            engine.replacesToTag = engine.replacesToTag.substring(0, pos).trim();
                        }
                        if ((pos = engine.replacesToTag.indexOf(">")) >= 0) {
                            engine.replacesToTag = engine.replacesToTag.substring(0, pos).trim();
                        }

                        pos = header.toLowerCase().indexOf("from-tag=");
                        if (pos >= 0) {
                            engine.replacesFromTag = header.substring(pos + 9).trim();
                        }
                        if ((pos = engine.replacesFromTag.indexOf(";")) >= 0) {
                            engine.replacesFromTag = engine.replacesFromTag.substring(0, pos).trim();
                        }
                        if ((pos = engine.replacesFromTag.indexOf(">")) >= 0) {
                            engine.replacesFromTag = engine.replacesFromTag.substring(0, pos).trim();
                        }
                        engine.log(5, "EVENT, replaces callid: " + engine.replacesCallId + " from: " + engine.replacesFromTag + " to: " + engine.replacesToTag);
                    }
                }
            }
            if ((pos = strLower.indexOf("\nreferred-by:")) > 0) {
                referredBy = strIni.substring(pos + 13, strLower.indexOf("\r", pos + 13)).trim();
            }

            // For "CSeq: 101 INVITE", cseqNumber becomes "101" and cseqMethod "INVITE".
            if ((pos = strLower.indexOf("\ncseq:")) > 0) {
                cseqNumber = strIni.substring(pos + 6, strLower.indexOf("\r", pos + 6)).trim();
                cseqMethod = cseqNumber;
                if ((pos = cseqMethod.indexOf(" ")) > 0) {
                    cseqNumber = cseqMethod.substring(0, pos);
                    cseqMethod = cseqMethod.substring(pos + 1);
                }
                cseqMethod = cseqMethod.trim();
            }

            // rating
            if (engine.loginState > 30) {
                // Only after login state passes 30. For Rating, the value cut from pos + 1
                // includes the header name, e.g. "Rating: 0.02".
                pos = strLower.indexOf("\nrating:");
                if (pos <= 0) {
                    pos = strLower.indexOf("\nx-rating:");
                    // Moving past "x-" makes the cut start at "Rating:" as well, so both header
                    // forms produce the same text.
                    if (pos > 0) {
                        pos += 2;
                    }
                }
                if (pos > 0 && PhoneCore.showCredit > 0) {
                    String xrating = strIni.substring(pos + 1, strLower.indexOf("\r", pos + 2)).trim();
                    // A rating is announced at log level 1 and notified only when it differs from
                    // the last one or two minutes have passed; otherwise it is logged at level 4.
                    if (xrating.length() > 0 && (xrating.equalsIgnoreCase(engine.lastRating) == false || PhoneCore.now() - engine.ratingTime > 120000)) {	// 2 min
                        engine.ratingText = xrating;
                        engine.lastRating = xrating;
                        engine.ratingTime = PhoneCore.now();
                        engine.log(1, "EVENT," + engine.ratingText);
                        if (engine.notifyEvents > 0) {
                            engine.sendNotification("RATING," + xrating);
                        }
                    } else {
                        engine.log(4, "EVENT," + xrating);
                    }
                }
            }

            // remaining credit time
            if (engine.loginState > 30 && PhoneCore.showCredit > 0) {
                // Credit-Time is searched anywhere in the text, not only at a line start, and is
                // logged at most once every 10 seconds.
                pos = strLower.indexOf("credit-time:");
                if (pos > 0) {
                    String credit = strIni.substring(pos + 12, strLower.indexOf("\r", pos + 12)).trim();
                    if (credit.length() > 0 && (engine.creditTimeLogged == 0 || PhoneCore.now() - engine.creditTimeLogged > 10000)) {	// 10 sec
                        engine.creditTimeLogged = PhoneCore.now();
                        String message = "Max call duration: " + credit;
                        engine.log(1, "EVENT," + message);
                    }
                }
            }

            // Tries a series of credit markers in order and takes the first one found; the later
            // ones are also matched inside header values or the body.
            if (engine.loginState > 30) {
                pos = strLower.indexOf("\ncredit:");
                if (pos <= 0) {
                    pos = strLower.indexOf("\nx-credit:");
                    if (pos > 0) {
                        // Skipping "\nx-" makes the cut start at "credit:", matching the plain
                        // Credit form.
                        pos += 3;
                    }
                }
                if (pos <= 0) {
                    pos = strLower.indexOf("\ncredit-amount:");
                }
                if (pos <= 0) {
                    pos = strLower.indexOf("balance=");
                }
                if (pos <= 0) {
                    pos = strLower.indexOf("balance:");
                }
                if (pos <= 0) {
                    pos = strLower.indexOf("\nportabilling:");
                }
                if (pos <= 0) {
                    pos = strLower.indexOf("credit=");
                }
                if (pos <= 0) {
                    pos = strLower.indexOf("credit:");
                }
                if (pos <= 0) {
                    pos = strLower.indexOf("credit-amount=");
                }
                if (pos <= 0) {
                    pos = strLower.indexOf("credit-amount:");
                }
                // The cut starts at the marker itself, so the text includes its name, e.g.
                // "Credit: 10 USD", unless a balance or portabilling marker is stripped below.
                if (pos > 0 && PhoneCore.showCredit > 0) {
                    String credit = strIni.substring(pos, strLower.indexOf("\r", pos + 2)).trim();
                    if (credit.charAt(1) == '\n') {
                        credit = credit.substring(1);
                    }
                    if ((pos = credit.toLowerCase().indexOf("balance=")) >= 0) {
                        credit = credit.substring(pos + 8, credit.length());
                    }
                    // For "portabilling: available-funds: 12.50 currency: USD", appending "EOF"
                    // gives an end marker, and the result is "Credit: 12.50 USD".
                    if ((pos = credit.toLowerCase().indexOf("portabilling:")) >= 0) {
                        credit = credit.substring(pos + 13, credit.length());
                        if ((credit.indexOf("available-funds:") >= 0) && (credit.indexOf("currency:") > 0)) {
                            credit += "EOF";
                            String curr1 = engine.substringBetween(credit, "available-funds:", " currency", false).trim();
                            String curr2 = engine.substringBetween(credit, "currency:", "EOF", false).trim();
                            if ((curr2.length() > 0) && (curr1.length() > 0)) {
                                credit = "Credit: " + curr1 + " " + curr2;
                            }
                        }
                    }
                    credit = credit.trim();
                    // Announced only when it changed or three minutes have passed. A value
                    // starting with a digit, such as "10 USD", is shown as "Credit: 10 USD".
                    if (credit.length() > 0 && (credit.equalsIgnoreCase(engine.lastCredit) == false || PhoneCore.now() - engine.creditTime > 180000)) {	// 3 min
                        if (credit.charAt(0) >= '0' && credit.charAt(0) <= '9') {
                            engine.creditText = "Credit: " + credit;
                        } else {
                            engine.creditText = credit;
                        }
                        engine.lastCredit = credit;
                        engine.creditTime = PhoneCore.now();
                        engine.log(1, "EVENT," + engine.creditText);
                        if (engine.notifyEvents > 0) {
                            engine.sendNotification("CREDIT," + credit);
                        }
                    } else {
                        engine.log(4, "EVENT," + credit);
                    }
                }
            }

            int routeSearchFrom = 0;
            boolean first = true;	//keep the last route on remote side is stricty routing is used

            // Reads up to 10 Record-Route headers in order; each search continues past the
            // previous header.
            for (int i = 0; i < 10; i++) {
                pos = strLower.indexOf("\nrecord-route:", routeSearchFrom);
                if (pos <= 0) {
                    break;
                }
                routeSearchFrom = pos + 2;
                pos++;

                String routeStr = strIni.substring(pos + 13, strLower.indexOf("\r", pos + 13)).trim();
                // Route fields are rebuilt from scratch only when the message has Record-Route
                // headers. A first entry with ";lr" means loose routing, and no firstRoute is then
                // recorded.
                if (i == 0) {
                    recordRouteHeader = "";
                    routeHeader = "";
                    firstRoute = "";
                    firstRouteAddr = "";
                    if (routeStr.indexOf(";lr") > 0) {
                        first = false;
                    }
                }

                if ((pos = routeStr.indexOf("<")) >= 0) {
                    routeStr = routeStr.substring(pos + 1).trim();
                }

                if ((pos = routeStr.indexOf(">")) > 0) {
                    routeStr = routeStr.substring(0, pos).trim();
                }

                if (routeStr.length() > 1) {
                    // With strict routing, first stays true for every entry, so firstRoute ends up
                    // holding the last entry.
                    if (first) {
                        firstRoute = routeStr;
                        firstRouteAddr = routeStr;
                    }
                    // recordRouteHeader keeps the received order. For entries A then B it gives
                    // "Record-Route: <A>\r\nRecord-Route: <B>", or "<A>,<B>" when comma route
                    // headers are on.
                    recordRouteHeader = recordRouteHeader.length() <= 0 ? (engine.commaRouteHeaders > 0 ? "<" + routeStr + ">" : "Record-Route: <" + routeStr + ">") : (engine.commaRouteHeaders > 0 ? recordRouteHeader + ",<" + routeStr + ">" : recordRouteHeader + "\r\nRecord-Route: <" + routeStr + ">");
                }

                if (routeStr.length() > 1) {
                    // routeHeader is built in reverse by prepending, giving "Route: <B>\r\nRoute:
                    // <A>" or "<B>,<A>" for the same entries.
                    routeHeader = routeHeader.length() <= 0 ? (engine.commaRouteHeaders > 0 ? "<" + routeStr + ">" : "Route: <" + routeStr + ">") : (engine.commaRouteHeaders > 0 ? "<" + routeStr + ">," + routeHeader : "Route: <" + routeStr + ">\r\n" + routeHeader);
                }
            }

            // A connection line resets all direction flags, and they are worked out again from the
            // attributes further down.
            if ((pos = strLower.indexOf("\nc=in ip4")) > 0) {
                recvOnly = false;
                audioRecvOnly = false;
                sendOnly = false;
                videoSendOnly = false;
                videoRecvOnly = false;

                connectionAddress = strIni.substring(pos + 9, strLower.indexOf("\r", pos + 9)).trim();
            }

            // Same Replaces extraction as earlier; it yields the same value.
            if ((pos = strLower.indexOf("\nreplaces:")) > 0) {
                replacesCallId = strIni.substring(pos + 10, strLower.indexOf("\r", pos + 10)).trim();
                if ((pos = replacesCallId.indexOf(";")) >= 0) {
                    replacesCallId = replacesCallId.substring(0, pos).trim();
                }
            }

            // The value is cut at ';' and copied to the engine only when it contains a ';';
            // without one it stays in authUri on this message alone.
            if ((pos = strLower.indexOf("\nsy.authuri:")) > 0) {
                authUri = strIni.substring(pos + 12, strLower.indexOf("\r", pos + 12)).trim();
                if ((pos = authUri.indexOf(";")) >= 0) {
                    authUri = authUri.substring(0, pos).trim();
                    engine.authUri = authUri;
                }
            }

            if ((pos = strLower.indexOf("\nx-sy.authuri:")) > 0) {
                authUri = strIni.substring(pos + 14, strLower.indexOf("\r", pos + 14)).trim();
                if ((pos = authUri.indexOf(";")) >= 0) {
                    authUri = authUri.substring(0, pos).trim();
                    engine.authUri = authUri;
                }
            }

            if ((pos = strLower.indexOf("\ncontent-type:")) > 0) {
                contentType = strIni.substring(pos + 14, strLower.indexOf("\r", pos + 14)).trim();
            }

            // Voicemail status headers are read only while MWI is enabled. lastIndexOf makes the
            // last occurrence of each header count.
            if (engine.mwiEnabled > 0) {
                String onwaiting = "";
                String account = "";
                String voicecount = "";
                String vcount = "";
                String fcount = "";
                boolean mwi = false;

                pos = strLower.lastIndexOf("\nmessages-waiting:");
                if (pos >= 0) {
                    mwi = true;
                    engine.mwiEnabled = 1;
                    // "Messages-Waiting: yes" becomes "yes"; anything after '(' or ';' is dropped.
                    String waiting = strIni.substring(pos + 18, strLower.indexOf("\r", pos + 18)).trim();
                    if ((pos = waiting.indexOf("(")) >= 0) {
                        waiting = waiting.substring(0, pos).trim();
                    }
                    if ((pos = waiting.indexOf(";")) >= 0) {
                        waiting = waiting.substring(0, pos).trim();
                    }
                    onwaiting = waiting.toLowerCase().trim();
                }

                pos = strLower.lastIndexOf("\nmessage-account:");
                if (pos >= 0) {
                    // The account has comments and parameters removed and a leading sip:, tel: or
                    // sips: dropped.
                    account = strIni.substring(pos + 17, strLower.indexOf("\r", pos + 17)).trim();
                    if ((pos = account.indexOf("(")) >= 0) {
                        account = account.substring(0, pos).trim();
                    }
                    if ((pos = account.indexOf(";")) >= 0) {
                        account = account.substring(0, pos).trim();
                    }
                    if (account.indexOf("sip:") == 0) {
                        account = account.substring(4).trim();
                    }
                    if (account.indexOf("tel:") == 0) {
                        account = account.substring(4).trim();
                    }
                    if (account.indexOf("sips:") == 0) {
                        account = account.substring(5).trim();
                    }
                }

                pos = strLower.lastIndexOf("\nvoice-message:");
                if (pos >= 0) {
                    mwi = true;
                    // For "Voice-Message: 2/8 (0/0)", the count becomes "2", while vcount keeps
                    // "2/8 (0/0)" for the notification text.
                    vcount = strIni.substring(pos + 15, strLower.indexOf("\r", pos + 15)).trim();
                    String count = vcount;
                    if ((pos = count.indexOf("(")) >= 0) {
                        count = count.substring(0, pos).trim();
                    }
                    if ((pos = count.indexOf(";")) >= 0) {
                        count = count.substring(0, pos).trim();
                    }
                    if ((pos = count.indexOf("/")) >= 0) {
                        count = count.substring(0, pos).trim();
                    }
                    voicecount = count;
                }

                pos = strLower.lastIndexOf("\nfax-message:");
                if (pos >= 0) {
                    mwi = true;
                    String count = strIni.substring(pos + 12, strLower.indexOf("\r", pos + 12)).trim();
                    if ((pos = count.indexOf("(")) >= 0) {
                        count = count.substring(0, pos).trim();
                    }
                    if ((pos = count.indexOf(";")) >= 0) {
                        count = count.substring(0, pos).trim();
                    }
                    if ((pos = count.indexOf("/")) >= 0) {
                        count = count.substring(0, pos).trim();
                    }
                    fcount = count;
                }

                // Without a voice count above 0, -1 means messages waiting with an unknown count,
                // used only when there is no fax count and waiting is yes or true; every other
                // case counts as an explicit zero.
                if (mwi) {
                    int fax = PhoneCore.toInt(fcount);
                    engine.newMessages = PhoneCore.toInt(voicecount);
                    boolean zerogiven = false;

                    if (engine.newMessages <= 0) {
                        if ((fax <= 0) && (onwaiting.equalsIgnoreCase("yes") || onwaiting.equalsIgnoreCase("true"))) {
                            engine.newMessages = -1;
                        } else if (onwaiting.equalsIgnoreCase("no") || onwaiting.equalsIgnoreCase("false")) {
                            engine.newMessages = 0;
                            zerogiven = true;
                        } else {
                            engine.newMessages = 0;
                            zerogiven = true;
                        }
                    }

                    // The first non-empty account seen is kept; later messages do not replace it.
                    if (PhoneCore.voicemailAccount.length() <= 0 && account.length() > 0) {
                        PhoneCore.voicemailAccount = account;
                    }

                    // Counts from -1 up to 99998 (0 excluded) announce messages and set mwiState
                    // to 1.
                    if (engine.newMessages != 0 && engine.newMessages >= -1 && engine.newMessages < 99999) {
                        if (engine.newMessages == -1) {
                            engine.log(1, "EVENT,You have new messages");
                            if (engine.notifyEvents > 0) {
                                engine.sendNotification("MWI,yes," + PhoneCore.voicemailAccount);
                            }
                        } else {
                            if (engine.newMessages == 1) {
                                engine.log(1, "EVENT,You have a new message");
                            } else {
                                engine.log(1, "EVENT,You have " + PhoneCore.intToStr(engine.newMessages) + " new messages");
                            }
                            if (engine.notifyEvents > 0) {
                                engine.sendNotification("MWI,yes," + PhoneCore.voicemailAccount + "," + PhoneCore.intToStr(engine.newMessages) + "," + vcount);
                            }
                        }
                        engine.mwiState = 1;
                    } else {
                        // An explicit zero announces "no more messages" only on the move from
                        // state 1, so a repeated zero is not notified again.
                        engine.newMessages = 0;
                        if (zerogiven) {
                            if (engine.mwiState == 1) {
                                engine.mwiState = 2;
                                engine.log(1, "EVENT,No more voicemail message");
                                engine.sendNotification("MWI,no,0");
                            }
                        }
                    }
                }
            }

            // When enabled, the last c= line in the text decides the connection address instead of
            // the first one.
            if (engine.useLastConnectionAddress > 0) {
                pos = strLower.lastIndexOf("\nc=in ip4");
                recvOnly = false;
                sendOnly = false;
                videoRecvOnly = false;
                videoSendOnly = false;

                if (pos > 0) {
                    connectionAddress = strIni.substring(pos + 9, strLower.indexOf("\r", pos + 9)).trim();
                }
            }

            // The origin address is the text after " IN IP4 " on the o= line, matched
            // case-sensitively.
            if ((pos = strLower.indexOf("\no=")) > 0) {
                String o = strIni.substring(pos + 3, strLower.indexOf("\r", pos + 3)).trim();
                if (o.indexOf(" IN IP4 ") > 0) {
                    o = engine.tokenAfter(o, " IN IP4 ", false).trim();
                    originAddress = o;
                }
            }

            // Position of the m=video line; attributes before it count for audio and attributes
            // after it for video.
            int videoline = 0;

            // For "m=video 5004 RTP/AVP 96", the text after the profile start gives videoRtpMap "
            // AVP 96 ", and the port becomes 5004.
            if ((pos = strLower.indexOf("\nm=video")) > 0) {
                videoline = pos;

                String port = strIni.substring(pos + 8, strLower.indexOf("\r", pos + 8)).trim();

                if (port.length() > 0) {
                    pos = port.indexOf("RTP/AVP");
                    if (pos < 0) {
                        pos = port.indexOf("RTP/SAVP");
                    }
                    if (pos > 0) {
                        videoRtpMap = " " + port.substring(pos + 4) + " ";
                    }

                    pos = port.indexOf(" ");
                    if (pos > 0) {
                        port = port.substring(0, pos).trim();
                    }

                    // Only ports above 6 are taken, and taking one clears the video direction
                    // flags.
                    if (PhoneCore.toInt(port) > 6) {
                        videoPort = PhoneCore.toInt(port);
                        videoSendOnly = false;
                        videoRecvOnly = false;
                    }

                    // When screen sharing is enabled, the engine flag follows whether the text
                    // contains "i=screenshare".
                    if (PhoneCore.screenShareEnabled > 0) {
                        if (strLower.indexOf("i=screenshare") > 0) {
                            engine.screenShare = true;
                        } else {
                            engine.screenShare = false;
                        }
                    }
                }
            }

            // The first of the image, application, fax or data media lines that exists is used;
            // each name has its own length, so the offsets differ.
            pos = strLower.indexOf("\nm=image");
            if (pos <= 0) {
                pos = strLower.indexOf("\nm=application");
            }
            if (pos <= 0) {
                pos = strLower.indexOf("\nm=fax");
            }
            if (pos <= 0) {
                pos = strLower.indexOf("\nm=data");
            }
            if (pos > 0) {
                String port = "";
                if (strLower.indexOf("\nm=image") > 0) {
                    port = strIni.substring(pos + 8, strLower.indexOf("\r", pos + 8));
                } else if (strLower.indexOf("\nm=application") > 0) {
                    port = strIni.substring(pos + 14, strLower.indexOf("\r", pos + 14));
                } else if (strLower.indexOf("\nm=fax") > 0) {
                    port = strIni.substring(pos + 6, strLower.indexOf("\r", pos + 6));
                } else if (strLower.indexOf("\nm=data") > 0) {
                    port = strIni.substring(pos + 7, strLower.indexOf("\r", pos + 7));
                } else {
                    port = strIni.substring(pos + 8, strLower.indexOf("\r", pos + 8));
                }

                port = port.trim();
                if (port.length() > 0) {
                    pos = port.indexOf(" ");
                    if (pos > 0) {
                        port = port.substring(0, pos).trim();
                    }

                    // imagePort is set from the first token of the media line.
                    try {
                        imagePort = PhoneCore.toInt(port);
                    } catch (Throwable t) {
                    }
                }
            }

            // For "m=audio 49170 RTP/AVP 0 8 101", audioRtpMap becomes " AVP 0 8 101 " and
            // audioPort becomes 49170.
            if ((pos = strLower.indexOf("\nm=audio")) > 0) {
                String port = strIni.substring(pos + 8, strLower.indexOf("\r", pos + 8)).trim();

                pos = port.indexOf("RTP/AVP");
                if (pos < 0) {
                    pos = port.indexOf("RTP/SAVP");
                }
                if (pos > 0) {
                    audioRtpMap = " " + port.substring(pos + 4) + " ";

                    // audioRecvOnly follows whether the map text contains "audio 0 RTP".
                    if (audioRtpMap.indexOf("audio 0 RTP") > 0) {
                        engine.log(5, "EVENT,audio is recvonly");
                        audioRecvOnly = true;
                    } else {
                        audioRecvOnly = false;
                    }

                }

                // Counts numeric tokens from 0 to 998, leaving out 98 to 103. " AVP 0 8 101 "
                // counts 0 and 8, giving 2; "AVP" does not parse and 101 is excluded.
                if (port.length() > 0) {
                    String codec = "";
                    codecCount = 0;
                    for (int i = 0; i < audioRtpMap.length(); i++) {
                        if (audioRtpMap.charAt(i) == ' ') {
                            codec = codec.trim();
                            if (codec.length() > 0) {
                                int code = PhoneCore.toIntOrDefault(codec, -1);
                                if (code >= 0 && code < 999) {
                                    if (code <= 97 || code > 103) {
                                        codecCount++;
                                    }
                                }
                            }
                            codec = "";
                        } else {
                            codec += audioRtpMap.charAt(i);
                        }
                    }

                    pos = port.indexOf(" ");
                    if (pos > 0) {
                        port = port.substring(0, pos).trim();
                    }
                    // Ports from 1 to 65998 are taken; an unparsable port keeps the old audioPort.
                    // Unless audio is receive-only, the direction flags are cleared.
                    int portNum = PhoneCore.toIntOrDefault(port, audioPort);
                    if ((portNum > 0) && (portNum < 65999)) {
                        audioPort = portNum;
                        if (!audioRecvOnly) {
                            sendOnly = false;
                            recvOnly = false;
                        }

                    }
                }
            }

            // The SDP session name fills finalUserAgent and serverName only when they are still
            // empty.
            if ((pos = strLower.indexOf("\ns=")) > 0) {
                if (finalUserAgent.length()<=0) {
                    finalUserAgent = strIni.substring(pos + 3, strLower.indexOf("\r", pos + 3)).trim();
                }
                if (serverName.length()<=0) serverName = finalUserAgent;
                if (!engine.freeSwitchServer && ((strLower.indexOf("mzfs") >= 0 || (strLower.indexOf("freeswitch") >= 0))))
                    engine.freeSwitchServer = true;
            }

            // An invalid ptime keeps the previous value.
            if ((pos = strLower.indexOf("\na=ptime:")) > 0) {
                ptime = PhoneCore.toIntOrDefault(strIni.substring(pos + 9, strLower.indexOf("\r", pos + 9)).trim(), ptime);
            }

            if ((pos = strLower.indexOf("\nexpires:")) > 0) {
                expires = PhoneCore.toIntOrDefault(strIni.substring(pos + 9, strLower.indexOf("\r", pos + 9)).trim(), expires);
            }

            // SRTP crypto lines are read only while SRTP is enabled; a line looks like "a=crypto:1
            // SUITE inline:... session-params".
            if (engine.srtpState > 0) {
                pos = strLower.indexOf("\na=crypto:");
                if (pos > 0) {
                    String crypto = strIni.substring(pos + 10, strLower.indexOf("\r", pos + 10)).trim();
                    String key_params = "";
                    // A numeric tag becomes srtpTag. A non-numeric tag longer than 8 characters is
                    // treated as session key parameters and takes the suite slot, with the second
                    // token then stored as the earlier key parameters.
                    String tag = engine.beforeFirst(crypto, " ").trim();
                    if (PhoneCore.toIntOrDefault(tag, -1) < 0) {	// crypto tag can be a number or a word
                        if (tag.length() > 8) { // session crypto
                            key_params = tag;
                        }
                    } else {
                        srtpTag = PhoneCore.toIntOrDefault(tag, srtpTag);
                    }
                    crypto = engine.afterFirst(crypto, " ").trim();
                    String crypto_suite = engine.tokenBefore(crypto, " ", true).trim();
                    if (key_params.length() > 0) {
                        if (crypto_suite.length() > 0) {
                            srtpKeyParams = crypto_suite;	// previous key params
                        }
                        crypto_suite = key_params; // session key params
                    }

                    crypto = engine.afterFirst(crypto, " ").trim();
                    key_params = engine.tokenBefore(crypto, " ", true).trim();
                    // The first key parameters are kept until reset; when srtpKeyParams is already
                    // set, the new ones are used as session-params instead.
                    if (srtpKeyParams.length() <= 0) {
                        srtpKeyParams = key_params;
                        key_params = "";
                    }
                    crypto = engine.afterFirst(crypto, " ").trim();
                    String session_params = engine.tokenBefore(crypto, " ", true).trim();
                    if (key_params.length() > 0) {
                        session_params = key_params;
                    }

                    if (srtpKeyParams.indexOf("inline:") != 0) {
                        srtpKeyParams = "inline:" + srtpKeyParams;
                    }

                    // Built as quoted name='value' lines that are later compared with the stored
                    // text.
                    crypto = "required='1' \n" +
                            "crypto-suite='" + crypto_suite + "' \n" +
                            "key-params='" + srtpKeyParams + "' \n" +
                            "session-params='" + session_params + "' \n" +
                            "tag='" + PhoneCore.intToStr(srtpTag) + "' \n";

                    // srtpChanged becomes true only when the text differs from the stored one;
                    // nothing in this method sets it back to false.
                    if (srtpCrypto.length() <= 0 || (srtpCrypto.equals(crypto) == false)) {
                        srtpCrypto = crypto;
                        srtpChanged = true;
                    }

                    // The first INVITE carrying crypto moves SRTP state from 1 to 2, after which
                    // the parameters are logged.
                    if (engine.srtpState == 1 && methodCode == 1) {
                        engine.srtpState = 2;
                    } //first invite
                    if (engine.srtpState == 2) {
                        engine.log(5, "EVENT,srtp params: " + srtpCrypto);
                    }
                }
            }

            // Searches only the first occurrence of each attribute. Attributes before the video
            // line (or any, if there is no video line) set the audio flags.
            if (!sendOnly && strLower.indexOf("in ipv4 0.0.0.0") > 0) {
                sendOnly = true;
            }

            if (!sendOnly && (pos = strLower.indexOf("a=sendonly")) > 0) {
                if (videoline <= 0 || pos < videoline) {
                    sendOnly = true;
                }
            }

            if (!recvOnly && (pos = strLower.indexOf("a=recvonly")) > 0) {
                if (videoline <= 0 || pos < videoline) {
                    recvOnly = true;
                }
            }
            // a=inactive sets both audio flags, and a=sendrecv, checked last, clears them again,
            // so sendrecv wins whenever it is present.
            if ((!sendOnly || !recvOnly) && (pos = strLower.indexOf("a=inactive")) > 0) {
                if (videoline <= 0 || pos < videoline) {
                    sendOnly = true;
                    recvOnly = true;
                }
            }
            if ((sendOnly || recvOnly) && (pos = strLower.indexOf("a=sendrecv")) > 0) {
                if (videoline <= 0 || pos < videoline) {
                    sendOnly = false;
                    recvOnly = false;
                }
            }

            // The same four checks, applied to attributes found after the m=video line, set the
            // video flags.
            if (!videoSendOnly && (pos = strLower.indexOf("a=sendonly")) > 0) {
                if (videoline > 0 && pos > videoline) {
                    videoSendOnly = true;
                }
            }
            if (!videoRecvOnly && (pos = strLower.indexOf("a=recvonly")) > 0) {
                if (videoline > 0 && pos > videoline) {
                    videoRecvOnly = true;
                }
            }
            if ((!videoSendOnly || !videoRecvOnly) && (pos = strLower.indexOf("a=inactive")) > 0) {
                if (videoline > 0 && pos > videoline) {
                    videoSendOnly = true;
                    videoRecvOnly = true;
                }
            }
            if ((videoSendOnly || videoRecvOnly) && (pos = strLower.indexOf("a=sendrecv")) > 0) {
                if (videoline > 0 && pos > videoline) {
                    videoSendOnly = false;
                    videoRecvOnly = false;
                }
            }

            int viaSearchFrom = 0;

            // Walks up to 10 Via headers in order; the compact "v:" form is used only when no full
            // Via remains and it lies before the SDP.
            for (int i = 0; i < 10; i++) {
                pos = strLower.indexOf("\nvia:", viaSearchFrom);

                if (pos <= 0) {
                    pos = strLower.indexOf("\nv:", viaSearchFrom);
                    if (pos > content) {
                        pos = 0;
                    }
                }

                if (pos <= 0) {
                    break; // no more via headers
                }
                viaSearchFrom = pos + 2;
                pos++;
                // The collected text keeps the header name and ends with CRLF, e.g. "Via:
                // SIP/2.0/UDP host;branch=x\r\n".
                String via_header = strIni.substring(pos, strLower.indexOf("\r", pos + 2)).trim() + "\r\n";

                // Via routing looks only at requests other than ACK, PRACK and CANCEL, and only
                // while viaHeaders is empty, which after reset means the first Via.
                if ((engine.viaRouting > 0) && (viaHeaders.length() <= 0) && methodCode >= 0 && methodCode < 26 &&
                        (methodCode != 6) &&
                        (methodCode != 7) &&
                        (methodCode != 5)
                        ) {
                    extractViaAddress(via_header);
                }

                // The first header starts a fresh viaHeaders list and is kept in firstVia.
                if (i == 0) {
                    viaHeaders = "";
                    firstVia = via_header;
                }

                viaHeaders += via_header;

                String address = "";

                // received= is searched in all Via text collected so far, and needs a ';'
                // somewhere after the value to be cut out.
                int receivedPos = viaHeaders.indexOf("received=");
                if (receivedPos > 0) {
                    int receivedEnd = viaHeaders.indexOf(";", receivedPos + 5);
                    if (receivedEnd > 0) {
                        address = viaHeaders.substring(receivedPos + 9, receivedEnd).trim();
                    }
                }

                // For the first Via of a response, the received address becomes the media IP when
                // that option is on and no media IP is set yet, or when the status is 200.
                if (i==0 && PhoneCore.receivedAsMediaIp > 0 && address.length()>2 &&
                        methodCode >= 100 && (engine.mediaIp.length()<=0 || methodCode == 200)
                ) {
                    address = engine.normalizeAddress(address, 9);
                    if (address.length() > 5 && address.length() < 18 && address.indexOf(".") > 0) {	// media ip
                        if (engine.isValidIp(address)) {
                            engine.mediaIp = address;
                        }
                    }
                }

                // Runs for the first Via when public address mode is 1 to 5 and not locked, or for
                // a response when the mode is above 2 or the current public IP is private, and no
                // public IP is detected yet or the status is 200.
                if ((i==0 && engine.publicAddressMode > 0 && engine.publicAddressMode < 6 && !engine.publicAddressLocked)
                        || ((engine.publicAddressMode > 2 || engine.isPrivateAddress(engine.getPublicIp()))
                         && methodCode >= 100 && (engine.detectedPublicIp.length()<=0 || methodCode==200))
                ) {
                    int type=0;
                    // Mode 1 uses type 1 for transport mode 0 and type 2 otherwise, but type 0
                    // when the sender is a private address other than the current public IP; other
                    // modes use type 2.
                    if (engine.publicAddressMode == 1) {
                        type = engine.transportMode==0 ? 1 : 2;

                        if (remoteAddress.length() > 0 && engine.isPrivateAddress(remoteAddress) && !engine.sameAddress(
                                remoteAddress, engine.getPublicIp())) {
                            type=0;
                        }
                    } else
                        type = 2;

                    // With type 0, the address is accepted as the public IP only if it is already
                    // one of the engine's known addresses.
                    if (type == 0 && (address.length() > 2) && engine.getKnownAddresses().indexOf("," + address + ",") >= 0) {
                        if (engine.logLevel >= 3 && (engine.logLevel >= 5 || address.equals(engine.getPublicIp()) == false)) {
                            engine.log(3, "EVENT,public ip changedX from " + engine.getPublicIp() + " to " + address);
                        }
                        engine.detectedPublicIp = address;
                    } else if ((type > 0) && (address.length() > 2)) {
                        address = engine.normalizeAddress(address, 9);

                        // Only dotted addresses of 6 to 17 characters that pass the IP check are
                        // used.
                        if ((address.length() > 5) && (address.length() < 18) && (address.indexOf(".") > 0) && engine.isValidIp(address)) {
                            engine.setReceivedAddress(address);

                            boolean gettransport = false;
                            // rport is read only for type 2; it must be followed by a ';' to be
                            // cut out.
                            int rportPos = viaHeaders.indexOf("rport=");
                            if ((rportPos > 0) && type>1) {
                                int rportEnd = viaHeaders.indexOf(";", rportPos + 3);
                                if (rportEnd > 0) {
                                    int rport = PhoneCore.toIntOrDefault(viaHeaders.substring(rportPos + 6, rportEnd), 0);

                                    gettransport = true;
                                    // Acts when rport is in range and address or port changed,
                                    // provided the mode is 2 or more or the rport equals this
                                    // session's local port, or when the address equals the current
                                    // public IP.
                                    if (((rport > 0) && (rport < 67000) &&
                                                 ((engine.detectedPublicIp.equals(address) == false) || (engine.publicPort != rport)) &&
                                                 ((engine.publicAddressMode >= 2) || rport==transport.getLocalPort()))
                                            || (address.equals(engine.getPublicIp()))
                                    ) {

                                        // In mode 1, a received port or address that disagrees
                                        // with STUN or an earlier detection turns public-address
                                        // handling off (mode 9), clears the detected values,
                                        // re-enables STUN with its server cleared and saved, and
                                        // stops keep-alives.
                                        if ((engine.publicAddressMode == 1) && (
                                                   ((engine.publicPort > 0) && (engine.publicPort != rport) && (engine.stunPort != engine.publicPort)) ||
                                                   ((engine.detectedPublicIp.length() > 1) && (engine.detectedPublicIp.equals(address) == false)) ||
                                                   ((engine.stunIp.length() > 1) && (engine.stunIp.equals(address) == false))
                                        )) {
                                            engine.log(3, "EVENT,disable public address because changed from " + engine.getPublicIp() + ":" + PhoneCore.intToStr(transport.getLocalPort()) + " (" + engine.stunIp + ":" + PhoneCore.intToStr(engine.stunPort) + ") to " + address + ":" + PhoneCore.intToStr(rport));
                                            engine.publicAddressMode = 9;
                                            engine.detectedPublicIp = "";
                                            engine.publicPort = 0;
                                            engine.stunResult = "";
                                            engine.stunEnabled = 1;

                                            engine.previousStunServer = engine.stunServer;
                                            engine.stunServer = "";
                                            if (engine != null && engine.sipStack != null && engine.sipStack.connection != null) {
                                                engine.sipStack.connection.keepAliveCount = 0;
                                                engine.sipStack.connection.keepAliveActive = false;
                                            }
                                        } else {
                                            if (engine.logLevel >= 3) {
                                                engine.log(3, "EVENT,public address changed from " + engine.getPublicIp() + ":" + PhoneCore.intToStr(transport.getLocalPort()) + " to " + address + ":" + PhoneCore.intToStr(rport));
                                            }

                                            // Otherwise the received address and port become the
                                            // public address; a STUN port that differs from rport
                                            // turns rtpstun off unless its mode is 0 or 2.
                                            engine.detectedPublicIp = address;
                                            engine.publicPort = rport;
                                            if ((engine.stunPort > 0) && (engine.stunPort != rport) && (PhoneCore.rtpStunMode != 0) && (PhoneCore.rtpStunMode != 2)) {
                                                engine.log(3, "EVENT,disabling rtpstun because stun port was not reliable");
                                                PhoneCore.rtpStunMode = 0;
                                            }
                                        }
                                    }
                                } else if ((engine.publicAddressMode > 0) && (engine.detectedPublicIp.equals(address) == false)) {
                                    if (engine.logLevel >= 3 && (engine.logLevel >= 5 || address.equals(engine.getPublicIp()) == false)) {
                                        engine.log(3, "EVENT,public ip changed2 from " + engine.getPublicIp() + " to " + address);
                                    }
                                    engine.detectedPublicIp = address;
                                }
                            }

                            // Without rport processing (type 1, or no rport), a changed received
                            // address still updates the detected public IP.
                            if ((!gettransport) && (engine.publicAddressMode > 0) && (engine.detectedPublicIp.equalsIgnoreCase(address) == false)) {
                                if (engine.logLevel >= 3 && (engine.logLevel >= 5 || address.equals(engine.getPublicIp()) == false)) {
                                    engine.log(3, "EVENT,public ip changed2 from " + engine.getPublicIp() + " to " + address);
                                }
                                engine.detectedPublicIp = address;

                            }
                        }
                    }
                }
            }

            // The body starts after the first blank line; body and bodyCopy hold it trimmed,
            // bodyLower lowercased.
            pos = strLower.indexOf("\r\n\r\n");
            if (pos > 5) {
                body = strIni.substring(pos + 4).trim();
                bodyLower = body.toLowerCase();
                bodyCopy = body;
            }

            return true;
        } catch (Throwable t) {
            engine.logException("parse message", t);
        }
        return false;
    }

    public final String usernameFromUri(String headerUri) {
        String strTargetURI = headerUri;
        try {
            if ((strTargetURI == null) || (strTargetURI.length() <= 0)) {
                return "";
            }

            int pos;

            // The text inside the first angle brackets is used, which drops the display name and
            // header parameters.
            if (strTargetURI.indexOf("<")>=0) {
                strTargetURI=strTargetURI.substring(strTargetURI.indexOf("<")+1);
            }
            if (strTargetURI.indexOf(">")>=0) {
                strTargetURI=strTargetURI.substring(0, strTargetURI.indexOf(">"));
            }


            if (strTargetURI.indexOf("@")>=0) {
                strTargetURI = strTargetURI.substring(0, strTargetURI.indexOf("@"));
            }

            if (strTargetURI.indexOf("sip:")>=0) {
                pos=strTargetURI.indexOf("sip:");
                strTargetURI=strTargetURI.substring(pos+4);
            } else if (strTargetURI.indexOf("tel:")>=0) {
                pos=strTargetURI.indexOf("tel:");
                strTargetURI=strTargetURI.substring(pos+4);
            } else if (strTargetURI.indexOf("sips:")>=0)
                strTargetURI=strTargetURI.substring(strTargetURI.indexOf("sips:")+5);

            if (strTargetURI.indexOf(";")>=0) {
                strTargetURI=strTargetURI.substring(0, strTargetURI.indexOf(";"));
            }

            if (strTargetURI.indexOf("?") >= 0) {
                strTargetURI=strTargetURI.substring(0, strTargetURI.indexOf("?"));
            }

        } catch (Throwable t) {
            engine.logError(1, "UsernameFromURI", t);
        }
        // After an exception (logged), the value trimmed so far is returned.
        return strTargetURI;
    }

    public final String addressFromUri(String sourceAddress) {
        String headerUri = sourceAddress;
        try {
            if ((headerUri == null) || (headerUri.length() <= 0)) {
                return "";
            }

            int pos;

            if (headerUri.indexOf("<")>=0) {
                headerUri=headerUri.substring(headerUri.indexOf("<")+1);
            }
            if (headerUri.indexOf(">")>=0) {
                headerUri=headerUri.substring(0, headerUri.indexOf(">"));
            }

            if (headerUri.indexOf("sip:")>=0) {
                pos=headerUri.indexOf("sip:");
                headerUri=headerUri.substring(pos+4);
            } else if (headerUri.indexOf("tel:")>=0) {
                pos=headerUri.indexOf("tel:");
                headerUri=headerUri.substring(pos+4);
            } else if (headerUri.indexOf("sips:")>=0)
                headerUri=headerUri.substring(headerUri.indexOf("sips:")+5);

            if (headerUri.indexOf(";")>=0) {
                headerUri=headerUri.substring(0, headerUri.indexOf(";"));
            }
            if (headerUri.indexOf("?")>=0) {
                headerUri=headerUri.substring(0, headerUri.indexOf("?"));
            }

        } catch (Throwable t) {
            engine.logError(1, "UsernameFromURI", t);
        }
        return headerUri;
    }

    /**
     * Returns the quoted display name before '<', e.g. "\"Bob\" <sip:100@host>" gives "Bob". It
     * returns "" when there is no '<', no opening quote or no closing quote, so unquoted names are
     * not returned.
     */
    public final String displayNameFromUri(String headerUri) {
        try {
            if ((headerUri == null) || (headerUri.length() <= 0)) {
                return "";
            }

            int pos;

            if (headerUri.indexOf("<")>=0) {
                headerUri=headerUri.substring(0, headerUri.indexOf("<"));
            } else
                return "";

            if (headerUri.indexOf("\"")>=0) {
                headerUri=headerUri.substring(headerUri.indexOf("\"")+1);
                if (headerUri.indexOf("\"")>=0) {
                    headerUri=headerUri.substring(0, headerUri.indexOf("\""));
                } else
                    return "";
            } else
                return "";

            // A name that itself contains a scheme keeps only the text after it.
            if (headerUri.indexOf("sip:")>=0) {
                pos=headerUri.indexOf("sip:");
                headerUri=headerUri.substring(pos+4);
            } else if (headerUri.indexOf("tel:")>=0) {
                pos=headerUri.indexOf("tel:");
                headerUri=headerUri.substring(pos+4);
            } else if (headerUri.indexOf("sips:")>=0)
                headerUri=headerUri.substring(headerUri.indexOf("sips:")+5);

            return headerUri.trim();

        } catch (Throwable t) {
            engine.logError(1, "DisplayNameFromURI", t);
        }
        return "";
    }

    final String getViaAddress(String strVia) {

        try {
            if ((strVia==null) || (strVia.length()<4)) return "";

            String str=strVia;

            int pos;
            // "SIP/2.0/UDP" and the other five-letter tokens are 11 characters long; a trailing
            // space left over is removed by trim below.
            pos=str.indexOf("SIP/2.0/UDP");
            if (pos<0) {
                pos=str.indexOf("SIP/2.0/TCP ");
                if (pos<0)
                    pos=str.indexOf("SIP/2.0/TLS ");
            }
            if (pos<0) {
                // HTTP and TCPS tokens are 12 characters. The final fallback matches TCP or TLS
                // tokens without a trailing space.
                pos=str.indexOf("SIP/2.0/HTTP");
                if (pos<0)
                    pos=str.indexOf("SIP/2.0/TCPS");
                if (pos>=0) {
                    str=str.substring(pos+12);
                } else {
                    pos=str.indexOf("SIP/2.0/TCP");
                    if (pos<0) pos=str.indexOf("SIP/2.0/TLS");
                    if (pos>=0){
                        str=str.substring(pos + 11);
                    }
                }
            } else {
                str=str.substring(pos + 11);
            }

            String str_ip;
            if (str.indexOf(";")>=0) {
                str_ip=str.substring(0, str.indexOf(";"));
            } else
                str_ip=str;

            str_ip=str_ip.trim();
            if (str_ip.length()<3) return "";

            String via_host="";
            int via_port=-1;

            // A port that does not parse becomes -1, which is then replaced by 5060.
            if (str_ip.indexOf(":")>0) {
                via_host=str_ip.substring(0, str_ip.indexOf(":")).trim();
                via_port=PhoneCore.toIntOrDefault(str_ip.substring(str_ip.indexOf(":")+1).trim(), -1);
            } else
                via_host=str_ip;

            if (via_host.length()>3 && via_host.indexOf(".")>0) {
                if (via_port<=0) via_port=5060;

                via_host+=":"+PhoneCore.intToStr(via_port);
                return via_host;
            }

        } catch (Throwable t) {
            engine.logError(1, "GetViaAddress", t);

        }
        return "";
    }

    public final String domainAndPortFromUri(String sourceAddress) {

        try {
            if ((sourceAddress == null) || (sourceAddress.length() <= 0)) {
                return "";
            }
            String headerUri = sourceAddress;
            int pos;

            if (headerUri.indexOf("<")>=0) {
                headerUri=headerUri.substring(headerUri.indexOf("<")+1);
            }
            if (headerUri.indexOf(">")>=0) {
                headerUri=headerUri.substring(0, headerUri.indexOf(">"));
            }

            if (headerUri.indexOf("sip:")>=0) {
                pos=headerUri.indexOf("sip:");
                headerUri=headerUri.substring(pos+4);
            } else if (headerUri.indexOf("tel:")>=0) {
                pos=headerUri.indexOf("tel:");
                headerUri=headerUri.substring(pos+4);
            } else if (headerUri.indexOf("sips:")>=0)
                headerUri=headerUri.substring(headerUri.indexOf("sips:")+5);

            if (headerUri.indexOf("@")>=0) {
                headerUri=headerUri.substring(headerUri.indexOf("@")+1);
            }

            if (headerUri.indexOf(";")>=0) {
                headerUri=headerUri.substring(0, headerUri.indexOf(";"));
            }

            headerUri = headerUri.trim();

            return headerUri;

        } catch (Throwable t) {
            engine.logError(1, "DomainAndPortFromURI", t);

        }
        return "";
    }

    /**
     * Same cutting as domainAndPortFromUri, then drops the port, so the example above gives
     * "example.com".
     */
    public final String domainFromUri(String sourceAddress) {

        try {
            if ((sourceAddress == null) || (sourceAddress.length() <= 0)) {
                return "";
            }
            String headerUri = sourceAddress;
            int pos;

            if (headerUri.indexOf("<")>=0) {
                headerUri=headerUri.substring(headerUri.indexOf("<")+1);
            }
            if (headerUri.indexOf(">")>=0) {
                headerUri=headerUri.substring(0, headerUri.indexOf(">"));
            }

            if (headerUri.indexOf("sip:")>=0) {
                pos=headerUri.indexOf("sip:");
                headerUri=headerUri.substring(pos+4);
            } else if (headerUri.indexOf("tel:")>=0) {
                pos=headerUri.indexOf("tel:");
                headerUri=headerUri.substring(pos+4);
            } else if (headerUri.indexOf("sips:")>=0)
                headerUri=headerUri.substring(headerUri.indexOf("sips:")+5);

            if (headerUri.indexOf("@")>=0) {
                headerUri=headerUri.substring(headerUri.indexOf("@")+1);
            }

            if (headerUri.indexOf(";")>=0) {
                headerUri=headerUri.substring(0, headerUri.indexOf(";"));
            }

            if (headerUri.indexOf(":")>=0) {
                headerUri=headerUri.substring(0, headerUri.indexOf(":"));
            }

            return headerUri.trim();

        } catch (Throwable t) {
            engine.logError(1, "DomainFromURI", t);

        }
        return "";
    }

    /**
     * Resolves the URI's domain through the engine; the result is whatever resolveHost returns for
     * it.
     */
    public final String getRealm(String address) {
        return engine.resolveHost(domainFromUri(address), 8, true);
    }

    public final int portFromUri(String sourceAddress) {

        try {
            if ((sourceAddress == null) || (sourceAddress.length() <= 0)) {
                return 5060;
            }
            String headerUri = sourceAddress;
            int pos;

            if (headerUri.indexOf("<")>=0) {
                headerUri=headerUri.substring(headerUri.indexOf("<")+1);
            }
            if (headerUri.indexOf(">")>=0) {
                headerUri=headerUri.substring(0, headerUri.indexOf(">"));
            }

            if (headerUri.indexOf("sip:")>=0) {
                pos=headerUri.indexOf("sip:");
                headerUri=headerUri.substring(pos+4);
            } else if (headerUri.indexOf("tel:")>=0) {
                pos=headerUri.indexOf("tel:");
                headerUri=headerUri.substring(pos+4);
            } else if (headerUri.indexOf("sips:")>=0)
                headerUri=headerUri.substring(headerUri.indexOf("sips:")+5);

            if (headerUri.indexOf("@")>=0) {
                headerUri=headerUri.substring(headerUri.indexOf("@")+1);
            }

            if (headerUri.indexOf(";")>=0) {
                headerUri=headerUri.substring(0, headerUri.indexOf(";"));
            }

            if (headerUri.indexOf(":")>=0) {
                return PhoneCore.toIntOrDefault(headerUri.substring(headerUri.indexOf(":")+1).trim(), 5060);
            } else
                return 5060;

        } catch (Throwable t) {
            engine.logError(1, "PortFromURI", t);

        }
        return 5060;
    }

}
