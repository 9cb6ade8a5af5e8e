package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the SIP jobs, without a server: digest, parsing, line table, call states, REFER. */
@RunWith(RobolectricTestRunner.class)
public class SipRulesTest {

    /**
     * A stack for the user at the server 127.0.0.1:15060, built as SipApi builds it; not started,
     * so what it sends goes nowhere. The account fields are set as SipApi's settings and credentials
     * set them, and as its call parameters derive them.
     */
    static CallSession stack(String user) {
        SipApi api = new SipApi(RuntimeEnvironment.getApplication(), null);
        api.engine = new PhoneCore(RuntimeEnvironment.getApplication(), null);
        api.server = "127.0.0.1:" + Kamailio.PORT;
        api.username = api.lineId = api.realm = api.calleeId = user;
        api.password2 = api.authName = user + "pw";
        api.domain = api.apiUrl = api.contactHost = "127.0.0.1";
        api.port = api.authAlgorithm = Kamailio.PORT;
        CallSession s = new CallSession(api);
        api.callManager = s;
        api.engine.sipStack = s;
        return s;
    }

    static void receive(CallSession s, String text) {
        byte[] b = text.replace("\n", "\r\n").getBytes();
        s.onPacket("127.0.0.1", Kamailio.PORT, b, b.length, 0);
    }

    static final String INVITE = "INVITE sip:alice@127.0.0.1 SIP/2.0\n"
            + "Via: SIP/2.0/UDP 127.0.0.1:15060;branch=z9hG4bK1\n"
            + "From: \"Bob B\" <sip:bob@127.0.0.1>;tag=b1\n"
            + "To: <sip:alice@127.0.0.1>\n"
            + "Call-ID: call-1\n"
            + "CSeq: 7 INVITE\n"
            + "Contact: <sip:bob@127.0.0.1:5070>\n"
            + "Record-Route: <sip:127.0.0.1:15060;lr>\n"
            + "Content-Type: application/sdp\n"
            + "Content-Length: 100\n\n"
            + "v=0\no=- 1 1 IN IP4 127.0.0.1\ns=-\nc=IN IP4 127.0.0.1\nt=0 0\nm=audio 4000 RTP/AVP 0 8\na=sendrecv\n";

