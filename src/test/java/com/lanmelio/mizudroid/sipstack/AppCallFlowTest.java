package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obmemex.obmemex.Call;
import com.obmemex.obmemex.CommonGui;
import com.obmemex.obmemex.NativeCall;
import com.obmemex.obmemex.PhoneFragment;
import com.obmemex.obmemex.PhoneService;
import com.obmemex.obmemex.R;
import com.obmemex.obmemex.Settings;
import com.obmemex.obmemex.SettingsTest;
import com.obmemex.obmemex.ShadowSdkSandboxActivityAuthority;
import com.obmemex.obmemex.TabAct;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The call jobs as the running app joins them, against kamailio on loopback: the launcher's login
 * as alice, registration shown on the tabs, a call to bob from the dial pad and one from bob, with
 * the call screen fed by PhoneService's poll of the stack. The licence stays in force in the app;
 * the test alone opens its gates on the started engine (see open()).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class AppCallFlowTest extends AppHarness {

    @Before
    public void loginAndRegister() throws Exception {
        startAppAndLogIn("webrtcserveraddress", "http://127.0.0.1:9/webphone/",      // the provider's web phone (video)
                "filters", "00,0177;+,+49177",      // two number-rewrite rules as Filters saves them
                "allowcallredirect", "1");
    }

    @After
    public void stop() {
        Call.videoActive = false;
        PhoneCore.videoEnabled = false;
        PhoneCore.webRtcServerAddress = "";
        PhoneCore.allowCallRedirect = 0;
    }

    static String text(Call call, int id) {
        return ((TextView) call.findViewById(id)).getText().toString();
    }

    @Test
    public void dialPadCallToBobRingsIsAnsweredAndHungUp() throws Exception {
        PhoneFragment.instance.getView().<EditText>findViewById(R.id.phonenumber).setText("bob");
        PhoneFragment.instance.getView().findViewById(R.id.btncall).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        final Call call = Robolectric.buildActivity(Call.class, intent).setup().get();
        await(() -> text(call, R.id.otherparty_number).equals("bob"));

        await(() -> bob.hasIncomingCall(false));
        await(() -> text(call, R.id.status).equals("Ringing"));
        final CallLine in = bob.getIncomingLeg(-1);
        assertTrue(bob.command(2, null, in.lineNumber, "", ""));
        await(() -> text(call, R.id.status).equals("Speaking"));

        call.findViewById(R.id.hangup).performClick();
        await(() -> in.state == 16);
        await(call::isFinishing);
        assertEquals("bob", PhoneService.callLog.get(0).get(1));
        assertEquals("0", PhoneService.callLog.get(0).get(3));
    }

    @Test
    public void bobCallsAliceWhoAcceptsAndHangsUp() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(3000, 0));      // the phone's ringtone
        ((AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);      // the ringstream setting's default stream is not muted
        final CallLine out = bob.call(0, "alice");
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Call.class.getName(), intent.getComponent().getClassName());
        assertEquals("incomming", intent.getStringExtra("type"));
        assertEquals("bob", intent.getStringExtra("number"));
        final Call call = Robolectric.buildActivity(Call.class, intent).setup().get();
        await(() -> text(call, R.id.otherparty_number).equals("bob"));
        assertEquals(View.VISIBLE, call.findViewById(R.id.incoming_layout).getVisibility());
        await("the ring, with the default playring", () -> service.sipStack.core.mediaPlayer != null && service.sipStack.core.mediaPlayer.isPlaying());

        call.findViewById(R.id.accept).performClick();
        await(() -> out.state == 13);
        await(() -> text(call, R.id.status).equals("Speaking"));

        call.findViewById(R.id.hangup).performClick();
        await(() -> out.state == 16);
        await(() -> PhoneService.callLog.size() > 0 && "1".equals(PhoneService.callLog.get(0).get(3)));      // answered, as the stack reported its end
        assertEquals("bob", PhoneService.callLog.get(0).get(1));
        assertTrue(call.isFinishing());
    }

    /** The dialled number leaves in the INVITE as the rule whose prefix it starts with rewrites it (0177 to +49177; 00 does not match). */
    @Test
    public void dialledNumberIsRewrittenByTheMatchingRule() throws Exception {
        PhoneFragment.instance.getView().<EditText>findViewById(R.id.phonenumber).setText("017755501");
        PhoneFragment.instance.getView().findViewById(R.id.btncall).performClick();
        Robolectric.buildActivity(Call.class, shadowOf(app).getNextStartedActivity()).setup();
        await(() -> service.sipStack.core.callManager.lines.stream().anyMatch(l -> l.inviteText.startsWith("INVITE sip:+4917755501@")));
    }

    /** With the dialler integration on (ask) and alice registered, the phone's outgoing call offers the app (NativeCall), which calls bob. */
    @Test
    public void nativeDiallerOffersTheAppWhichCallsBob() throws Exception {
        CommonGui.getInstance().saveParameter("dialerintegration", "1");
        PhoneCore.currentInstance = service.sipStack.core.engine;      // the app's one engine (bob's stack took the name)
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "bob"), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals(NativeCall.class.getName(), offer.getComponent().getClassName());
        Robolectric.buildActivity(NativeCall.class, offer).setup().get().findViewById(R.id.layout_call_android).performClick();
        Robolectric.buildActivity(Call.class, shadowOf(app).getNextStartedActivity()).setup();
        await(() -> bob.hasIncomingCall(false));
    }

    /** bob's call, forwarded by alice from the call screen's menu: bob follows the 302 (allowcallredirect) and carol rings with it. */
    @Test
    public void forwardedCallRingsCarol() throws Exception {
        final CallSession carol = SipRulesTest.stack("carol");
        try {
            carol.start();
            carol.command(5, null, 1, "", "");
            await(() -> carol.state == 2);
            final CallLine out = bob.call(0, "alice");
            await(() -> shadowOf(app).peekNextStartedActivity() != null);
            Call call = Robolectric.buildActivity(Call.class, shadowOf(app).getNextStartedActivity()).setup().get();
            assertTrue(shadowOf(call).clickMenuItem(12));      // forward
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.<EditText>findViewById(R.id.number_forwardcall).setText("carol");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> carol.hasIncomingCall(false));
            assertEquals(out.callId, carol.getIncomingLeg(-1).callId);
        } finally {
            carol.engine.registerInterval = 0;
            carol.stop();
        }
    }

    /** A call from the dial pad to bob, answered; the menu's add video (item 7) turns the call layout to video; the video's hang-up button ends the call. */
    @Test
    public void dialPadCallAddsVideoFromTheMenuAndHangsUp() throws Exception {
        PhoneFragment.instance.getView().<EditText>findViewById(R.id.phonenumber).setText("bob");
        PhoneFragment.instance.getView().findViewById(R.id.btncall).performClick();
        final Call call = Robolectric.buildActivity(Call.class, shadowOf(app).getNextStartedActivity()).setup().get();
        await(() -> bob.hasIncomingCall(false));
        final CallLine in = bob.getIncomingLeg(-1);
        assertTrue(bob.command(2, null, in.lineNumber, "", ""));
        await(() -> text(call, R.id.status).equals("Speaking"));

        assertTrue(shadowOf(call).clickMenuItem(7));
        assertTrue(Call.videoActive);
        assertEquals(View.VISIBLE, call.findViewById(R.id.video_layout).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.contact_details).getVisibility());
        assertTrue(call.findViewById(R.id.camera_preview) instanceof com.obmemex.obmemex.VideoPreview);      // it shows once the recorder's local socket pair exists: Robolectric makes none

        call.findViewById(R.id.video_layout).performClick();      // a tap on the video shows its hang-up button
        assertEquals(View.VISIBLE, call.findViewById(R.id.hangup_video).getVisibility());
        call.findViewById(R.id.hangup_video).performClick();
        await(() -> in.state == 16);
        await(call::isFinishing);
    }

    /** Each call the stack places is counted in the allcallcount setting; after the tenth from the dial pad the app's next start asks for a rating. */
    @Test
    public void tenthDialPadCallBringsTheRatePromptAtTheNextStart() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));      // the dial pad takes taps 1 s apart
            PhoneFragment.instance.getView().<EditText>findViewById(R.id.phonenumber).setText("bob");
            PhoneFragment.instance.getView().findViewById(R.id.btncall).performClick();
            final Call call = Robolectric.buildActivity(Call.class, shadowOf(app).getNextStartedActivity()).setup().get();
            await(() -> bob.hasIncomingCall(false));
            call.findViewById(R.id.hangup).performClick();
            await(() -> call.isFinishing() && !bob.hasIncomingCall(false));
        }
        com.obmemex.obmemex.ScreensTest.freshCommonGui();      // the next start reads the saved settings
        Robolectric.buildActivity(com.obmemex.obmemex.Settings.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        await("the rating prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.adialog_rate_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    /** Video from a call-log entry: WebrtcBrowser opens the web phone's page that getVideoCallUrl builds; the page's events reach the service through the stack; its hang-up ends the call there and closes the browser. */
    @Test
    public void callLogVideoOpensTheWebPhonePageUntilItsHangup() throws Exception {
        PhoneCore.videoEnabled = true;      // the video entries show once the stack has placed a (licensed) video call
        PhoneService.addCallLog("bob", "bob", "0");
        ((android.widget.TabHost) TabAct.instance.findViewById(android.R.id.tabhost)).setCurrentTabByTag("callog");
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView list = com.obmemex.obmemex.CallLogFragment.currentFragment.getListView();
        list.performItemClick(list, 0, 0);
        Activity details = Robolectric.buildActivity(com.obmemex.obmemex.CallLogDetails.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(shadowOf(details).clickMenuItem(4));      // its video menu item
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("http://127.0.0.1:9/webphone/?callto=bob", intent.getStringExtra("url"));
        final Activity browser = Robolectric.buildActivity(com.obmemex.obmemex.WebrtcBrowser.class, intent).setup().get();
        android.webkit.WebView web = browser.findViewById(R.id.webrtc_browser_webview);
        assertEquals("http://127.0.0.1:9/webphone/?callto=bob", shadowOf(web).getLastLoadedUrl());

        // the page's JavaScript (Robolectric runs none) places the call over WebRTC and reports to the bridge
        PhoneCore.currentInstance = service.sipStack.core.engine;      // the app's one engine (bob's stack took the name)
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidWebphoneJsInterface");
        java.lang.reflect.Method events = bridge.getClass().getMethod("jstoandroidEvents", String.class);
        events.setAccessible(true);
        events.invoke(bridge, "STATUS,1,Speaking,bob");
        await(() -> PhoneService.isSpeaking);
        events.invoke(bridge, "[HANGUP]_bob");
        await(() -> !PhoneService.isSpeaking);      // the service counts the call ended
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(browser.isFinishing());
    }

    /** A setting changed in the menu and saved restarts the running stack, which then runs with it and registers again. */
    @Test
    public void displayNameSavedInTheSettingsMenuReachesTheRestartedStack() throws Exception {
        SipApi before = service.sipStack.core;
        Settings settings = Robolectric.buildActivity(Settings.class, new Intent(app, Settings.class).putExtra("startedfrom", "frommenu")).setup().get();
        SettingsTest.click(settings, settings.getString(R.string.sett_display_name_entersettings));
        SettingsTest.click(settings, "Display name");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SettingsTest.findEdit(dialog.getWindow().getDecorView()).setText("Alice Smith");
        SettingsTest.press(dialog, DialogInterface.BUTTON_POSITIVE);
        settings.findViewById(R.id.save_settings).performClick();
        await("the stack restarted", () -> service.sipStack.core != before);

        // the licence refuses the new engine until the test opens its gates, as at the launcher's start
        open(service.sipStack.core.engine);
        service.startSipStack();
        await("registered again", () -> service.sipStack.core.engine.registered);
        assertEquals("Alice Smith", service.sipStack.core.displayName);
    }
}
