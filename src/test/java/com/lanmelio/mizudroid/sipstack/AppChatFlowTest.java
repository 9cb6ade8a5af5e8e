package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obmemex.obmemex.Call;
import com.obmemex.obmemex.Chat;
import com.obmemex.obmemex.ChatInboxList;
import com.obmemex.obmemex.CommonGui;
import com.obmemex.obmemex.PhoneFragment;
import com.obmemex.obmemex.PhoneService;
import com.obmemex.obmemex.R;
import com.obmemex.obmemex.ShadowSdkSandboxActivityAuthority;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Chat (J10/J11, S5) from the app's start against kamailio on loopback: the launcher, the login,
 * the dial pad's chat button, the stack's MESSAGE to bob (a second stack), bob's answer through
 * PhoneService's poll into the open chat and, with the chat closed, the inbox; and a call from the
 * dial pad whose microphone tone bob's player plays (S7). The licence stays
 * in force in the code: the test itself opens the engine's gates once the stack has started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class AppChatFlowTest extends AppHarness {

    final FarEndSpeaker speaker = new FarEndSpeaker();
    Call call;
    CallSession carol;

    @After
    public void stop() {
        PhoneCore.conferenceLicense = 0;
        CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "");      // else the conference chosen last leads later call screens' buttons
        if (carol != null) carol.stop();
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
    }

    static String rows(ListActivity screen) {
        ListView list = screen.getListView();
        StringBuilder rows = new StringBuilder();
        if (list.getAdapter() == null) return "";     // the list's task has not filled it yet
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.append(list.getAdapter().getItem(i)).append('\n');
        return rows.toString();
    }

    // J10/J11 through the running app: dial pad chat button, send, far-end answer in the open chat, then counted in the inbox
    @Test
    public void chatFromTheDialPadReachesBobAndBobsAnswersReachTheChatAndTheInbox() throws Exception {
        startAppAndLogIn();
        assertTrue("the first start's defaults, all made before any engine", CommonGui.settings.containsKey("video_height"));
        ((EditText) PhoneFragment.instance.getView().findViewById(R.id.phonenumber)).setText("bob");
        PhoneFragment.instance.getView().findViewById(R.id.btnchat).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Chat.class.getName(), open.getComponent().getClassName());
        ActivityController<Chat> chat = Robolectric.buildActivity(Chat.class, open).setup();
        await("the chat with bob", () -> chat.get().toNumberInput.getText().toString().equals("bob"));
        chat.get().messageInput.setText("hello bob");
        chat.get().sendButton.performClick();
        await("bob got the MESSAGE", () -> bob.engine.requestMessage.contains("MESSAGE sip:bob@") && bob.engine.requestMessage.contains("hello bob"));

        assertTrue(bob.api.sendChat(-1, "alice", "hi alice"));
        await("the answer in the open chat", () -> rows(chat.get()).contains("hi alice"));

        chat.pause();
        assertTrue(bob.api.sendChat(-1, "alice", "still there?"));
        await("counted as new", () -> Integer.valueOf(1).equals(PhoneService.presenceIndex.get("bob")));
        ListActivity inbox = Robolectric.buildActivity(ChatInboxList.class).setup().get();
        await("the inbox row", () -> rows(inbox).contains("(1 New message)"));
        assertTrue(rows(inbox).contains("name=bob"));
    }

    // S7 through the running app: a call from the dial pad, answered by bob, carries the tone of alice's microphone to bob's player
    @Test
    public void callFromTheDialPadCarriesTheMicrophoneToBob() throws Exception {
        ShadowAudioTrack.addAudioDataListener(speaker);
        startAppAndLogIn();
        MediaCallTest.toneIntoMicrophone(service.sipStack.core.engine, null);      // alice's microphone (bob's is silent: no echo of it)
        speaker.listen(dialBobAndAnswer());
        await("bob hears alice", () -> speaker.heard.size() >= 12000);
        speaker.assertToneHeard("bob hears alice");
    }

    /** Alice calls bob from the dial pad (call: her call screen) and bob answers: bob's line. */
    CallLine dialBobAndAnswer() throws Exception {
        ((EditText) PhoneFragment.instance.getView().findViewById(R.id.phonenumber)).setText("bob");
        PhoneFragment.instance.getView().findViewById(R.id.btncall).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Call.class.getName(), open.getComponent().getClassName());
        call = Robolectric.buildActivity(Call.class, open).setup().get();
        await("bob rings", () -> bob.hasIncomingCall(false));
        CallLine in = bob.getIncomingLeg(-1);
        assertTrue(bob.command(2, null, in.lineNumber, "", ""));
        return in;
    }

    // S7: the codec settings make the call's offer (GSM alone here, not G.711), and the call carries the tone in it
    @Test
    public void callInTheCodecOfTheSettingsCarriesTheMicrophoneToBob() throws Exception {
        ShadowAudioTrack.addAudioDataListener(speaker);
        startAppAndLogIn("use_gsm", "3", "use_pcmu", "0", "use_pcma", "0");
        MediaCallTest.toneIntoMicrophone(service.sipStack.core.engine, null);
        bob.engine.codecGsm = 2;
        CallLine in = dialBobAndAnswer();
        assertTrue(in.sdp.content, in.sdp.content.contains(" RTP/AVP 3 101\r\na=rtpmap:3 GSM/8000\r\n"));
        speaker.listen(in);
        await("bob hears alice", () -> speaker.heard.size() >= 12000);
        speaker.assertToneHeard("bob hears alice in GSM");
        assertEquals(3, service.sipStack.core.engine.callSession.findActiveLine().R.payloadType);
    }

    // J7: an SRTP call (the mediaencryption setting) shows the call screen's full lock until it ends
    @Test
    public void srtpCallShowsTheLock() throws Exception {
        startAppAndLogIn("mediaencryption", "2");
        bob.engine.mediaEncryption = 1;
        CallLine in = dialBobAndAnswer();
        await("the lock", () -> call.findViewById(R.id.encrypt_icon_call).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, call.findViewById(R.id.encrypt_icon_call_probably).getVisibility());
        assertTrue(bob.api.apiHangup(in.lineNumber, ""));
        await("no lock after the call", () -> PhoneService.encryptionLevel == 0);
    }

    // J8: alice in a call with bob adds carol by the call screen's conference; the legs are joined, so bob hears carol
    @Test
    public void conferenceFromTheCallScreenLetsBobHearCarol() throws Exception {
        startAppAndLogIn("hasconference", "true");
        PhoneCore.conferenceLicense = 1;      // the test's pass of the conference licence
        carol = SipRulesTest.stack("carol");
        carol.start();
        carol.command(5, null, 1, "", "");
        await(() -> carol.state == 2);
        MediaCallTest.toneIntoMicrophone(carol.engine, null);
        ShadowAudioTrack.addAudioDataListener(speaker);
        CallLine in = dialBobAndAnswer();
        shadowOf(call).clickMenuItem(0);      // the call menu's conference
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.number_conference)).setText("carol");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("carol rings", () -> carol.hasIncomingCall(false));
        assertTrue(carol.command(2, null, carol.getIncomingLeg(-1).lineNumber, "", ""));
        speaker.listen(in);
        await("bob hears carol", () -> speaker.heard.size() >= 32000);
        speaker.assertToneHeard("bob hears carol");
    }

    // S7: with the AEC setting on (Software), the far end's sound that alice's microphone hears back from her speaker is taken out of what she sends
    @Test
    public void echoOfTheFarEndIsTakenOutOfTheMicrophoneWithAecOn() throws Exception {
        startAppAndLogIn("aec_orig", "1", "denoise_orig", "0");
        FarEndSpeaker alice = new FarEndSpeaker();
        MediaCallTest.toneIntoMicrophone(bob.engine, alice.heard);      // bob's microphone: the tone; alice's: her speaker
        ShadowAudioTrack.addAudioDataListener(speaker);
        ShadowAudioTrack.addAudioDataListener(alice);
        try {
            speaker.listen(dialBobAndAnswer());
            alice.listen(service.sipStack.core.callManager.findActiveLine());
            await("bob hears alice", () -> speaker.heard.size() >= 48000);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(alice);
        }
        byte[] heard = speaker.heard.toByteArray();
        double echo = Signals.energy(java.util.Arrays.copyOfRange(heard, heard.length - 8000, heard.length));
        assertTrue("echo back to bob " + echo, echo < Signals.energy(Signals.tone(8000, 4000, 400, 8000)) / 100);
    }
}
