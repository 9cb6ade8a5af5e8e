/*
 * Answers RTSP requests for a video stream, received either as text from a SimpleTcpServer
 * connection or as UDP datagrams through handleBytes. Each request goes through handleRequest. It
 * has parseParams copy the method, CSeq, session id and client port into fields, builds a reply
 * text, and passes it to send. send uses the UDP channel when no TCP server is set, and the TCP
 * server otherwise. The fields persist between calls on one instance, so a CSeq, session id or
 * client port from an earlier request stays in use until a later request replaces it.
 */
package com.lanmelio.mizudroid.sipstack;

public final class RtspHandler
{

    // commands : OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN, GET_PARAMETER

    PhoneCore engine = null;

    /**
     * UDP channel of the last datagram given to handleBytes; replies go back to its goodremotehost
     * and goodremoteport when tcpServer is null.
     */
    UdpChannel packet;
    /**
     * Call line passed to buildSdp for DESCRIBE; handleBytes replaces it with the channel's ep,
     * and SimpleTcpServer sets it to the server's context.
     */
    CallLine context;

    /**
     * Set by SimpleTcpServer before each request it dispatches; while non-null, send writes
     * replies there instead of the UDP channel.
     */
    SimpleTcpServer tcpServer;

    int counter;

    int port;

    /**
     * Lower-case method set by parseParams: "answer" for text starting with "rtsp" (a reply, not a
     * request), or empty when nothing matched.
     */
    String method;

    /**
     * Whole reply header line, e.g. "CSeq: 3"; it is not cleared between requests, so a request
     * without CSeq reuses the previous value.
     */
    String cseq;
    /**
     * The number feeds engine.clientPortNum, and the text is echoed unchanged in the SETUP reply's
     * Transport line.
     */
    int clientPortNum;
    String clientPortText;

    /**
     * Read from a request's Session header only while empty, replaced on every SETUP, and sent
     * back in later replies.
     */
    String sessionId;

    public RtspHandler(PhoneCore _engine, CallLine context)
    {
        tcpServer = null;
        packet = null;
        engine = _engine;
        counter = 0;
        method = "";
        cseq = "";
        port = 0;
        clientPortNum = 0;
        clientPortText = "";
        sessionId = "";
        this.context = context;
    }

    private boolean send(String message)
    {
        try
        {
            engine.log(5, "EVENT,rtsp send: "+message, false);

            // a request that came over UDP (handleBytes) is answered to its sender on that channel
            if (tcpServer == null && packet != null) return packet.sendText(packet.goodremotehost, packet.goodremoteport, message);
            // With neither channel set, tcpServer is null here; the exception is caught and
            // logged, and send returns false.
            return tcpServer.send(message);
        }
        catch (Throwable e)
        {
            engine.logError(4, "(RTSPServer) send", e);
        }
        return false;
    }

    private boolean parseParams(String cont)
    {
        int hp;

        try
        {
            method = "";
            // Method is cleared first, so an empty or unparsed request never reuses the previous
            // method.
            if (cont==null || cont.length()<=0) return false;

            // method

            String lcont = cont.toLowerCase();
            if (lcont.indexOf("options ")==0) method = "options";
            else if (lcont.indexOf("describe ")==0) method = "describe";
            else if (lcont.indexOf("setup ")==0) method = "setup";
            else if (lcont.indexOf("play ")==0) method = "play";
            else if (lcont.indexOf("get_parameter ")==0) method = "get_parameter";
            else if (lcont.indexOf("set_parameter ")==0) method = "set_parameter";
            else if (lcont.indexOf("teardown ")==0) method = "teardown";
            else if (lcont.indexOf("redirect ")==0) method = "redirect";
            else if (lcont.indexOf("pause ")==0) method = "pause";
            else if (lcont.indexOf("record ")==0) method = "record";
            else if (lcont.indexOf("announce ")==0) method = "announce";
            else if (lcont.indexOf("rtsp")==0) method = "answer";

            // cseq

            hp = lcont.indexOf("\ncseq:");
            // The header must follow a newline, so a found hp is always above 0; the value is cut
            // from the original text up to the next carriage return.
            if (hp>0)
            {
                cseq = "CSeq: "+engine.extract(cont, "\ncseq:", "\r", false).trim();
            }

            // sessionid

            if (sessionId.length()<=0)
            {
                // Only the first Session header seen is kept; later ones are ignored until SETUP
                // assigns a new id.
                hp = lcont.indexOf("\nsession:");
                if (hp>0)
                {
                    sessionId = engine.extract(cont, "\nsession:", "\r", false).trim();
                }
            }

            // port

            hp = lcont.indexOf("\ntransport:");
            if (hp>0)
            {
                // client_port= is searched for in the whole request once a Transport header
                // exists, not only inside that header.
                hp = lcont.indexOf("client_port=");
                if (hp>0)
                {
                    clientPortText = engine.extract(cont, "client_port=","\r",false).trim();
                    clientPortText = engine.cutAt(clientPortText, ";", true);
                    // The current clientPortNum is passed to parseIntOr as its fallback.
                    clientPortNum = engine.parseIntOr(engine.cutAt(clientPortText, "-", true), clientPortNum);
                    // Only positive ports reach the engine, so a zero result leaves
                    // engine.clientPortNum as it was.
                    if (clientPortNum > 0) engine.clientPortNum = clientPortNum;
                    engine.log(5, "EVENT,clientportnum set to "+engine.toText(clientPortNum), false);
                }
            }
            // True means parsing ran, not that a method was recognised.
            return true;
        }
        catch (Throwable e)
        {
            engine.logError(4, "(RTSPServer) ParseParams", e);
        }
        return false;
    }

