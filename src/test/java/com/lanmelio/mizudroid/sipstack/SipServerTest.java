package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SIP jobs against kamailio on loopback, between the stacks of alice, bob and carol, driven
 * through SipApi where its entry points are open. Registering, placing and accepting a call,
 * transfer, presence and BLF are refused by SipApi while the licence (in force) and the engine's
 * feature settings say no, so those steps give the line table the commands SipApi gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class SipServerTest extends KamailioHarness {

    final List<CallSession> stacks = new ArrayList<CallSession>();

    @After
    public void stopStacks() {
        for (CallSession s : stacks) {
            s.engine.registerInterval = 0;
            s.stop();
        }
    }

    CallSession phone(String user, String password) {
        CallSession s = SipRulesTest.stack(user);
        s.api.authName = s.api.password2 = password;
        s.start();
        stacks.add(s);
        return s;
    }

    CallSession registered(String user) throws Exception {
        final CallSession s = phone(user, user + "pw");
        s.command(5, null, 1, "", "");
        waitFor(() -> s.state == 2);
        return s;
    }

    /** What the stack told the app (the engine's event queue). */
    static String events(CallSession s) {
        return s.engine.eventQueue.toString();
    }

    static void waitFor(Callable<Boolean> ok) throws Exception {
        for (int i = 0; i < 200 && !ok.call(); i++) Thread.sleep(50);
        assertTrue(ok.call());
    }

    /** A call from alice to bob, answered. */
    static CallLine[] connect(CallSession from, CallSession to, String user) throws Exception {
        final CallLine out = from.call(0, user);
        waitFor(() -> to.hasIncomingCall(false));
        final CallLine in = to.getIncomingLeg(-1);
        assertTrue(to.command(2, null, in.lineNumber, "", ""));
        waitFor(() -> out.state == 13 && in.state == 13);
        return new CallLine[] {out, in};
    }

    @Test
    public void registerReRegisterUnregisterAndWrongPassword() throws Exception {
        final CallSession alice = phone("alice", "alicepw");
        alice.engine.registerInterval = 3;
        alice.command(5, null, 1, "", "");
        waitFor(() -> alice.state == 2 && alice.engine.registered);
        assertEquals("Registered", alice.getStatusText(0));
        waitFor(() -> alice.registerCount >= 2);       // refreshed before the 3 s expiry
        assertTrue(alice.api.unregister());
        waitFor(() -> alice.unregisterDone && !alice.engine.registered);

        // started again after a stop: its socket sends and its timer refreshes as before
        alice.stop();
        alice.start();
        final int count = alice.registerCount;
        alice.command(5, null, 1, "", "");
        waitFor(() -> alice.state == 2 && alice.engine.registered);
        waitFor(() -> alice.registerCount >= count + 2);

        final CallSession bad = phone("bob", "wrong");
        bad.command(5, null, 1, "", "");
        waitFor(() -> bad.state == 3);
        assertFalse(bad.engine.registered);
        assertTrue(bad.getStatusText(0).startsWith("Register Failed"));
    }

    @Test
    public void callAnswerHoldDtmfMuteHangup() throws Exception {
        CallSession alice = registered("alice"), bob = registered("bob");
        final CallLine[] c = connect(alice, bob, "bob");
        assertEquals("bob", c[0].address);
        assertEquals("alice", bob.findLine("alice").getDisplayName());     // what SipApi.getCallerId shows
        assertEquals(2, bob.getCallStatus());          // SipStackApi.getCallState
        assertTrue(c[0].sdp.info.endsWith(":" + c[1].rtp.localport));   // media addresses exchanged

        assertTrue(alice.api.apiHold(c[0].lineNumber, true));
        waitFor(() -> c[0].state == 12 && c[1].state == 14);
        assertTrue(alice.api.apiHold(c[0].lineNumber, false));
        waitFor(() -> c[0].state == 13 && c[1].state == 13);

        assertTrue(alice.api.sendDtmf(c[0].lineNumber, "5"));
        waitFor(() -> events(bob).contains("DTMF," + c[1].lineNumber + ",5"));
        assertTrue(alice.api.mute(c[0].lineNumber, true));
        assertEquals(1, c[0].muted);

        assertTrue(bob.api.apiHangup(c[1].lineNumber, ""));
        waitFor(() -> c[0].state == 16 && c[1].state == 16);
        assertEquals("Call Finished", alice.getStatusText(c[0].lineNumber));
    }

    @Test
    public void rejectCancelAndUnknownNumber() throws Exception {
        CallSession alice = registered("alice"), bob = registered("bob");
        final CallLine out = alice.call(0, "bob");
        waitFor(() -> bob.hasIncomingCall(false));
        assertTrue(bob.api.rejectCall(-1, "busy"));
        waitFor(() -> out.state == 17);
        assertTrue(out.getDiscReason().startsWith("486"));

        final CallLine again = alice.call(0, "bob");
        waitFor(() -> again.state == 8 && bob.hasIncomingCall(false));
        assertTrue(alice.api.apiHangup(again.lineNumber, ""));     // hang up while it rings: CANCEL
        waitFor(() -> !bob.hasIncomingCall(false));

        final CallLine none = alice.call(0, "nobody");
        waitFor(() -> none.state == 17);
        assertTrue(none.getDiscReason().startsWith("404"));
    }

    @Test
    public void blindTransferMovesTheCallToTheTarget() throws Exception {
        CallSession alice = registered("alice"), bob = registered("bob"), carol = registered("carol");
        final CallLine[] c = connect(alice, bob, "bob");
        c[0].transferTarget = "carol";     // as SipApi.transferCall leaves it
        c[0].transferring = true;
        waitFor(() -> carol.hasIncomingCall(false));
        final CallLine atCarol = carol.getIncomingLeg(-1);
        assertEquals("bob", atCarol.address);
        carol.command(2, null, -1, "", "");
        waitFor(() -> atCarol.state == 13 && c[0].state == 16);   // alice leaves once carol answers
        assertNotNull(bob.findLine("carol"));
    }

    @Test
    public void attendedTransferReplacesTheConsultationCall() throws Exception {
        CallSession alice = registered("alice"), bob = registered("bob"), carol = registered("carol");
        final CallLine[] ab = connect(alice, bob, "bob");
        alice.command(17, null, ab[0].lineNumber, "", "1");        // hold, then consult carol
        waitFor(() -> ab[0].state == 12);
        final CallLine[] ac = connect(alice, carol, "carol");
        assertTrue(alice.command(26, null, -2, "", ""));           // as SipApi.transferCall with no target
        waitFor(() -> ab[0].state == 16 && ac[0].state == 16);     // alice leaves both calls
        waitFor(() -> bob.findLine("carol") != null && bob.findLine("carol").state == 13 && carol.findLine("bob").state == 13);
    }

    @Test
    public void chatPresenceBlfOptionsAndRawSip() throws Exception {
        final CallSession alice = registered("alice"), bob = registered("bob");
        assertTrue(alice.api.setSipHeader(-1, "X-Team: blue"));   // a custom header on what alice sends
        assertTrue(alice.api.sendChat(-1, "bob", "hello bob"));
        waitFor(() -> bob.engine.requestMessage.contains("hello bob") && bob.engine.requestMessage.contains("X-Team: blue"));
        assertTrue(bob.api.sendChat(-1, "alice", "hi alice"));
        waitFor(() -> events(alice).contains("CHAT,bob,hi alice"));
        assertTrue(bob.api.sendChatComposing(-1, ""));     // composing notice to the last chat peer
        waitFor(() -> events(alice).contains("CHATCOMPOSING,bob"));

        assertTrue(alice.api.addContact("bob,Bob B,100,sip:bob@127.0.0.1,2,"));   // a stack contact
        alice.engine.presenceUserList = "bob";
        alice.command(27, null, -1, "", "");
        waitFor(() -> events(alice).contains("PRESENCE,bob,Online"));
        bob.command(30, null, -1, "Away", "");
        waitFor(() -> events(alice).contains("PRESENCE,bob,Away") && "Away".equals(alice.api.getContactPresence("bob")));
        assertTrue(alice.api.removeContact("bob"));       // the stack contact goes
        assertEquals("Unknown", alice.api.getContactPresence("bob"));
        alice.engine.blfUserList = "bob";
        alice.command(35, null, -1, "", "");
        waitFor(() -> events(alice).contains("BLF,bob,terminated"));

        assertTrue(alice.api.requestCapabilities("", ""));
        waitFor(() -> events(alice).contains("OPTIONS,200"));

        alice.engine.customSipMessage = "MESSAGE sip:bob@127.0.0.1 SIP/2.0\nVia: SIP/2.0/UDP 127.0.0.1:" + alice.getLocalPort() + ";branch=z9hG4bKraw\n"
                + "From: <sip:alice@127.0.0.1>;tag=r\nTo: <sip:bob@127.0.0.1>\nCall-ID: raw1\nCSeq: 1 MESSAGE\nMax-Forwards: 70\nX-Custom: yes\n"
                + "Content-Type: text/plain\nContent-Length: 3\n\nraw";
        waitFor(() -> alice.engine.responseMessage.contains("raw1"));   // the server challenges the raw request
    }

    @Test
    public void blacklistedCallerIsRejected() throws Exception {
        CallSession alice = registered("alice"), bob = registered("bob");
        assertTrue(bob.api.addToBlacklist("alice"));
        final CallLine out = alice.call(0, "bob");
        waitFor(() -> out.state == 17);
        assertTrue(out.getDiscReason().startsWith("403"));
        assertFalse(bob.hasIncomingCall(false));
    }

    @Test
    public void udpByDefaultAndNatKeepAlive() throws Exception {
        final CallSession alice = registered("alice");
        assertEquals(0, alice.transportType);
        assertTrue(alice.connection.localport > 0);
        assertTrue(alice.api.natKeepAlive(""));
        waitFor(() -> alice.connection.keepAliveCount == 1 && alice.connection.keepAliveActive);
        alice.engine.keepAliveIval = 300;      // then one after each 300 ms without traffic
        waitFor(() -> alice.connection.keepAliveCount >= 3);
        assertEquals(2, alice.state);
    }
}
