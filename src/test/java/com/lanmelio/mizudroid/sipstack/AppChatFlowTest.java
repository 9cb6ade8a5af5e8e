package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obmemex.obmemex.Call;
import com.obmemex.obmemex.CallLogFragment;
import com.obmemex.obmemex.Chat;
import com.obmemex.obmemex.ChatInboxList;
import com.obmemex.obmemex.CommonGui;
import com.obmemex.obmemex.ContactDetails;
import com.obmemex.obmemex.ContactsHarness;
import com.obmemex.obmemex.MyFirebaseMessagingService;
import com.obmemex.obmemex.PhoneFragment;
import com.obmemex.obmemex.PhoneService;
import com.obmemex.obmemex.R;
import com.obmemex.obmemex.ShadowSdkSandboxActivityAuthority;
import com.obmemex.obmemex.TabAct;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Chat from the app's start against kamailio on loopback: the launcher, the login,
 * the dial pad's chat button, the stack's MESSAGE to bob (a second stack), bob's answer through
 * PhoneService's poll into the open chat and, with the chat closed, the inbox; and a call from the
 * dial pad whose microphone tone bob's player plays, and a recorded one. The licence stays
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

    // through the running app: dial pad chat button, send, far-end answer in the open chat, then counted in the inbox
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
        await("the inbox row", () -> rows(inbox).contains("(1 new)"));
        assertTrue(rows(inbox).contains("name=bob"));
    }

    /** The dial pad's call to bob, on the call screen it opens, answered by bob: bob's leg. */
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

    // through the running app: a call from the dial pad, answered by bob, carries the tone of alice's microphone to bob's player
    @Test
    public void callFromTheDialPadCarriesTheMicrophoneToBob() throws Exception {
        ShadowAudioTrack.addAudioDataListener(speaker);
        startAppAndLogIn();
        MediaCallTest.toneIntoMicrophone(service.sipStack.core.engine, null);      // alice's microphone (bob's is silent: no echo of it)
        speaker.listen(dialBobAndAnswer());
        await("bob hears alice", () -> speaker.heard.size() >= 12000);
        speaker.assertToneHeard("bob hears alice");
    }

    // the codec settings make the call's offer (GSM alone here, not G.711), and the call carries the tone in it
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
        assertEquals(3, service.sipStack.core.engine.callSession.findActiveLine().recorder.payloadType);
    }

    // an SRTP call (the mediaencryption setting) shows the call screen's full lock until it ends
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

    // alice in a call with bob adds carol by the call screen's conference; the legs are joined, so bob hears carol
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

    // with the AEC setting on (Software), the far end's sound that alice's microphone hears back from her speaker is taken out of what she sends
    @Test
    public void echoOfTheFarEndIsTakenOutOfTheMicrophoneWithAecOn() throws Exception {
        startAppAndLogIn("aec_orig", "1", "denoise_orig", "0");
        FarEndSpeaker alice = new FarEndSpeaker();
        MediaCallTest.toneIntoMicrophone(bob.engine, alice.heard);      // bob's microphone: the tone; alice's: her speaker
        ShadowAudioTrack.addAudioDataListener(speaker);
        ShadowAudioTrack.addAudioDataListener(alice);
        CallLine in = dialBobAndAnswer(), line = service.sipStack.core.callManager.findActiveLine();
        try {
            speaker.listen(in);
            alice.listen(line);
            await("bob hears alice", () -> speaker.heard.size() >= 48000);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(alice);
        }
        byte[] heard = speaker.heard.toByteArray();
        double echo = Signals.energy(java.util.Arrays.copyOfRange(heard, heard.length - 8000, heard.length));
        assertTrue("echo back to bob " + echo, echo < Signals.energy(Signals.tone(8000, 4000, 400, 8000)) / 100);
        AEC canceller = line.echoCanceller;      // it stops with the call (else it goes on with the next call's canceller state)
        assertTrue(bob.api.apiHangup(in.lineNumber, ""));
        await("the canceller stops", () -> !canceller.isAlive());
    }

    // through the running app: with androidvoicerecording the call screen
    // records the call (a local file); the API, with the gates the test opened, names the file and
    // raises the record to an upload to a loopback HTTP server. After the hang-up the WAV in the
    // recording folder carries bob's tone, the call's log row names it (its icon shows), the server
    // got it, and delRecFiles removes it.
    @Test
    public void recordedCallLeavesAWavOfTheFarEndInTheLogAndOnTheServerTillDeleted() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        StringBuffer posted = new StringBuffer();
        http.createContext("/", ex -> {
            posted.append(ex.getRequestURI().getPath()).append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        http.start();
        startAppAndLogIn("androidvoicerecording", "true");
        MediaCallTest.toneIntoMicrophone(bob.engine, null);      // bob speaks, alice is silent
        SipApi api = service.sipStack.core;
        assertTrue(api.voiceRecord(2, -1, "http://127.0.0.1:" + http.getAddress().getPort() + "/rec/call.wav"));
        dialBobAndAnswer();
        await("speaking", () -> PhoneService.isSpeaking);
        assertEquals(1, api.engine.voiceRecordMode);      // the call screen's own start: a local file
        assertTrue(api.voiceRecord(2, -1, ""));
        File wav = new File(api.engine.getRecordingDir(), "call.wav");
        await("3 s recorded", () -> wav.length() > 44 + 48000);
        call.findViewById(R.id.hangup).performClick();
        await("the log row names the record", () -> "call.wav".equals(PhoneService.callLog.get(0).get(5)));

        byte[] data = Files.readAllBytes(wav.toPath());
        assertEquals("RIFF", new String(data, 0, 4, StandardCharsets.ISO_8859_1));
        assertEquals(data.length - 44, ByteBuffer.wrap(data, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        int mid = data.length / 4 * 2;
        byte[] middle = Arrays.copyOfRange(data, mid - 4000, mid + 4000);
        double snr = Signals.snr(Signals.tone(8000, 4000, 400, 8000), middle, 20);
        assertTrue("snr " + snr, snr > 20);
        ((TabHost) TabAct.instance.findViewById(android.R.id.tabhost)).setCurrentTabByTag("callog");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.btn_callrec, ((Map<?, ?>) CallLogFragment.currentFragment.getListView().getAdapter().getItem(0)).get("recording"));

        await("the upload", () -> posted.indexOf("filename=\"call.wav\"") > 0);
        assertTrue(posted.toString().startsWith("/rec--"));      // posted to the URL's folder, the name in the form
        assertTrue(posted.indexOf(new String(data, StandardCharsets.ISO_8859_1)) > 0);
        http.stop(0);
        assertTrue(api.delRecFiles());
        assertFalse(wav.exists());
    }

    // through the running app: bob's presence text shows as the icon of his contact details, and with BLF on the state of bob's call
    @Test
    public void bobsPresenceAndTheStateOfHisCallShowInHisContactDetails() throws Exception {
        CallSession carol = SipRulesTest.stack("carol");
        try {
            startAppAndLogIn("enablepresence", "2", "enableblf", "2");
            ContactsHarness contacts = new ContactsHarness();
            contacts.cr = app.getContentResolver();
            contacts.tabAct = TabAct.instance;
            contacts.addContact("Bob", new String[][] { { "bob", "2" } });
            ContactDetails details = contacts.openDetails("Bob: bob");
            ImageView icon = (ImageView) details.findViewById(R.id.presence_call_1);
            await("bob online", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.presence_green);
            bob.command(30, null, -1, "Away", "");      // bob's presence text
            await("bob away", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.presence_yellow);

            RoboMenu menu = new RoboMenu(details);
            details.onPrepareOptionsMenu(menu);
            details.onMenuItemSelected(0, menu.findItem(8));      // the menu offers BLF (enableblf): on
            TextView hint = (TextView) details.findViewById(R.id.hint_blf);
            await("bob idle", () -> hint.getText().toString().equals("Terminated"));
            carol.start();
            carol.command(5, null, 1, "", "");
            await(() -> carol.state == 2);
            bob.call(0, "carol");
            await("bob's call", () -> hint.getText().toString().equals("Early"));
        } finally {
            carol.engine.registerInterval = 0;
            carol.stop();
            PhoneCore.enablePresence = PhoneCore.blfMode = 0;      // the settings' engine statics
            PhoneService.translationMap.clear();
        }
    }

    // through the running app: with loglevel 5 the stack's lines of a call are in the log file that LogViewer reads
    @Test
    public void theStacksLinesOfACallAreInTheLogFile() throws Exception {
        startAppAndLogIn("loglevel", "5");
        ((EditText) PhoneFragment.instance.getView().findViewById(R.id.phonenumber)).setText("bob");
        PhoneFragment.instance.getView().findViewById(R.id.btncall).performClick();
        Robolectric.buildActivity(Call.class, shadowOf(app).getNextStartedActivity()).setup();
        await("bob rings", () -> bob.hasIncomingCall(false));
        await("the call in the log file", () -> CommonGui.getInstance().readLogTextFile("mizudroidlog.dat").contains("EVENT,apicall API_Call_Now -1,bob"));
    }

    // a token that the push host hands to onNewToken reaches the running stack's push registration
    @Test
    public void aNewPushTokenReachesTheStack() throws Exception {
        startAppAndLogIn();
        try {
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-1");
            assertEquals("token-1", PhoneCore.fcmClientId);
        } finally {
            PhoneCore.fcmClientId = PhoneCore.fcmToken = "";
        }
    }
}