    @Test
    public void digestResponseFollowsRfc2617() {
        // the RFC 2617 section 3.5 example (qop=auth)
        String challenge = "Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"";
        String auth = CallSession.digest(challenge, "Mufasa", "Circle Of Life", "GET", "/dir/index.html", "0a4f113b");
        assertTrue(auth.contains("response=\"6629fae49393a05397450978507c4ef1\""));
        assertTrue(auth.contains("qop=auth, nc=00000001, cnonce=\"0a4f113b\""));
        assertTrue(auth.contains("opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""));
        // without qop the response is MD5(HA1:nonce:HA2)
        String plain = CallSession.digest("Digest realm=\"r\", nonce=\"n\"", "u", "p", "REGISTER", "sip:r", "x");
        String expected = CallSession.md5(CallSession.md5("u:r:p") + ":n:" + CallSession.md5("REGISTER:sip:r"));
        assertTrue(plain.contains("response=\"" + expected + "\""));
        assertFalse(plain.contains("qop"));
    }

    @Test
    public void headersAndParametersAreRead() {
        assertEquals("abc", CallSession.param("<sip:a@b>;tag=abc;x=1", "tag"));
        assertEquals("", CallSession.param("<sip:a@b;notag=1>", "tag"));
        assertEquals("a b", CallSession.param("Digest realm=\"a b\", nonce=\"n\"", "realm"));
        assertEquals("true", CallSession.param("Digest nonce=\"n\", stale=TRUE", "stale").toLowerCase());
        String raw = "SIP/2.0 200 OK\r\nCSeq: 4 INVITE\r\ni: id\r\n\r\n";
        assertEquals("4 INVITE", CallSession.header(raw, "CSeq"));
        assertEquals("id", CallSession.header(raw, "i"));
        assertEquals("<sip:a@b>;x=1", CallSession.withoutTag("<sip:a@b>;tag=abc;x=1"));
    }

    @Test
    public void blacklistMatchesWholeUsersOrAddresses() {
        assertTrue(CallSession.blacklisted("carol, Bob ,dave", "bob", "bob@example.org"));
        assertTrue(CallSession.blacklisted("bob@example.org", "bob", "bob@example.org"));
        assertFalse(CallSession.blacklisted("bobby,bo", "bob", "bob@example.org"));
        assertFalse(CallSession.blacklisted("", "bob", "bob@example.org"));
    }

    @Test
    public void messagesBuiltByTheStackParseBack() {
        CallSession s = stack("alice");
        String req = s.request("MESSAGE", "sip:bob@127.0.0.1", s.localUri() + ";tag=t1", "<sip:bob@127.0.0.1>", "c1", 3, "X-Test: 1\r\n", "text/plain", "héllo");
        SipMessage m = new SipMessage(s);
        assertTrue(m.parse(req, "127.0.0.1"));
        assertEquals(20, m.methodCode);
        assertEquals("c1", m.callId);
        assertEquals(3, CallSession.cseq(m));
        assertEquals("MESSAGE", CallSession.cseqMethod(m));
        assertEquals("héllo", m.body);
        assertEquals("t1", CallSession.param(m.fromHeader, "tag"));
        assertTrue(req.contains("Content-Length: 6\r\n"));     // bytes, not characters

        SipMessage ok = new SipMessage(s);
        ok.parse("SIP/2.0 401 Unauthorized\r\nCSeq: 1 REGISTER\r\nCall-ID: r\r\nWWW-Authenticate: Digest realm=\"x\", nonce=\"y\"\r\n\r\n", "127.0.0.1");
        assertEquals(401, ok.methodCode);
        assertEquals("y", CallSession.param(ok.authChallenge, "nonce"));

        SipMessage inv = new SipMessage(s);
        inv.parse(INVITE.replace("\n", "\r\n").replace("a=sendrecv", "a=sendonly"), "127.0.0.1");
        assertEquals(1, inv.methodCode);
        assertEquals(4000, inv.audioPort);
        assertTrue(inv.sendOnly);
        assertEquals("Route: <sip:127.0.0.1:15060;lr>\r\n", CallSession.routeSet(inv, false));
    }

    @Test
    public void linesAreChosenFreeFirst() {
        CallSession s = stack("alice");
        CallLine one = s.freeLine(0);
        assertEquals(1, one.lineNumber);
        one.state = 13;
        assertEquals(2, s.freeLine(1).lineNumber);     // line 1 busy: the next free one
        assertEquals(3, s.freeLine(3).lineNumber);     // a free asked line is used
        one.state = 16;
        assertEquals(1, s.freeLine(1).lineNumber);     // an ended call frees its line
        assertEquals(0, s.getCallCount());
    }

    @Test
    public void incomingCallStatesFollowTheMessages() {
        CallSession s = stack("alice");
        receive(s, INVITE);
        CallLine c = s.getIncomingLeg(-1);
        assertNotNull(c);
        assertEquals(9, c.state);
        assertEquals("bob", c.address);
        assertEquals("Bob B", c.getDisplayName());
        assertTrue(s.hasIncomingCall(false));

        assertTrue(s.command(2, null, -1, "", ""));    // accept
        assertEquals(10, c.state);
        receive(s, "ACK sip:alice@127.0.0.1 SIP/2.0\nVia: SIP/2.0/UDP 127.0.0.1:15060;branch=z9hG4bK2\nFrom: <sip:bob@127.0.0.1>;tag=b1\nTo: <sip:alice@127.0.0.1>;tag=" + c.localTag + "\nCall-ID: call-1\nCSeq: 7 ACK\nContent-Length: 0\n\n");
        assertEquals(13, c.state);
        assertEquals(1, s.getConnectedCount());

        receive(s, INVITE.replace("To: <sip:alice@127.0.0.1>", "To: <sip:alice@127.0.0.1>;tag=" + c.localTag).replace("CSeq: 7", "CSeq: 8").replace("a=sendrecv", "a=sendonly"));
        assertEquals(14, c.state);                     // held by the peer
        receive(s, INVITE.replace("To: <sip:alice@127.0.0.1>", "To: <sip:alice@127.0.0.1>;tag=" + c.localTag).replace("CSeq: 7", "CSeq: 9"));
        assertEquals(13, c.state);

        receive(s, "BYE sip:alice@127.0.0.1 SIP/2.0\nVia: SIP/2.0/UDP 127.0.0.1:15060;branch=z9hG4bK3\nFrom: <sip:bob@127.0.0.1>;tag=b1\nTo: <sip:alice@127.0.0.1>;tag=" + c.localTag + "\nCall-ID: call-1\nCSeq: 10 BYE\nContent-Length: 0\n\n");
        assertEquals(16, c.state);
        assertFalse(s.hasActiveCall());
        assertEquals("Call Finished", s.getStatusText(1));
    }

    @Test
    public void answerThatCrossesTheCancelIsEndedInItsDialog() {
        CallSession s = stack("alice");
        CallLine c = s.call(0, "bob");
        String peer = "Via: " + CallSession.header(c.inviteText, "Via") + "\nFrom: " + CallSession.header(c.inviteText, "From")
                + "\nTo: " + CallSession.header(c.inviteText, "To") + ";tag=b9\nCall-ID: " + c.callId + "\nCSeq: " + CallSession.header(c.inviteText, "CSeq") + "\n";
        receive(s, "SIP/2.0 180 Ringing\n" + peer + "Content-Length: 0\n\n");
        assertEquals(8, c.state);
        assertTrue(s.hangup(c, ""));                   // CANCEL
        assertEquals(15, c.state);
        receive(s, "SIP/2.0 200 OK\n" + peer + "Content-Type: application/sdp\nContent-Length: 100" + INVITE.substring(INVITE.indexOf("\n\n")));
        assertEquals(16, c.state);
        assertTrue(c.lastRequest.text.startsWith("BYE "));
        assertEquals("b9", CallSession.param(CallSession.header(c.lastRequest.text, "To"), "tag"));
    }

    @Test
    public void cancelEndsARingingCallAndBlacklistedCallersGetNoLine() {
        CallSession s = stack("alice");
        receive(s, INVITE);
        CallLine c = s.getIncomingLeg(-1);
        receive(s, "CANCEL sip:alice@127.0.0.1 SIP/2.0\nVia: SIP/2.0/UDP 127.0.0.1:15060;branch=z9hG4bK1\nFrom: <sip:bob@127.0.0.1>;tag=b1\nTo: <sip:alice@127.0.0.1>\nCall-ID: call-1\nCSeq: 7 CANCEL\nContent-Length: 0\n\n");
        assertEquals(16, c.state);

        s.engine.blacklist = "carol,bob";
        receive(s, INVITE.replace("call-1", "call-2"));
        assertNull(s.findLineByCallId("call-2", false));
        assertFalse(s.hasIncomingCall(false));
    }

    @Test
    public void referStartsTheCallToTheTargetAndItsNotifyEndsTheReferrer() {
        CallSession s = stack("alice");
        receive(s, INVITE);
        CallLine c = s.getIncomingLeg(-1);
        s.command(2, null, -1, "", "");
        c.state = 13;
        receive(s, "REFER sip:alice@127.0.0.1 SIP/2.0\nVia: SIP/2.0/UDP 127.0.0.1:15060;branch=z9hG4bK4\nFrom: <sip:bob@127.0.0.1>;tag=b1\nTo: <sip:alice@127.0.0.1>;tag=" + c.localTag + "\nCall-ID: call-1\nCSeq: 8 REFER\nRefer-To: <sip:carol@127.0.0.1>\nContent-Length: 0\n\n");
        CallLine n = s.findLine("carol");
        assertNotNull(n);
        assertEquals(7, n.state);                      // calling the target
        assertSame(c, n.referredBy);
        assertEquals(2, n.lineNumber);

        // our own blind transfer: the peer's NOTIFY with a 200 sipfrag ends the call
        c.transferring = true;
        receive(s, "NOTIFY sip:alice@127.0.0.1 SIP/2.0\nVia: SIP/2.0/UDP 127.0.0.1:15060;branch=z9hG4bK5\nFrom: <sip:bob@127.0.0.1>;tag=b1\nTo: <sip:alice@127.0.0.1>;tag=" + c.localTag + "\nCall-ID: call-1\nCSeq: 9 NOTIFY\nEvent: refer\nContent-Type: message/sipfrag\nContent-Length: 16\n\nSIP/2.0 200 OK\n");
        assertEquals(16, c.state);
    }
}
