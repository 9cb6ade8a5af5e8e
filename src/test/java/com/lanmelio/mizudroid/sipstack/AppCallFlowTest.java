package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obmemex.obmemex.Call;
import com.obmemex.obmemex.PhoneFragment;
import com.obmemex.obmemex.PhoneService;
import com.obmemex.obmemex.R;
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
        startAppAndLogIn("webrtcserveraddress", "http://127.0.0.1:9/webphone/");      // the provider's web phone (video)
    }

    @After
    public void stop() {
        Call.videoActive = false;
        PhoneCore.videoEnabled = false;
        PhoneCore.webRtcServerAddress = "";
        PhoneService.isSpeaking = false;      // the web page's hang-up does not reach the stack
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
        final CallLine out = bob.call(0, "alice");
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Call.class.getName(), intent.getComponent().getClassName());
        assertEquals("incomming", intent.getStringExtra("type"));
        assertEquals("bob", intent.getStringExtra("number"));
        final Call call = Robolectric.buildActivity(Call.class, intent).setup().get();
        await(() -> text(call, R.id.otherparty_number).equals("bob"));
        assertEquals(View.VISIBLE, call.findViewById(R.id.incoming_layout).getVisibility());

        call.findViewById(R.id.accept).performClick();
        await(() -> out.state == 13);
        await(() -> text(call, R.id.status).equals("Speaking"));

        call.findViewById(R.id.hangup).performClick();
        await(() -> out.state == 16);
        await(() -> PhoneService.callLog.size() > 0 && "1".equals(PhoneService.callLog.get(0).get(3)));      // answered, as the stack reported its end
        assertEquals("bob", PhoneService.callLog.get(0).get(1));
        assertTrue(call.isFinishing());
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

    /** Video from a call-log entry: WebrtcBrowser opens the web phone's page that getVideoCallUrl builds; the page's events reach the service through the stack; its hang-up closes the browser. */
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(browser.isFinishing());
    }
}