    final boolean handleBytes(UdpChannel bindsocket, byte[] pkt, int pktlen)
    {
        // Empty datagrams are dropped before the channel is recorded.
        if (pktlen<=0) return false;

        if (bindsocket!=null)
        {
            this.packet = bindsocket;
            // The channel's ep, when set, becomes the call line used for later SDP building.
            if (this.packet.ep!=null) this.context = this.packet.ep;
        }
        // With no channel from this call or an earlier one there is nowhere to reply, so the
        // datagram is ignored.
        if (this.packet==null) return false;

        return handleRequest(PhoneCore.bytesToString(pkt, 0, pktlen));
    }

    final boolean handleRequest(String pkt)
    {
        String out;

        if (pkt==null || pkt.length()<=0) return false;

        try
        {
            engine.log(5, "EVENT,rtsp rec: "+pkt, false);

            // The result is ignored; on failure the fields keep whatever was parsed before the
            // error.
            parseParams(pkt);

            // Fallback used only when no CSeq has ever been seen by this handler.
            if (cseq.length()<=0) cseq="CSeq: 10";

            out="";

            if (method.equals("options"))
            {
                out += "RTSP/1.0 200 OK\r\n";
                out += "Public: DESCRIBE, OPTIONS, SETUP, PLAY, TEARDOWN\r\n";
                out += cseq+"\r\n";
                out += "Server: Example RTSP 1.0\r\n";
            }
            else if (method.equals("describe"))
            {
                // The SDP body is built only when it is empty, so the first DESCRIBE builds it and
                // later ones reuse it.
                if (engine.sdpBody.length()<=0)
                {
                    engine.buildSdp(context, 2, "");
                }

                out += "RTSP/1.0 200 OK\r\n";
                out += "Content-Type: application/sdp\r\n";
                out += "Cache-Control: no-cache\r\n";
                out += "Content-Base: "+ engine.sipApi.getVideoPlaybackAddress() +"/\r\n";
                out += cseq+"\r\n";
                out += "Server: Example RTSP 1.0\r\n";
                // The blank line after this header separates the headers from the SDP body.
                out += "Content-Length: "+ engine.toText(engine.sdpBody.length())+"\r\n";
                out += "\r\n";
                out += engine.sdpBody;
            }
            else if (method.equals("setup"))
            {
                // Every SETUP makes a fresh id, e.g. "s7h12" from id 7 and handle 12, replacing
                // any id parsed from the request.
                sessionId = "s"+engine.toText(engine.nextId())+"h"+ engine.toText(PhoneCore.nextHandle());

                // Only a TCP-only transport is refused; a request that names UDP, or names
                // neither, gets the UDP answer.
                if (pkt.indexOf("RTP/AVP/TCP")>=0 && pkt.indexOf("RTP/AVP/UDP")<0)
                {
                    out += "RTSP/1.0 461 Unsupported Transport\r\n";
                    out += cseq+"\r\n";
                    out += "Session: "+sessionId+"\r\n";
                    out += "Server: Example RTSP 1.0\r\n";
                }
                else
                {
                    out += "RTSP/1.0 200 OK\r\n";
                    // The server offers the port pair serverPortBase and serverPortBase+1, e.g.
                    // 6000-6001 for a base of 6000.
                    out += "Transport: RTP/AVP/UDP;unicast;mode=play;client_port="+clientPortText+";server_port="+ engine.toText(engine.serverPortBase)+"-"+ engine.toText(engine.serverPortBase+1)+";source=127.0.0.1\r\n";
                    out += "Cache-Control: no-cache\r\n";
                    out += cseq+"\r\n";
                    out += "Session: "+sessionId+"\r\n";
                    out += "Server: Example RTSP 1.0\r\n";
                }
            }
            else if (method.equals("play"))
            {
                // A PLAY with no earlier SETUP or Session header still gets an id, marked with an
                // 'f' prefix instead of 's'.
                if (sessionId.length()<=0) sessionId = "f"+engine.toText(engine.nextId())+"h"+ engine.toText(PhoneCore.nextHandle());
                out += "RTSP/1.0 200 OK\r\n";
                out += "RTP-Info: url="+ engine.sipApi.getVideoPlaybackAddress()+"/streamid=0;seq=0\r\n";
                out += cseq+"\r\n";
                out += "Session: "+sessionId+"\r\n";
                out += "Server: Example RTSP 1.0\r\n";
            }
            else if (method.equals("answer"))
            {
                // Text starting with "rtsp" is the peer's reply; nothing is sent back, and true is
                // returned.
                return true;
            }
            else
            {
                // Other methods, including unrecognised text, get a bare 200 OK.
                out += "RTSP/1.0 200 OK\r\n";
                out += cseq+"\r\n";
                if (sessionId.length()>0) out += "Session: "+sessionId+"\r\n";
                out += "Server: Example RTSP 1.0\r\n";
            }
            // A blank line ends the reply headers; the DESCRIBE branch wrote its own before the body.
            if (!method.equals("describe")) out += "\r\n";

            return send(out);
        }
        catch (Throwable e)
        {
            engine.logError(4, "(RTSPServer) ProcessReceived", e);
        }
        return false;
    }

}
